/*
 * Writes the report's bytes to destFile, creating missing parent directories first and replacing
 * any existing content.
 */
package matrix.mobile.plugin.log.applog

import java.io.File
import java.io.FileOutputStream
import org.apache.commons.io.IOUtils

/**
 * 將報告內容寫入到外部檔案中。Legacy 方式。
 *
 * @param destFile 指定目標的檔案。
 * @param report 報告內容。
 */
internal fun writeLegacyExternalFile(destFile: File, report: String) {
  destFile.parentFile?.exists()!!.not().let {
    if (it) destFile.parentFile?.mkdirs()
  }
  // use closes the stream even when the write throws.
  FileOutputStream(destFile).use { fos ->
    IOUtils.write(report.toByteArray(), fos)
  }
}
