package matrix.mobile.plugin.log.applog

import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * 關閉 logFileStream 物件。
 *
 * @param fos 待關閉的[Ref.ObjectRef]物件。
 */
private fun closeLogFileStream(fos: Ref.ObjectRef<FileOutputStream>) {
  // Nothing happens if no stream has been assigned yet.
  fos.element?.close()
}
