package matrix.mobile.plugin.log.applog

import java.io.File

private suspend fun AppLogFactory.deleteThenNotify(
    tmpFile: File,
    successCallback: (Boolean) -> Unit
) {
    // The callback always receives true, and only after deletion returns without throwing.
    deleteCacheFile(tmpFile)
    successCallback(true)
}
