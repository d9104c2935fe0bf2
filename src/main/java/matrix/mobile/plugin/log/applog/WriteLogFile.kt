package matrix.mobile.plugin.log.applog

import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import org.apache.commons.io.IOUtils

/**
 * 寫入日誌檔案。
 *
 * @param fos 日誌目標物件。
 * @param file 所指定的檔案。
 * @param report 報告內容。
 */
private fun writeLogFile(fos: Ref.ObjectRef<FileOutputStream?>, file: File, report: String) {
  // The stream is stored in the shared reference first, so the caller can still close it if the
  // write throws.
  fos.element = FileOutputStream(file)
  IOUtils.write(report.toByteArray(), fos.element!!)
}
