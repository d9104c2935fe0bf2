/*
 * Converts any upload error into a LogPluginException tagged UPLOAD_LOG_FAIL and exposes this as
 * the upload flow's catch action; the completion handler reuses the same conversion.
 */
package matrix.mobile.plugin.log.applog

import kotlinx.coroutines.flow.FlowCollector
import matrix.mobile.plugin.log.LogPluginError
import matrix.mobile.plugin.log.LogPluginException
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The error's localized message is formatted into UPLOAD_LOG_FAIL.errorMsg; the Nothing return
 * type means callers never resume.
 */
internal fun throwUploadFailure(e: Throwable): Nothing = throw LogPluginException(
    error = LogPluginError.UPLOAD_LOG_FAIL,
    message = String.format(
        LogPluginError.UPLOAD_LOG_FAIL.errorMsg,
        e.localizedMessage
    )
)

/**
 * The upload flow's catch action.
 */
internal fun fileUploadErrorHandler(): suspend FlowCollector<Response<ResponseBody>>.(Throwable) -> Unit =
    { throwUploadFailure(it) }
