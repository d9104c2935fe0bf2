/*
 * Builds the upload flow's completion action, which turns a failure cause into an upload
 * exception.
 */
package matrix.mobile.plugin.log.applog

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

private fun handleUploadCompletion(e: Throwable?) {
    // A null cause means the flow finished normally, so nothing is thrown.
    e ?: return
    throwUploadFailure(e)
}

/**
 * The upload flow's onCompletion action.
 */
internal fun fileUploadCompletionHandler(): suspend FlowCollector<Response<ResponseBody>>.(Throwable?) -> Unit =
    { handleUploadCompletion(it) }
