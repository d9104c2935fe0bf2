/*
 * Uploads log files as multipart POST requests through a Retrofit service that is built lazily on
 * the first upload. The service uses the engine options' server URL, a client from
 * CustomHttpClient, and scalar and then Gson converters. uploadLogFile wraps one service call in a
 * cold Flow that runs on the IO dispatcher.
 */
package matrix.mobile.plugin.log.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.addPostfix

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class LogRetrofitModule(private val engineOptions: WebViewEngineOptions) {
    /**
     * Lenient parsing lets Gson read response JSON that is not strictly well-formed.
     */
    private val gson: Gson by lazy { GsonBuilder().setLenient().create() }

    private val logRetrofitService by lazy {
        // Because this is lazy, a null realServerUrl causes a NullPointerException only at the
        // first upload. Scalars is registered first, so it handles String and primitive bodies
        // before Gson.
        Retrofit.Builder().baseUrl(
            engineOptions.realServerUrl!!.addPostfix(
                "/"
            )
        ).client(
            CustomHttpClient(
                engineOptions
            ).getClient(engineOptions.okHttpClientBuilder)
        )
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson)).build()
            .create(LogRetrofitService::class.java)
    }

    /***
     * 上传文件
     */
    suspend fun uploadLogFile(
        fullPath: String,
        uploadFile: MultipartBody.Part
    ): Flow<Response<ResponseBody>> {
        // The request is sent each time the flow is collected. HTTP error codes arrive inside the
        // Response, while network failures reach the collector as exceptions.
        return flow { emit(logRetrofitService.uploadLogFile(fullPath, uploadFile)) }
            .flowOn(Dispatchers.IO)
    }
}
