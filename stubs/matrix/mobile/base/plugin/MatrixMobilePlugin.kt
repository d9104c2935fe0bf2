/*
 * Stand-in for the hybrid WebView framework's plug-in base class, which no registry serves: it holds
 * what the framework attaches to a plug-in and the calls the framework makes on it.
 */
package matrix.mobile.base.plugin

import android.app.Activity
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.CommonUtils
import matrix.mobile.view.core.CallbackContext

abstract class MatrixMobilePlugin {
    lateinit var pluginActivity: Activity
        private set
    lateinit var webView: WebView
        private set
    lateinit var engineOptions: WebViewEngineOptions
        private set

    /** Runs on the main thread; a plug-in moves its own work elsewhere. */
    val matrixMobileScope: CoroutineScope = MainScope()

    /** How the framework attaches its activity, WebView and engine options to a plug-in. */
    fun initialize(activity: Activity, webView: WebView, engineOptions: WebViewEngineOptions) {
        pluginActivity = activity
        this.webView = webView
        this.engineOptions = engineOptions
        CommonUtils.applicationContext = activity.applicationContext
    }

    /** Called for each call of the page; results reach the page through callbackContext. */
    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    /** Called with the result of PermissionHelper.requestPermissions, granted or not per permission. */
    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}
}
