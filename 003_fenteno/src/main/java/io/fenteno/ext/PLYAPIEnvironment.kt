/*
 * Groups backend base URLs for the API, tracking and paywall into fixed staging and production
 * sets, or a caller-built set. The private constructor keeps subclasses to those declared here.
 */
package io.fenteno.ext

sealed class PLYAPIEnvironment private constructor(
    internal open val apiUrl: String,
    internal open val trackingUrl: String,
    internal open val paywallUrl: String,
) {
    object Staging : PLYAPIEnvironment(
        apiUrl = "https://api-staging.fenteno.io/",
        trackingUrl = "https://tracking-staging.fenteno.io/",
        paywallUrl = "https://paywall-staging.fenteno.io"
    )

    object Production: PLYAPIEnvironment(
        apiUrl = "https://api.fenteno.io/",
        trackingUrl = "https://tracking.fenteno.io/",
        paywallUrl = "https://paywall.fenteno.io"
    )

    /**
     * Each null argument falls back to the Staging URL, not Production; for example, Custom(null,
     * x, null) uses x for tracking and Staging's API and paywall URLs.
     */
    class Custom(apiUrl: String?, trackingUrl: String?, paywallUrl: String?): PLYAPIEnvironment(
        apiUrl = apiUrl ?: Staging.apiUrl,
        trackingUrl = trackingUrl ?: Staging.trackingUrl,
        paywallUrl = paywallUrl ?: Staging.paywallUrl
    )
}
