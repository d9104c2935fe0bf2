package matrix.mobile.plugin.log.applog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.clearLogBody(
    successCallback: () -> Unit
) {
    // The callback runs only once logcat has been cleared, and not when clearing fails.
    launch(Dispatchers.IO) {
        clearLogcat()
        successCallback()
    }
}
