package io.fenteno.network

import android.content.Context
import okhttp3.Interceptor

/**
 * The hooks of the HTTP inspectors used while developing the SDK (Flocon, Chucker). The library
 * is built without those inspectors, so both hooks pass every request and response through
 * unchanged; the clients keep their interceptor order either way.
 */
internal class DebugInterceptor {

    /** The application interceptor of the Flocon inspector: here a pass-through. */
    fun floconInterceptor(): Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }

    /** The network interceptor of the Chucker inspector for [context]: here a pass-through. */
    @Suppress("UNUSED_PARAMETER")
    fun chuckerInterceptor(context: Context): Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }
}
