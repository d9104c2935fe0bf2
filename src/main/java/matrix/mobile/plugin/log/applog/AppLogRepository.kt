/*
 * Declares the suspend operations behind the log actions: reading, uploading, mailing, clearing
 * and saving the log. getLog and getLogPath return their result as a nullable string, while
 * upload, mail and clear report success through a callback instead.
 */
package matrix.mobile.plugin.log.applog

import android.app.Activity

interface AppLogRepository {
    suspend fun getLog(type: Int, preLog: String): String?

    suspend fun getLogUpload(
        type: Int,
        preLog: String,
        uploadUrl: String,
        fileName: String,
        activity: Activity,
        successCallback: (String) -> Unit
    )

    suspend fun getLogMail(
        type: Int,
        preLog: String,
        isAttachFile: Boolean,
        fileName: String,
        subject: String,
        to: Array<String>?,
        cc: Array<String>?,
        bcc: Array<String>?,
        successCallback: () -> Unit
    )

    suspend fun clearLog(successCallback: () -> Unit)

    suspend fun getLogPath(type: Int, preLog: String, fileName: String): String?
}
