package matrix.mobile.plugin.log.applog

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 啟動外部寫檔任務。Legacy 方式。
 *
 * @param destFile 指定目標的檔案。
 * @param report 報告內容。
 */
private fun CoroutineScope.launchLegacyExternalFileWrite(destFile: File, report: String) =
  launch(Dispatchers.IO) {
    // The write runs on the IO dispatcher. Its exceptions go to the scope's handler, not to the
    // caller.
    writeLegacyExternalFile(destFile, report)
  }
