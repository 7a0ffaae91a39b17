/*
 * Shows a presentation in an activity, choosing what to show from intent extras that
 * Properties.toBundle writes through newIntent. onCreate reads those extras and takes the first
 * source present: a deep-link type, then a loaded presentation, then a placement id, then a
 * presentation id. If none is present, the activity finishes. Every display path ends in
 * openPresentation, which builds the view in lifecycleScope and then either sets it as the content
 * view or finishes. viewToken is restored in onCreate and saved in onSaveInstanceState, and
 * consumedDeepLink lets onDestroy drop the link that openDeeplink took from the shared waiting
 * list.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.PLYDeepLink
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYUIViewType
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.preload
import io.fenteno.models.presentation.PLYPresentationRequest
import kotlinx.coroutines.launch

class PLYActivity : AppCompatActivity() {

    /**
     * Passed as restorationToken to every buildView call, so it must be assigned in onCreate
     * before openPresentation runs; reading a lateinit before assignment throws.
     */
    lateinit var viewToken: String

    /**
     * Stays null on paths that are not deep links, so onDestroy then removes nothing from the
     * waiting list.
     */
    private var consumedDeepLink: PLYDeepLink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restored before any presentation path runs, so a recreated activity passes the same
        // token to buildView.
        viewToken = ActivityViewTokenState.restore(savedInstanceState)

        // This layout is shown only until openPresentation's coroutine replaces the whole content
        // view with the built view.
        setContentView(R.layout.ply_activity)

        // The nullable cast turns a missing "type" extra into null, but a value of another class
        // would throw ClassCastException.
        val type = intent.extras?.getSerializable("type") as PLYUIViewType?
        val presentationId = intent.extras?.getString("presentationId")
        val placementId = intent.extras?.getString("placementId")
        // Falls back to DEFAULT when the extra is absent, and a string that names no constant
        // makes valueOf throw. For example, toBundle writes displayMode.name, so "DEFAULT" parses
        // back to DEFAULT.
        val displayMode = PLYPresentationDisplayMode.valueOf(intent.extras?.getString("displayMode") ?: "DEFAULT")
        val backgroundColor = intent.extras?.getString("backgroundColor")
        val progressColor = intent.extras?.getString("progressColor")
        val presentation = intent.extras?.getParcelable<PLYPresentationBase.Loaded>("presentation")
        val previousPresentation = intent.extras?.getParcelable<PLYPresentationBase.Loaded>("previousPresentation")
        // The first matching branch wins. With both type and presentation set, the presentation
        // goes to openDeeplink instead of being shown directly, and a non-empty placementId wins
        // over presentationId.
        when {
            type != null -> openDeeplink(type, presentation)
            presentation != null -> {
                openPresentation(
                    presentation = presentation,
                    displayMode = displayMode,
                    backgroundColor = backgroundColor,
                    progressColor = progressColor,
                    previousPresentation = previousPresentation
                )
            }
            !placementId.isNullOrEmpty() -> {
                openPresentation(
                    placementId = placementId,
                    displayMode = displayMode,
                    backgroundColor = backgroundColor,
                    progressColor = progressColor,
                    previousPresentation = previousPresentation
                )
            }
            !presentationId.isNullOrEmpty() -> {
                openPresentation(
                    presentationId = presentationId,
                    displayMode = displayMode,
                    backgroundColor = backgroundColor,
                    progressColor = progressColor,
                    previousPresentation = previousPresentation
                )
            }
            else -> {
                // Nothing can be displayed, so the activity closes instead of staying on the
                // placeholder layout.
                supportFinishAfterTransition()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Save the viewToken so that it can be restored when the activity is recreated
        ActivityViewTokenState.save(outState, viewToken)

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Removal happens only on a real finish; during recreation isFinishing is false, so the
        // link stays queued and the new instance's openDeeplink can match it again.
        if (isFinishing) consumedDeepLink?.let { PLYDeeplinkManager.waitingList.remove(it) }
        super.onDestroy()
    }

    /**
     * Load the presentation if needed and display its view
     */
    private fun openPresentation(
        presentation: PLYPresentationBase.Loaded? = null,
        placementId: String? = null,
        presentationId: String? = null,
        displayMode: PLYPresentationDisplayMode,
        backgroundColor: String? = null,
        progressColor: String? = null,
        previousPresentation: PLYPresentationBase.Loaded? = null
    ) {
        // The coroutine is tied to the activity lifecycle, so work still pending when the activity
        // is destroyed is cancelled.
        lifecycleScope.launch {
            val view = if (presentation != null) {
                presentation.buildView(
                    context = this@PLYActivity,
                    displayMode = displayMode,
                    requestOverride = PLYPresentationRequest(
                        onCloseRequested = { supportFinishAfterTransition() },
                        backgroundColor = backgroundColor,
                        progressColor = progressColor,
                        previousPresentation = previousPresentation
                    ),
                    restorationToken = viewToken
                )
            } else {
                // Only this path catches failures; an exception from buildView on an already
                // loaded presentation is not caught here.
                try {
                    // Only non-null ids and colours are set. A malformed colour string makes
                    // toColorInt throw, and a preload result that is not Loaded fails the cast;
                    // the catch logs both cases and returns null.
                    val presentation = PLYPresentation {
                        placementId?.let { this.placementId(it) }
                        presentationId?.let { this.screenId(it) }
                        backgroundColor?.let { this.backgroundColor(color = backgroundColor.toColorInt()) }
                        progressColor?.let { this.progressColor( color = progressColor.toColorInt()) }
                    }.preload() as PLYPresentationBase.Loaded

                    // The colours reach the view twice: as ints in the builder and as the raw
                    // strings in this request.
                    val request = PLYPresentationRequest(
                        onCloseRequested = { supportFinishAfterTransition() },
                        backgroundColor = backgroundColor,
                        progressColor = progressColor,
                        previousPresentation = previousPresentation
                    )
                    presentation.buildView(
                        context = this@PLYActivity,
                        displayMode = displayMode,
                        requestOverride = request,
                        restorationToken = viewToken
                    )
                } catch (e: Exception) {
                    PLYLogger.e("Failed to load presentation for placementId: $placementId, presentationId: $presentationId", e)
                    null
                }
            }
            // A null view, from buildView or from the catch, closes the activity instead of
            // leaving the placeholder showing.
            if (view == null) {
                supportFinishAfterTransition()
                return@launch
            }
            // This replaces the entire ply_activity layout, including its fragment container.
            setContentView(view)
        }
    }

    private fun openDeeplink(type: PLYUIViewType, presentation: PLYPresentationBase.Loaded?) {
        // Takes the first queued link whose subclass fits the requested type. Any other type
        // matches nothing and ends in the finish below.
        PLYDeeplinkManager.waitingList.firstOrNull {
            when(type){
                PLYUIViewType.PRESENTATION -> it is PLYDeepLink.Presentation
                PLYUIViewType.EVENT_PRESENTATION -> it is PLYDeepLink.Event
                else -> false
            }
        }?.let {
            // Removed once the activity finishes so the same queued deep link is not opened
            // again; only the first match is consumed.
            consumedDeepLink = it

            // The value of this when feeds the elvis below. A Presentation branch yields Unit; an
            // Event with no loaded presentation, UpdateBilling or Flow yields null, which finishes
            // the activity while consumedDeepLink is already set.
            when (it) {
                is PLYDeepLink.Presentation -> {
                    if (presentation != null) {
                        openPresentation(
                            presentation = presentation,
                            displayMode = it.displayMode
                        )
                    } else {
                        // Only the link's presentationId and display mode are used on this path;
                        // no colours or previous presentation are passed.
                        openPresentation(
                            presentationId = it.presentationId,
                            displayMode = it.displayMode
                        )
                    }
                }
                is PLYDeepLink.Event -> presentation?.let { loaded ->
                    openPresentation(presentation = loaded, displayMode = it.displayMode)
                }
                is PLYDeepLink.UpdateBilling,
                is PLYDeepLink.Flow -> null
            }
        } ?: run {
            // This runs when no queued link matches or when the branch above produced null.
            supportFinishAfterTransition()
        }
    }

    /**
     * Show the requested Fragment in the placeholder
     */
    private fun displayFragment(fragment: Fragment) = supportFragmentManager.beginTransaction()
        .replace(R.id.plyFragment, fragment,"PLYFragment").commitAllowingStateLoss()

    /**
     * Properties used to open a new [PLYActivity]
     */
    data class Properties(
        val type: PLYUIViewType? = null,
        val presentationId: String? = null,
        val placementId: String? = null,
        val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        val backgroundColor: String? = null,
        val progressColor: String? = null,
        val presentation: PLYPresentationBase.Loaded? = null,
        val previousPresentation: PLYPresentationBase.Loaded? = null,
    ) {
        // The keys must match the strings onCreate reads. displayMode is stored by name for
        // valueOf, and null fields become null entries that read back as null.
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

    companion object {

        /**
         * Build a new activity intent to preview a view
         */
        fun newIntent(
            context: Context,
            properties: Properties
        ) = Intent(context, PLYActivity::class.java).apply {
            // Copies every Properties field into the extras that onCreate parses.
            putExtras(properties.toBundle())
        }
    }
}
