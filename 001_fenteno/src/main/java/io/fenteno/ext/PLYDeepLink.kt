/*
 * Models the kinds of deep link as a closed hierarchy, so a `when` over PLYDeepLink can cover
 * every case without an else branch. Each subtype holds only the fields that kind needs, and every
 * subtype must pass a source string. Ids are nullable and default to null, and display modes
 * default to DEFAULT, so callers set only what the link provides.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
sealed class PLYDeepLink {
    /**
     * Abstract with no default, so each subtype must receive source in its constructor.
     */
    abstract val source: String

    @ExcludeGenerated
    class Presentation(
        val presentationId: String? = null,
        val placementId: String? = null,
        val productId: String? = null,
        val planId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val query: Map<String, String> = emptyMap(),
        override val source: String,
    ) : PLYDeepLink()

    class Flow(
        val flowId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        override val source: String,
    ) : PLYDeepLink()

    @ExcludeGenerated
    class Event(
        val eventId: String? = null,
        val campaignIds: List<String> = emptyList(),
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        override val source: String,
    ) : PLYDeepLink()


    @ExcludeGenerated
    class CancellationSurvey(
        val productVendorId: String? = null,
        override val source: String,
    ) : PLYDeepLink()

    @ExcludeGenerated
    class Subscriptions(override val source: String) : PLYDeepLink()

    class UpdateBilling(override val source: String) : PLYDeepLink() {
        /**
         * Fixed on every instance and not derived from source.
         */
        val intentUrl = "https://play.google.com/store/paymentmethods"
    }
}
