package matrix.mobile.plugin.log.applog

/**
 * Returns once "logcat -c" has finished.
 */
internal fun clearLogcat() {
    Runtime.getRuntime().exec("logcat -c").waitFor()
}
