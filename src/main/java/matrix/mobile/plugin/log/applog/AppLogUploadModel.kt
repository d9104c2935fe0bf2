package matrix.mobile.plugin.log.applog

/** getLogUpload's arguments. */
class AppLogUploadModel(
    val type: Int? = null,
    val fileName: String? = null,
    val uploadUrl: String? = null
)
