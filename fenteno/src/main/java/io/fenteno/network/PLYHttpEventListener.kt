package io.fenteno.network

import io.fenteno.ext.PLYLogger
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.EventListener

/**
 * Measures each HTTP call of the SDK's clients, from its start to its end or failure, and records
 * the duration in [PLYNetworkManager] while recording is on (key: method and path).
 */
internal class PLYHttpEventListener : EventListener() {

    private val startTimes = ConcurrentHashMap<Call, Long>()

    override fun callStart(call: Call) {
        startTimes[call] = System.currentTimeMillis()
    }

    override fun callEnd(call: Call) {
        record(call)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        PLYLogger.d("HTTP call failed ${call.request().method} ${call.request().url.encodedPath}", ioe)
        record(call)
    }

    override fun canceled(call: Call) {
        startTimes.remove(call)
    }

    private fun record(call: Call) {
        val start = startTimes.remove(call) ?: return
        if (!PLYNetworkManager.recordHttpCall) return
        val request = call.request()
        PLYNetworkManager.record("${request.method} ${request.url.encodedPath}", System.currentTimeMillis() - start)
    }
}
