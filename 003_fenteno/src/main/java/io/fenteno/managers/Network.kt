/*
 * Runs a Retrofit call in the caller's coroutine scope and turns most failures into error
 * Responses instead of exceptions, so callers inspect one Response type. Only a call that
 * completes reports its time to the duration callback. HTTP errors keep their status, or 520 if it
 * is missing. Rate-limit rejections become 521 and other errors become 404. Cancellation of the
 * scope is still rethrown.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.network.TooManyRequestException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal suspend fun <T : Any> CoroutineScope.network(
    call: suspend (CoroutineScope) -> Response<T>,
    duration: ((Long) -> Unit)? = null
): Response<T> {
    try {
        val startNs = System.nanoTime()
        val response = call.invoke(this)
        // Uses the monotonic nanoTime clock and truncates to whole milliseconds, so 1,999,999 ns
        // reports 1.
        duration?.invoke(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs))

        return response
    } catch (e: HttpException) {
        // Reads the body once and reuses it, because an OkHttp body can only be consumed a single
        // time.
        val errorBody = e.response()?.errorBody()?.string()
        PLYLogger.e("HTTP Exception : $errorBody", e)

        if(e.code() == 401) {
            PLYLogger.e("Access unauthorized, check your API key")
        }

        return Response.error(
            e.response()?.code() ?: 520,
            errorBody?.toResponseBody() ?: "unknown error".toResponseBody()
        )
    } catch (e: TooManyRequestException) {
        PLYLogger.e(
            "Network call attempted with same request less than 1 second ago. This is not authorized."
        )

        return Response.error(521, "too many requests".toResponseBody())
    } catch (e: Throwable) {
        // Rethrows CancellationException when the scope is cancelled, so cancellation never
        // becomes a 404.
        ensureActive()
        // Strips everything up to the first dot, then removes quotes, so a.b "c" becomes b c.
        val errorMessage =
            e.message?.replace("^[^.]*\\.".toRegex(), "")?.replace("\"", "") ?: "unknown error"

        PLYLogger.e("Network Error: $errorMessage", e)
        return Response.error(404, errorMessage.toResponseBody())
    }
}
