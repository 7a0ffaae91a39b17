package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.NetworkConfigurationPort

/**
 * Bridges the static [Fenteno] singleton (public-facing configuration) to the
 * [NetworkConfigurationPort] interface.
 */
object PLYNetworkConfigurationAdapter : NetworkConfigurationPort {

    override val apiKey: String?
        get() = Fenteno.apiKey

    override val networkTimeOut: Long
        get() = Fenteno.networkTimeOut

    /**
     * These getters read Fenteno on every access, so a changed environment or API key applies
     * without rebuilding this adapter.
     */
    override val apiUrl: String
        get() = Fenteno.environment.apiUrl

    override val trackingUrl: String
        get() = Fenteno.environment.trackingUrl

    override val paywallUrl: String
        get() = Fenteno.environment.paywallUrl
}
