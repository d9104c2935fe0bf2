/*
 * Serves web-view requests for the app log: reading its text, reporting a log file path, uploading
 * it, mailing it and clearing it. execute stores the action, raw JSON arguments and callback in
 * fields, checks debug mode, parses the arguments with Gson, and for the web-square type first
 * runs a script in the web view whose result becomes preLog. Each operation then runs in
 * matrixMobileScope through the lazily built AppLogRepository and reports through the stored
 * callbackContext. Only logPath checks storage permission; a permission request ends that call,
 * and onRequestPermissionResult replays execute from the stored fields.
 */
package matrix.mobile.plugin.log

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.plugin.log.applog.AppLogFactory
import matrix.mobile.plugin.log.applog.AppLogMailModel
import matrix.mobile.plugin.log.applog.AppLogModel
import matrix.mobile.plugin.log.applog.AppLogPathModel
import matrix.mobile.plugin.log.applog.AppLogRepository
import matrix.mobile.plugin.log.applog.AppLogType
import matrix.mobile.plugin.log.applog.AppLogUploadModel
import matrix.mobile.plugin.log.retrofit.LogRetrofitModule
import matrix.mobile.utils.CommonUtils
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.PermissionHelper
import org.json.JSONObject

/**
 * AppLog Plugin
 * 1. Permission Required (Android 10 미만)
 * - android.Manifest.permission.READ_EXTERNAL_STORAGE
 * - android.Manifest.permission.WRITE_EXTERNAL_STORAGE
 * 2. 디버그 모드에서만 실행 가능
 */
class LogPlugin : MatrixMobilePlugin() {

    /**
     * Built on first use from pluginActivity and a retrofit module made from engineOptions, then
     * kept for the plugin's lifetime, so later calls reuse the activity captured at that first
     * access.
     */
    @delegate:SuppressLint("StaticFieldLeak") //엑티비티 참조 delegate 사용
    private val appLogRepo: AppLogRepository by lazy {
        AppLogFactory(
            pluginActivity,
            LogRetrofitModule(engineOptions)
        )
    }

    /**
     * Shared by every coroutine this plugin starts and overwritten on each execute call, so
     * results and errors go to the callback stored by the most recent request.
     */
    private var callbackContext: CallbackContext? = null

    //permission callback
    private var currentAction: String? = null
    /**
     * currentAction and rawArgs exist only so that onRequestPermissionResult can replay the
     * request that triggered a permission prompt.
     */
    private var rawArgs: String? = null

    /**
     * Both are requested together and are checked only below Android Q.
     */
    private val usesAppLogPermissions =
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /**
     * Runs on the IO dispatcher. preLog is either the web-view script result or an empty string,
     * and the repository's result is returned as {"log": ...}; any exception reaches
     * handleException.
     */
    private fun getAppLog(type: Int, preLog: String) {
        matrixMobileScope.launchSafety(
            Dispatchers.IO,
            block = {
                val log = appLogRepo.getLog(
                    type = type,
                    preLog = preLog
                )

                callbackContext?.success(
                    JSONObject().put("log", log)
                )
            },
            onError = {
                handleException(it)
            })
    }

    /**
     * Success is reported only when the repository invokes the trailing lambda, which receives the
     * uploaded file name and returns it as {"uploadFileName": ...}; the activity is passed so the
     * repository can use it during the upload.
     */
    private fun getAppLogUpload(type: Int, preLog: String, uploadUrl: String, fileName: String) {
        matrixMobileScope.launchSafety(
            Dispatchers.IO,
            block = {
                appLogRepo.getLogUpload(
                    type = type,
                    preLog = preLog,
                    uploadUrl = uploadUrl,
                    fileName = fileName,
                    activity = pluginActivity,
                ) {
                    callbackContext?.success(JSONObject().put("uploadFileName", it))
                }
            },
            onError = {
                handleException(it)
            })
    }

    /**
     * Unlike the other helpers this one is public. It starts its own IO coroutine even when the
     * caller is already in one, and returns the path as {"logPath": ...}.
     */
    fun getLogPath(type: Int, preLog: String, fileName: String) {
        matrixMobileScope.launchSafety(
            Dispatchers.IO,
            block = {
                val logPath = appLogRepo.getLogPath(
                    type = type,
                    preLog = preLog,
                    fileName = fileName
                )

                callbackContext?.success(JSONObject().put("logPath", logPath))
            },
            onError = {
                handleException(it)
            })
    }

    /**
     * A null fileName or subject becomes an empty string, while to, cc and bcc pass through
     * unchanged.
     */
    private fun getAppLogMail(
        type: Int,
        preLog: String,
        isAttachFile: Boolean,
        data: AppLogMailModel
    ) {
        matrixMobileScope.launchSafety(
            Dispatchers.IO,
            block = {
                appLogRepo.getLogMail(
                    type = type,
                    preLog = preLog,
                    isAttachFile = isAttachFile,
                    fileName = data.fileName ?: "",
                    subject = data.subject ?: "",
                    to = data.to,
                    cc = data.cc,
                    bcc = data.bcc,
                    successCallback = {
                        callbackContext?.success()

                        launch {
                            // After success has been reported, the log is cleared in a new
                            // coroutine with an empty completion callback, so a successful mail
                            // also empties the log.
                            appLogRepo.clearLog {
                            }
                        }
                    }
                )
            },
            onError = {
                handleException(it)
            })
    }

    /**
     * Returns true without checking from Android Q upward. Below Q, if either permission is
     * missing, both are requested under PERMISSION_LOG and false is returned so the caller stops;
     * the answer later arrives in onRequestPermissionResult.
     */
    private fun checkAppLogPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }

        if (usesAppLogPermissions.any {
                !PermissionHelper.hasPermission(
                    delegate = this,
                    permission = it
                )
            }) {
            PermissionHelper.requestPermissions(
                delegate = this,
                requestCode = PERMISSION_LOG,
                permissions = usesAppLogPermissions
            )
            return false
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility", "SourceLockedOrientationActivity")
    override fun execute(
        action: String,
        rawArgs: String,
        callbackContext: CallbackContext,
    ): Boolean {
        // These three fields must be set before dispatching, because handleException and the
        // permission replay read them rather than the parameters.
        this.callbackContext = callbackContext
        //권한 요청 콜백에서 사용함.
        this.currentAction = action
        this.rawArgs = rawArgs
        when (action) {
            Action.LOG_PATH -> {
                // The whole action, including the permission check, runs in an IO coroutine; when
                // permission is still missing it returns without reporting anything until the
                // permission result arrives.
                matrixMobileScope.launchSafety(
                    Dispatchers.IO, block = {
                        if (checkAppLogPermission()) {
                            if (!CommonUtils.isDebugMode()) {
                                throw LogPluginException(
                                    error = LogPluginError.NOT_DEBUG_MODE,
                                    message = LogPluginError.NOT_DEBUG_MODE.errorMsg
                                )
                            }

                            // fileName is validated before the non-null assertions below, so an
                            // empty or missing name becomes INVALID_PARAM instead of a
                            // null-pointer error.
                            val param = Gson().fromJson(rawArgs, AppLogPathModel::class.java)
                            if (TextUtils.isEmpty(param.fileName)) {
                                throw LogPluginException(CallbackStatus.INVALID_PARAM)
                            }

                            // A missing type defaults to TYPE_ALL and is compared with AppLogType
                            // ordinals, so reordering that enum changes what each number selects.
                            val type = param.type ?: AppLogType.TYPE_ALL.ordinal
                            // The script runs on the Main dispatcher because WebView calls belong
                            // on the UI thread; a null script result is passed on as an empty
                            // preLog.
                            if (type == AppLogType.TYPE_WEB_SQUARE.ordinal) {
                                launch(Dispatchers.Main) {
                                    webView.evaluateJavascript(Action.WS_LOG_SCRIPT) {
                                        getLogPath(type, it ?: "", param.fileName!!)
                                    }
                                }
                            } else {
                                getLogPath(type, "", param.fileName!!)
                            }
                        }
                    },
                    onError = {
                        handleException(it)
                    })
            }

            // Here the debug check runs inside the coroutine, so NOT_DEBUG_MODE reaches the caller
            // through onError rather than being thrown from execute.
            Action.CLEAR_LOG -> {
                matrixMobileScope.launchSafety(
                    block = {
                        if (CommonUtils.isDebugMode()) {
                            appLogRepo.clearLog {
                                // Uses the callbackContext parameter directly rather than the
                                // field, so this success always goes to this request's callback.
                                callbackContext.success()
                            }
                        } else {
                            throw LogPluginException(
                                error = LogPluginError.NOT_DEBUG_MODE,
                                message = LogPluginError.NOT_DEBUG_MODE.errorMsg
                            )
                        }
                    },
                    onError = {
                        handleException(it)
                    })
            }

            Action.GET_APP_LOG -> {
                // The debug check and JSON parsing run synchronously in execute; failures are
                // caught here and sent to the callback, and execute still returns true.
                try {
                    //Debug 모드 여부 확인
                    if (!CommonUtils.isDebugMode()) {
                        throw LogPluginException(
                            error = LogPluginError.NOT_DEBUG_MODE,
                            message = LogPluginError.NOT_DEBUG_MODE.errorMsg
                        )
                    }

                    val data = Gson().fromJson(rawArgs, AppLogModel::class.java)
                    val type = data.type ?: AppLogType.TYPE_ALL.ordinal
                    if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                        // In this branch the script is evaluated in a launchSafety coroutine
                        // without a dispatcher argument, and getAppLog then starts a second
                        // coroutine on IO.
                        matrixMobileScope.launchSafety(
                            block = {
                                webView.evaluateJavascript(Action.WS_LOG_SCRIPT) {
                                    getAppLog(type, it ?: "")
                                }
                            },
                            onError = { handleException(it) }
                        )
                    } else {
                        getAppLog(type, "")
                    }
                } catch (e: Exception) {
                    handleException(e)
                }
            }

            Action.GET_APP_LOG_UPLOAD -> {
                try {
                    if (CommonUtils.isDebugMode()) {
                        val param = Gson().fromJson(rawArgs, AppLogUploadModel::class.java)
                        // Both fileName and uploadUrl must be non-empty; either failure throws
                        // INVALID_PARAM before any coroutine starts.
                        if (TextUtils.isEmpty(param.fileName)) {
                            throw LogPluginException(CallbackStatus.INVALID_PARAM)
                        }

                        if (TextUtils.isEmpty(param.uploadUrl)) {
                            throw LogPluginException(CallbackStatus.INVALID_PARAM)
                        }

                        val type = param.type ?: AppLogType.TYPE_ALL.ordinal
                        if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                            matrixMobileScope.launch {
                                webView.evaluateJavascript(Action.WS_LOG_SCRIPT) {
                                    getAppLogUpload(type, it ?: "", param.uploadUrl!!, param.fileName!!)
                                }
                            }
                        } else {
                            getAppLogUpload(type, "", param.uploadUrl!!, param.fileName!!)
                        }
                    } else {
                        throw LogPluginException(
                            error = LogPluginError.NOT_DEBUG_MODE,
                            message = LogPluginError.NOT_DEBUG_MODE.errorMsg
                        )
                    }
                } catch (e: Exception) {
                    handleException(e)
                }
            }

            Action.GET_APP_LOG_MAIL -> {
                try {
                    if (CommonUtils.isDebugMode()) {
                        val param = Gson().fromJson(rawArgs, AppLogMailModel::class.java)
                        // A missing isAttachFile counts as false, and fileName is required only
                        // when attaching; for example {"isAttachFile":true,"fileName":""} yields
                        // INVALID_PARAM, while {"fileName":""} alone passes.
                        val isAttachFile = param.isAttachFile ?: false
                        if (isAttachFile && TextUtils.isEmpty(param.fileName)) {
                            throw LogPluginException(CallbackStatus.INVALID_PARAM)
                        }

                        // With no type in the JSON, type becomes the TYPE_ALL ordinal and the
                        // web-square branch is skipped.
                        val type = param.type ?: AppLogType.TYPE_ALL.ordinal
                        if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                            matrixMobileScope.launch {
                                webView.evaluateJavascript(Action.WS_LOG_SCRIPT) {
                                    getAppLogMail(type, it ?: "", isAttachFile, param)
                                }
                            }
                        } else {
                            getAppLogMail(type, "", isAttachFile, param)
                        }
                    } else {
                        throw LogPluginException(
                            error = LogPluginError.NOT_DEBUG_MODE,
                            message = LogPluginError.NOT_DEBUG_MODE.errorMsg
                        )
                    }
                } catch (e: Exception) {
                    handleException(e)
                }
            }

            else -> {
                // An unknown action is reported as NOT_DEFINED_ACTION with the action name in the
                // message, rather than signalled through the return value.
                handleException(
                    LogPluginException(
                        CallbackStatus.NOT_DEFINED_ACTION,
                        message = "Request Action: $action"
                    )
                )
            }
        }
        // execute returns true for every action, including unknown ones; all outcomes reach the
        // caller only through the callback.
        return true
    }

    /**
     * LogPluginException keeps its own status and message, and any other throwable is printed and
     * reported as UNKNOWN with its toString(). Nothing is reported while callbackContext is null.
     */
    fun handleException(cause: Throwable) {
        if (cause is LogPluginException) {
            callbackContext?.error(cause.statusModel, cause.errorMessage())
        } else {
            cause.printStackTrace()
            callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
        }
    }

    /**
     * Results for other request codes are ignored.
     */
    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Map<String, Boolean>
    ) {
        if (requestCode == PERMISSION_LOG) {
            // Any single denial reports NO_PERMISSION. An empty result map contains no false
            // value, so it leads to the replay below.
            if (permissions.values.any { !it }) {
                handleException(
                    LogPluginException(
                        CallbackStatus.NO_PERMISSION
                    )
                )
            } else {
                //권한 획득 후 다시 execute 실행
                try {
                    // The replay runs execute again with the stored action, arguments and
                    // callback, and this time checkAppLogPermission passes. If a stored field is
                    // null, the assertion throws, and the exception is caught and reported as
                    // UNKNOWN.
                    execute(
                        action = currentAction!!,
                        rawArgs = rawArgs!!,
                        callbackContext = callbackContext!!
                    )
                } catch (e: Exception) {
                    handleException(e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "LogPlugin"
        /**
         * It must match between requestPermissions in checkAppLogPermission and the check in
         * onRequestPermissionResult, or granted permissions would never replay the request.
         */
        private const val PERMISSION_LOG = 40010

        object Action {
            const val GET_APP_LOG = "getLog"
            const val GET_APP_LOG_UPLOAD = "getLogUpload"
            const val GET_APP_LOG_MAIL = "getLogMail"
            const val CLEAR_LOG = "clearLog"
            const val LOG_PATH = "logPath"
            /**
             * It is evaluated in the web view for the web-square type, and its string result is
             * passed to the repository as preLog.
             */
            const val WS_LOG_SCRIPT = "javascript:WebSquare.logger.getLog();"
        }
    }
}
