package io.fenteno.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the actions of the paywall buttons, one at a time. An action goes first to the interceptor
 * the app registered for its class ([PLYPresentationViewController.registerInterceptor]): SUCCESS
 * means the app did it, FAILED that it failed, NOT_HANDLED (or no interceptor) that the SDK does it
 * ([executeAction]). A failed action throws [ActionFailedException], so the remaining actions of the
 * same button are cancelled.
 */
internal object ActionsOrchestrator {

    private val mutex = Mutex()

    /**
     * Runs [action] and suspends until it is done (for a purchase, until the purchase ends).
     */
    suspend fun enqueue(action: PLYPresentationAction, properties: PresentationProperties?) {
        mutex.withLock {
            PLYLogger.internalLog("Action ${action.name} started")
            val intercepted = intercept(action, properties)
            when (intercepted) {
                PLYInterceptResult.SUCCESS -> {
                    // The app did the work; the screen goes back to its normal state.
                    PLYPresentationViewController.hideProgress()
                    return
                }
                PLYInterceptResult.FAILED -> {
                    PLYPresentationViewController.hideProgress()
                    throw ActionFailedException("${action.name} failed in the app's interceptor")
                }
                PLYInterceptResult.NOT_HANDLED, null -> Unit
            }
            executeAction(action, properties)
        }.await()
    }

    /**
     * Runs [action] without waiting, from code that cannot suspend. A failure is only logged.
     */
    fun post(action: PLYPresentationAction, properties: PresentationProperties?) {
        fentenoScope.launch {
            try {
                enqueue(action, properties)
            } catch (e: ActionFailedException) {
                PLYLogger.i("Action ${action.name} failed: ${e.message}")
            }
        }
    }

    /** Hands the purchase to the screen, which checks it and starts it; done when it ends. */
    fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, properties: PresentationProperties?): ActionCompletion {
        val action = ExecutableAction(PLYPresentationAction.Purchase(plan, offer = offer))
        if (PLYPresentationViewController.current == null && properties == null) {
            action.fail("No presentation on screen to purchase from")
        } else {
            PLYPresentationViewController.purchase(plan, offer, action)
        }
        return ActionCompletion.Pending(action)
    }

    /** Hands the restore to the screen; done when the restoration ends. */
    fun restore(properties: PresentationProperties?): ActionCompletion {
        val action = ExecutableAction(PLYPresentationAction.Restore)
        if (PLYPresentationViewController.current == null && properties == null) {
            action.fail("No presentation on screen to restore from")
        } else {
            PLYPresentationViewController.restore(action)
        }
        return ActionCompletion.Pending(action)
    }

    /**
     * Opens the web checkout [url] in the browser with the receipt id under [queryParameterKey],
     * and starts watching the receipt; done when the purchase ends or the user cancels it.
     */
    fun openWebCheckout(
        url: Uri,
        clientReferenceId: String,
        queryParameterKey: String,
        webCheckoutProvider: PLYWebCheckoutProvider,
    ): ActionCompletion {
        val action = ExecutableAction(
            PLYPresentationAction.WebCheckout(url, clientReferenceId, queryParameterKey, webCheckoutProvider)
        )
        PLYPresentationViewController.onWebCheckout(action)
        val checkoutUrl = url.buildUpon().appendQueryParameter(queryParameterKey, clientReferenceId).build()
        val opened = startActivity(Intent(Intent.ACTION_VIEW, checkoutUrl), checkoutUrl.toString())
        if (opened) {
            PLYStoreManager.updateState(
                State.WebCheckoutStarted(webCheckoutProvider.value, clientReferenceId, checkoutUrl.toString())
            )
            PLYManager.webCheckoutManager.startPolling()
        } else {
            action.fail("No browser to open the web checkout")
            PLYPresentationViewController.hideProgress()
        }
        return ActionCompletion.Pending(action)
    }

    /**
     * Login is the app's own screen: without an interceptor for it there is nothing to show.
     */
    fun login() {
        PLYLogger.w(
            "A login button was tapped but the app registers no interceptor for " +
                "PLYPresentationAction.Login: register one to show the app's login screen"
        )
        PLYPresentationViewController.hideProgress()
    }

    /**
     * Opens [url]: a PDF in a PDF viewer, a web page in the SDK's web view (a QR code on TV), any
     * other link (a deep link) through the system.
     */
    fun navigate(title: String?, url: Uri) {
        val link = url.toString()
        val context = PLYPresentationViewController.currentActivity ?: PLYManager.safeContext
        if (context == null) {
            PLYLogger.e("No context to open $link")
            return
        }
        val scheme = url.scheme?.lowercase()
        when {
            (scheme == "http" || scheme == "https") && url.path?.lowercase()?.endsWith(".pdf") == true ->
                context.openPDFUrl(link)
            (scheme == "http" || scheme == "https") && context.isTV() ->
                startActivity(PLYTVLinkActivity.newIntent(context, link, title ?: url.host ?: ""), link, context)
            scheme == "http" || scheme == "https" ->
                startActivity(PLYWebViewActivity.newIntent(context, link, title ?: url.host ?: ""), link, context)
            else -> startActivity(Intent(Intent.ACTION_VIEW, url), link, context)
        }
        PLYPresentationViewController.hideProgress()
    }

    /** Fetches the presentation [presentationId] and shows it over the current one. */
    suspend fun openPresentation(presentationId: String, transition: PLYTransition?, properties: PresentationProperties?) {
        fetchAndDisplayPresentation(presentationId, properties, transition)
    }

    /** Fetches the presentation of the placement [placementId] and shows it over the current one. */
    suspend fun openPlacement(placementId: String, transition: PLYTransition?, properties: PresentationProperties?) {
        fetchAndDisplayPlacement(placementId, properties, transition)
    }

    /** Opens the store's page for promo codes, when the store has one. */
    fun openPromoCode() {
        val url = PLYStoreManager.getPromoCodeUrl()
        if (url.isNullOrBlank()) {
            PLYLogger.w("The store has no promo code page")
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "store for promo code")
        }
        PLYPresentationViewController.hideProgress()
    }

    /** Asks the flow on screen for its next step. */
    fun openNextFlowStep(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        PLYPresentationViewController.onNextFlowStepRequested(actionId, isConditional, transition)
    }

    /**
     * The app's interceptor for [action], if any; null when there is none or the action cannot be
     * intercepted. An interceptor that throws counts as FAILED.
     */
    private suspend fun intercept(action: PLYPresentationAction, properties: PresentationProperties?): PLYInterceptResult? {
        if (!action.isInterceptable()) return null
        val interceptor = PLYPresentationViewController.getInterceptor(action) ?: return null
        val info = PLYInterceptorInfo(
            PLYPresentationViewController.currentActivity,
            PLYStoreManager.getContentId(),
            (properties ?: PLYPresentationViewController.current)?.presentation?.toPublic()
        )
        return try {
            interceptor(info, action)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PLYLogger.e("Interceptor of ${action.name} failed", e)
            PLYInterceptResult.FAILED
        }
    }

    private fun startActivity(intent: Intent, description: String, context: Context? = null): Boolean {
        val host = context ?: PLYPresentationViewController.currentActivity ?: PLYManager.safeContext ?: return false
        if (host !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            host.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            PLYLogger.e("Unable to open $description", e)
            false
        }
    }
}
