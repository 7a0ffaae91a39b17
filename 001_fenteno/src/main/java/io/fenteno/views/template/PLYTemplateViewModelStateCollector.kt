/*
 * Passes every collected State value on to the view model's onPurchaseStateChanged handler.
 */
package io.fenteno.views.template

import io.fenteno.ext.State
import kotlinx.coroutines.flow.FlowCollector

internal class PLYTemplateViewModelStateCollector(private val viewModel: PLYTemplateViewModel) : FlowCollector<State> {
  override suspend fun emit(value: State) {
    viewModel.onPurchaseStateChanged(value)
  }
}
