package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.managers.PLYManager
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The Retrofit client of the paywall host (`paywallUrl` of the environment), used by
 * [PLYPaywallRepository] for the placement, trigger and flow presentations.
 */
internal class PaywallService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    /**
     * Built at construction, with the paywall URL of that time.
     */
    internal val retrofit: Retrofit = buildRetrofit()

    /**
     * The paywall URL comes without a trailing '/', which Retrofit requires on a base URL.
     */
    private fun buildRetrofit(): Retrofit = Retrofit.Builder()
        .client(provideOkHttpClient())
        .baseUrl(PortHolder.networkConfiguration.paywallUrl.let { if (it.endsWith("/")) it else "$it/" })
        .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
        .build()

    private fun provideOkHttpClient(): OkHttpClient = with(OkHttpClient.Builder()) {
        proxySelector(SafeProxySelector.instance)
        // The builder's network time-out (milliseconds) bounds how long a paywall may take to load.
        val timeOut = PortHolder.networkConfiguration.networkTimeOut
        connectTimeout(timeOut, TimeUnit.MILLISECONDS)
        readTimeout(timeOut, TimeUnit.MILLISECONDS)
        writeTimeout(timeOut, TimeUnit.MILLISECONDS)
        eventListener(PLYHttpEventListener())
        // Same order as the API client: headers first, so every later interceptor sees them.
        addInterceptor(networkInterceptor)
        addInterceptor(analyticsInterceptor)
        addInterceptor(DebugInterceptor().floconInterceptor())
        addInterceptor(NetworkLoggingInterceptor())
        addInterceptor(BrotliInterceptor)
        PLYManager.safeContext?.let {
            addNetworkInterceptor(DebugInterceptor().chuckerInterceptor(it))
            cache(
                Cache(
                    directory = File(it.cacheDir, "fenteno_paywall_cache"),
                    maxSize = 5L * 1024L * 1024L // 5 MiB
                )
            )
        }
        build()
    }
}
