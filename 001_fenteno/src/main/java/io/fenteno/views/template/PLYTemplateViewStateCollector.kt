package io.fenteno.views.template

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted TemplateViewState to the view's onStateChanged, so a flow can be collected
 * straight into the view.
 */
internal class PLYTemplateViewStateCollector(private val view: PLYTemplateView): FlowCollector<TemplateViewState> {
    override suspend fun emit(value: TemplateViewState) {
        view.onStateChanged(value)
    }
}
