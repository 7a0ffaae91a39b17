/*
 * Binds a presentation Component to an Android View and keeps the view's look and behaviour in
 * step with the component's state. setup stores the parent, installs tap and touch handling and
 * draws the normal state. updateState is the one path that changes component.state, and each
 * accepted change calls draw, which applies size limits, padding, alpha, visibility and a cached
 * ripple background. Touches move the component between normal and highlighted, and a tap launches
 * its actions in order on fentenoScope. setup must run first: updateState and draw return early
 * while isSetup is false, and parent is lateinit until then.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.start
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.applySystemBarInsetsAsPadding
import io.fenteno.views.getProperDimensions
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.BackgroundGradient
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.PresentationAction
import java.util.TreeSet
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

internal abstract class FentenoView<T : Component>(open val context: Context, open val component: T) {

    /**
     * State held before the last accepted change. A tap on a highlighted or invisible component
     * restores it, and updateState only skips a repeated state once this is non-null, so the first
     * call always draws.
     */
    internal var previousState: ComponentState? = null
    abstract val componentView: View
    /**
     * Set in setup; draw and applyForView read it, and the isSetup guard in draw keeps them from
     * running before it is assigned.
     */
    lateinit var parent: ViewGroup

    /**
     * The key and the ripple it produced are kept together so that draw can reuse the drawable
     * when none of the six background inputs changed.
     */
    private var cachedBackgroundKey: BackgroundCacheKey? = null
    private var cachedBackground: RippleDrawable? = null
    var isSetup = false

    private var properties: PresentationProperties? = null
    /**
     * Each draw recomputes these four from the style against the parent's inner height;
     * applyForView applies only the minimums, and only when they are above zero.
     */
    var componentMaxWidth = 0
    var componentMinWidth = 0
    var componentMaxHeight = 0
    var componentMinHeight = 0
    /**
     * Computed during construction, while the private properties field is still null, so it reads
     * the version from PLYPresentationViewController.current and falls back to 1.
     */
    val version: Int = properties()?.presentation?.version ?: 1

    open fun setup(parent: ViewGroup) {
        this.parent = parent
        // The component type is stored as the view tag.
        componentView.setTag(component.type)
        isSetup = true
        // Disable focus on the view
        componentView.setFocusableInTouchMode(false)
        componentView.setFocusable(false)


        // An existing id is kept, and a fresh one is generated only when the view has none.
        if (componentView.id == View.NO_ID) {
            componentView.id = View.generateViewId()
        }

        if (component.actions().isNotEmpty()) {
            updateContentDescription()
        }

        // First draw, with the normal state (e.g. transparent or invisible)
        updateState(ComponentState.normal)
        // Installs the handlers only after the first draw, so a selected match found inside
        // handleAction replaces the normal state just drawn.
        handleAction()
    }

    private fun handleAction() {
        if (component.actions().isEmpty()) {
            return
        }

        componentView.onClick(
            debounceDuration = 1000L,
        ) {
            // A fully transparent component is treated as absent: its state is restored and none
            // of its actions run.
            if (component.style().alpha == 0f) {
                updateState(previousState ?: ComponentState.normal)
                return@onClick
            }
            // Reset the highlighted state after a tap
            if (component.state == ComponentState.highlighted) {
                updateState(previousState ?: ComponentState.normal)
            }
            // launchAction suspends, so each action is handled only after the previous
            // launchAction call returns, all within one coroutine.
            fentenoScope.launch {
                component.actions().forEach { launchAction(it) }
            }

        }

        // The listener consumes every event, so the click handler runs only through the
        // performClick on ACTION_UP, which fires only when the finger is lifted over the view.
        componentView.setOnTouchListener { it, event ->
            //do not allow touch from an element that cannot be displayed
            if (component.style().alpha == 0f) {
                // Returning true consumes the event, so no highlight and no performClick happen
                // for an invisible component.
                return@setOnTouchListener true
            }
            // Ignore touches while loading
            if (component.state == ComponentState.loading) {
                return@setOnTouchListener true
            }
            // Update the state from touch events
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    // A selected component keeps its selected look while pressed, and a component
                    // that is already highlighted is not redrawn.
                    if (component.state != ComponentState.selected && component.state != ComponentState.highlighted) {
                        updateState(ComponentState.highlighted)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // The finger left the view, so remove highlight
                    if (!isTouchInside(it, event) && component.state == ComponentState.highlighted) {
                        updateState(ComponentState.normal)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isTouchInside(it, event)) {
                        // performClick runs the onClick handler above, which also undoes the
                        // highlight set on ACTION_DOWN.
                        it.performClick()
                    } else if (component.state == ComponentState.highlighted) {
                        updateState(ComponentState.normal)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    //the touch has been canceled so remove highlight
                    if (component.state == ComponentState.highlighted) {
                        updateState(ComponentState.normal)
                    }
                }
            }

            return@setOnTouchListener true
        }
        // Mark the component as selected when one of its actions targets the selected plan or presentation
        val selectedPlanId: String? = properties()?.selectedPlanId
        val selectedPresentationId: String? = properties()?.selectedPresentationId
        if (selectedPlanId != null && this.component.actions()
                .any() { it.planVendorId == selectedPlanId }
        ) {
            updateState(ComponentState.selected)
        } else if (selectedPresentationId != null && this.component.actions()
                .any() { it.presentationVendorId == selectedPresentationId }
        ) {
            updateState(ComponentState.selected)
        }

        // On devices reported as "TV", focus listeners give the component a visible focused look.
        context.getDeviceType().let { deviceType ->
            if (deviceType == "TV") {
                handleFocusForTv(component)
            }
        }


    }

    /**
     * Before each action starts, the view and a state are stored in
     * PLYPresentationViewController.viewWithAction. Purchase stores selected rather than the
     * current state, and open_placement, restore and purchase switch to loading, which makes the
     * touch listener ignore input. For example, a highlighted purchase button is first reset by
     * the tap to its previous state, say normal; then (this, selected) is stored, and loading is
     * set with normal saved as previousState.
     */
    internal suspend fun launchAction(action: Action) {
        when (action.type) {
            ActionType.open_presentation, ActionType.select_options, ActionType.promo_code -> PLYPresentationViewController.viewWithAction = (
                Pair(this, component.state)
            )
            ActionType.open_placement -> {
                PLYPresentationViewController.viewWithAction = Pair(this, component.state)
                updateState(ComponentState.loading)
            }

            ActionType.restore -> {
                PLYPresentationViewController.viewWithAction = Pair(this, component.state)
                updateState(ComponentState.loading)
            }
            ActionType.purchase -> {
                PLYPresentationViewController.viewWithAction = (
                    Pair(
                        this,
                        ComponentState.selected,
                    )
                )
                updateState(ComponentState.loading)
            }
            else -> {

            }
        }
        // Every action type is started with the resolved properties, including types that match no
        // branch above.
        action.start(component, properties())
    }


    /**
     * A component whose focusable is false keeps no focus handling. Disabling clipToPadding on the
     * parent lets the 1.05 scale-up extend into the parent's padding instead of being cut off
     * there.
     */
    protected fun handleFocusForTv(component: T) {
        val focusable = component.focusable
        //Left the component the ability to set focusable to false
        if (focusable == false) {
            return
        }
        val parent = componentView.parent as ViewGroup?

        parent?.setClipToPadding(false)

        // Highlight the component when it gains focus
        componentView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && component.style().alpha != 0f) {

                //Ensure the focused state is displayed only when component has no specific state defined
                if (component.state == ComponentState.normal) {
                    // Only a normal component switches to focused, so selected, highlighted or
                    // loading looks stay visible while it has focus.
                    updateState(ComponentState.focused)
                }

                componentView.animate().scaleX(1.05f).scaleY(1.05f).start()
                componentView.elevation = 8.px().toFloat()
            } else {
                // Leaving focus undoes the focused state only if nothing else changed it in the
                // meantime, and always resets scale and elevation.
                if (component.state == ComponentState.focused) {
                    updateState(ComponentState.normal)
                }

                componentView.animate().scaleX(1f).scaleY(1f).start()
                componentView.elevation = 0f
            }

        }
    }

    /**
     * A request is dropped, in this order, if setup has not run, if the component defines no such
     * state, if a SelectPresentation action arrives for a component whose main action is
     * select_plan, purchase or restore, or if the component already has that state after an
     * earlier accepted change.
     */
    open fun updateState(state: ComponentState, action: PresentationAction? = null) {
        //ability to change state only when component has already been setup
        if (!isSetup) {
            return
        } else if (!component.hasState(state)) {
            //ability to change state only when component has this state defined
            return
        } else if (action is PresentationAction.SelectPresentation && component.hasMainAction(
                ActionType.select_plan,
                ActionType.purchase,
                ActionType.restore
            )
        ) {
            // Don't mark component as selected when doing a presentation switch that will trigger a lateral action
            // Otherwise, will display selected state where button will be tapped again
            return
        } else if (component.state == state && previousState != null) {
            //components is already in the state we want
            return
        }
        // Saving the old state lets a later restore after loading or a tap return to it.
        previousState = component.state // keep state in memory if we switch to loading
        component.state = state
        draw()
    }

    open fun draw() {
        // Ensure that the component has already been setup
        if (!isSetup) {
            return
        }

        val parent = parent
        // Inner height of the parent, for example 800 measured minus 20 top and 30 bottom padding
        // gives 770, used as the reference for the style's size values.
        val parentHeight = parent.measuredHeight - parent.paddingTop - parent.paddingBottom

        componentMaxWidth =
            componentView.getProperDimensions(component.style().maxWidth, parentHeight)
        componentMinWidth =
            componentView.getProperDimensions(component.style().minWidth, parentHeight)
        componentMaxHeight =
            componentView.getProperDimensions(component.style().maxHeight, parentHeight)
        componentMinHeight =
            componentView.getProperDimensions(component.style().minHeight, parentHeight)


        applyForView(componentView)

        val viewComponent = component
        // A Label with highlights keeps whatever focusability it already has; every other
        // component is made focusable by the isFocusable rule.
        if (context.isTV()) {
            when (viewComponent) {
                is Label -> {
                    if (viewComponent.highlights.isNullOrEmpty()) {
                        componentView.isFocusable = isFocusable()
                        componentView.isFocusableInTouchMode = isFocusable()
                    }
                }

                else -> {
                    componentView.isFocusable = isFocusable()
                    componentView.isFocusableInTouchMode = isFocusable()
                }
            }
        }
        // Request focus on selected components with a change plan or open paywall action
        if (context.getDeviceType() == "TV" && component.state == ComponentState.selected && component.hasAction(
                ActionType.open_presentation,
                ActionType.select_plan
            )
        ) {
            componentView.requestFocus()
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    open fun applyDimensionsConstraints() {}

    /**
     * Applies minimum sizes, padding, alpha, visibility, background and system bar insets to the
     * view, in that order, on every draw.
     */
    private fun applyForView(view: View) {
        if (componentMinHeight > 0) {
            view.minimumHeight = componentMinHeight
        }

        if (componentMinWidth > 0) {
            view.minimumWidth = componentMinWidth
        }

        // paddings
        val padding  = component.style().padding
        // A single positive padding value sets start and end only, leaving top and bottom at 0;
        // for example, padding 12 gives start and end of 12.px() rounded, with 0 vertically.
        if (padding != null && padding > 0f) {
            view.setPaddingRelative(padding.px().roundToInt(), 0, padding.px().roundToInt(), 0)
        } else if (component.style().hasPadding()) {
            val paddingTop = component.style().paddingTop ?: 0f
            val paddingBottom = component.style().paddingBottom ?: 0f
            val paddingLeft = component.style().paddingLeft ?: 0f
            val paddingRight = component.style().paddingRight ?: 0f

            // Missing sides default to 0. Left and right go to the relative start and end slots,
            // so they swap in right-to-left layouts.
            view.setPaddingRelative(
                paddingLeft.px().roundToInt(),
                paddingTop.px().roundToInt(),
                paddingRight.px().roundToInt(),
                paddingBottom.px().roundToInt()
            )
        }

        // alpha
        val alpha = component.style().alpha
        // A null alpha means fully opaque; only an alpha of exactly 0 hides the view, so 0.01
        // stays VISIBLE.
        view.alpha = alpha ?: 1f
        view.visibility = if (view.alpha == 0f) View.GONE else View.VISIBLE

        // Don't display container if alpha is 0f
        val parent = parent
        // A wrapping PLYFrameLayout tagged "container" follows the child's visibility, so a hidden
        // child leaves no empty container behind.
        if (parent is PLYFrameLayout && parent.tag == "container") {
            if (parent.visibility != view.visibility) {
                parent.visibility = if (view.alpha == 0f) View.GONE else View.VISIBLE
            }
        }

        // background
        displayBackground(view)

        // Padding with system bars handled
        componentView.applySystemBarInsetsAsPadding(component)

    }

    /**
     * Each input takes the style value and falls back to the default style field by field. The
     * result is a RippleDrawable whose content carries the colour, gradient, border and corners,
     * and whose mask gives the ripple the same shape.
     */
    private fun displayBackground(view: View) {
        //get data from style and default style, (style is priority with fallback on defaultStyle if style value is null)
        val cornerRadius: Float? =
            component.style().cornerRadius ?: component.defaultStyle().cornerRadius
        val backgroundColor: String? =
            component.style().backgroundColor() ?: component.defaultStyle().backgroundColor()
        val borderWidth: Float? = component.style().borderWidth ?: component.defaultStyle().borderWidth
        val backgroundGradient: BackgroundGradient? =
            component.style().backgroundGradient() ?: component.defaultStyle().backgroundGradient()
        val borderColor: String? = getBorderColor()
        val currentCacheKey = BackgroundCacheKey(
            cornerRadius = cornerRadius,
            backgroundColor = backgroundColor,
            backgroundGradientColors = backgroundGradient?.colors?.joinToString(),
            backgroundGradientAngle = backgroundGradient?.angle,
            borderWidth = borderWidth,
            borderColor = borderColor
        )

        // Reuse requires all six key fields to match, with gradient colours compared as one joined
        // string, and the background is reassigned only if something replaced it.
        if (currentCacheKey == cachedBackgroundKey && cachedBackground != null) {
            if (view.background != cachedBackground) {
                view.background = cachedBackground
            }
            view.clipToOutline = true
            return
        }

        // Create BACKGROUND drawable (ripple CONTENT - what shows through)
        val backgroundDrawable = GradientDrawable()
        backgroundColor?.let {
            backgroundDrawable.setColor(ColorStateList.valueOf(it.parseColor()))
        }
        // Apply gradient to content
        backgroundGradient?.let {
            // When a gradient is present its colours replace the solid colour set just above.
            backgroundDrawable.colors = it.colors?.map { it.parseColor() }?.toIntArray()
            backgroundDrawable.orientation = getGradientOrientation(it.angle)
        }
        // Apply border to background drawable
        borderColor?.let {
            // A border colour without a width gives a stroke width of 0.
            val width = borderWidth?.px()?.roundToInt() ?: 0

            // The fallback integer passed to parseColor is the first gradient colour if there is
            // one, else the background colour.
            val colorInt: Int = backgroundGradient?.colors?.map { it.parseColor() }?.firstOrNull() ?: backgroundColor.parseColor()
            backgroundDrawable.setStroke(width, it.parseColor(colorInt))
        }

        if (cornerRadius != null && cornerRadius > 0) {
            backgroundDrawable.cornerRadius = cornerRadius.px()

        }


        // Create MASK drawable (ripple BOUNDARY - clips the ripple)
        val maskDrawable = GradientDrawable()
        // Mask uses corner radius to shape the ripple
        if (cornerRadius != null && cornerRadius > 0) {
            maskDrawable.cornerRadius = cornerRadius.px()
        }

        // White = full ripple, transparent = no ripple
        val maskBackgroundColor =  ColorUtils.setAlphaComponent(backgroundColor.parseColor(), 255)
        maskDrawable.setColor(ColorStateList.valueOf(maskBackgroundColor))

        // Apply gradient to mask too
        backgroundGradient?.let {
            maskDrawable.colors = it.colors?.map { it.parseColor() }?.toIntArray()
            maskDrawable.orientation = getGradientOrientation(it.angle)
        }

        // The ripple takes the last gradient colour when a gradient exists, otherwise the
        // background colour.
        val  rippleColorInt = backgroundGradient?.colors?.lastOrNull()?.parseColor() ?: backgroundColor.parseColor()
        val ripple = RippleDrawable(
            ColorStateList.valueOf(rippleColorInt),
           backgroundDrawable,
            maskDrawable
        )
        cachedBackgroundKey = currentCacheKey
        cachedBackground = ripple
        view.background = ripple
        view.clipToOutline = true
    }


    /**
     * If the style itself sets a border colour, that colour wins; otherwise the first border
     * gradient colour comes before any default colour. For example, a null style colour, default
     * "#000" and a style gradient [red, blue] give red.
     */
    private fun getBorderColor(): String? {
        val styleColor: String? = component.style().borderColor() ?: component.defaultStyle().borderColor()
        val styleGradient: BackgroundGradient? = component.style().borderGradient() ?: component.defaultStyle().borderGradient()
        // In case color or border are null, fallback on the opposite value
        val results = if (component.style().borderColor() != null) {
            Pair(styleColor, styleGradient?.colors?.firstOrNull())
        } else Pair(styleGradient?.colors?.firstOrNull(), styleColor)
        return results.first ?: results.second
    }

    /**
     * Snaps an angle to -90, 0, 90 or 180, with ties going to the lower value. For example, 30
     * lies between 0 and 90 and is nearer 0, giving TOP_BOTTOM, while 45 is a tie and also gives
     * 0. An angle of 200 has no ceiling and uses 180, giving BOTTOM_TOP; -120 has no floor and
     * uses -90, giving RIGHT_LEFT.
     */
    private fun getGradientOrientation(angle: Float?): GradientDrawable.Orientation {
        if (angle == null) {
            return GradientDrawable.Orientation.TOP_BOTTOM
        }

        // Snap the angle to the closest supported direction
        val angleToOrientation = hashMapOf(
            -90f to GradientDrawable.Orientation.RIGHT_LEFT,
            90f to GradientDrawable.Orientation.LEFT_RIGHT,
            0f to GradientDrawable.Orientation.TOP_BOTTOM,
            180f to GradientDrawable.Orientation.BOTTOM_TOP,
        )
        val angleKeys = angleToOrientation.keys

        val ceil = TreeSet(angleKeys).ceiling(angle) ?: 180f
        val floor = TreeSet(angleKeys).floor(angle) ?: -90f
        val closestAngle = if (ceil - angle < angle - floor) ceil else floor
        return angleToOrientation[closestAngle] ?: GradientDrawable.Orientation.TOP_BOTTOM
    }

    /**
     * The right and bottom edges are exclusive, so x equal to the width counts as outside.
     */
    private fun isTouchInside(view: View, event: MotionEvent): Boolean =
        event.x >= 0f && event.y >= 0f && event.x < view.width && event.y < view.height

    /**
     * Only a visible component with at least one action, whose focusable is not false, can take
     * focus.
     */
    private fun isFocusable(): Boolean {
        return this.component.style().alpha != 0f
                && this.component.actions().isNotEmpty()
                && this.component.focusable != false
    }


    open fun onDisplayed() {}
    open fun onHidden() {}
    open fun onDestroy() {
    }

    /**
     * The properties set through setProperties take priority over the controller's current
     * properties.
     */
    internal fun properties(): PresentationProperties? = properties ?: PLYPresentationViewController.current

    internal fun setProperties(properties: PresentationProperties?) {
        this.properties = properties
    }

    companion object {

        /**
         * Builds one entry per action from comma-joined parts, then joins the entries with "; ".
         * For example, a purchase action with plan p1 and offer o1 gives "action:<type
         * value>,plan:p1,offer:o1". An empty list gives "".
         */
        internal fun buildActionDescription(actions: List<Action>): String {
            if (actions.isEmpty()) {
                return ""
            }


            // Join multiple actions with ";"
            val descriptions = actions.map { action ->
                val parts = mutableListOf<String>()

                action.type?.let { type -> parts.add("action:${type.value}") }

                // Add type-specific details
                when (action.type) {
                    ActionType.navigate, ActionType.open_presentation, ActionType.select_presentation -> action.presentationVendorId?.let { parts.add("presentation:$it") }
                    ActionType.open_placement -> action.placementVendorId?.let { parts.add("placement:$it") }
                    ActionType.select_plan, ActionType.purchase -> {
                        action.planVendorId?.let { parts.add("plan:$it") }
                        action.offerVendorId?.let { parts.add("offer:$it") }
                    }
                    ActionType.validate_options, ActionType.select_options -> {
                        action.select?.let { select ->
                            select.id?.let { parts.add("select:$it") }
                            // The min and default entries are added whenever select is present,
                            // unlike id and options, which are added only when non-null.
                            parts.add("select min: ${select.min}")
                            parts.add("select default: ${select.default}" )
                            select.options?.let { options ->
                                parts.add("select options: ${options}")
                            }
                        }
                    }
                    ActionType.trigger_event -> action.title?.let { parts.add("event:$it") }
                    ActionType.open_flow_step -> action.actionId?.let { parts.add("step:$it") }
                    else -> {}
                }

                // Add common attributes
                action.url?.let { parts.add("url:$it") }

                parts.joinToString(",")
            }

            return descriptions.joinToString("; ")
        }
    }

    /**
     * Data class equality over all six fields decides whether displayBackground can reuse the
     * cached ripple.
     */
    private data class BackgroundCacheKey(
        val cornerRadius: Float?,
        val backgroundColor: String?,
        val backgroundGradientColors: String?,
        val backgroundGradientAngle: Float?,
        val borderWidth: Float?,
        val borderColor: String?,
    )
    /**
     * Updates content description for accessibility
     */
    protected fun updateContentDescription() {
        /**
         * Without actions the existing content description is left untouched.
         */
        val actionDesc = component.actions().takeIf { it.isNotEmpty() }?.let { buildActionDescription(it) } ?: return

        // Try to get the text from the component view itself (if it's a TextView)
        val textLabel = when (val view = componentView) {
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }
            else -> null
        }

        // Set content description: "label, action:type,param" or just "action:type,param"
        componentView.contentDescription = if (textLabel != null) {
            "$textLabel, ${actionDesc}"
        } else {
            // A view that is not a TextView, or has blank text, gets only the action description.
            actionDesc
        }
    }
}
