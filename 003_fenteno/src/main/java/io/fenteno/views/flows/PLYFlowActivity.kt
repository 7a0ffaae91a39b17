/*
 * Hosts a flow screen. The companion's newIntent builders put either an already loaded
 * presentation or a request to load one into the Intent, along with an optional transition, under
 * string keys that onCreate reads back. onCreate sets edge-to-edge drawing, inflates the layout
 * and puts a PLYFlowParentFragment built from whichever extra is present into the container. If
 * neither extra is present, it sets a cancelled result and finishes.
 */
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
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.models.PLYTransition

internal class PLYFlowActivity : AppCompatActivity() {
    companion object {
        /**
         * The transition extra is only added when it is non-null, so onCreate reads a null
         * transition when the caller passes none.
         */
        fun newIntent(
            context: Context,
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition? = null
        ): Intent {
            val intent = Intent(context, PLYFlowActivity::class.java)
            intent.putExtra("presentation", presentation)
            transition?.let {
                intent.putExtra("transition", it)
            }
            return intent
        }

        /**
         * Uses the "request" key so that onCreate picks the loading path when no loaded
         * presentation is supplied.
         */
        internal fun newIntent(
            context: Context,
            request: PLYPresentationRequest,
            transition: PLYTransition? = null
        ): Intent {
            val intent = Intent(context, PLYFlowActivity::class.java)
            intent.putExtra("request", request)
            transition?.let {
                intent.putExtra("transition", it)
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Let content draw behind status bar & nav bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContentView(R.layout.ply_flow_activity)

        val presentation = intent.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")
        val request = intent.getParcelableExtra<PLYPresentationRequest>("request")
        val transition = intent.getParcelableExtra<PLYTransition>("transition")

        // If both extras are present, the loaded presentation takes precedence over the request.
        if (presentation == null && request == null) {
            PLYLogger.e("Neither presentation nor request provided")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // Only runs on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = if (presentation != null) {
                PLYFlowParentFragment.newInstance(presentation, transition)
            } else {
                // The request cannot be null here, because the guard above finishes the activity
                // when both extras are null.
                PLYFlowParentFragment.newInstance(request!!, transition)
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.flow_fragment_container, fragment)
                .commit()
        }
    }

}
