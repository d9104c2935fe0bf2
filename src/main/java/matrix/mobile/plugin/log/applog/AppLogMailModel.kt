package matrix.mobile.plugin.log.applog

/** getLogMail's arguments. */
class AppLogMailModel(
    val type: Int? = null,
    val isAttachFile: Boolean? = null,
    val fileName: String? = null,
    val subject: String? = null,
    val to: Array<String>? = null,
    val cc: Array<String>? = null,
    val bcc: Array<String>? = null
)
