/*
 * Drives LogPlugin through the example Host under Robolectric, one test per action or refusal.
 * Each test first writes a console line and a plain line to the file named by LOGCAT_BUFFER, then
 * checks the answer that reaches the page's PageAnswer. Upload tests put a MockWebServer in as the
 * app's server, and mail tests read the chooser started on the activity. Host.call blocks until
 * the page has one more answer, so each assertion sees the finished call.
 */
package matrix.mobile.plugin.log

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Environment
import java.io.File
import matrix.mobile.plugin.log.example.Host
import matrix.mobile.view.core.CallbackStatus
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class LogPluginTest {
    /**
     * LOGCAT_BUFFER must be set, since File rejects a null path; getLog reports this file's
     * content and clearLog empties it.
     */
    private val buffer = File(System.getenv("LOGCAT_BUFFER"))
    /**
     * A chromium console line: type 1 keeps it and drops the plain line.
     */
    private val console = "01-01 00:00:00.000 I/chromium( 1): [INFO:CONSOLE(1)] \"hi\", source: x (1)\n"
    /**
     * An ordinary app line, reported only under type 0.
     */
    private val plain = "01-01 00:00:01.000 D/App( 1): plain\n"
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Rebuilt in setUp, so each test gets a fresh activity, WebView and plugin.
     */
    private lateinit var host: Host

    @Before
    fun setUp() {
        // Written before the Host is built, so every action sees exactly these two lines.
        buffer.writeText(console + plain)
        host = Host()
    }

    /**
     * The !! turns an error answer, whose data is null, into a test failure.
     */
    private fun log(args: String, script: String? = null) = host.call("getLog", args, script).data!!.getString("log")

    @Test
    fun getLogReportsHeaderThenTheLogOfItsType() {
        val all = log("""{"type":0}""")
        assertTrue(all.startsWith("------------------------ Device Info"))
        assertTrue(all.contains("Package : matrix.mobile.plugin.log\nVersion : 1.0.0\n"))
        // For type 0 the header ends in a dash line and the whole buffer follows unchanged.
        assertTrue(all.endsWith("-\n$console$plain"))
        assertTrue(log("""{"type":1}""").endsWith("-\n$console"))
        // The script's result is a JSON string literal; its escaped newline comes out as a real
        // one, so the report ends with a, newline, b.
        assertTrue(log("""{"type":2}""", "\"a\\nb\"").endsWith("-\na\nb"))
    }

    @Test
    fun clearLogAnswersOnceTheBufferIsEmpty() {
        // A null status means the answer was a success.
        assertNull(host.call("clearLog", "{}").status)
        assertEquals(0L, buffer.length())
    }

    @Test
    fun logPathAnswersWhereMediaStoreSavedTheFile() {
        assertEquals(File(downloads, "p.txt").path, host.call("logPath", """{"fileName":"p.txt"}""").data!!.getString("logPath"))
        // The name is taken now, so MediaStore saves the second file under another.
        val second = File(host.call("logPath", """{"fileName":"p.txt"}""").data!!.getString("logPath"))
        // A taken name is numbered before its extension: p.txt becomes p (1).txt.
        assertEquals(File(downloads, "p (1).txt"), second)
        assertTrue(second.readText().endsWith(plain))
    }

    @Test
    fun logPathWithLegacyStorageWritesTheFileInDownloads() {
        // Puts the plugin on its legacy-storage path, where the file lands directly in Downloads.
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        val file = File(host.call("logPath", """{"fileName":"l.txt"}""").data!!.getString("logPath"))
        assertEquals(downloads.absoluteFile, file.parentFile)
        assertTrue(file.readText().endsWith(plain))

        // A missing fileName is an invalid parameter, while a name with a parent-directory step is
        // an invalid type.
        assertEquals(CallbackStatus.INVALID_PARAM, host.call("logPath", "{}").status)
        assertEquals(CallbackStatus.INVALID_PARAM_TYPE, host.call("logPath", """{"fileName":"../x"}""").status)
    }

    @Test
    fun permissionResultRefusesADenialAndReplaysTheCallWhenGranted() {
        // The same page is reused below, so each await waits for one answer past the previous one.
        val page = host.call("logPath", """{"fileName":"r.txt"}""")
        val read = Manifest.permission.READ_EXTERNAL_STORAGE
        val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

        // With write denied, the page gets NO_PERMISSION.
        host.await(page) { host.plugin.onRequestPermissionResult(40010, mapOf(read to true, write to false)) }
        assertEquals(CallbackStatus.NO_PERMISSION, page.status)

        // With both granted, logPath runs again and answers the saved file's path.
        host.await(page) { host.plugin.onRequestPermissionResult(40010, mapOf(read to true, write to true)) }
        assertTrue(File(page.data!!.getString("logPath")).readText().endsWith(plain))
    }

    @Test
    fun undefinedActionUnknownTypeAndReleaseBuildAreRefused() {
        val undefined = host.call("getFoo", "{}")
        assertEquals(CallbackStatus.NOT_DEFINED_ACTION, undefined.status)
        assertTrue(undefined.message!!.contains("getFoo"))
        // Type 3 is past the last AppLogType ordinal, which is 2.
        assertEquals(CallbackStatus.INVALID_PARAM_TYPE, host.call("getLog", """{"type":3}""").status)

        val info = host.activity.applicationContext.applicationInfo
        // Clears the debuggable flag that CommonUtils.isDebugMode reads through the application
        // context.
        info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val release = host.call("getLog", """{"type":0}""")
        assertEquals(LogPluginError.NOT_DEBUG_MODE.code, release.status!!.code)
        assertEquals(LogPluginError.NOT_DEBUG_MODE.errorMsg, release.message)
    }

    /**
     * One queued response with the given code; use closes the server once check returns.
     */
    private fun upload(responseCode: Int, check: (Host, MockWebServer) -> Unit) = MockWebServer().use { server ->
        server.enqueue(MockResponse().setResponseCode(responseCode))
        check(Host(server.url("/api/").toString()), server)
    }

    @Test
    fun uploadSendsTheReportAndDeletesTheCacheFile() = upload(200) { host, server ->
        val page = host.call("getLogUpload", """{"type":0,"fileName":"u.txt","uploadUrl":"logs/up"}""")

        assertEquals("u.txt", page.data!!.getString("uploadFileName"))
        val request = server.takeRequest()
        // The relative uploadUrl is resolved against the server URL: /api/ plus logs/up gives
        // /api/logs/up.
        assertEquals("POST /api/logs/up", "${request.method} ${request.path}")
        val body = request.body.readUtf8()
        // The report travels as a multipart part named file, under the requested file name.
        assertTrue(body.contains("name=\"file\"; filename=\"u.txt\""))
        assertTrue(body.contains(console + plain))
        assertEquals(1, server.requestCount)
        // The cache file named fileName is gone after a successful upload.
        assertFalse(File(host.activity.externalCacheDir, "u.txt").exists())
    }

    @Test
    fun uploadRefusedByTheServerAnswersAnErrorAndDeletesTheCacheFile() = upload(500) { host, _ ->
        val page = host.call("getLogUpload", """{"type":0,"fileName":"u.txt","uploadUrl":"logs/up"}""")

        assertEquals(LogPluginError.UPLOAD_LOG_FAIL.code, page.status!!.code)
        // The failure text fills UPLOAD_LOG_FAIL's placeholder and carries the server's response
        // code.
        assertTrue(page.message!!.contains("code = 500"))
        assertFalse(File(host.activity.externalCacheDir, "u.txt").exists())
    }

    @Test
    fun uploadNeedsAnUrlAndAFileName() {
        // Either a missing uploadUrl or a missing fileName is refused.
        assertEquals(CallbackStatus.INVALID_PARAM, host.call("getLogUpload", """{"fileName":"u.txt"}""").status)
        assertEquals(CallbackStatus.INVALID_PARAM, host.call("getLogUpload", """{"uploadUrl":"up"}""").status)
    }

    /** The mail inside the started chooser, once the log that the mail clears afterwards is empty. */
    private fun startedMail(): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 5 ms for up to 10 s, because the answer arrives before the clearing is done.
        while (buffer.length() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertEquals(0L, buffer.length())
        val chooser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail is wrapped in a chooser, so it is taken from the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun mailWithoutAttachmentCarriesTheReportAsText() {
        assertNull(host.call("getLogMail", """{"type":0,"subject":"s","to":["a@b.c"]}""").status)

        val mail = startedMail()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        // Without an attachment, the whole report, ending with the buffer, is the mail body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(console + plain))
        assertEquals("s", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertArrayEquals(arrayOf("a@b.c"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun mailAttachmentIsReadableThroughTheProvider() {
        // Asking for an attachment without a fileName is an invalid parameter.
        assertEquals(CallbackStatus.INVALID_PARAM, host.call("getLogMail", """{"isAttachFile":true}""").status)
        assertNull(host.call("getLogMail", """{"type":0,"isAttachFile":true,"fileName":"m.txt"}""").status)

        val uri = startedMail().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The attachment is a content URI of the plugin's provider, read back here through the
        // activity's content resolver.
        assertEquals("matrix.mobile.plugin.log.provider", uri.authority)
        assertTrue(host.activity.contentResolver.openInputStream(uri)!!.reader().readText().endsWith(console + plain))
    }
}
