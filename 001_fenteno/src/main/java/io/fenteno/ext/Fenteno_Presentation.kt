package io.fenteno.ext

import io.fenteno.models.presentation.PresentationDisplayMethod
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransitionType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Get a PLYPresentationView
 *
 * @param context Android context
 * @param properties presentation properties
 * @param callback results of the user's interaction with the paywall
 * @param invalidateCache true to invalidate cached presentation, used only for internal usage - default is true
 */
@Deprecated(
    message = "This method is deprecated and will be removed in a future version. " +
            "Use Fenteno.fetchPresentation() to retrieve a presentation and then: " +
            "- call presentation.buildView() to obtain a View, " +
            "- call presentation.getFragment() to obtain a Fragment, " +
            "- call presentation.display() to show it in a separate Activity. " +
            "Alternatively, use Fenteno.display() to directly show it in a separate Activity without prefetching.",
    level = DeprecationLevel.WARNING
)
fun Fenteno.getPresentationView(
    context: Context,
    properties: PLYPresentationProperties,
    callback: (((PLYProductViewResult, PLYPlan?) -> Unit))? = null,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
    invalidateCache: Boolean = true
): PLYPresentationView {
    PLYStoreManager.setContentId(contentId = properties.contentId)
    PLYPresentationManager.configureNewPresentation(properties, invalidateCache, callback)
    val args: Bundle = bundleOf(
        "properties" to properties,
        "displayMode" to displayMode.name
    )
    return PLYPresentationView(context, args)
}

/**
 * Display a presentation in an external Activity (fetch then display)
 *
 * @param context The Android context that will be used to start the paywall screen
 * @param placementId ID of the placement that will display the presentation
 * @param transition The transition to be used by the paywall activity
 * @param height height used by the transition
 * @param properties Presentation properties
 * @param resultCallback callback triggered when an interaction is made with the paywall
 * @return PLYPresentation
 * @throws PLYError or Throwable
 * @see PLYTransitionType
 * @see PLYProductViewResult
 * @see PLYPlan
 * @see PLYPresentationProperties
 */
@Throws(Throwable::class)
suspend fun Fenteno.display(
    context: Context? = null,
    placementId: String? = null,
    transition: PLYTransitionType = PLYTransitionType.FULLSCREEN,
    height: Float? = null,
    properties: PLYPresentationProperties = PLYPresentationProperties(),
    resultCallback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
): PLYPresentation {
    // A non-null placementId argument overrides the one in properties. A null argument keeps the
    // placementId from properties.
    return displayAsyncPresentation(context, properties.copy(placementId = placementId ?: properties.placementId), transition, height, resultCallback)
}

/**
 * Display a presentation in an external Activity (fetch and display in one step)
 *
 * @param context The Android context that will be used to start the paywall screen
 * @param properties Presentation properties
 * @param callback callback triggered when an interaction is made with the paywall
 * @return PLYPresentation
 * @throws PLYError or Throwable
 * @see PLYTransitionType
 * @see PLYProductViewResult
 * @see PLYPlan
 * @see PLYPresentationProperties
 */
@Throws(Throwable::class)
suspend fun Fenteno.displayAsyncPresentation(
    context: Context? = null,
    properties: PLYPresentationProperties,
    transition: PLYTransitionType,
    transitionHeight: Float?,
    callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
): PLYPresentation {
    // The SDK is configured on first use when the caller has not configured it yet.
    if (!PLYManager.isConfigured) PLYManager.configure()
    val deferredPresentation = CompletableDeferred<PLYPresentation>()
    // The deferred and close callback are registered before the activity starts, so the flow
    // activity can complete the deferred even if it loads before this coroutine reaches await.
    PLYFlowManager.setPresentationDeferred(deferredPresentation)
    PLYFlowManager.setCloseCallback(callback)

    try {
        // Context fallback order is the explicit argument, then the SDK's stored context. If
        // neither exists, the call fails before anything is launched.
        val launchContext = context ?: PLYManager.safeContext ?: throw PLYError.Unknown(IllegalStateException("Context unavailable"))
        
        // Check if Activity is finishing before calling startActivity
        if (launchContext is Activity && launchContext.isFinishing) {
            throw PLYError.Unknown(IllegalStateException("Cannot display presentation: Activity is finishing"))
        }

        // FETCH_DISPLAY tells the flow activity to fetch the presentation itself before showing
        // it.
        val fetchingProperties = properties.copy(displayMethod = PresentationDisplayMethod.FETCH_DISPLAY)
        val intent = PLYFlowActivity.newIntent(launchContext, fetchingProperties, transition, transitionHeight)
        if (launchContext !is Activity) {
            // Starting an activity from a non-Activity context, such as the application context,
            // requires a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        launchContext.startActivity(intent)

        // If the caller was cancelled while the activity was being launched, stop here rather than
        // wait up to 30 seconds for a result nobody will read.
        currentCoroutineContext().ensureActive()
        return try {
            // 30_000 ms is 30 s. When it expires, the registered deferred is cancelled and the
            // caller gets a PLYError instead of a TimeoutCancellationException.
            withTimeout(30_000L) {
                // The returned presentation carries the caller's original properties, not the copy
                // marked FETCH_DISPLAY that was sent to the activity.
                deferredPresentation.await().also {
                    it.metadata?.log()
                }.copy(properties = properties)
            }
        } catch (e: TimeoutCancellationException) {
            PLYFlowManager.cancelPresentationDeferred()
            PLYLogger.e("Display presentation timed out after 30s", e)
            throw PLYError.Unknown(IllegalStateException("Presentation loading timed out after 30s", e))
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown unchanged so it is never wrapped into a PLYError by
        // the catch below.
        throw e
    } catch (e: Throwable) {
        // If the failure happened while this coroutine was being cancelled, this throws the
        // cancellation instead of reporting a display error.
        currentCoroutineContext().ensureActive()
        PLYLogger.e("Display presentation failed: ${e.message}", e)
        // A PLYError passes through unchanged. Any other throwable is wrapped in PLYError.Unknown,
        // with its message and cause kept.
        throw if (e is PLYError) e else PLYError.Unknown(IllegalStateException("Unable to display presentation\n${e.message}", e))
    }
}

/**
 * Get a PresentationId snd a List of Plans for paywall presentation
 * A presentation is a screen pre-configured into the Fenteno console
 *
 * @param placementId ID of the placement that will display the presentation
 * @param properties Presentation properties
 * @return PLYPresentation
 * @throws PLYError or Throwable
 * @see PLYPresentationProperties
 */
@Throws(Throwable::class)
suspend fun Fenteno.fetchPresentation(
    placementId: String? = null,
    properties: PLYPresentationProperties = PLYPresentationProperties()
): PLYPresentation {
    // A non-null placementId argument overrides the one in properties. A null argument keeps the
    // placementId from properties.
    return fetchAsyncPresentation(properties.copy(placementId = placementId ?: properties.placementId))
}

/**
 * Get a PresentationId snd a List of Plans for paywall presentation (fetch only, without display)
 * A presentation is a screen pre-configured into the Fenteno console
 *
 * @param properties Presentation properties
 * @param displayMode Display mode for the presentation
 * @return PLYPresentation
 * @throws PLYError or Throwable
 * @see PLYPresentationProperties
 * @see PLYPresentationDisplayMode
 */
@Throws(Throwable::class)
suspend fun Fenteno.fetchAsyncPresentation(
    properties: PLYPresentationProperties,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT
): PLYPresentation {
    if (!PLYManager.isConfigured) PLYManager.configure()
    val internalPresentation: PLYInternalPresentation = try {
        // fetchOnly = true retrieves the presentation without showing it.
        PLYPresentationManager.getPresentation(properties, displayMode, fetchOnly = true)
    } catch (e: Throwable) {
        // A failure caused by cancellation is surfaced as cancellation, not logged and wrapped as
        // a fetch error.
        currentCoroutineContext().ensureActive()
        PLYLogger.e("Fetch presentation failed ${e.message}", e)
        throw if (e is PLYError) e else PLYError.Unknown(IllegalStateException("Unable to retrieve presentation\n${e.message}", e))
    }
    return internalPresentation
        .toPublic()
        .also {
            it.metadata?.log()
        }.copy(properties = properties)
}
