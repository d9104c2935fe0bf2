/*
 * Builds the OkHttpClient for log uploads from a caller's builder or a new one. Unless the engine
 * is offline, it adds an interceptor that puts OS, device-type and keep-alive headers on each
 * request. Default timeouts are set only on a builder it creates itself.
 */
package matrix.mobile.plugin.log.retrofit

import java.util.concurrent.TimeUnit

import matrix.mobile.config.MatrixMobileConfig
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.CommonUtils

import okhttp3.OkHttpClient

/**
 * 针对具体场景check默认配置，可根据实际场景进行配置调整
 */
internal class CustomHttpClient(val engineOptions: WebViewEngineOptions) {
    fun getClient(userBuilder: OkHttpClient.Builder?): OkHttpClient {
        // The caller's builder is changed in place, so each call with the same builder adds one
        // more interceptor to it.
        val builder = userBuilder ?: OkHttpClient.Builder()
        if (engineOptions.isOffline.not()) {
            // addHeader appends, so a header of the same name already on the request is kept next
            // to the added one.
            builder.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().apply {
                    addHeader("matrix-mobile-os", "Android")
                    addHeader("matrix-mobile-devicetype", CommonUtils.deviceType)
                    addHeader("Connection", "keep-alive")
                }.build())
            }
        }
        // A caller's builder keeps its own timeouts, and only a new builder gets the configured
        // default, in seconds.
        if (userBuilder == null) {
            builder.apply {
                readTimeout(MatrixMobileConfig.defaultNetworkTimeout, TimeUnit.SECONDS)
                connectTimeout(MatrixMobileConfig.defaultNetworkTimeout, TimeUnit.SECONDS)
            }
        }

        return builder.build()
    }
}
