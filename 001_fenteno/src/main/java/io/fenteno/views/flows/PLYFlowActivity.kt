package io.fenteno.views.flows

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import io.fenteno.R
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.models.PLYTransitionType

/**
 * PLYFlowActivity
 *
 * Host Activity that displays a Flow-enabled presentation inside a `PLYFlowParentFragment`
 * with the requested transition configuration.
 *
 * At least one of [EXTRA_PRESENTATION] or [EXTRA_PRESENTATION_PROPERTIES] MUST be provided.
 * Optionally pass an [EXTRA_TRANSITION_TYPE] and an [EXTRA_TRANSITION_HEIGHT].
 *
 * Typical usage (from a Fragment or Activity):
 * - Start with Intent
 *   val intent = PLYFlowActivity.newIntent(context, presentationProperties, PLYTransitionType.FULLSCREEN, null)
 *   startActivity(intent)
 *
 * - Or start directly from a presentation containing a Flow
 *   val intent = PLYFlowActivity.newIntent(context, presentation)
 *   startActivity(intent)
 */
internal class PLYFlowActivity : AppCompatActivity() {

    /**
     * Intent extra keys. Both newIntent overloads write them and onCreate reads them, so a renamed
     * key must change in both places.
     */
    companion object {
        private const val EXTRA_PRESENTATION = "presentation"
        private const val EXTRA_PRESENTATION_PROPERTIES = "properties"
        private const val EXTRA_TRANSITION_TYPE = "transitionType"
        private const val EXTRA_TRANSITION_HEIGHT = "transitionHeight"

        /** Create an Intent from a [PLYPresentation]. */
        fun newIntent(
            context: Context,
            presentation: PLYPresentation,
            transitionType: PLYTransitionType = PLYTransitionType.FULLSCREEN,
            transitionHeight: Float? = null
        ): Intent {
            return Intent(context, PLYFlowActivity::class.java).apply {
                putExtra(EXTRA_PRESENTATION, presentation)
                putExtra(EXTRA_TRANSITION_TYPE, transitionType.name)
                // The height is only written when given. onCreate then reads a missing height as
                // 0f.
                if (transitionHeight != null) putExtra(EXTRA_TRANSITION_HEIGHT, transitionHeight)
            }
        }

        /** Create an Intent from [PLYPresentationProperties]. */
        fun newIntent(
            context: Context,
            properties: PLYPresentationProperties,
            transitionType: PLYTransitionType = PLYTransitionType.FULLSCREEN,
            transitionHeight: Float?
        ): Intent {
            return Intent(context, PLYFlowActivity::class.java).apply {
                putExtra(EXTRA_PRESENTATION_PROPERTIES, properties)
                putExtra(EXTRA_TRANSITION_TYPE, transitionType.name)
                putExtra(EXTRA_TRANSITION_HEIGHT, transitionHeight)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let the content draw edge-to-edge, behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, working with the
        // edge-to-edge setting above.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // This must run before the fragment transaction, because flow_fragment_container comes
        // from this layout.
        setContentView(R.layout.ply_flow_activity)

        val presentation = intent.getParcelableExtra<PLYPresentation>(EXTRA_PRESENTATION)
        val properties = intent.getParcelableExtra<PLYPresentationProperties>(EXTRA_PRESENTATION_PROPERTIES)
        val transitionTypeName = intent.getStringExtra(EXTRA_TRANSITION_TYPE)
        // Reads 0f when no height was passed.
        val transitionHeight = intent.getFloatExtra(EXTRA_TRANSITION_HEIGHT, 0f)

        // At least one source is required. Otherwise the activity finishes with RESULT_CANCELED
        // and no fragment is added.
        if (presentation == null && properties == null) {
            PLYLogger.e("Neither presentation nor properties provided")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // When both extras are present, the presentation wins and the properties are ignored.
            val fragment = if (presentation != null) {
                PLYFlowParentFragment.newInstance(presentation, transitionTypeName ?: PLYTransitionType.FULLSCREEN.name, transitionHeight)
            } else {
                // This cannot be null here, because the check above returned when both were null.
                PLYFlowParentFragment.newInstance(properties!!, transitionTypeName ?: PLYTransitionType.FULLSCREEN.name, transitionHeight)
            }

            // replace, not add, so the container only ever holds this one fragment.
            supportFragmentManager.beginTransaction()
                .replace(io.fenteno.R.id.flow_fragment_container, fragment)
                .commit()
        }
    }
}
