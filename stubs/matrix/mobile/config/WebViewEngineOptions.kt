/*
 * Stand-in for the framework's WebView engine options, which no registry serves.
 */
package matrix.mobile.config

import okhttp3.OkHttpClient

class WebViewEngineOptions(
    /** The app's server, against which plug-ins resolve their request paths. */
    var realServerUrl: String? = null,
    var isOffline: Boolean = false,
    var okHttpClientBuilder: OkHttpClient.Builder? = null
)
