package io.fenteno.views

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.svg.SvgDecoder
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.DebugInterceptor
import io.fenteno.network.SafeProxySelector
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

internal object CoilImageLoader {

    /**
     * Built on first use and kept for the process, so the SDK context must exist by then.
     * requireContext() is expected to fail when the SDK has not started.
     */
    private val instance by lazy {

        val context = PLYManager.requireContext()

        // Network fetcher with proxy configuration
        val networkFetcherFactory = OkHttpNetworkFetcherFactory(
            callFactory = {
                OkHttpClient.Builder()
                    .proxySelector(SafeProxySelector.instance)
                    .addInterceptor(PLYManager.analyticsInterceptor)
                    .addInterceptor(DebugInterceptor().floconInterceptor())
                    .build()
            }
        )

        // Memory cache takes 25% of the app's available memory. Disk cache takes 2% of free space,
        // in its own directory.
        ImageLoader.Builder(context)
            .components {
                add(networkFetcherFactory, Uri::class)
                add(SvgDecoder.Factory())
            }
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(PLYManager.requireContext(), percent = 0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(PLYManager.requireContext().cacheDir.resolve("fenteno_image_cache"))
                    .maxSizePercent(0.02) // 2% of available disk space
                    .build()
            }
            .build()
    }

    internal fun get(from: Context): ImageLoader {
        // Before the SDK starts, use Coil's app-wide loader, so calling this never builds the SDK
        // instance.
        return if (PLYManager.safeContext == null) {
            // If the Fenteno SDK is not started, we use the Coil default instance
            SingletonImageLoader.get(from)
        } else {
            // If Fenteno SDK is running, we use the shared instance
            instance
        }
    }

    /**
     * Prefetch image URLs through Coil's OkHttpNetworkFetcher so that:
     * - The DebugInterceptor sees them
     * - Results are cached in Coil's memory + disk cache
     */
    suspend fun prefetchImageAssets(urls: List<String>) {
        PLYLogger.internalLog("Pre-fetching image assets: $urls")
        val context = PLYManager.requireContext()
        urls.forEach { url ->
            val request = ImageRequest.Builder(context)
                .data(url)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            // enqueue returns at once and does not wait for the download.
            instance.enqueue(request)
            // Spaces the requests 100 ms apart, so 10 URLs keep this suspended for about 1 s.
            delay(100)
        }
    }
}
