package matrix.mobile.plugin.log.applog

private fun handleUploadCompletion(e: Throwable?) {
    // A null throwable means the upload succeeded, so nothing is thrown.
    e ?: return
    throwUploadFailure(e)
}
