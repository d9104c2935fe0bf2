/*
 * Handles each upload response: success launches notifyUploadResult on the Main dispatcher in the
 * given scope, while failure reads the status code and error body, deletes the cached file and
 * throws LogPluginException.
 */
package matrix.mobile.plugin.log.applog

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import matrix.mobile.plugin.log.LogPluginException
import matrix.mobile.view.core.CallbackStatus
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Response 響應檔收集。
 */
internal class UploadResponseCollector(
  private val scope: CoroutineScope,
  private val factory: AppLogFactory,
  private val file: File,
  private val successCallback: (isUploaded: Boolean) -> Unit,
) : FlowCollector<Response<ResponseBody>> {
  override suspend fun emit(response: Response<ResponseBody>) {
    try {
      if (response.isSuccessful) {
        scope.launch(Dispatchers.Main) {
          notifyUploadResult(factory, file, successCallback)
        }
      } else {
        var code = 0
        var msg: String? = null
        // Reading the error body is blocking I/O, so it runs on Default and writes its results
        // into the outer vars.
        withContext(Dispatchers.Default) {
          code = response.code()
          msg = response.errorBody()?.string()
        }
        factory.deleteCacheFile(file)
        throw LogPluginException(
          status = CallbackStatus.NETWORK_RESPONSE_ERROR,
          message = "Network Error. code = $code, message = $msg"
        )
      }
    } catch (e: Exception) {
      // A LogPluginException is rethrown unchanged; any other exception is wrapped with status
      // UNKNOWN.
      if (e is LogPluginException) throw e
      throw LogPluginException(
        status = CallbackStatus.UNKNOWN,
        message = "$e"
      )
    }
  }
}
