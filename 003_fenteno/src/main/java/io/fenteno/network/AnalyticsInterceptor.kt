/*
 * Adds device, store-country and integration-attribute headers to each request that passes through
 * this OkHttp interceptor, then hands the request on to the chain. The values are read at call
 * time from the given storage and from shared manager objects. If anything throws while headers
 * are added, the error is logged and the request still proceeds with the headers set up to that
 * point.
 */
package io.fenteno.network

import io.fenteno.common.getDeviceType
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.storage.PLYStorage
import okhttp3.Interceptor
import okhttp3.Response

internal class AnalyticsInterceptor(private val storage: PLYStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        try {
            builder.addHeader("X-DEVICE-ID", storage.deviceId)
            // The device type header is sent only when a context is available and it yields a
            // type; otherwise the header is left out.
            PLYManager.getSafeContext()?.also { context ->
                context.getDeviceType()?.also { deviceType ->
                    builder.addHeader("X-DEVICE-TYPE", deviceType)
                }
            }

            builder.addHeader("X-DEVICE-OS-NAME", storage.deviceOsName)
            builder.addHeader("X-DEVICE-OS-VERSION", storage.deviceVersion)
            builder.addHeader("X-DEVICE-MANUFACTURER", storage.deviceManufacturer)
            builder.addHeader("X-DEVICE-MODEL", storage.deviceModel)

            PLYSessionManager.storeCountryCode?.also { countryCode ->
                builder.addHeader("X-STORE-COUNTRY", countryCode)
            }

            // Attributes whose key has no header name are skipped, so they never reach the
            // request.
            PLYIntegrationManager.attributes.forEach { (k,v) ->
                k.header?.also { header ->
                    builder.addHeader(header, v)
                }
            }
        } catch (e: Throwable) {
            PLYLogger.e("Error adding headers", e)
        }

        val request = builder.build()

        request.headers.forEach { }

        return chain.proceed(request)
    }
}
