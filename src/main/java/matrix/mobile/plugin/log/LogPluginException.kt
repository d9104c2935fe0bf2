package matrix.mobile.plugin.log

import matrix.mobile.view.core.CallbackStatus

/**
 * Carries the status and the text that handleException sends to the caller. The text is the
 * exception's message too.
 */
class LogPluginException(
    status: CallbackStatus,
    message: String? = null
) : Exception(message ?: status.message) {
    val statusModel = status

    /** A LogPluginError becomes a status of its own code. */
    constructor(
        error: LogPluginError,
        message: String? = null
    ) : this(CallbackStatus(error.code, error.errorMsg), message)

    fun errorMessage(): String = message!!
}
