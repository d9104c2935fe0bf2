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

/**
 * Hands on a successful upload: the cache file is deleted, then the caller is told.
 */
internal suspend fun notifyUploadResult(factory: AppLogFactory, file: File, successCallback: (Boolean) -> Unit) =
    factory.deleteThenNotify(file, successCallback)
