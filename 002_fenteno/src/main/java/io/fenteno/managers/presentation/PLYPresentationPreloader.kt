/*
 * Turns a Prepared presentation into a Loaded one by fetching it at most once per Prepared and
 * caching the result in prepared.cachedLoaded. Later calls reuse that cached Loaded, first copying
 * the current callbacks and display settings from Prepared onto it. Loading is emitted before a
 * fetch, then loaded states on both objects, or Error if the fetch fails.
 */
package io.fenteno.managers.presentation

import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

internal object PLYPresentationPreloader {

    suspend fun fetchAndLoad(prepared: PLYPresentationBase.Prepared): PLYPresentationBase.Loaded {
        // The per-Prepared mutex serializes callers, so concurrent calls run one fetch and later
        // waiters find the cache.
        return prepared.fetchMutex.withLock {
            prepared.cachedLoaded?.let { cachedLoaded ->
                prepared.emitLoadedIfNotAdvanced()
                cachedLoaded.emitLoadedIfNotAdvanced()
                // This returns from fetchAndLoad itself; withLock is inline, so the lock is still
                // released.
                return refreshCallbacks(prepared, cachedLoaded)
            }

            prepared.emitState(PLYPresentationState.Loading)
            try {
                // Colors become eight uppercase hex digits, for example 0xFF112233 gives
                // "#FF112233", and the display method is forced to FETCH_CONTROLLER.
                val internalPresentation = PLYPresentationManager.getPresentation(
                    PLYPresentationRequest(
                        placementId = prepared.placementId,
                        screenId = prepared.screenId,
                        contentId = prepared.contentId,
                        userBackgroundColor = prepared.userBackgroundColor?.let { String.format("#%08X", it) },
                        userProgressColor = prepared.userProgressColor?.let { String.format("#%08X", it) },
                    ).copy(presentationDisplayMethod = PresentationDisplayMethod.FETCH_CONTROLLER),
                    displayMode = PLYPresentationDisplayMode.DEFAULT,
                    placementTemplate = prepared.template,
                    isInternalCall = true
                )

                val loaded = internalPresentation.toPublic().apply {
                    cachedRequestId = internalPresentation.requestId
                    refreshCallbacks(prepared, this)
                }
                prepared.cachedLoaded = loaded
                prepared.emitLoadedIfNotAdvanced()
                loaded.emitLoadedIfNotAdvanced()
                loaded
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown without emitting Error, so it is not reported as a
                // failure.
                throw cancellation
            } catch (error: Throwable) {
                // cachedLoaded stays null here, so the next call fetches again.
                prepared.emitState(PLYPresentationState.Error(error.toPLYError()))
                throw error
            }
        }
    }

    /**
     * Mutates loaded in place and returns the same instance.
     */
    private fun refreshCallbacks(
        prepared: PLYPresentationBase.Prepared,
        loaded: PLYPresentationBase.Loaded
    ): PLYPresentationBase.Loaded {
        loaded.onPresented = prepared.onPresented
        loaded.onCloseRequested = prepared.onCloseRequested
        loaded.onDismissed = prepared.onDismissed
        loaded.userBackgroundColor = prepared.userBackgroundColor
        loaded.userProgressColor = prepared.userProgressColor
        loaded.displayCloseButton = prepared.displayCloseButton
        loaded.displayBackButton = prepared.displayBackButton
        return loaded
    }
}
