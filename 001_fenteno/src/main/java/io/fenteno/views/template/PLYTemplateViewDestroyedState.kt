/*
 * Resets the shared PLYStoreManager state to State.Empty.
 */
package io.fenteno.views.template

import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager

internal fun clearStoreStateOnDestroy() {
    PLYStoreManager.updateState(State.Empty)
}
