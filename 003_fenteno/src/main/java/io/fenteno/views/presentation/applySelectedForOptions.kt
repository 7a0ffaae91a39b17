/*
 * Selects options on presentation properties while holding the shared presentation mutex,
 * returning early when selectId is null.
 */
@file:JvmName("CurrentApplySelectedForOptionsKt")

package io.fenteno.views.presentation

import kotlinx.coroutines.sync.withLock

internal suspend fun applySelectedForOptions(selectId: String?,
                                             properties: PresentationProperties?,
                                             options: List<String>?,
                                             isDefault: Boolean) {
    selectId ?: return
    PLYPresentationViewController.mutex.withLock {
        // Explicit properties take priority over current; when both are null nothing is applied,
        // and a null options list becomes empty.
        val properties = properties ?: PLYPresentationViewController.current
        properties?.applySelectedForOptions(selectId, options ?: listOf(), isDefault)
    }
}
