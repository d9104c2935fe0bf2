/*
 * The example that starts the plug-in. It does the host's part, and no more: an Activity and a
 * WebView under Robolectric, LogPlugin attached to them as the framework attaches a plug-in, and one
 * call of the page. Run it (see README.md):
 *   mvn -q test -Dtest=LogPluginExample -Daction=getLog -Dargs='{"type":0}'
 * -Durl=... is the app's server (realServerUrl, for getLogUpload); -Dscript=... is what the page's
 * WebSquare script returns (for type 2).
 */
package matrix.mobile.plugin.log.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import device.MediaStoreDownloads
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.plugin.log.LogPlugin
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogPluginExample {
    @Test
    fun run() {
        val action = System.getProperty("action", "getLog")
        val host = Host(System.getProperty("url"))
        println(host.call(action, System.getProperty("args", "{}"), System.getProperty("script")))
        if (action == "getLogMail") {
            shadowOf(host.activity).nextStartedActivity?.let { chooser ->
                val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                println("started: $chooser\nmail: $mail")
                @Suppress("DEPRECATION")
                mail.extras?.keySet()?.forEach { println("  $it = ${mail.extras?.get(it).let { v -> if (v is Array<*>) v.toList() else v }}") }
            }
        }
    }
}

/** The page's side of the calls: it keeps the latest answer. */
class PageAnswer : CallbackContext() {
    @Volatile var data: JSONObject? = null
    @Volatile var status: CallbackStatus? = null
    @Volatile var message: String? = null
    @Volatile var count = 0

    override fun success(data: JSONObject) {
        this.data = data
        status = null
        count++
    }

    override fun error(status: CallbackStatus, message: String?) {
        data = null
        this.status = status
        this.message = message
        count++
    }

    override fun toString() = status?.let { "error ${it.code}: $message" } ?: "success: $data"
}

/** The host: an Activity and a WebView, with LogPlugin attached to them. */
class Host(serverUrl: String? = null) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val webView = WebView(activity)
    val plugin = LogPlugin().also { it.initialize(activity, webView, WebViewEngineOptions(realServerUrl = serverUrl)) }

    init {
        // The device's MediaStore, where logPath saves under scoped storage.
        Robolectric.setupContentProvider(MediaStoreDownloads::class.java, MediaStore.AUTHORITY)
    }

    fun call(action: String, args: String, script: String? = null, page: PageAnswer = PageAnswer()) =
        await(page, script) { plugin.execute(action, args, page) }

    /**
     * Runs start, then the main looper until page has one more answer. The page answers the
     * WebSquare script with script.
     */
    fun await(page: PageAnswer, script: String? = null, start: () -> Unit): PageAnswer {
        val answers = page.count
        start()
        var pending = script
        val deadline = System.currentTimeMillis() + 20_000
        while (page.count == answers) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pending != null) shadowOf(webView).lastEvaluatedJavascriptCallback?.let {
                it.onReceiveValue(pending)
                pending = null
            }
            check(System.currentTimeMillis() < deadline) { "no answer" }
            Thread.sleep(5)
        }
        return page
    }
}
