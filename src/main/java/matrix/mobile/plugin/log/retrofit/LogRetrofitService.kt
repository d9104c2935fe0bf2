/*
 * Declares the multipart POST endpoint that Retrofit implements for log uploads, with the target
 * path given at call time.
 */
package matrix.mobile.plugin.log.retrofit

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * baseUrl 在retrofit中已经配置
 */
interface LogRetrofitService {
    /**
     * With encoded set to true, fullPath is inserted as given, so its slashes form extra segments
     * under the base URL.
     */
    @Multipart
    @POST("{fullPath}")
    suspend fun uploadLogFile(
        @Path(value = "fullPath", encoded = true) fullPath: String,
        @Part uploadFile: MultipartBody.Part
    ): Response<ResponseBody>
}
