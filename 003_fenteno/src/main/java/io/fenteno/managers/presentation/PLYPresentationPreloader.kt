/*
 * Turns a Prepared presentation into a Loaded one with at most one successful fetch per Prepared.
 * The Prepared's fetch mutex makes callers run one at a time, so the first caller fetches through
 * PLYPresentationManager and later callers reuse cachedLoaded. Both objects get state updates:
 * Loading before a fetch, Error on failure, and loaded once a Loaded exists. The Prepared's
 * callbacks, colors and button flags are copied onto the Loaded on every call, so changes made to
 * the Prepared after the first load still reach the cached Loaded.
 */
package io.fenteno.managers.presentation

import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Turns a [PLYPresentationBase.Prepared] into a [PLYPresentationBase.Loaded].
 */
object PLYPresentationPreloader {

    /**
     * Resolves a [PLYPresentationBase.Prepared] to a [PLYPresentationBase.Loaded] by fetching
     * the presentation with the `FETCH_CONTROLLER` display method. Repeat calls return the
     * cached Loaded.
     *
     * Guarded by the Prepared's fetch mutex so concurrent callers don't fetch twice.
     */
    suspend fun fetchAndLoad(prepared: PLYPresentationBase.Prepared): PLYPresentationBase.Loaded = prepared.fetchMutex.withLock {
        // On a cache hit no request is made and no Loading state is emitted, and the loaded state
        // is emitted again only where not already advanced.
        prepared.cachedLoaded?.let {
            prepared.emitLoadedIfNotAdvanced()
            it.emitLoadedIfNotAdvanced()
            return@withLock refreshCallbacks(prepared, it)
        }

        prepared.emitState(PLYPresentationState.Loading)

        val internalPresentation = try {
            // Colors become eight-digit uppercase hex with a leading #, so 0xFF112233 is sent as
            // "#FF112233".
            val request = PLYPresentationRequest(
                placementId = prepared.placementId,
                presentationId = prepared.screenId,
                contentId = prepared.contentId,
                backgroundColor = prepared.userBackgroundColor?.let { "#%08X".format(it) },
                progressColor = prepared.userProgressColor?.let { "#%08X".format(it) },
            ).copy(displayMethod = PresentationDisplayMethod.FETCH_CONTROLLER)
            PLYPresentationManager.getPresentation(
                presentationRequest = request,
                displayMode = PLYPresentationDisplayMode.DEFAULT,
                fromOutside = true,
            )
        } catch (c: CancellationException) {
            // Cancellation is rethrown before the generic catch, so it does not emit an Error
            // state.
            throw c
        } catch (t: Throwable) {
            prepared.emitState(PLYPresentationState.Error(t.toPLYError()))
            // The original throwable is rethrown, and only the emitted state is converted with
            // toPLYError.
            throw t
        }

        val loaded = internalPresentation.toPublic()
        loaded.cachedRequestId = internalPresentation.requestId
        refreshCallbacks(prepared, loaded)
        // The cache is set only after a successful fetch, so a failed fetch leaves it empty and
        // the next call tries again.
        prepared.cachedLoaded = loaded
        // Move both the Prepared and the new Loaded to the loaded state unless they already advanced.
        prepared.emitLoadedIfNotAdvanced()
        loaded.emitLoadedIfNotAdvanced()
        loaded
    }

    /**
     * Each call overwrites the Loaded's handlers and display options with the Prepared's current
     * values.
     */
    private fun refreshCallbacks(
        prepared: PLYPresentationBase.Prepared,
        loaded: PLYPresentationBase.Loaded,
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
