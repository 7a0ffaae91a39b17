/*
 * Builds the Retrofit instance for SDK API calls on an OkHttp client with one disk cache and a
 * fixed interceptor chain. retrofit is built at construction and rebuilt by reset(), which reads
 * the base URL from Fenteno.environment again. The Cache object is created only once, so every
 * rebuilt client reuses it.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

internal class NetworkService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor,
    private val networkLimitationInterceptor: NetworkLimitationInterceptor
){
    var retrofit: Retrofit = buildRetrofit()

    private lateinit var cache: Cache

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(provideOkHttpClient())
            .baseUrl(Fenteno.environment.apiUrl)
            .addConverterFactory(
                PLYJsonProvider.json.asConverterFactory(
                    "application/json".toMediaType()
                )
            )
            .build()
    }

    private fun provideOkHttpClient(): OkHttpClient {
        // The cache sits in the app cache dir under fenteno_http_cache, with a limit of 5,242,880
        // bytes (5 MiB). The isInitialized check stops reset() from opening a second Cache on the
        // same directory.
        PLYManager.safeContext?.let {
            if (!::cache.isInitialized) cache = Cache(
                directory = File(it.cacheDir, "fenteno_http_cache"),
                maxSize = 5242880L
            )
        }
        // Application interceptors run in the order they are added, so the header interceptor runs
        // first and the logging interceptor sees its headers. Network interceptors (limitation,
        // then Chucker) run after the cache step and are skipped for responses served from the
        // cache. Connect, read and write timeouts are each 10 seconds.
        return OkHttpClient.Builder()
            .proxySelector(SafeProxySelector.instance) // Use safe proxy selector
            .cache(cache)
            .eventListener(PLYHttpEventListener())
            .addInterceptor(networkInterceptor)
            .addInterceptor(analyticsInterceptor)
            .addNetworkInterceptor(networkLimitationInterceptor)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .let { okHttpBuilder ->
                okHttpBuilder.addInterceptor(DebugInterceptor().floconInterceptor())
                okHttpBuilder.addInterceptor(NetworkLoggingInterceptor())
                // Decode `Content-Encoding: br` responses (Brotli). All other encodings
                // (gzip/deflate) are still handled transparently by okhttp.
                okHttpBuilder.addInterceptor(BrotliInterceptor)
                okHttpBuilder.addNetworkInterceptor(DebugInterceptor().chuckerInterceptor(PLYManager.requireContext()))
                return@let okHttpBuilder.build()
            }
    }

    /**
     * Replaces retrofit with a freshly built client and base URL. Services already created from
     * the previous Retrofit keep its configuration.
     */
    fun reset() {
        retrofit = buildRetrofit()
    }
}
