/*
 * Puts the store manager back into its empty state.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager

internal fun resetStoreState() {
    // Reset Store
    PLYStoreManager.updateState(State.Empty)
}
