/*
 * Clears logcat through launchSafety in the caller's coroutine context, rethrowing any error
 * handed to the failure handler.
 */
package matrix.mobile.plugin.log.applog

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import matrix.mobile.utils.launchSafety

suspend fun CoroutineScope.clearLogSafely(successCallback: () -> Unit) =
    launchSafety(coroutineContext, {
        clearLogBody(successCallback)
    }, {
        throw it
    })
