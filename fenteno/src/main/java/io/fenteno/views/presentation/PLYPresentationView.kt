package io.fenteno.views.presentation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.net.toUri
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import coil3.load
import io.fenteno.common.activity
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.displayConfirmPurchaseDialog
import io.fenteno.common.displayDialog
import io.fenteno.common.getDeviceType
import io.fenteno.databinding.PlyTemplateViewBinding
import io.fenteno.ext.Fenteno
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.HeaderButton
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.models.CloseSource
import java.util.Date
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.px
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment
import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The view that renders one presentation: it fetches the presentation its request names (or takes
 * the cached one), builds the component tree into its content, shows the header and back buttons,
 * and reacts to the states of its [PLYPresentationViewModel].
 *
 * [args] holds the request under [ARG_REQUEST] (a [PLYPresentationRequest]) and the display mode name
 * under [ARG_DISPLAY_MODE] (a [PLYPresentationDisplayMode] name; DEFAULT when absent).
 */
class PLYPresentationView(
    context: Context,
    private val args: Bundle? = null
) : FrameLayout(context), CoroutineScope {

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    private val binding = PlyTemplateViewBinding.inflate(LayoutInflater.from(context), this, true)

    internal val model = PLYPresentationViewModel(context)

    internal val contentLayout: FrameLayout get() = binding.content
    internal val contentLoadingProgress get() = binding.contentLoadingProgress
    internal val buttonContainer: LinearLayout get() = binding.buttonContainer
    internal val buttonIcon: AppCompatImageView get() = binding.buttonIcon
    internal val buttonText: TextView get() = binding.buttonText
    internal val backButtonContainer: LinearLayout get() = binding.backButtonContainer
    internal val backButtonIcon: AppCompatImageView get() = binding.backButtonIcon
    internal val backButtonText: TextView get() = binding.backButtonText

    /** Started when the view is built; the impression event reports the time since then. */
    internal var launchedTime: TimeMark = TimeSource.Monotonic.markNow()
        private set

    /** Started when a presentation is put on screen; the impression event reports the rendering time. */
    internal var renderingTime: TimeMark = TimeSource.Monotonic.markNow()
        private set

    /** True once the first presentation has been shown; the impression is sent once. */
    var isLoaded = false
        internal set

    /** True once the current presentation has reported loaded; reset by every refresh. */
    internal var viewLoaded = false

    /** Kept across a recreation of the host, so a recreated view does not send the impression again. */
    var hasEmittedViewedEvent = false

    /** Called once with true when the presentation is shown, or with false when it fails to load. */
    var callbackPaywallLoaded: ((Boolean) -> Unit)? = null

    private val displayMode: PLYPresentationDisplayMode =
        args?.getString(ARG_DISPLAY_MODE)
            ?.let { name -> PLYPresentationDisplayMode.entries.firstOrNull { it.name == name } }
            ?: PLYPresentationDisplayMode.DEFAULT

    private var webCheckoutDialog: PLYWebCheckoutDialogFragment? = null
    private var destroyed = false

    init {
        id = ViewCompat.generateViewId()
        val request = args?.let { BundleCompat.getParcelable(it, ARG_REQUEST, PLYPresentationRequest::class.java) }
        model.viewRequest = PLYPresentationViewController.consumeSavedViewRequest(request) ?: request
        model.setActivity(context.activity)
        callbackPaywallLoaded = model.viewRequest?.onLoaded

        model.viewRequest?.backgroundColor?.let { setBackgroundColor(it.parseColor(Color.WHITE)) }
        model.viewRequest?.progressColor?.let {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(it.parseColor(Color.BLACK))
        }
        contentLayout.visibility = View.INVISIBLE
        contentLoadingProgress.isVisible = true
        buttonContainer.isVisible = false
        backButtonContainer.isVisible = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        model.setActivity(context.activity)
        launch { collectViewState() }
        // The first attach fetches and renders; a later attach (the view moved between parents)
        // keeps what is on screen.
        if (model.presentation == null) {
            launch { verifyAndRefresh() }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job.cancelChildren()
    }

    internal fun onStateChanged(state: PresentationViewState) {
        when (state) {
            PresentationViewState.Empty -> Unit
            is PresentationViewState.DisplayAlert -> displayAlert(state.alert)
            is PresentationViewState.ConfirmPurchase -> {
                val activity = context.activity
                if (activity == null) {
                    state.onCancelled?.invoke()
                    return
                }
                activity.displayConfirmPurchaseDialog(
                    storeName = state.name,
                    isSubscription = state.plan.type != DistributionType.NON_CONSUMABLE && state.plan.type != DistributionType.CONSUMABLE,
                    onContinue = { model.purchase(activity, state.plan, state.offer) },
                    onCancelled = { state.onCancelled?.invoke() }
                )
            }
            is PresentationViewState.Purchase ->
                model.preparePurchase(context.activity, state.plan, state.offer)
            is PresentationViewState.OpenExternalDeepLink -> {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, state.url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: ActivityNotFoundException) {
                    PLYLogger.e("Unable to open ${state.url}", e)
                }
                model.pendingActionSucceeded()
            }
            is PresentationViewState.OpenFlowStep,
            is PresentationViewState.OpenPresentation,
            is PresentationViewState.OpenPlacement -> PLYPresentationViewController.resetToNormalState(model.properties)
            PresentationViewState.RefreshPresentation -> launch { refreshPresentation(null) }
            PresentationViewState.RestoreState -> launch { PLYPresentationViewController.restoreState(model.properties) }
            PresentationViewState.Loaded -> onLoaded()
            PresentationViewState.DefaultPlanLoaded -> launch {
                model.properties?.selectedPlanId = null
                PLYPresentationViewController.applySelectedForPlan(
                    null,
                    model.presentation?.defaultPlanVendorId,
                    reset = true
                )
            }
            PresentationViewState.SelfClose -> close()
            is PresentationViewState.LoadFailure -> {
                PLYLogger.e("Presentation failed to load: ${state.message}")
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
            }
            is PresentationViewState.ShowWebCheckoutDialog -> showWebCheckoutDialog()
            PresentationViewState.DismissWebCheckoutDialog -> {
                webCheckoutDialog?.dismissAllowingStateLoss()
                webCheckoutDialog = null
            }
            PresentationViewState.UpdateWebCheckoutDialog -> webCheckoutDialog?.onPurchaseTransmitting()
        }
    }

    /**
     * Fetches the presentation (unless [cached] is given), then renders it. Nothing happens when
     * the fetch fails: the view model has already reported the failure.
     */
    internal suspend fun refreshPresentation(cached: Presentation?) {
        viewLoaded = false
        if (isAttachedToWindow) {
            contentLayout.visibility = View.INVISIBLE
            contentLoadingProgress.isVisible = true
        }

        val presentation = cached ?: model.getPresentation(displayMode = displayMode) ?: return

        model.presentation = presentation
        model.properties = PresentationProperties(presentation = presentation)
        // copy() leaves out the result handler, so it is carried over by hand.
        model.viewRequest = model.viewRequest?.let { request ->
            request.copy(presentationId = presentation.vendorId).also { it.resultHandler = request.resultHandler }
        }
        PLYPresentationManager.sessionStarted(presentation.toPublic())

        display(presentation)
    }

    private fun display(presentation: Presentation) {
        if (viewLoaded) return
        renderingTime = TimeSource.Monotonic.markNow()
        PLYLogger.internalLog("Display called after ${launchedTime.elapsedNow()}")

        val background = presentation.backgroundColor().parseColor(Color.WHITE)
        setBackgroundColor(background)
        contentLayout.setBackgroundColor(background)
        contentLayout.removeAllViews()

        val root = presentation.rootComponent()
        if (root == null) {
            PLYLogger.e("Presentation ${presentation.vendorId} has no root component")
            onLoaded()
            return
        }
        val child = contentLayout.getComponentView(root, model.properties)
        child?.componentView?.let { componentView ->
            componentView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            if (child is ContainerView<*>) {
                PLYPresentationViewController.addContainer(child, model.properties)
            }
            contentLayout.addView(componentView)
        }

        launch {
            presentation.selects?.forEach { select ->
                PLYPresentationViewController.applyDefaultSelectedOptions(select, presentation, model.properties)
            }
            applySelectedPresentation()
        }

        if (context.getDeviceType() == "TV") {
            PLYPresentationViewController.setupFocus(model.properties)
        }

        // Containers report themselves as they are set up; when none do, the timeout shows the
        // presentation anyway.
        launch { checkLoadTimeout() }
    }

    /**
     * Shows the rendered presentation: applies the dimension constraints, tells the set-up containers
     * they are displayed (players start), applies the default plan, then reveals the content. Runs
     * once per refresh.
     */
    internal fun onLoaded() {
        if (viewLoaded) return
        viewLoaded = true
        PLYLogger.internalLog("onLoaded called after ${launchedTime.elapsedNow()}")

        if (PLYSessionManager.displayedStartedAt == null) {
            PLYSessionManager.displayedStartedAt = Date()
        }

        launch {
            PLYPresentationViewController.applyDimensionsConstraints(model.properties)
            model.properties?.onDisplayed()
            PLYPresentationViewController.applySelectedForPlan(
                null,
                model.presentation?.defaultPlanVendorId,
                reset = true
            )
            finishLoadedDisplay(this)
        }
    }

    /**
     * Fills [container] with the icon and text of [headerButton], aligns it, and runs the button's
     * actions on a tap. A back button is hidden when the request asks for no back button; a close
     * button when the request asks for no close button.
     */
    internal fun displayHeaderButton(
        headerButton: HeaderButton,
        container: LinearLayout = buttonContainer,
        icon: AppCompatImageView = buttonIcon,
        text: TextView = buttonText,
        isBackButton: Boolean = false
    ) {
        val allowed = if (isBackButton) {
            model.viewRequest?.displayBackButton != false
        } else {
            model.viewRequest?.displayCloseButton != false
        }
        if (headerButton.isVisible != true || !allowed) {
            container.isVisible = false
            return
        }

        val label = headerButton.text?.text
        text.isVisible = !label.isNullOrEmpty()
        text.text = label
        headerButton.text?.size?.let { text.textSize = it.toFloat() }
        headerButton.text?.colors?.color()?.let { text.setTextColor(it.parseColor(Color.BLACK)) }

        val iconUrl = headerButton.icon?.url?.url()
        when {
            iconUrl != null -> {
                icon.isVisible = true
                icon.load(iconUrl)
            }
            headerButton.displayDefaultIcon != false -> {
                icon.isVisible = true
                icon.setImageResource(
                    if (isBackButton) io.fenteno.R.drawable.ply_ic_arrow_back_black
                    else android.R.drawable.ic_menu_close_clear_cancel
                )
                icon.imageTintList = ColorStateList.valueOf(
                    headerButton.defaultIconTints?.color().parseColor(Color.BLACK)
                )
            }
            else -> icon.isVisible = false
        }
        headerButton.icon?.size?.let { size ->
            icon.layoutParams = icon.layoutParams.apply {
                width = size.px()
                height = size.px()
            }
        }

        // Icon before or after the text, with the spacer between them.
        container.removeView(icon)
        val iconFirst = headerButton.iconAlignment == PLYHeaderButtonAlignment.LEADING
        container.addView(icon, if (iconFirst) 0 else container.childCount)
        (text.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.marginStart = if (iconFirst) headerButton.spacerSize.px() else 0
            it.marginEnd = if (iconFirst) 0 else headerButton.spacerSize.px()
            text.layoutParams = it
        }

        (container.layoutParams as? LayoutParams)?.let {
            it.gravity = android.view.Gravity.TOP or when (headerButton.alignment) {
                PLYHeaderButtonAlignment.LEADING -> android.view.Gravity.START
                PLYHeaderButtonAlignment.CENTER -> android.view.Gravity.CENTER_HORIZONTAL
                else -> android.view.Gravity.END
            }
            container.layoutParams = it
        }
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            (view.layoutParams as? LayoutParams)?.let {
                it.topMargin = bars.top + 4.px()
                it.marginStart = bars.left + 4.px()
                it.marginEnd = bars.right + 4.px()
                view.layoutParams = it
            }
            insets
        }

        container.onClick {
            launch { runHeaderButtonActions(headerButton) }
        }
        container.isVisible = true
        container.bringToFront()
        ViewCompat.requestApplyInsets(container)
    }

    private fun displayAlert(alert: PLYAlertMessage) {
        val proceed = {
            context.displayDialog(alert) { alert.onDismiss() }
            Unit
        }
        Fenteno.uiHandler?.onAlert(alert, this, context.activity, proceed) ?: proceed()
    }

    private fun showWebCheckoutDialog() {
        val activity = context.activity as? FragmentActivity ?: return
        val dialog = PLYWebCheckoutDialogFragment()
        dialog.onContinue = { model.pendingActionSucceeded() }
        dialog.onCancel = { model.cancelWebCheckoutFlow() }
        webCheckoutDialog = dialog
        dialog.show(activity.supportFragmentManager, WEB_CHECKOUT_DIALOG_TAG)
    }

    /**
     * The request's close closure replaces the default; without one, the flow listener closes the
     * host, and without a listener the view removes itself from its parent and hands the outcome to
     * the request's result handler (the app's callback of an embedded view).
     */
    private fun close() {
        val onCloseRequested = model.viewRequest?.onCloseRequested
        val flowListener = PLYPresentationViewController.getFlowListener()
        when {
            onCloseRequested != null -> onCloseRequested()
            flowListener != null -> flowListener.onCloseRequested((PLYPresentationViewController.closeSource as? CloseSource.SDK)?.all == true)
            else -> {
                (parent as? ViewGroup)?.removeView(this)
                val outcome = PLYPresentationViewController.consumeOutcome() ?: PLYPresentationOutcome()
                model.viewRequest?.resultHandler?.invoke(outcome.copy(presentation = outcome.presentation ?: model.presentation?.toPublic()))
            }
        }
    }

    /**
     * Ends this view for good: the view model stops listening, reports the close when it is the
     * current one, and drops its presentation. Called by the hosts when they are removed.
     */
    fun purgeViewModelState() {
        if (destroyed) return
        destroyed = true
        model.destroy(isConfigurationChanged = false)
        job.cancelChildren()
    }

    companion object {
        /** Bundle key of the [PLYPresentationRequest]. */
        const val ARG_REQUEST = "request"

        /** Bundle key of the [PLYPresentationDisplayMode] name. */
        const val ARG_DISPLAY_MODE = "displayMode"

        private const val WEB_CHECKOUT_DIALOG_TAG = "ply_web_checkout"
    }
}
