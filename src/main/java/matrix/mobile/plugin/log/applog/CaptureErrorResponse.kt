/*
 * Copies a Retrofit response's HTTP status code and error body text into the caller's two
 * reference holders.
 */
package matrix.mobile.plugin.log.applog

import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Response

private fun captureErrorResponse(
    response: Response<ResponseBody>,
    statusCode: Ref.IntRef,
    message: Ref.ObjectRef<String>
) {
    statusCode.element = response.code()
    message.element = "${response.errorBody()}"
}
