package matrix.mobile.plugin.log

/**
 * Errors of this plugin, each reported to the caller under its own code.
 */
enum class LogPluginError(val code: Int, val errorMsg: String) {
    NOT_DEBUG_MODE(-4001, "AppLog is available only in debug mode."),
    // One %s, filled with the cause of the failure.
    UPLOAD_LOG_FAIL(-4002, "Log upload failed: %s")
}
