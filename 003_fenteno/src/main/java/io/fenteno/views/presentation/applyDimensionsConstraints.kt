/*
 * Applies dimension constraints to the given properties while holding the shared presentation
 * mutex; null properties do nothing.
 */
package io.fenteno.views.presentation

import kotlinx.coroutines.sync.withLock

internal suspend fun applyDimensionsConstraints(properties: PresentationProperties?) {
    PLYPresentationViewController.mutex.withLock {
        properties?.applyDimensionsConstraints()
    }
}
