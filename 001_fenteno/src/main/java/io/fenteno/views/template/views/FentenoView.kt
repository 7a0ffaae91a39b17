/*
 * Wraps a template component in an Android view and drives the view's look from the component's
 * state and style. setup stores the parent, wires click, touch and TV focus listeners, and marks
 * the view as set up. From then on, every accepted updateState call stores the new state on the
 * component and redraws. draw recomputes size limits, applies alpha, padding and a solid, gradient
 * or ripple background, and sets focusability on TV. A click runs the component's actions in order
 * in a main-thread coroutine, and each action forwards to PLYViewController or PLYEventManager.
 */
package io.fenteno.views.template.views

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
import io.fenteno.managers.PLYEventManager
import io.fenteno.views.getProperDimensions
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Component
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.TreeSet
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

/**
 * Base class for a component view: subclasses supply componentView, and the class is its own
 * coroutine scope so click handlers can call suspending actions.
 */
abstract class FentenoView<T: Component>(open val context: Context, open val component: T): CoroutineScope {

    private val job: CompletableJob = SupervisorJob()
    /**
     * Coroutines launched here run on the main thread, and because the job is a SupervisorJob, one
     * failing action coroutine does not cancel the others.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    var isSetup: Boolean = false

    /**
     * Size limits recomputed by draw from the style and the parent's content height; only the
     * minimums are pushed to the view, and only when above zero.
     */
    var componentMinWidth = 0
    var componentMaxWidth = 0
    var componentMinHeight = 0
    var componentMaxHeight = 0

    /**
     * Assigned in setup and read by draw, so draw must not reach this before setup has run.
     */
    lateinit var parent: ViewGroup

    /**
     * The state held before the most recent accepted updateState, used to undo a highlight or to
     * restore a hidden component's state after a click.
     */
    internal var previousState: ComponentState? = null

    abstract val componentView: View

    open fun setup(parent: ViewGroup) {
        // isSetup is set before handleAction and updateState run, since updateState returns at
        // once while it is false.
        this.parent = parent
        componentView.tag = component.type
        isSetup = true

        // Focus starts off; on TV, draw later turns it on from isFocusable.
        componentView.isFocusableInTouchMode = false
        componentView.isFocusable = false

        // We assign a unique id to the view if it is not already set
        if (componentView.id == View.NO_ID) {
            componentView.id = View.generateViewId()
        }
        // handleAction may already move the component to selected before the normal state below is
        // applied.
        handleAction()
        updateState(ComponentState.normal)
    }

    private fun handleAction() {
        // Components without actions get no click or touch listener, no initial selection and no
        // TV focus handling.
        if (component.actions().isEmpty()) {
            return
        }

        // Set click listener with debounce to avoid spamming actions
        componentView.onClick(debounce = 1000) {
            // A hidden component with alpha 0 runs no action and only returns to its earlier
            // state, or to normal if it has none.
            if (component.style().alpha == 0f) {
                updateState(previousState ?: ComponentState.normal)
                return@onClick
            }

            // Reset highlighted state if the component is highlighted
            if (this.component.state == ComponentState.highlighted) updateState(previousState ?: ComponentState.normal)

            // startAction is a suspend function, so each action finishes before the next one in
            // the list starts.
            launch {
                for (action in component.actions()) {
                    startAction(action)
                }
            }
        }

        // Set touch listener to handle touch events
        componentView.setOnTouchListener { v, event ->
            if (component.style().alpha == 0f) {
                // Touches on a hidden or loading component are consumed with no state change, so
                // no click can fire while a purchase or restore is in progress.
                return@setOnTouchListener true
            } else if (component.state == ComponentState.loading) {
                return@setOnTouchListener true
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (component.state != ComponentState.selected && component.state != ComponentState.highlighted) {
                        // A selected component keeps its selected look while pressed.
                        updateState(ComponentState.highlighted)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // The finger left the view, so remove highlight
                    if (!isTouchInside(v, event) && component.state == ComponentState.highlighted) {
                        updateState(ComponentState.normal)
                    }
                }
                // Every touch is consumed here, so the click listener only fires through this
                // performClick, when the finger is lifted over the view. Its one second debounce
                // then limits repeated actions.
                MotionEvent.ACTION_UP -> {
                    if (isTouchInside(v, event)) {
                        v.performClick()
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
            // Returning true for every event means the view's own default touch handling never
            // sees these touches.
            true
        }

        // Handle plan and presentation selection
        val selectedPlanId = PLYViewController.current?.selectedPlanId
        val selectedPresentationId = PLYViewController.current?.selectedPresentationId

        // A matching plan id takes precedence; the presentation id is checked only when no action
        // names the selected plan.
        if (selectedPlanId != null && component.actions().any { it.planVendorId == selectedPlanId }) {
            updateState(ComponentState.selected)
        } else if (selectedPresentationId != null && component.actions().any { it.presentationVendorId == selectedPresentationId }) {
            updateState(ComponentState.selected)
        }

        if (getDeviceType(context) == "TV") {
            handleFocusForTv(component)
        }
    }

    /**
     * Only an explicit false opts out; a null focusable flag keeps TV focus handling on.
     */
    protected fun handleFocusForTv(component: T) {
        // Ensure component has focus properties enabled
        if (component.focusable == false) return

        // Disable clipping for focus animation
        (componentView.parent as ViewGroup?)?.clipToPadding = false

        // Focus changes only swap between normal and focused, so selected, highlighted and loading
        // states survive focus moving in and out; a hidden component is treated as unfocused.
        componentView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && component.style().alpha != 0f) {
                if (component.state == ComponentState.normal) {
                    updateState(ComponentState.focused)
                }

                // Scale the component up and update its elevation
                componentView.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .start()
                componentView.elevation = px(8)

            } else {
                if (component.state == ComponentState.focused) {
                    updateState(ComponentState.normal)
                }

                // Reset scale and elevation when focus is lost
                componentView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .start()
                componentView.elevation = 0f
            }
        }
    }

    /**
     * Draw the view with the new dimensions
     */
    open fun draw() {
        if (!isSetup) return
        // Every size style value, width limits included, is resolved against the parent's content
        // height. Example: measured height 800 with top padding 20 and bottom padding 30 gives
        // 750.
        val parentHeight = parent.measuredHeight - parent.paddingTop - parent.paddingBottom
        componentMaxWidth = getProperDimensions(componentView, component.style().maxWidth, parentHeight)
        componentMinWidth = getProperDimensions(componentView, component.style().minWidth, parentHeight)
        componentMaxHeight = getProperDimensions(componentView, component.style().maxHeight, parentHeight)
        componentMinHeight = getProperDimensions(componentView, component.style().minHeight, parentHeight)

        // Apply the changes to the view
        applyForView(componentView)

        // Enable TV-specific focus handling if necessary
        if (isTV(context)) {
            if (component is io.fenteno.views.template.models.Label) {
                val label = component as io.fenteno.views.template.models.Label
                val highlights = label.highlights
                // Labels with highlights keep their current focus settings
                if (highlights.isNullOrEmpty()) {
                    componentView.isFocusable = isFocusable()
                    componentView.isFocusableInTouchMode = isFocusable()
                }
            } else {
                // Apply focusable behavior based on the computed focusable state
                componentView.isFocusable = isFocusable()
                componentView.isFocusableInTouchMode = isFocusable()
            }
        }

        // On TV, a selected component that opens a presentation or selects a plan requests focus
        // whenever it is drawn, so the current choice holds focus.
        if (getDeviceType(context) == "TV" &&
            component.state == ComponentState.selected &&
            component.hasAction(ActionType.open_presentation, ActionType.select_plan)) {
            componentView.requestFocus()
        }
    }

    open fun applyDimensionsConstraints() {}

    private fun applyForView(view: View) {
        // Zero or negative limits leave the view's own minimums untouched.
        if (componentMinHeight > 0 ) {
            view.minimumHeight = componentMinHeight
        }
        if (componentMinWidth > 0) {
            view.minimumWidth = componentMinWidth
        }
        component.style().padding?.let {
            // Padding goes to start and end only; top and bottom are set to zero, overwriting any
            // vertical padding the view had.
            if (it > 0) view.setPaddingRelative(px(it).roundToInt(), 0, px(it).roundToInt(), 0)
        }
        view.alpha = component.style().alpha ?: 1f
        // A fully transparent view becomes GONE, so it also takes no layout space. Example: a null
        // style alpha gives alpha 1 and VISIBLE.
        view.visibility = if (view.alpha != 0f) View.VISIBLE else View.GONE
        displayBackground(view)
    }

    private fun displayBackground(view: View) {
        // Each property comes from the component's own style first and falls back to its default
        // style.
        val radius = component.style().cornerRadius ?: component.defaultStyle().cornerRadius
        val height = component.style().height ?: component.defaultStyle().height
        val backgroundColor = component.style().backgroundColor ?: component.defaultStyle().backgroundColor
        val borderWidth = component.style().borderWidth ?: component.defaultStyle().borderWidth

        val backgroundGradient = component.style().backgroundGradient ?: component.defaultStyle().backgroundGradient
        val backgroundGradientColors = backgroundGradient?.colors
        // A gradient is drawn only when gradient colors exist and the component's own style sets
        // no background color. An explicit own background color always wins over any gradient,
        // while a default-style background color never blocks one.
        if (backgroundGradientColors != null && (component.style().backgroundColor == null || backgroundColor == null)) {
            // Draw gradient
            val gradientDrawable = GradientDrawable()
            gradientDrawable.colors = backgroundGradientColors.map { it.parseColor() }.toIntArray()
            gradientDrawable.orientation = getGradientOrientation(backgroundGradient?.angle)
            // Stroke width is 0 when no border width is set; the first gradient color, or else the
            // background color, is passed to parseColor together with the border color string.
            gradientDrawable.setStroke(
                borderWidth?.let { px(it).roundToInt() } ?: 0, getBorderColor().parseColor(backgroundGradientColors.map { it.parseColor() }.firstOrNull() ?: backgroundColor.parseColor()))

            radius?.let {
                if (it > 0) gradientDrawable.cornerRadius = px(it)
            }
            view.background = gradientDrawable
            // clipToOutline clips the view to its background's outline, so rounded corners also
            // cut the view's content.
            view.clipToOutline = true
            return
        }


        // The plain color path is used only when neither style gives a radius or a border color;
        // if there is also no background color, the view's existing background is left as it is.
        if (radius == null && getBorderColor() == null) {
            // Draw plain color
            backgroundColor?.let { view.setBackgroundColor(it.parseColor()) }
        } else {
            // Draw rounded corners
            val drawable = GradientDrawable()
            radius?.let {
                if (it > 0) drawable.cornerRadius = px(it)
            }
            // For a rounded shape, a border, or both, the background color fills a
            // GradientDrawable that becomes the ripple's content layer.
            drawable.setColor(ColorStateList.valueOf(backgroundColor.parseColor()))
            drawable.setStroke(borderWidth?.let { px(it).roundToInt() } ?: 0, getBorderColor().parseColor(backgroundColor.parseColor()))

            val maskDrawable = GradientDrawable()
            radius?.let {
                if (it > 0) maskDrawable.cornerRadius = px(it)
            }
            // A RippleDrawable mask bounds the ripple only by its alpha, so the background color
            // is made fully opaque. This keeps the ripple inside the rounded shape even for
            // translucent backgrounds.
            maskDrawable.setColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(backgroundColor.parseColor(), 255)))

            // The ripple color is the background color itself.
            val pressedDrawable = RippleDrawable(ColorStateList.valueOf(backgroundColor.parseColor()), drawable, maskDrawable)
            view.background = pressedDrawable
            view.clipToOutline = true
        }
    }

    /**
     * Returns null when neither style defines a border color or a border gradient, which the
     * background code treats as having no border.
     */
    private fun getBorderColor(): String? {
        val borderColor = component.style().borderColor ?: component.defaultStyle().borderColor
        val borderGradient = component.style().borderGradient ?: component.defaultStyle().borderGradient

        // Example: an own-style borderColor "#000" with a gradient whose first color is "#fff"
        // gives "#000"; with no own borderColor, the gradient's first color beats a default-style
        // borderColor.
        val (primaryColor, secondaryColor) = if (component.style().borderColor != null) {
            Pair(borderColor, borderGradient?.colors?.firstOrNull())
        } else {
            Pair(borderGradient?.colors?.firstOrNull(), borderColor)
        }

        return primaryColor ?: secondaryColor
    }

    /**
     * Runs one action; the click coroutine calls it in sequence for each of the component's
     * actions. Action types not listed do nothing.
     */
    internal suspend fun startAction(action: Action) {
        when (action.type) {
            ActionType.select_plan -> {

                // Send event only if the plan is different from the current selected plan
                if (action.planVendorId != null) {
                    // The event is sent before applySelectedForPlan and carries the newly chosen
                    // plan id. Choosing the already selected plan sends no event but
                    // still reapplies selection.
                    if (action.planVendorId != PLYViewController.current?.selectedPlanId) {
                        sendEvent(PLYEvent.PlanSelected(action.planVendorId))
                    }
                }
                // Runs even when planVendorId is null.
                PLYViewController.applySelectedForPlan(component, action.planVendorId)
            }
            ActionType.select_presentation -> {

                // Send event only if the presentation is different from the current selected presentation
                if (action.presentationVendorId != null) {
                    if (action.presentationVendorId != PLYViewController.current?.selectedPresentationId) {
                        // The event carries the new presentation id and the id that was selected
                        // before it, read before applySelectedForPresentation runs.
                        sendEvent(PLYEvent.PresentationSelected(action.presentationVendorId, PLYViewController.current?.selectedPresentationId))
                    }
                }
                PLYViewController.applySelectedForPresentation(component, action.presentationVendorId)
            }
            ActionType.purchase -> purchase(action)
            ActionType.navigate -> {
                // With no url, navigate sends no event and does nothing.
                action.url?.let {
                    sendEvent(PLYEvent.LinkOpened(url = it))
                    PLYViewController.processAction(
                        PLYPresentationAction.NAVIGATE,
                        PLYPresentationActionParameters(
                            url = Uri.parse(it),
                            title = action.title
                        )
                    )
                }
            }
            // close, open_presentation and open_placement send no event here, unlike login,
            // promo_code, navigate and restore.
            ActionType.close -> PLYViewController.processAction(PLYPresentationAction.CLOSE, PLYPresentationActionParameters())
            ActionType.login -> {
                sendEvent(PLYEvent.LoginTapped())
                PLYViewController.processAction(PLYPresentationAction.LOGIN, PLYPresentationActionParameters())
            }
            ActionType.restore -> restore()
            ActionType.open_presentation -> {
                PLYViewController.processAction(
                    action = PLYPresentationAction.OPEN_PRESENTATION,
                    parameters = PLYPresentationActionParameters(
                        presentationVendorId = action.presentationVendorId
                    )
                )
            }
            ActionType.open_placement -> {
                PLYViewController.processAction(
                    action = PLYPresentationAction.OPEN_PLACEMENT,
                    parameters = PLYPresentationActionParameters(
                        placementVendorId = action.presentationVendorId // the placement id is carried by presentationVendorId
                    )
                )
            }
            ActionType.promo_code -> {
                sendEvent(PLYEvent.PromocodeTapped())
                PLYViewController.processAction(
                    action = PLYPresentationAction.PROMO_CODE,
                    parameters = PLYPresentationActionParameters()
                )
            }
            else -> {}
        }
    }

    open fun onDisplayed() {}
    open fun onHidden() {}
    open fun onDestroy() {}

    /**
     * No call in this class passes actionType, so the select_presentation check below applies only
     * when a caller supplies it.
     */
    open fun updateState(state: ComponentState, actionType: ActionType? = null) {
        // States the component does not support are ignored, so previousState and the drawing stay
        // as they were.
        if (!isSetup || !component.hasState(state)) return

        // Block the state change coming from a presentation selection when the
        // component's main action is select_plan, purchase or restore
        if (actionType == ActionType.select_presentation) {
            // Example: a plan button whose main action is purchase keeps its state when a
            // presentation is selected.
            if (component.hasMainAction(ActionType.select_plan, ActionType.purchase, ActionType.restore)) return
        }

        // Every accepted change redraws the whole view, background included.
        previousState = component.state
        component.state = state
        draw()
    }

    // region Common private helpers

    private fun restore() {
        sendEvent(PLYEvent.RestoreTapped())
        // The pair is recorded before loading is set, so it holds the state the component had
        // before the tap; purchase records selected instead.
        PLYViewController.setViewWithAction(Pair(this, component.state))
        updateState(ComponentState.loading)
        PLYViewController.processAction(PLYPresentationAction.RESTORE, PLYPresentationActionParameters())
    }

    private fun purchase(actionComponent: Action) {
        val plan = PLYViewController.getPlanToPurchase(actionComponent.planVendorId)
        // An unknown plan only logs a warning, and the component does not enter loading.
        if(plan == null) {
            PLYLogger.w("Plan was not found for purchase with ${actionComponent.planVendorId}")
            return
        }

        PLYViewController.setViewWithAction(Pair(this, ComponentState.selected))
        updateState(ComponentState.loading)
        PLYViewController.processAction(
            action = PLYPresentationAction.PURCHASE,
            parameters = PLYPresentationActionParameters(plan = plan)
        )
    }

    private fun getGradientOrientation(angle: Float?): GradientDrawable.Orientation {
        // With no angle, the gradient runs top to bottom.
        if (angle == null) return GradientDrawable.Orientation.TOP_BOTTOM

        val numbers = listOf(-90f, 90f, 0f, 180f)

        // maps angles to the android gradient orientations
        val gradientMap = hashMapOf(
            -90f to GradientDrawable.Orientation.RIGHT_LEFT,
            90f to GradientDrawable.Orientation.LEFT_RIGHT,
            0f to GradientDrawable.Orientation.TOP_BOTTOM,
            180f to GradientDrawable.Orientation.BOTTOM_TOP
        )

        // finds the closest number
        val higher = TreeSet(numbers).ceiling(angle) ?: 180f
        // Angles outside -90..180 clamp: ceiling falls back to 180 and floor to -90 when there is
        // no neighbour on that side.
        val lower = TreeSet(numbers).floor(angle) ?: -90f
        // Ties go to the lower angle. Example: 45 lies 45 from both 0 and 90, so 0 wins and gives
        // TOP_BOTTOM; 60 picks 90, giving LEFT_RIGHT; 200 finds 180 on both sides, giving
        // BOTTOM_TOP.
        val closest = if (higher - angle < angle - lower) higher else lower

        return gradientMap[closest] ?: GradientDrawable.Orientation.TOP_BOTTOM
    }

    /**
     * All events from this view go through PLYEventManager.newEvent.
     */
    internal fun sendEvent(event: PLYEvent) {
        PLYEventManager.newEvent(event)
    }

    /**
     * Coordinates are relative to the view, and the right and bottom edges are exclusive. On a
     * view 100 wide, x = 100 counts as outside, so ACTION_UP there clears the highlight instead of
     * clicking.
     */
    private fun isTouchInside(view: View, event: MotionEvent): Boolean =
        event.x >= 0f && event.y >= 0f && event.x < view.width && event.y < view.height

    /**
     * A null focusable flag counts as true; hidden components and components without actions never
     * become focusable.
     */
    private fun isFocusable(): Boolean {
        return component.style().alpha != 0f && component.actions().isNotEmpty() && component.focusable != false
    }

    // endregion

}
