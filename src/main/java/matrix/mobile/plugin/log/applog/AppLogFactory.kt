/*
 * Builds a plain-text report made of a device and app header followed by log text, then returns
 * it, writes it to a file, or hands it on. getAppLog is the first step of every public method. It
 * produces either a logcat dump, optionally filtered to console lines, or a caller-supplied
 * string. The report then goes one of four ways: returned as is, written to the external cache for
 * upload, put in a mail intent as an attachment or as text, or saved to Downloads with its path
 * returned. Every direct file write goes through fileInDirectory, which rejects names that resolve
 * outside the target directory.
 */
package matrix.mobile.plugin.log.applog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import matrix.mobile.plugin.log.LogPluginException
import matrix.mobile.plugin.log.retrofit.LogRetrofitModule
import matrix.mobile.view.core.CallbackStatus

class AppLogFactory(
    private val ctx: Context,
    internal val retrofit: LogRetrofitModule
) : AppLogRepository {

    /**
     * type is matched against AppLogType ordinals, so its value must be an ordinal of one of those
     * three types. preLog is only read for TYPE_WEB_SQUARE, and any other type number throws
     * LogPluginException with INVALID_PARAM_TYPE.
     */
    private suspend fun getAppLog(
        type: Int,
        preLog: String
    ) = withContext(Dispatchers.IO) {
        var buffer: String
        with(ctx) {
            //디바이스 정보
            buffer = "------------------------ Device Info -----------------------\n"
            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            var modelName = model
            // The manufacturer is prepended only when the model does not already begin with it.
            // For example, manufacturer "Acme" with model "Z1" gives "Acme Z1", while model "Acme
            // Z1" is kept unchanged.
            if (!model.startsWith(manufacturer)) {
                modelName = "$manufacturer $modelName"
            }
            buffer += "Model : $modelName\n"
            buffer += "OS Ver : Android ${Build.VERSION.RELEASE}\n"

            //앱 정보
            val packageInfo: PackageInfo? = packageManager.getPackageInfo(packageName, 0)
            // If packageInfo is null, the Package and Version lines are left out and the header
            // goes straight to the closing rule.
            if (packageInfo != null) {
                buffer += "Package : ${packageInfo.packageName}\n"
                buffer += "Version : ${packageInfo.versionName}\n"
            }

            buffer += "------------------------------------------------------------\n"

            when (type) {
                AppLogType.TYPE_ALL.ordinal, AppLogType.TYPE_WEB_CONSOLE.ordinal -> {
                    // -d dumps the current buffer and exits, so readText below reaches end of
                    // stream instead of blocking.
                    // Runs in a shell, so that the pipe to grep is a pipe and not logcat arguments.
                    val command = arrayOf("sh", "-c", if (type == AppLogType.TYPE_ALL.ordinal) "logcat -d -v time" else "logcat -d -v time | grep -e :CONSOLE")
                    // The async block is awaited at once, so exec runs on the IO pool before the
                    // process output is read to its end.
                    val process = async(Dispatchers.IO) { Runtime.getRuntime().exec(command) }.await()
                    val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
                    buffer += reader.use(BufferedReader::readText)
                }
                AppLogType.TYPE_WEB_SQUARE.ordinal -> {
                    // Surrounding double quotes are removed only when both ends have one and the
                    // string is longer than one character. For example, the 6-character input
                    // "a\nb" (quotes and a literal backslash-n) becomes "a", a newline, then "b".
                    val log = if (preLog.length > 1 && preLog[0] == '"' && preLog[preLog.length - 1] == '"')
                        preLog.substring(1, preLog.length - 1) else preLog
                    buffer += log.replace("\\n", "\n")
                }
                else -> throw LogPluginException(CallbackStatus.INVALID_PARAM_TYPE, message = "Log Type Invalid")
            }
        }

        buffer
    }

    private suspend fun makeLogFile(
        report: String,
        fileName: String
    ) = withContext(Dispatchers.IO) {
        // The stream is declared outside the async block so the finally clause can close it
        // whether or not the write succeeded.
        var output: FileOutputStream? = null
        // If externalCacheDir is null, for example when shared storage is unavailable, the !!
        // throws NullPointerException before any file is made.
        val directory: File = ctx.externalCacheDir!!
        val file = fileInDirectory(directory, fileName)

        try {
            async(Dispatchers.IO) {
                output = file.outputStream()
                output?.write(report.toByteArray())
            }.await()
        } catch (e: IOException) {
            // A write failure comes out as a bare IOException, and the original message and cause
            // are not passed along.
            throw IOException()
        } finally {
            try {
                // Close failures are swallowed so they cannot replace the result or an exception
                // already being thrown.
                output?.close()
            } catch (e: Exception) {
            }
        }

        file
    }

    @Suppress("DEPRECATION") // MediaColumns.DATA, the stored file's path
    private suspend fun makeLogFileAndPath(
        report: String,
        fileName: String
    ) = withContext(Dispatchers.IO)
    {
        // MediaStore is used only on Android Q and later when the app does not run with legacy
        // external storage. Every other case writes straight to the public Downloads directory.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                if (!Environment.isExternalStorageLegacy()) {
                    val resolver = ctx.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/")
                    }

                    var externalUri: Uri? = null
                    try {
                        // A constraint failure on insert is reported as LogPluginException with
                        // EXCEPTION, carrying the database message.
                        externalUri = resolver?.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), values)
                    } catch (e: SQLiteConstraintException) {
                        throw LogPluginException(CallbackStatus.EXCEPTION, message = e.localizedMessage)
                    }
                    withContext(Dispatchers.IO) {
                        var output: OutputStream? = null
                        try {
                            // Mode "wt" opens the new entry for writing and truncates it, so only
                            // this report ends up in the file.
                            output = resolver?.openOutputStream(externalUri!!, "wt")
                            output?.writer()?.apply {
                                write(report)
                                flush()
                            }
                        } finally {
                            try {
                                output?.close()
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // MediaStore may store the file under another name (when the name is taken)
                    // or another user's volume, so the path is read back from the new entry.
                    resolver?.query(externalUri!!, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                        // The block's value is the stored path from the first row, or null when
                        // the query returns no row. That value becomes the result of getLogPath.
                        if (it.moveToFirst()) it.getString(0) else null
                    }
                } else {
                    makeExternalFileLegacyOS(report, fileName)
                }
            }
            else -> {
                makeExternalFileLegacyOS(report, fileName)
            }
        }
    }

    /**
     * Writes to the public Downloads directory and returns the absolute path. bufferedWriter
     * truncates, so an existing file with the same name is overwritten.
     */
    private suspend fun makeExternalFileLegacyOS(report: String, fileName: String): String {
        val file = fileInDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absoluteFile, fileName)

        withContext(Dispatchers.IO) {
            file.bufferedWriter().use { out ->
                out.write(report)
            }
        }

        return file.absolutePath
    }

    /**
     * Both paths are canonicalized, so "..", "." and symbolic links are resolved before the check.
     * With directory /c, the name "../x" resolves to /x, which does not start with "/c/", so it
     * throws. An empty name resolves to /c itself and also throws.
     */
    private fun fileInDirectory(directory: File, fileName: String): File {
        val file = File(directory.path + "/" + fileName)
        val base = directory.canonicalFile
        val target = file.canonicalFile
        // Trimming the trailing separator before adding one keeps the prefix to a single separator
        // even when the base path already ends in one.
        if (target == base || !target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)) {
            throw LogPluginException(CallbackStatus.INVALID_PARAM_TYPE, message = "File Name Invalid")
        }
        return file
    }

    private suspend fun fileUpload(uploadUrl: String, file: File, successCallback: (Boolean) -> Unit): Unit = withContext(Dispatchers.IO) {
        // Runs FileUploadTask in this IO coroutine scope and passes it this factory, the URL and
        // the Boolean callback.
        FileUploadTask(file, this@AppLogFactory, uploadUrl, successCallback).execute(this)
    }

    internal suspend fun deleteCacheFile(file: File): Unit = withContext(Dispatchers.IO) {
        // The Boolean result of delete is ignored, so a failed delete goes unreported.
        file.delete()
    }

    override suspend fun getLog(type: Int, preLog: String): String? =
        getAppLog(type, preLog)

    override suspend fun getLogUpload(
        type: Int,
        preLog: String,
        uploadUrl: String,
        fileName: String,
        activity: Activity,
        successCallback: (String) -> Unit
    ) {
        // The report is written to the external cache first, and that file is what gets uploaded.
        val report = getAppLog(type, preLog)
        val file = makeLogFile(report, fileName)

        fileUpload(uploadUrl, file) {
            // The caller is told the fileName only when the upload reports true. Nothing is called
            // back on false.
            if (it) successCallback(fileName)
        }
    }

    override suspend fun getLogMail(
        type: Int,
        preLog: String,
        isAttachFile:Boolean,
        fileName: String,
        subject: String,
        to: Array<String>?,
        cc: Array<String>?,
        bcc: Array<String>?,
        successCallback: () -> Unit
    ){
        try {
            val report = getAppLog(type, preLog)
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_EMAIL, to)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_CC, cc)
                putExtra(Intent.EXTRA_BCC, bcc)
                setType("message/rfc822")
            }

            // With an attachment the report goes in as a FileProvider URI, using the authority
            // "<package>.provider". Otherwise the whole report is placed in EXTRA_TEXT.
            if( isAttachFile ){
                val file = makeLogFile(report, fileName)
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.applicationContext.packageName}.provider", file))
                deleteCacheFileOnExit(file)
            }
            else{
                intent.putExtra(Intent.EXTRA_TEXT, report)
            }

            try {
                ctx.startActivity(Intent.createChooser(intent, "Choose Mail Client."))
            } catch (e: Throwable) {
                e.printStackTrace()
                // A RuntimeException other than ActivityNotFoundException is reported as the log
                // being too large for inline text. ActivityNotFoundException, and any throwable
                // that is not a RuntimeException, is reported as no email application found.
                if (e is RuntimeException && e !is ActivityNotFoundException) {
                    throw LogPluginException(CallbackStatus.EXCEPTION, message = "The log size is too large. Please use the file attachment option.")
                } else {
                    throw LogPluginException(CallbackStatus.EXCEPTION, message = "Email application is not found.")
                }
            }
            successCallback()
        } catch (e: Throwable) {
            // LogPluginExceptions raised inside the block pass through unchanged. Every other
            // throwable is wrapped with UNKNOWN status and its localized message.
            if( e is LogPluginException )
                throw e
            else
                throw LogPluginException(CallbackStatus.UNKNOWN, message = e.localizedMessage)
        }

    }

    override suspend fun clearLog(successCallback: () -> Unit) = withContext(Dispatchers.IO) {
        // The callback runs only after logcat has finished clearing the buffer.
        clearLogcat()
        successCallback()
    }

    override suspend fun getLogPath(type: Int, preLog: String, fileName: String): String? =
        makeLogFileAndPath(getAppLog(type, preLog), fileName)

}
