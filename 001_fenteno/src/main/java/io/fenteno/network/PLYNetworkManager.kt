/*
 * Collects per-request durations between startRecording and stopRecording, with every access to
 * the shared map guarded by a lock on the map itself.
 */
package io.fenteno.network

import io.fenteno.ext.PLYLogger

internal object PLYNetworkManager {
    internal var recordHttpCall = true
    private val durationPerRequest = HashMap<String, Long>()

    fun startRecording() {
        synchronized(durationPerRequest) {
            durationPerRequest.clear()
            recordHttpCall = true
        }
    }

    fun stopRecording(): HashMap<String, Long> {
        synchronized(durationPerRequest) {
            PLYLogger.internalLog("Network call duration")
            PLYLogger.internalLog(durationPerRequest.toString())
            recordHttpCall = false
            // Returns a copy, so the caller's snapshot is not changed by later record calls.
            return HashMap(durationPerRequest)
        }
    }

    fun record(key: String, time: Long) {
        synchronized(durationPerRequest) {
            // A repeated key overwrites the earlier duration rather than adding to it.
            durationPerRequest[key] = time
        }
    }
}
