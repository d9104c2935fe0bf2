package matrix.mobile.plugin.log.applog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.clearLogBody(
    successCallback: () -> Unit
) {
    // launch returns at once, so the callback may run before logcat is cleared.
    launch(Dispatchers.IO) { clearLogcat() }
    successCallback()
}
