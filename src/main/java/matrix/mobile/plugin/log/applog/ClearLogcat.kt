package matrix.mobile.plugin.log.applog

/**
 * Runtime.exec returns once the process starts, without waiting for "logcat -c" to finish.
 */
internal fun clearLogcat() {
    Runtime.getRuntime().exec("logcat -c")
}
