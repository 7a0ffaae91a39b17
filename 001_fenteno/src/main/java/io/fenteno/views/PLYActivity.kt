/*
 * Shows one screen in this activity (a paywall presentation, the subscriptions list or the
 * cancellation survey), chosen from intent extras written by newIntent through Properties.toBundle
 * and read back in onCreate under the same keys. When a type extra is present, onCreate hands off
 * to openDeeplink, which takes the first matching entry from PLYDeeplinkManager.waitingList. It
 * keeps that entry in openedDeepLink so onDestroy can drop it from the queue. Without a type, it
 * opens a presentation from a presentation object, a placement id or a presentation id, in that
 * order. Any path that yields no view finishes the activity instead.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.fenteno.R
import io.fenteno.ext.PLYDeepLink
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYUIViewType
import io.fenteno.ext.Fenteno
import io.fenteno.views.subscriptions.PLYSubscriptionCancellationView
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment

class PLYActivity : AppCompatActivity() {

    /**
     * Options carried through the intent; every key in toBundle must match the key onCreate reads,
     * or that value arrives as null or the default.
     */
    data class Properties(
        val type: PLYUIViewType? = null,
        val presentationId: String? = null,
        val placementId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val backgroundColor: String? = null,
        val progressColor: String? = null,
        val presentation: PLYPresentation? = null,
        val previousPresentation: PLYPresentation? = null,
    ) {
        /**
         * displayMode goes in as its enum name because onCreate parses it back with valueOf.
         */
        fun toBundle() = bundleOf(
            "type" to type,
            "presentationId" to presentationId,
            "placementId" to placementId,
            "displayMode" to displayMode.name,
            "backgroundColor" to backgroundColor,
            "progressColor" to progressColor,
            "presentation" to presentation,
            "previousPresentation" to previousPresentation,
        )
    }

    /**
     * Deep link taken from the waiting list by this instance; null when the activity was not
     * opened through a type.
     */
    private var openedDeepLink: PLYDeepLink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ply_activity)

        // A missing extras bundle or type key yields null, which sends the activity down the plain
        // presentation branch.
        val type = intent.extras?.getSerializable("type") as PLYUIViewType?
        val presentationId = intent.extras?.getString("presentationId")
        val placementId = intent.extras?.getString("placementId")
        // An absent key falls back to DEFAULT, but a string that matches no enum name makes
        // valueOf throw IllegalArgumentException.
        val displayMode = PLYPresentationDisplayMode.valueOf(intent.extras?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name)
        val backgroundColor = intent.extras?.getString("backgroundColor")
        val progressColor = intent.extras?.getString("progressColor")
        val presentation = intent.extras?.getParcelable<PLYPresentation>("presentation")
        val previousPresentation = intent.extras?.getParcelable<PLYPresentation>("previousPresentation")

        // A type takes priority over every other extra; only the presentation object is passed on,
        // and the deep link supplies the display mode.
        if ( type != null ) {
            openDeeplink(type, presentation)
        } else {

            when {
                presentation != null -> {
                    openPresentation(
                        presentation = presentation,
                        displayMode = displayMode,
                        backgroundColor = backgroundColor,
                        progressColor = progressColor,
                        previousPresentation = previousPresentation,
                    )
                }

                // An empty placement id counts as absent, so placementId "" with presentationId
                // "abc" skips this branch and reaches the else below.
                !placementId.isNullOrEmpty() -> {

                    openPresentation(
                        placementId = placementId,
                        displayMode = displayMode,
                        backgroundColor = backgroundColor,
                        progressColor = progressColor,
                        previousPresentation = previousPresentation,
                    )
                }

                // Reached only with no presentation object and no usable placement id, so nothing
                // is left to show.
                presentationId.isNullOrEmpty() -> {
                    supportFinishAfterTransition()
                }

                else -> {
                    openPresentation(
                        presentationId = presentationId,
                        displayMode = displayMode,
                        backgroundColor = backgroundColor,
                        progressColor = progressColor,
                        previousPresentation = previousPresentation,
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // During a configuration change such as rotation, the entry stays queued so the recreated
        // activity can find it again in openDeeplink.
        if (!isChangingConfigurations) {
            openedDeepLink?.let { PLYDeeplinkManager.waitingList.remove(it) }
        }
        super.onDestroy()
    }

    private fun openPresentation(
        presentation: PLYPresentation? = null,
        placementId: String? = null,
        presentationId: String? = null,
        displayMode: PLYPresentationDisplayMode,
        backgroundColor: String? = null,
        progressColor: String? = null,
        previousPresentation: PLYPresentation? = null,
    ) {
        // A ready presentation object is built directly, and any placement or presentation id is
        // ignored on this path.
        if (presentation != null) {
            val properties = PLYPresentationProperties(
                onClose = {
                    supportFinishAfterTransition()
                },
                backgroundColor = backgroundColor,
                progressColor = progressColor,
                previousPresentation = previousPresentation
            )

            presentation.buildView(
                context = this,
                displayMode = displayMode,
                presentationProperties = properties
            )?.let {
                setContentView(it)
            } ?: kotlin.run {
                supportFinishAfterTransition()
            }
        } else {
            // Without an object, the ids go to Fenteno.presentationView to resolve the
            // presentation; onClose finishes the activity on both paths.
            val properties = PLYPresentationProperties(
                placementId = placementId,
                presentationId = presentationId,
                onClose = {
                    supportFinishAfterTransition()
                },
                backgroundColor = backgroundColor,
                progressColor = progressColor,
                previousPresentation = previousPresentation
            )

            Fenteno.presentationView(
                context = this,
                properties = properties,
                displayMode = displayMode,
                shouldCloseOnDestroy = !isChangingConfigurations
            )?.let {
                setContentView(it)
            } ?: kotlin.run {
                supportFinishAfterTransition()
            }
        }
    }

    private fun openDeeplink(type: PLYUIViewType, presentation: PLYPresentation?) {

        // Only the first queued link whose class fits the type is used; other types match nothing
        // and end in the null branch below.
        val deepLink = PLYDeeplinkManager.waitingList.find {  deepLink ->
            when(type) {
                PLYUIViewType.PRESENTATION -> deepLink is PLYDeepLink.Presentation
                PLYUIViewType.EVENT_PRESENTATION -> deepLink is PLYDeepLink.Event
                PLYUIViewType.SUBSCRIPTION_LIST -> deepLink is PLYDeepLink.Subscriptions
                PLYUIViewType.CANCELLATION_PAGE -> deepLink is PLYDeepLink.CancellationSurvey

                else -> false
            }
        }

        if (deepLink == null) {
            supportFinishAfterTransition()
            return
        } else {
            // Removed from the queue in onDestroy, unless the activity is only being recreated,
            // so the same deep link is not opened again.
            openedDeepLink = deepLink
        }

        when (deepLink) {
            is PLYDeepLink.Presentation -> {
                // A presentation object from the intent wins over the link's presentationId; in
                // both cases the intent's colors and previous presentation are not passed on.
                if (presentation != null) {
                    openPresentation(presentation = presentation, displayMode = deepLink.displayMode)
                } else {
                    openPresentation(presentationId = deepLink.presentationId, displayMode = deepLink.displayMode) }
            }
            is PLYDeepLink.Subscriptions -> {
                // Shown inside the plyFragment container of the layout set in onCreate.
                val fragment = PLYSubscriptionsFragment()
                displayFragment(fragment)
            }
            is PLYDeepLink.UpdateBilling -> {
                supportFinishAfterTransition()
            }
            is PLYDeepLink.CancellationSurvey -> {
                // Replaces the whole inflated layout, so the fragment container is gone for this
                // screen.
                val view = PLYSubscriptionCancellationView(
                    context = this,
                    productVendorId = deepLink.productVendorId
                )
                setContentView(view)
            }
            is PLYDeepLink.Event -> {
                // An event link carries nothing to resolve here, so without a presentation object
                // the activity closes.
                if (presentation != null) {
                    openPresentation(presentation = presentation, displayMode = deepLink.displayMode)
                } else {
                    supportFinishAfterTransition()
                }
            }
            is PLYDeepLink.Flow -> {
                supportFinishAfterTransition()
            }
        }
    }

    /**
     * commitAllowingStateLoss lets the replace run even after state has been saved; the returned
     * transaction id is not used by the caller.
     */
    private fun displayFragment(fragment: Fragment): Int {
        return supportFragmentManager
            .beginTransaction()
            .replace(R.id.plyFragment, fragment, "PLYFragment")
            .commitAllowingStateLoss()
    }

    companion object {
        /**
         * Pairs with onCreate: every extra it needs comes from Properties.toBundle.
         */
        fun newIntent(context: Context, properties: Properties) = Intent(context, PLYActivity::class.java).also {
            it.putExtras(
                properties.toBundle()
            )
        }
    }
}
