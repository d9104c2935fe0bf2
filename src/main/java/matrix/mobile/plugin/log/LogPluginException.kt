package matrix.mobile.plugin.log

import matrix.mobile.view.core.CallbackStatus

/**
 * Carries the status and the text that handleException sends to the caller. The text is the
 * exception's message too.
 */
class LogPluginException private constructor(
    val statusModel: CallbackStatus,
    text: String?
) : Exception(text ?: statusModel.message) {

    constructor(
        status: CallbackStatus,
        detail: String? = null,
        message: String? = null,
        msg: String? = null
    ) : this(status, detail ?: message ?: msg)

    /** A LogPluginError becomes a status of its own code. */
    constructor(
        error: LogPluginError,
        detail: String? = null,
        errorMsg: String? = null
    ) : this(CallbackStatus(error.code, error.errorMsg), detail ?: errorMsg)

    fun errorMessage(): String = message!!
}
