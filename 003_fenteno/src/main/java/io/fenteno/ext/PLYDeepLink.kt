package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.presentation.PLYPresentationDisplayMode

@ExcludeGenerated
sealed class PLYDeepLink {
    /**
     * Every subtype must supply source. It has no default and comes after defaulted parameters, so
     * callers omitting those must pass it by name.
     */
    abstract val source : String

    /**
     * All ids default to null, so a link needs only a source. Nothing here requires presentationId
     * or placementId to be set.
     */
    @ExcludeGenerated
    class Presentation(
        /**
         * Create a presentation deep link to present a presentation by its id.
         * Use this deep link only if you already know the id of the presentation you are trying to display.
         */
        val presentationId : String? = null,
        /**
         * Create a presentation deep link to present a presentation by its placement id.
         */
        val placementId : String? = null,
        /**
         * The id of the product you want to present in the presentation displayed.
         */
        val productId : String? = null,
        /**
         * The id of the plan you want to present in the presentation displayed.
         */
        val planId : String? = null,
        /**
         * Display mode of the presentation link
         */
        val displayMode : PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        /**
         * Presentation deeplinks can have additional options
         */
        val query: Map<String, String> = emptyMap(),
        /**
         * Source of the deeplink. It is also called UTM
         */
        override val source : String,
    ) : PLYDeepLink()

    /**
     * @property flowId Flow id to deep link to
     * @property displayMode Display mode of the flow
     * @property source Source of the deeplink. It is also called UTM
     */
    class Flow(
        /**
         * Flow id to deep link to
         */
        val flowId : String? = null,
        /**
         * Display mode of the flow link
         */
        val displayMode : PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        /**
         * Source of the deeplink. It is also called UTM
         */
        override val source : String,
    ) : PLYDeepLink()

    @ExcludeGenerated
    class Event(
        /**
         * Event id to deep link to
         */
        val eventId : String? = null,
        /**
         * Campaign ids of the event
         */
        val campaignIds : List<String> = emptyList(),

        /**
         * Display mode of the event link
         */
        val displayMode : PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,

        /**
         * Source of the deeplink. It is also called UTM
         */
        override val source : String,
    ) : PLYDeepLink()

    /**
     * openDeepLinks never routes this type through the UI handler. It always goes straight to
     * openDeeplinkActivity.
     */
    class UpdateBilling(
        override val source : String,
    ): PLYDeepLink() {
        /**
         * This is a fixed Play Store payment-methods address. It is the same for every instance,
         * whatever the source.
         */
        val intentUrl = "https://play.google.com/store/paymentmethods"
    }
}
