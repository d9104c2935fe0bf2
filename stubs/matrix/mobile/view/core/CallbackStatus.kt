/*
 * Stand-in for the framework's status model of an answer to the page, which no registry serves.
 */
package matrix.mobile.view.core

open class CallbackStatus(val code: Int, val message: String) {
    companion object {
        @JvmField val INVALID_PARAM = CallbackStatus(-1001, "Invalid parameter")
        @JvmField val INVALID_PARAM_TYPE = CallbackStatus(-1002, "Invalid parameter type")
        @JvmField val NOT_DEFINED_ACTION = CallbackStatus(-1003, "Action not defined")
        @JvmField val NO_PERMISSION = CallbackStatus(-1004, "Permission denied")
        @JvmField val NETWORK_RESPONSE_ERROR = CallbackStatus(-1005, "Network response error")
        @JvmField val EXCEPTION = CallbackStatus(-1006, "Exception")
        @JvmField val UNKNOWN = CallbackStatus(-1999, "Unknown error")
    }
}
