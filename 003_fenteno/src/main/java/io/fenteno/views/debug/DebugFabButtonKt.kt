@file:JvmName("DebugFabButtonKt")

package io.fenteno.views.debug

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/**
 * Manages attaching or detaching the debug FAB button and trash bin from a given ViewGroup.
 *
 * @param shouldAttach Whether the debug button should be attached.
 * @param isDebugModeEnabled Current state of the debug mode.
 * @param dataProvider Provider for debug data to display.
 * @param onDebugModeChanged Callback when the debug mode is toggled.
 */
fun ViewGroup.attachOrDetachDebugButton(
    shouldAttach: Boolean,
    isDebugModeEnabled: Boolean,
    dataProvider: () -> DebugData,
    onDebugModeChanged: (Boolean) -> Unit
) {
    // Find existing button and trash bin if they are already in the view hierarchy
    val existingFab = this.children.firstOrNull { it is DebugFabButton } as? DebugFabButton
    val existingBin: View? = this.children.firstOrNull { it is DebugTrashBin }

    if (shouldAttach) {
        // A button already present keeps the data provider and callback it was built with. Only
        // its debug flag is updated below.
        if (existingFab == null) {
            // Create and attach both trash bin and fab if missing
            val trashBin = DebugTrashBin(context)
            val fab = DebugFabButton(
                context = context,
                trashBin = trashBin,
                dataProvider = dataProvider,
                initialDebugMode = isDebugModeEnabled,
                onDebugModeChanged = onDebugModeChanged
            )
            // The bin is added first so the button is drawn above it.
            this.addView(trashBin)
            this.addView(fab)

            // Keep the button above the other children
            fab.bringToFront()
        } else {
            // Update state dynamically if it already exists
            existingFab.updateDebugState(isDebugModeEnabled)
        }
    } else {
        // Remove both if no longer needed
        existingFab?.let { this.removeView(it) }
        // The bin is removed even when no button remains.
        existingBin?.let { this.removeView(it) }
    }
}
