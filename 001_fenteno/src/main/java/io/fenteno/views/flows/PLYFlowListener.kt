/*
 * Declares the callbacks for moving through a flow: advancing a step, closing, supplying a
 * presentation view, and receiving a ready presentation or a custom screen.
 */
package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

internal interface PLYFlowListener {

    fun onNextStepRequest(actionId: String?, isConditional: Boolean, transition: PLYTransition?)
    fun onCloseRequested(all: Boolean)

    suspend fun onPresentationRequest(context: Context, properties: PLYPresentationProperties?): PLYPresentationView?

    fun onPresentationReady(presentation: PLYPresentation)

    /**
     * PLYFlowManager.requestCustomScreen calls this even when its provider returns nothing, so
     * customScreen may be null after a warning is logged.
     */
    fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentation)

}
