/*
 * Uploads one log file as a multipart part named "file" through the factory's retrofit service and
 * passes each response to UploadResponseCollector, with execute suspending until collection ends.
 */
package matrix.mobile.plugin.log.applog

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Log 檔案上傳任務。
 *
 * @param file 檔案。
 * @param factory Log 工廠。
 * @param uploadUrl 上傳位址。
 * @param successCallback 成功回調。
 */
class FileUploadTask(
  private val file: File,
  private val factory: AppLogFactory,
  private val uploadUrl: String,
  private val successCallback: (isUploaded: Boolean) -> Unit
) {

  /**
   * 執行 Log 檔案上傳任務。
   */
  suspend fun execute(scope: CoroutineScope) {
    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
    // Exceptions thrown by UploadResponseCollector happen downstream of catch, so
    // fileUploadErrorHandler never sees them and they propagate out of execute.
    factory.retrofit.uploadLogFile(
      uploadUrl.removePrefix("/"), body
    ).catch(fileUploadErrorHandler()).onCompletion(
      fileUploadCompletionHandler()
    ).collect(UploadResponseCollector(scope, factory, file, successCallback))
  }
}
