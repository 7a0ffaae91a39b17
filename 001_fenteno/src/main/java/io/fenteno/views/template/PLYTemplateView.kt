/*
 * Hosts one paywall presentation inside a FrameLayout: it fetches or reuses a cached presentation,
 * builds its component tree into the content frame and reacts to the states emitted by
 * PLYTemplateViewModel. Attaching to a window starts collecting model.state, styles the loading
 * spinner, fills in missing callbacks and runs refreshPresentation. refreshPresentation records
 * plans and the session and calls display(). A later Loaded state runs onLoaded, which reveals the
 * content and wires the close button. Coroutines run on the main thread under one job, and that
 * job is cancelled on detach before onViewDestroyed reports the purchase result and restarts the
 * session of the previous presentation.
 */
package io.fenteno.views.template

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.fenteno.R
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.getCurrentDate
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.containers.ContainerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class PLYTemplateView @JvmOverloads constructor(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver, CoroutineScope {

    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling its siblings; cancelling it
     * in onDetachedFromWindow stops every coroutine launched from this view.
     */
    private val job = SupervisorJob()

    /**
     * Dispatchers.Main lets launch bodies touch views directly unless they switch context. Because
     * Main dispatches later, a launch started in a method runs only after that method returns.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    companion object {
        /**
         * Kept in the companion, so every instance shares it. It is read as a fallback for colours
         * and the presentation id, cleared by each refreshPresentation and checked in onPause.
         */
        private var savedState: SavedState? = null
    }

    /**
     * Set true at the end of the first onLoaded coroutine; it makes the PresentationViewed event
     * and the loaded callback fire once per instance.
     */
    var isLoaded = false
    /**
     * Becomes true only after refreshPresentation obtains a presentation; a null fetch leaves it
     * false.
     */
    var isReady = false
    /**
     * Reset to false by every refresh and set true by onLoaded. display() and onLoaded both return
     * early while it is true.
     */
    internal var viewLoaded = false

    /**
     * Makes onViewDestroyed run once even when onDetachedFromWindow is reached both from onPause
     * and from the framework.
     */
    private var closed = false

    /**
     * Resolved on first use, after init has inflated a layout, so both layouts must contain
     * contentLoadingProgress.
     */
    private val contentLoadingProgress by lazy {
        findViewById<ProgressBar>(R.id.contentLoadingProgress)
    }

    private val model = PLYTemplateViewModel(
        context
    )

    /**
     * Construction time in milliseconds; the internal log lines subtract it, so "Display called in
     * 350" means 350 ms after the view was built.
     */
    internal var launchedTimeMs = 0L

    /**
     * Set in onCreate when the lifecycle owner is an Activity and cleared on destroy or detach;
     * getActivity prefers it to a lookup through the context.
     */
    private var lifecycleActivity: Activity? = null

    /**
     * Callbacks left null by the caller are filled from PLYPresentationManager.propertiesLoaded on
     * attach, so values set before attach take priority.
     */
    var callbackPaywallClose: (() -> Unit)? = null
    /**
     * Nulled right after its first invocation, so it reports at most once, with either true or
     * false.
     */
    var callbackPaywallLoaded: ((Boolean) -> Unit)? = null
    var callbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
        // The framework skips saving instance state for views without an id, and a generated id
        // cannot clash with ids from the layouts.
        id = ViewCompat.generateViewId()

        launchedTimeMs = System.currentTimeMillis()
        // Null when no arguments were given, which also makes the later copy() calls on
        // viewProperties yield null.
        model.viewProperties = arguments?.getParcelable("properties")

        // The code below uses the content frame and the progress bar from the inflated layout
        // without null checks, so both layouts must define them.
        if (context.isTV()) {
            inflate(context, R.layout.ply_template_tv_view, this)
        } else {
            inflate(context, R.layout.ply_template_view, this)
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Collection starts anew on each attach and ends when job is cancelled on detach. It
        // begins only after this method returns.
        launch {
            model.state.collect { onStateChanged(it) }
        }

        val content = findViewById<FrameLayout>(R.id.content)
        // Content stays hidden behind the spinner until onLoaded reveals it.
        content.isInvisible = true
        contentLoadingProgress.isVisible = true
        // Arguments win over the shared savedState; Color.WHITE is passed to parseColor as its
        // default.
        val backgroundColorText = arguments?.getString("backgroundColor") ?: savedState?.backgroundColor
        backgroundColorText?.let {
            val backgroundColor = it.parseColor(Color.WHITE)
            setBackgroundColor(backgroundColor)
        }

        // When neither source gives a progress colour, the spinner is tinted with the ply_white_tv
        // resource.
        val progressColorText = arguments?.getString("progressColor") ?: savedState?.progressColor
        progressColorText?.let {
            val progressColor = it.parseColor(Color.BLACK)
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(progressColor)
        } ?: kotlin.run {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(ResourcesCompat.getColor(
                this@PLYTemplateView.resources,
                R.color.ply_white_tv,
                null
                ))
        }

        content?.setOnApplyWindowInsetsListener { view, insets ->
            val navigationBarHeight = insets.systemWindowInsetBottom
            content.setPaddingRelative(0, 0, 0, navigationBarHeight)
            content.clipToPadding = false
            insets
        }
        if (callbackPaywallClose == null) {
            callbackPaywallClose = PLYPresentationManager.propertiesLoaded?.onClose
        }
        if (callbackPaywallLoaded == null) {
            callbackPaywallLoaded = PLYPresentationManager.propertiesLoaded?.onLoaded
        }
        if (callbackResultHandler == null) {
            callbackResultHandler = PLYPresentationManager.propertiesLoaded?.resultHandler
        }

        // The presentation id is chosen in order: the one already in viewProperties, then
        // cachedPresentationId, then savedState. For example, null, "p2" and "p1" give "p2".
        val cachePresentationId = model.viewProperties?.cachedPresentationId ?: savedState?.presentationId
        model.viewProperties = model.viewProperties?.copy(presentationId = model.viewProperties?.presentationId ?: cachePresentationId)
        // lastOrNull picks the most recently added cache entry matching both vendor and placement
        // ids. With no match this is null and refreshPresentation fetches instead.
        val presentation = PLYPresentationManager.cachedPresentations.lastOrNull { it.vendorId == model.viewProperties?.presentationId && it.placementVendorId == model.viewProperties?.placementId }
        launch {
            // verifyConfiguration suspends. When it fails, the paywall is closed through
            // PLYViewController and nothing is fetched.
            if (!model.verifyConfiguration()) {
                PLYViewController.close()
                return@launch
            }
            refreshPresentation(presentation)
        }
    }

    /**
     * Runs on the main thread because model.state is collected in this view's scope. Each state
     * maps to one UI action, and Empty does nothing.
     */
    internal fun onStateChanged(state: TemplateViewState) {
        when (state) {
            TemplateViewState.Empty -> {}
            is TemplateViewState.ConfirmPurchase -> {
                confirmPurchase(
                    store = state.name,
                    plan = state.plan,
                    onCancelled = state.onCancelled
                )
            }
            is TemplateViewState.DisplayAlert -> {
                displayAlert(
                    alert = state.alert,
                    block = state.block
                )
            }
            TemplateViewState.Loaded -> {
                onLoaded()
            }
            TemplateViewState.LoadFailure -> {
                // Nulling the callback here means a later Loaded state cannot also report true.
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
            }
            TemplateViewState.DefaultPlanLoaded -> {
                // applySelectedForPlan suspends, so it needs its own coroutine; reset = true is
                // passed on to PLYViewController.
                launch {
                    applySelectedForPlan(true)
                }
            }
            is TemplateViewState.OpenPresentation -> {
                openPresentation(id = state.id)
            }
            TemplateViewState.OpenPromoCode -> {
                launchIntent(
                    Intent(Intent.ACTION_VIEW, PLYStoreManager.promoCodeUrl.toUri()),
                    "store for promo code"
                )
            }
            is TemplateViewState.OpenWebView -> try {
                // A null title falls back to the URL's host, then to an empty string. TV devices
                // open a link activity instead of the web view.
                if (context.isTV())
                    launchIntent(PLYTVLinkActivity.newIntent(context, state.url, state.title ?: Uri.parse(state.url).host ?: ""), state.url)
                else
                    launchIntent(PLYWebViewActivity.newIntent(context, state.url, state.title ?: Uri.parse(state.url).host ?: ""), state.url)
            } catch (e: ActivityNotFoundException) {
                PLYLogger.e("Unable to display ${state.url}", e)
            }
            is TemplateViewState.OpenExternalDeepLink -> {
                val intent = Intent(Intent.ACTION_VIEW, state.url.toUri())
                launchIntent(intent, state.url)
            }
            is TemplateViewState.OpenPDF -> {
                context.openPDFUrl(state.url)
            }
            is TemplateViewState.OpenPlacement -> openPlacement(id = state.id)
            TemplateViewState.RefreshPresentation -> {
                launch {
                    // Passing null skips the cache, so this always fetches again.
                    this@PLYTemplateView.refreshPresentation(null)
                }
            }
            TemplateViewState.RestoreState -> {
                this.restoreState()
            }
            TemplateViewState.SelfClose -> {
                this.close()
            }
            is TemplateViewState.Purchase -> model.purchase(this.getActivity(), state.plan)
        }
    }

    /**
     * A caller-supplied close callback decides what happens; otherwise the view removes itself
     * from its parent, which leads to onDetachedFromWindow.
     */
    private fun close() {
        if (callbackPaywallClose != null) {
            callbackPaywallClose?.invoke()
        } else {
            (parent as? ViewGroup)?.removeView(this)
        }
    }

    fun showCloseButton() {
        findViewById<ImageView>(R.id.buttonCloseTemplate)?.isVisible = true
    }

    fun hideCloseButton() {
        findViewById<ImageView>(R.id.buttonCloseTemplate)?.isVisible = false
    }

    /**
     * When the fetch returns null, the method stops with the spinner still showing, isReady false
     * and viewLoaded false.
     */
    private suspend fun refreshPresentation(cache: PLYInternalPresentation?) {
        this.viewLoaded = false
        PLYLogger.internalLog("Refresh started in ${System.currentTimeMillis() - launchedTimeMs}")
        // Display loading
        if (this.isAttachedToWindow) {
            findViewById<FrameLayout>(R.id.content).isInvisible = true
            contentLoadingProgress.isVisible = true
        }

        // valueOf throws IllegalArgumentException for a string that is not a
        // PLYPresentationDisplayMode name.
        val displayModeArg = arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name

        // Fetch
        val presentation = cache ?: model.getPresentation(
            vendorId = arguments?.getString("template"),
            displayMode = PLYPresentationDisplayMode.valueOf(displayModeArg)
        ) ?: return
        isReady = true

        // Clearing first leaves PLYEvent holding only the plans of this presentation.
        PLYEvent.clearPlans()
        val plans = PLYPresentationManager.fetchAllPlans(presentation)
        plans.forEach {
            PLYEvent.addPlan(it)
        }

        // Display
        model.presentation = presentation
        model.properties = PresentationProperties(
            presentation = presentation
        )
        model.viewProperties = model.viewProperties?.copy(presentationId = presentation.vendorId)
        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(presentation))

        // Clears the shared fallback, so later attaches of any instance no longer read stale
        // colours or ids.
        savedState = null

        display(presentation)
    }


    /**
     * Returns the launched Job. Detached views and views already loaded are skipped, so repeated
     * calls do not rebuild the tree.
     */
    private fun display(presentation: PLYInternalPresentation) = launch {
        if (!this@PLYTemplateView.isAttachedToWindow) {
            return@launch
        }

        if (viewLoaded) return@launch

        PLYLogger.internalLog("Display called in ${System.currentTimeMillis() - launchedTimeMs}")

        // Content
        val content = findViewById<FrameLayout>(R.id.content)

        // The frame and the content both take the presentation colour, with white passed as the
        // default.
        setBackgroundColor(presentation.backgroundColor.parseColor(Color.WHITE))
        content.setBackgroundColor(presentation.backgroundColor.parseColor(Color.WHITE))

        // Clearing old children keeps a refresh from stacking a second component tree.
        content.removeAllViews()

        presentation.root?.let { root ->
            val child = getComponentView(
                parent = content,
                componentController = root
            )
            child?.componentView?.let { componentView ->
                componentView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // Root containers are registered with PLYViewController before they are added to
                // the content frame.
                if (child is ContainerView) {
                    PLYViewController.addContainer(child)
                }

                content.addView(componentView)
                // This runs off the main thread as a child of this scope, so cancelling job also
                // stops it.
                launch(Dispatchers.Default) {
                    runDisplayOnDefault(this@PLYTemplateView)
                }
            }
        }

        if (Fenteno.isAnonymous() && PLYViewController.paywallActionHandler == null) {
            PLYLogger.w("Your app is showing paywalls to anonymous " +
                    "users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor()" +
                    " to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`"
            )
        }

        // The product fetch is retried once inside this coroutine. If products are still missing,
        // a StoreProductFetchFailed event with null is sent; if they appear, all labels are
        // refreshed.
        if (PLYProductsManager.hasStoreProducts().not()) {
            PLYLogger.w("Trying again to retrieve ${PLYStoreManager.storeType} products to purchase")
            Fenteno.allProducts()
            if (PLYProductsManager.hasStoreProducts()) {
                PLYViewController.updateAllLabels()
            } else {
                PLYLogger.w("No products were found in ${PLYStoreManager.storeType} to purchase")
                PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
            }
        }

        if (getDeviceType(context) == "TV") {
            PLYViewController.setupFocus()
        }
    }

    /**
     * Does nothing while detached or not visible. With a uiListener set, the progress is hidden
     * and the alert handed over, and block is never invoked on that path.
     */
    private fun displayAlert(alert: PLYAlertMessage, block: (() -> Unit)? = null) {
        if (!this@PLYTemplateView.isAttachedToWindow) return
        if (this@PLYTemplateView.visibility != View.VISIBLE) return

        Fenteno.uiListener?.let {
            model.hideProgress()
            Fenteno.uiListener?.onAlert(alert)
        } ?: run {
            val title = context.plyString(alert.titleKey)
            // A literal contentMessage takes precedence over the contentKey string.
            val message = alert.contentMessage ?: context.plyString(alert.contentKey)
            val button = context.plyString(alert.buttonKey)
            displayMessage(title, message, button) {
                // The dialog can outlive the view, so the block runs only if the view is still
                // attached and visible when the button is tapped.
                if (this.isAttachedToWindow && this.visibility == View.VISIBLE) {
                    block?.invoke()
                }
            }
        }
    }

    /**
     * Needs a host activity. The dialog cannot be cancelled, so only the positive button closes
     * it, and a null label falls back to the platform OK string.
     */
    private fun displayMessage(title: String?, message: String?, button: String?, block: (() -> Unit)? = null) {
        val activity = this.getActivity() ?: return
        if (!this@PLYTemplateView.isAttachedToWindow) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button ?: context.plyString(android.R.string.ok)) { dialog, _ ->
                block?.invoke()
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * True when no listeners are registered; an exception while reading them also counts as root.
     */
    private fun isRootView(): Boolean {
        return try {
            PLYViewController.listeners.isEmpty()
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The store name is formatted into the message. Continue stores planToBuy before purchasing,
     * so onViewDestroyed can report that plan. The isFinishing check is made at tap time.
     */
    private fun confirmPurchase(store: String, plan: PLYPlan, onCancelled: (() -> Unit)? = null) {
        val activity = this.getActivity() ?: return
        AlertDialog.Builder(activity)
            .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
            .setMessage(String.format(context.plyString(R.string.ply_modal_change_plan_different_store_content),store))
            .setPositiveButton(context.plyString(R.string.ply_modal_change_plan_different_store_continue_button)) { dialog, _ ->
                if (!activity.isFinishing) {
                    PLYViewController.planToBuy = plan
                    PLYManager.purchase(activity, plan)
                } else
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                dialog.dismiss()
            }
            .setNegativeButton(context.plyString(R.string.ply_modal_change_plan_different_store_cancel_button)) { dialog, _ ->
                onCancelled?.invoke()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * On TV this view stops taking focus and blocks its children, so the new activity receives
     * focus; restoreState undoes this. The current presentation is hidden, the store state reset,
     * and PLYActivity started with the same display mode and colours.
     */
    private fun openPresentation(id: String) {
        if (!this.isAttachedToWindow) {
            return
        }
        if (context.isTV()) {
            this.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            }
        }
        PLYViewController.getCurrent()?.onHidden()
        PLYStoreManager.updateState(State.Empty)
        PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                templateId = id,
                displayMode = PLYPresentationDisplayMode.valueOf(arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name),
                backgroundColor = PLYViewController.getCurrent()?.presentation?.backgroundColor,
                closeButtonColor = PLYViewController.getCurrent()?.presentation?.closeButtonColor
            ),
        ).let {
            launchIntent(it)
        }
    }

    /**
     * Follows the same steps as openPresentation and passes the placement id as templateId.
     */
    private fun openPlacement(id: String) {
        if (!this.isAttachedToWindow) {
            return
        }
        if (context.isTV()) {
            this.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            }
        }
        PLYViewController.getCurrent()?.onHidden()
        PLYStoreManager.updateState(State.Empty)
        PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                templateId = id,
                displayMode = PLYPresentationDisplayMode.valueOf(arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name),
                backgroundColor = PLYViewController.getCurrent()?.presentation?.backgroundColor,
                closeButtonColor = PLYViewController.getCurrent()?.presentation?.closeButtonColor
            ),
        ).let {
            launchIntent(it)
        }
    }

    /**
     * Reverses the TV focus blocking done when another paywall was opened, requests focus again
     * and marks the current presentation displayed.
     */
    private fun restoreState() {
        if (!this.isAttachedToWindow) return
        if (context.isTV()) {
            this.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                requestFocus()
            }
        }

        PLYViewController.getCurrent()?.onDisplayed()
    }

    /**
     * Guarded by viewLoaded, so repeated Loaded states do nothing. displayedStartedAt is set only
     * if no earlier paywall already set it.
     */
    internal fun onLoaded() {
        if (viewLoaded) {
            return
        }

        PLYLogger.internalLog("onLoaded called in ${System.currentTimeMillis() - launchedTimeMs}")

        if (PLYSessionManager.displayedStartedAt == null) {
            PLYSessionManager.displayedStartedAt = getCurrentDate()
        }


        this@PLYTemplateView.viewLoaded = true


        launch {
            PLYViewController.applyDimensionsConstraints()

            PLYViewController.getCurrent()?.onDisplayed()

            // The view waits for the background work to finish before it hides the spinner.
            withContext(context = Dispatchers.Default) {
                onLoadedBackground(this@PLYTemplateView)
            }

            contentLoadingProgress.isGone = true

            val content = findViewById<FrameLayout>(R.id.content)
            content.isVisible = true

            PLYLogger.internalLog("View visible in ${System.currentTimeMillis() - launchedTimeMs}")

            // This only schedules an insets pass, so the close button listener set below in the
            // same main-thread block still receives it.
            ViewCompat.requestApplyInsets(this@PLYTemplateView)

            // The close button margin is px(4) plus the system inset; for example, a 60 px top
            // inset gives 60 + px(4).
            var marginMainScreen = 4

            findViewById<ImageView>(R.id.buttonCloseTemplate)?.let {
                it.isVisible = displayCloseButton()
            }

            findViewById<ImageView>(R.id.buttonCloseTemplate)?.let {
                it.imageTintList = ColorStateList.valueOf(PLYViewController.getCurrent()?.presentation?.closeButtonColor.parseColor(Color.BLACK))
            }

            findViewById<ImageView>(R.id.buttonCloseTemplate)?.let {
                it.setOnApplyWindowInsetsListener { v, windowInsets ->

                    val params = it
                        .layoutParams as LayoutParams
                    params.topMargin = windowInsets.systemWindowInsetTop + px(marginMainScreen)
                    params.rightMargin = windowInsets.systemWindowInsetRight + px(marginMainScreen)
                    it.layoutParams = params
                    windowInsets
                }
            }

            findViewById<ImageView>(R.id.buttonCloseTemplate)?.let {
                it.setOnClickListener {
                    // Clicks close through PLYViewController rather than this view's own close().
                    PLYViewController.close()
                }
            }


            // Only the first load sends PresentationViewed and reports true; isLoaded blocks any
            // repeats.
            if (!isLoaded) {
                PLYEventManager.newEvent(
                    PLYEvent.PresentationViewed(
                        PLYPresentationManager.networkRequestDuration,
                    )
                )
                callbackPaywallLoaded?.invoke(true)
                callbackPaywallLoaded = null
            }
            isLoaded = true

            PLYLogger.internalLog("View loaded in ${System.currentTimeMillis() - launchedTimeMs}")
        }
    }

    /**
     * Clears the current selection, then asks PLYViewController to select the presentation's
     * default plan vendor id, passing reset through.
     */
    internal suspend fun applySelectedForPlan(reset: Boolean = false) {
        PLYViewController.getCurrent()?.selectedPlanId =  null
        PLYViewController.applySelectedForPlan(
            selectedMode = null,
            name = PLYViewController.getCurrent()?.presentation?.defaultPlanVendorId,
            reset = reset
        )
    }

    /**
     * Shown only when the presentation allows it and viewProperties does not set
     * displayCloseButton to false. Null viewProperties counts as allowed: true and null give true.
     */
    private fun displayCloseButton() = if (PLYViewController.getCurrent()?.presentation?.isCloseButtonVisible == true
        && model.viewProperties?.displayCloseButton != false
    ) true else false

    /**
     * Runs once. GlobalScope is used because job is already cancelled when this runs. For a root
     * view, a missing result defaults to CANCELLED with no plan, is reported, the session closed
     * and the result reset. If listeners remain, the last one's presentation gets its session
     * restarted.
     */
    private fun onViewDestroyed() {
        if (closed) return
        closed = true
        GlobalScope.launch {
            onViewDestroyedWork()
        }

        if (isRootView()) {
            if (PLYViewController.purchaseResult == null) {
                PLYViewController.purchaseResult = PLYProductViewResult.CANCELLED
                PLYViewController.planToBuy = null
            }
            val callback = callbackResultHandler ?: PLYViewController.defaultCallbackResultHandler
            PLYViewController.purchaseResult?.let {
                callback?.invoke(it, PLYViewController.planToBuy)
            }
            PLYPresentationManager.sessionClosed()
            PLYViewController.purchaseResult = null
        }

        if (PLYViewController.listeners.isNotEmpty()) {
            val previousPresentation = PLYViewController.listeners.lastOrNull()?.presentation()
            if (previousPresentation != null) {
                PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(previousPresentation))
                if (getDeviceType(context) == "TV") {
                    PLYViewController.setupFocus()
                }
                GlobalScope.launch {
                    onViewDestroyedTvWork()
                }
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        (owner as? Activity)?.let {
            lifecycleActivity = it
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        PLYViewController.getCurrent()?.onDisplayed()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // When the activity is finishing and nothing is saved, teardown runs early; the closed
        // flag keeps the later framework detach from repeating it.
        if (getActivity()?.isFinishing == true && savedState == null) {
            onDetachedFromWindow()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // Paired with onStart, which marks the current presentation displayed again.
        PLYViewController.getCurrent()?.onHidden()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        lifecycleActivity = null
    }

    /**
     * Order matters: the observer is removed, the model destroyed and job cancelled before
     * onViewDestroyed, so no view-scoped coroutine outlives the view.
     */
    override fun onDetachedFromWindow() {
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        model.destroy()
        job.cancel()
        lifecycleActivity = null
        onViewDestroyed()
        super.onDetachedFromWindow()
    }

    /**
     * Prefers starting from the activity. Without one, it uses the context with
     * FLAG_ACTIVITY_NEW_TASK, which replaces any flags already set. Any exception is logged with
     * errorInfo.
     */
    private fun launchIntent(intent: Intent, errorInfo: String? = null) {
        try {
            getActivity()?.let {
                it.startActivity(intent)
                return
            } ?: kotlin.run {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            PLYLogger.e("Unable to open $errorInfo", e)
        }
    }

    fun getActivity(): Activity? {
        // Falls back to searching the context when no lifecycle activity was recorded.
        return lifecycleActivity ?: context.getActivity()
    }

    /**
     * Writes the superclass state and then three strings; CREATOR must read them back in that same
     * order.
     */
    private class SavedState(
        private val parcelable: Parcelable?,
        val backgroundColor: String? = null,
        val progressColor: String? = null,
        val presentationId: String? = null
    ) : BaseSavedState(parcelable) {

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(
                        parcel.readParcelable(SavedState::class.java.classLoader),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * No file descriptors are written, so 0 is returned.
         */
        override fun describeContents() = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(parcelable, flags)
            out.writeString(backgroundColor)
            out.writeString(progressColor)
            out.writeString(presentationId)
        }
    }
}
