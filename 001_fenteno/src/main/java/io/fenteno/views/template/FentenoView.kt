/*
 * Binds a template Component model to an Android View and drives that view through its visual
 * states. setup stores the parent, tags the view, gives it an id, draws the normal state and wires
 * click and touch handling for the component's action. draw recomputes size limits from the style
 * against the parent's inner height, then applies minimum sizes, padding, alpha, visibility and
 * background, and on TV adjusts focus. Touches move the component between highlighted and normal,
 * and a click launches startAction on a main-thread scope; startAction sends events through
 * PLYManager and hands the work to PLYViewController. draw does nothing until setup has run,
 * because parent is lateinit.
 */
package io.fenteno.views.template

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.managers.PLYManager
import io.fenteno.views.getProperDimensions
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import java.util.TreeSet
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Subclasses supply componentView. The class is its own CoroutineScope on Dispatchers.Main, so
 * actions launched from listeners run on the UI thread.
 */
internal abstract class FentenoView<T: Component>(open val context: Context, open val component: T): CoroutineScope {
    /**
     * With a SupervisorJob, a launched action that fails does not cancel the other coroutines
     * started from this scope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    lateinit var parent: ViewGroup
    /**
     * These are pixel limits recomputed on every draw. For the minimums, 0 means unset, because
     * applyForView only applies values above 0.
     */
    var componentMaxWidth: Int = 0
        private set
    var componentMinWidth: Int = 0
        private set
    var componentMaxHeight: Int = 0
        private set
    var componentMinHeight: Int = 0
        private set
    var isSetup: Boolean = false
        private set

    /**
     * This holds the state before the last updateState call. Click handling uses it to undo a
     * highlight.
     */
    internal var previousState: ComponentState? = null
        private set

    abstract val componentView: View

    open fun applyDimensionsConstraints() {}

    open fun setup(parent: ViewGroup) {
        this.parent = parent
        componentView.tag = component.type
        isSetup = true

        // Focus starts disabled. On TV, draw later sets it from isFocusable.
        componentView.isFocusableInTouchMode = false
        componentView.isFocusable = false

        if (componentView.id == View.NO_ID) {
            componentView.id = View.generateViewId()
        }

        // updateState also runs draw, which does real work now that isSetup is true.
        updateState(ComponentState.normal)
        handleAction()
    }

    open fun updateState(state: ComponentState) {
        // The method returns only when both conditions hold. After setup, any state is applied
        // even if the component does not define it. Before setup, a state the component defines is
        // stored, but draw returns early.
        if (!isSetup && !component.hasState(state)) return
        this.previousState = component.state
        component.state = state
        draw()

    }

    open fun draw() {
        if (!isSetup) return
        // This is the parent's inner height, and it is passed for all four limits, widths
        // included. For example, measuredHeight 800 with top padding 20 and bottom padding 30
        // gives 750. An unmeasured parent reports 0, which gives zero or less.
        val parentHeight = parent.measuredHeight - parent.paddingTop - parent.paddingBottom
        componentMaxWidth = getProperDimensions(componentView, component.style().maxWidth, parentHeight)
        componentMinWidth = getProperDimensions(componentView, component.style().minWidth, parentHeight)
        componentMaxHeight = getProperDimensions(componentView, component.style().maxHeight, parentHeight)
        componentMinHeight = getProperDimensions(componentView, component.style().minHeight, parentHeight)
        applyForView(componentView)

        // The local copy lets the `is Label` smart cast work, since component is an open property.
        val component = component
        // Labels with highlights are skipped here, so on TV they keep the focus settings made in
        // setup.
        if (context.isTV() && (component !is Label || component.highlights.isNullOrEmpty())) {
            componentView.isFocusable = isFocusable()
            componentView.isFocusableInTouchMode = isFocusable()
        }
        // On TV, a selected component whose action opens a presentation or selects a plan takes
        // focus, so focus starts on the current choice.
        if (context.getDeviceType() == "TV" && this.component.state == ComponentState.selected && (this.component.action?.type == ActionType.open_presentation || this.component.action?.type == ActionType.select_plan)) {
            componentView.requestFocus()
        }
    }

    private fun applyForView(view: View) {

        val component = component

        // Only the minimums are applied to the view. The maximums are just stored in the fields.
        if (componentMinHeight > 0) {
            view.minimumHeight = componentMinHeight
        }
        if (componentMinWidth > 0) {
            view.minimumWidth = componentMinWidth
        }

        // Padding is applied only at start and end, converted with px and rounded. Top and bottom
        // are set to 0.
        component.style().padding?.let {
            if (it > 0) {
                view.setPaddingRelative(px(it).roundToInt(), 0, px(it).roundToInt(), 0)
            }
        }

        // A missing alpha means fully opaque. Alpha 0 makes the view GONE, so it takes no space in
        // the layout.
        val alpha = component.style().alpha ?: 1f

        view.alpha = alpha
        view.visibility = if (view.alpha == 0f) View.GONE else View.VISIBLE
        displayBackground(view)
    }

    private fun handleAction() {
        component.action?.let { action ->
            componentView.setOnClickListener {

                if (this.component.style().alpha == 0f) {
                    // Fully transparent components only restore their previous state
                    updateState(previousState ?: ComponentState.normal)
                    return@setOnClickListener
                }

                // A press turns normal into highlighted and stores normal as previousState, so the
                // click puts normal back before the action runs.
                if (component.state == ComponentState.highlighted) {
                    updateState(previousState ?: ComponentState.normal)
                }
                // startAction is a suspend function, so it runs in a coroutine on this scope.
                launch {
                    startAction(action)
                }
            }
            // Every event is consumed, so a click happens only through performClick on ACTION_UP
            // over the view.
            // While loading, touches are ignored so the action cannot start twice.
            componentView.setOnTouchListener { view, event ->
                if(this.component.style().alpha == 0f) {
                    // Fully transparent components swallow touches
                    return@setOnTouchListener true
                }

                if (this.component.state == ComponentState.loading) {
                    return@setOnTouchListener true
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Selected and highlighted views are not re-highlighted. This keeps the
                        // selected look during a press and keeps previousState from becoming
                        // highlighted.
                        if (component.state != ComponentState.selected && component.state != ComponentState.highlighted) {
                            updateState(ComponentState.highlighted)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The finger left the view, so remove highlight
                        if (!isTouchInside(view, event) && component.state == ComponentState.highlighted) {
                            updateState(ComponentState.normal)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // event.x and event.y are relative to the view, so they are compared to
                        // its own size.
                        if (isTouchInside(view, event)) {
                            view.performClick() // Trigger onClickListener
                        } else if (component.state == ComponentState.highlighted) {
                            updateState(ComponentState.normal)
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        if (component.state == ComponentState.highlighted) {
                            updateState(ComponentState.normal)
                        }
                    }
                }
                return@setOnTouchListener true
            }
            // When the listeners are wired, the view starts selected if its action names the
            // controller's current plan or presentation. A null selection yields null from let,
            // which is not true, so nothing is selected.
            if (PLYViewController.current?.selectedPlanId?.let { action.planVendorId == it } == true || PLYViewController.current?.selectedPresentationId?.let { action.presentationVendorId == it } == true) {
                updateState(ComponentState.selected)
            }
            if (context.getDeviceType() == "TV") {
                handleFocusForTv(component)
            }
        }
    }

    /**
     * There are three cases: a gradient, a rounded solid color with ripple, or a plain color. If
     * none applies, the existing background is kept.
     */
    private fun displayBackground(view: View) {

        val component = component

        // Each value falls back to the component's default style.
        val cornerRadius = (component.style().cornerRadius ?: component.defaultStyle().cornerRadius)
        val top = component.style().height ?: component.defaultStyle().height
        val backgroundColor = component.style().backgroundColor ?: component.defaultStyle().backgroundColor
        val borderWidth = component.style().borderWidth ?: component.defaultStyle().borderWidth
        val gradient = component.style().backgroundGradient ?: component.defaultStyle().backgroundGradient

         // Because the merged color is null only when the style's color is null, this amounts to:
         // the style sets no backgroundColor. A default-style color does not block a gradient, but
         // an explicit one does.
         if (gradient?.colors != null && (component.style().backgroundColor == null || backgroundColor == null)) {
             val gradientDrawable = GradientDrawable().apply {
                 colors =
                    gradient.colors.map { it.parseColor() }.toIntArray()
                 orientation = getGradientOrientation(gradient.angle)
                 // Corners and stroke are set only for a positive radius. parseColor on the border
                 // color receives the first gradient color as its argument.
                 if(cornerRadius != null && cornerRadius > 0f) {
                     setCornerRadius(px(cornerRadius))
                     setStroke(if(borderWidth != null) { px(borderWidth).roundToInt() } else 0, getBorderColor().parseColor(gradient.colors.map { color -> color.parseColor() }.firstOrNull() ?: backgroundColor.parseColor()))

                 }
             }
             view.background = gradientDrawable
             // Clipping to the outline keeps content inside the rounded background.
             view.clipToOutline = true
         } else if(cornerRadius != null && cornerRadius > 0f) {
             // Rounded solid background: the ripple uses the background color over the filled
             // shape.
             val backgroundDrawable = GradientDrawable().apply {
                 setCornerRadius(px(cornerRadius))
                 setColor(ColorStateList.valueOf(backgroundColor.parseColor()))
                 setStroke(if(borderWidth != null) { px(borderWidth).roundToInt() } else 0, getBorderColor().parseColor(backgroundColor.parseColor()))
             }
             val rippleMask = GradientDrawable().apply {
                 setCornerRadius(px(cornerRadius))
                 // The mask is forced to full alpha so the ripple covers the whole rounded shape
                 // even when the background is translucent.
                 setColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(backgroundColor.parseColor(), 255)))
             }

             view.background = RippleDrawable(ColorStateList.valueOf(backgroundColor.parseColor()), backgroundDrawable, rippleMask)
             view.clipToOutline = true

         } else if (backgroundColor != null) {
             // This is a flat color with no corners, stroke or ripple.
             view.setBackgroundColor(backgroundColor.parseColor())
         }
    }

    /**
     * An explicit style borderColor wins over the gradient's first color. Otherwise the first
     * gradient color wins over a default borderColor. For example, with no style borderColor, a
     * default borderColor and a gradient, the gradient's first color is returned.
     */
    private fun getBorderColor(): String? {
        val borderColorStyle = component.style().borderColor ?: component.defaultStyle().borderColor
        val borderGradientStyle = component.style().borderGradient ?: component.defaultStyle().borderGradient

        val colors = if (component.style().borderColor != null) {
            borderColorStyle to borderGradientStyle?.colors?.firstOrNull()
        } else {
            borderGradientStyle?.colors?.firstOrNull() to borderColorStyle
        }
        return colors.first ?: colors.second
    }

    private fun restore() {
        sendEvent(PLYEvent.RestoreTapped)
        // The view is handed over with its state before loading. Calling updateState first would
        // record loading instead.
        PLYViewController.setViewWithAction(this to component.state)
        updateState(ComponentState.loading)
        PLYViewController.processAction(
            PLYPresentationAction.RESTORE
        , PLYPresentationActionParameters())
    }

    private fun purchase(action: Action) {
        // If the plan is unknown, only a warning is logged, and the view never enters loading.
        val planToPurchase = PLYViewController.getPlanToPurchase(action.planVendorId) ?: run {
            PLYLogger.w("Plan was not found for purchase with ${action.planVendorId}")
            return
        }
        // Unlike restore, purchase pairs the view with selected rather than its current state.
        PLYViewController.setViewWithAction(this to ComponentState.selected)
        updateState(ComponentState.loading)
        PLYViewController.processAction(
            PLYPresentationAction.PURCHASE,
            PLYPresentationActionParameters(plan = planToPurchase)
        )
    }

    /**
     * The angle is rounded to the nearest of four orientations, and ties go to the lower one. For
     * example, 30 lies between 0 and 90, and 60 is not below 30, so 0 gives TOP_BOTTOM. For 45, 45
     * is not below 45, so the result is also 0. For 200, ceiling is null, so both bounds are 180,
     * giving BOTTOM_TOP. For -120, floor falls back to -90, giving RIGHT_LEFT.
     */
    private fun getGradientOrientation(degree: Float?): GradientDrawable.Orientation {
        if (degree == null) return GradientDrawable.Orientation.TOP_BOTTOM
        val bindings = listOf(-90f, 90f, 0f, 180f)
        val orientations = hashMapOf(
            -90f to GradientDrawable.Orientation.RIGHT_LEFT,
            90f to GradientDrawable.Orientation.LEFT_RIGHT,
            0f to GradientDrawable.Orientation.TOP_BOTTOM,
            180f to GradientDrawable.Orientation.BOTTOM_TOP
        )

        val higherAngle = TreeSet(bindings).ceiling(degree) ?: 180f // Search for the angle above
        val lowerAngle = TreeSet(bindings).floor(degree) ?: -90f

        val roundedDegrees = if(higherAngle - degree < degree - lowerAngle) higherAngle else lowerAngle

        return orientations[roundedDegrees] ?: GradientDrawable.Orientation.TOP_BOTTOM
    }

    /**
     * The parent stops clipping to padding so the 1.05 scale-up is not cut off. Only normal
     * becomes focused and only focused returns to normal, so selected and loading survive focus
     * changes. A transparent component takes the unfocused branch even when it gets focus.
     */
    fun handleFocusForTv(component: T) {
        if (component.focusable == false) return
        (componentView.parent as ViewGroup?)?.clipToPadding = false

        componentView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && component.style().alpha != 0f) {
                if (component.state == ComponentState.normal) this.updateState(
                    ComponentState.focused
                )
                componentView.animate().scaleX(1.05f).scaleY(1.05f).start()
                componentView.elevation = px(8)
            } else {
                if (component.state == ComponentState.focused) this.updateState(
                    ComponentState.normal
                )
                componentView.animate().scaleX(1f).scaleY(1f).start()
                componentView.elevation = 0f
            }
        }
    }

    /**
     * The right and bottom edges count as outside.
     */
    private fun isTouchInside(view: View, event: MotionEvent): Boolean =
        event.x >= 0f && event.y >= 0f && event.x < view.width && event.y < view.height

    /**
     * A null focusable flag counts as focusable. Only an explicit false disables it.
     */
    private fun isFocusable(): Boolean {
        return component.style().alpha != 0F && component.action != null && component.focusable != false
    }

    /**
     * These lifecycle hooks have empty bodies here, and subclasses override the ones they need.
     */
    open fun onDisplayed() {

    }
    open fun onHidden() {

    }
    open fun onDestroy() {

    }

    internal suspend fun startAction(action: Action) {
        when (action.type) {
            ActionType.select_plan -> {
                // The event is sent before the selection changes and carries the newly
                // selected plan id. No event is sent for a null or unchanged id.
                if(action.planVendorId != null && action.planVendorId != PLYViewController.current?.selectedPlanId) {
                    sendEvent(PLYEvent.PlanSelected(action.planVendorId))
                }
                PLYViewController.applySelectedForPlan(
                    component,
                    action.planVendorId
                )
            }
            ActionType.select_presentation -> {
                // The event carries the new id and the previous one, read before
                // applySelectedForPresentation changes the selection.
                if(action.presentationVendorId != null && action.presentationVendorId != PLYViewController.current?.selectedPresentationId) {
                    sendEvent(PLYEvent.PresentationSelected(action.presentationVendorId, PLYViewController.current?.selectedPresentationId))
                }
                PLYViewController.applySelectedForPresentation(
                    component,
                    action.presentationVendorId
                )
            }
            ActionType.purchase -> purchase(action)
            ActionType.navigate -> {
                // A navigate action without a url does nothing, not even send an event.
                action.url?.let { url ->
                    sendEvent(PLYEvent.LinkOpened(url))
                    PLYViewController.processAction(
                        PLYPresentationAction.NAVIGATE,
                        PLYPresentationActionParameters(
                            url = Uri.parse(url),
                            title = action.title
                        )
                    )
                }
            }
            // Close sends no event, unlike login, restore and promo code.
            ActionType.close -> PLYViewController.processAction(
                PLYPresentationAction.CLOSE,
                PLYPresentationActionParameters()
            )
            ActionType.login -> {
                sendEvent(PLYEvent.LoginTapped)
                PLYViewController.processAction(
                    PLYPresentationAction.LOGIN,
                    PLYPresentationActionParameters()
                )
            }
            ActionType.restore -> restore()
            ActionType.open_presentation -> {
                // No event is sent, and a null presentationVendorId is passed through unchanged.
                PLYViewController.processAction(
                    PLYPresentationAction.OPEN_PRESENTATION,
                    PLYPresentationActionParameters(
                        presentationVendorId = action.presentationVendorId,
                    )
                )
            }
            ActionType.promo_code -> {
                sendEvent(PLYEvent.PromocodeTapped)
                PLYViewController.processAction(
                    PLYPresentationAction.PROMO_CODE,
                    PLYPresentationActionParameters()
                )
            }
            else -> {}
        }
    }

    /**
     * Every analytics event from this class goes through PLYManager.newEvent.
     */
    internal fun sendEvent(event: PLYEvent) {
        PLYManager.newEvent(event)
    }
}
