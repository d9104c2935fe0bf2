package matrix.mobile.plugin.log.applog

/**
 * 執行腳本。
 *
 * @param script 腳本字串。
 */
private fun runScript(script: String): Process {
  // The string is split on whitespace into a command and arguments, without a shell.
  return Runtime.getRuntime().exec(script)
}
