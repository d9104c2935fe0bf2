/*
 * Stand-in for the framework's answer channel to the page, which no registry serves. What the page
 * receives is the host's part: the host hands in an implementation.
 */
package matrix.mobile.view.core

import org.json.JSONObject

abstract class CallbackContext {
    abstract fun success(data: JSONObject = JSONObject())

    abstract fun error(status: CallbackStatus, message: String?)
}
