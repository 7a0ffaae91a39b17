/*
 * Builds a vertical stack container that lays out child components one above another. setup sizes
 * and aligns the PLYStackLayout from the stack's style, then posts child creation for a later
 * pass. Each child view is placed inside its own PLYFrameLayout wrapper: the wrapper carries the
 * LinearLayout params (height or weight, top and bottom margins) and the inner view carries the
 * FrameLayout params (width, height, alignment, start and end margins). Follow-up posts recompute
 * heights once views have dimensions. applyDimensionsConstraints then finds wrappers by position
 * to apply proportion, maximum and minimum sizes.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.abs
import kotlin.math.roundToInt

class VStackView(override val context: Context, override val component: Stack): ContainerView<Stack>(context, component) {

    override val view = PLYStackLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(
            minWidth = componentMinWidth,
            maxWidth = componentMaxWidth,
            minHeight = componentMinHeight,
            maxHeight = componentMaxHeight
        )

        view.orientation = LinearLayout.VERTICAL
        view.tag = "vstack"

        // Null or unrecognised hAlign values fall back to horizontal centering, the same as
        // "center" and "middle".
        val horizontalVariant: Int = when (component.style().hAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            "middle" -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.CENTER_HORIZONTAL
        }
        // When vAlign is null or unrecognised, the vertical part reuses a horizontal constant:
        // START if the horizontal part is centered, otherwise the horizontal value itself. For
        // example, hAlign "trailing" with no vAlign yields END here.
        val verticalVariant = when (component.style().vAlign) {
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            else -> if (horizontalVariant == Gravity.CENTER_HORIZONTAL) Gravity.START else horizontalVariant
        }

        // The combined value goes into gravity, and each part is also set on its own through the
        // horizontal and vertical setters.
        view.gravity = horizontalVariant or verticalVariant
        view.horizontalGravity = horizontalVariant
        view.verticalGravity = verticalVariant

        // Skip creation of children if they're already there
        if (view.childCount > 0) return

        // Children are built in a later message-queue pass, and removeAllViews clears anything
        // added before that pass runs. The childCount check above makes a repeated setup on a
        // populated view return without rebuilding.
        view.post {
            view.removeAllViews()
            // for RTL apps, we need to explicitly set the layout direction to RTL
            if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            displayChildren(component)
        }
    }

    private fun displayChildren(component: Stack) {
        val shownComponents = mutableListOf<Component>()
        // A component whose getComponentView result is null gets no wrapper and is left out of
        // shownComponents, so wrapper positions follow only the shown components.
        component.components().forEachIndexed { index, childComponent ->
            val container = PLYFrameLayout(context)
            container.id = View.generateViewId()
            container.tag = "container"

            val child = getComponentView(container, childComponent, properties())

            if (child != null) {
                // Every child view ends up with an id; a generated one is assigned only when none
                // is set.
                if (child.componentView.id == View.NO_ID) child.componentView.id = View.generateViewId()

                // On TV, wrappers of non-image children stop clipping, so a child's drawing can
                // extend past its wrapper's bounds.
                if (getDeviceType(context) == "TV" && childComponent !is Image) {
                    container.clipChildren = false
                }

                container.addView(child.componentView)
                addChild(child, container)
                shownComponents.add(childComponent)

                val numberOfChildWithHeight = component.components().filter { !it.hasHeight() }.size

                adjustLayoutParams(childComponent, child, container, numberOfChildWithHeight)
            }
        }

        // Runs after the first layout pass. It pairs each shown component with the view child and
        // the children entry at the same index, which relies on both being appended in
        // shownComponents order.
        view.post {
            shownComponents.forEachIndexed { index, childComponent ->
                // Finish adjustments when the view (or it parent) has dimensions
                val container = view.getChildAt(index) as FrameLayout

                val child = children[index]

                val params = container.layoutParams as LinearLayout.LayoutParams

                val numberOfChildWithHeight = component.components().filter { !it.hasHeight() }.size

                // An expanding child gets height 0 and weight 1, so LinearLayout gives it a share
                // of the leftover vertical space. Any other child gets a fixed computed height and
                // no weight.
                if (shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithoutHeight = numberOfChildWithHeight)) {
                    params.weight = 1f
                    params.height = 0
                } else {
                    params.height = container.computeHeight(childComponent.style().height)
                    params.weight = 0f
                }
                container.layoutParams = params
            }
        }

    }

    /**
     * Sets up both parameter layers for one child. The first layer is the wrapper inside the
     * stack, and the second is the child view inside its wrapper.
     */
    private fun adjustLayoutParams(childComponent: Component, child: FentenoView<*>, container: FrameLayout, numberOfChildWithHeight: Int) {
        val style = childComponent.style()
        val concerns = shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithoutHeight = numberOfChildWithHeight)

        val componentAlignment = getGravityOfComponent(childComponent)
        val hasAlignment = style.hAlign != null || style.vAlign != null

        val containerHeight = if (concerns) {
            0
        } else {
            container.computeHeight(style.height)
        }
        val containerWeight = if (concerns) {
            1f
        } else {
            0f
        }

        // Wrappers always span the stack's full width. Horizontal placement is handled through
        // gravity and the inner view's width.
        val containerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight, containerWeight)

        // Margins are style values converted with px and rounded; a missing margin becomes 0.
        containerParams.topMargin = style.marginTop?.let { px(it).roundToInt() } ?: 0
        containerParams.bottomMargin = style.marginBottom?.let { px(it).roundToInt() } ?: 0

        containerParams.gravity = componentAlignment
        container.layoutParams = containerParams

        // With an hAlign, the child wraps its content so that the alignment gravity can position
        // it. Without one, it fills the wrapper.
        val defaultChildWidth = if (style.hAlign != null) FrameLayout.LayoutParams.WRAP_CONTENT else FrameLayout.LayoutParams.MATCH_PARENT
        val childWidth = when {
            style.width != null -> container.computeWidth(style.width, defaultChildWidth)
            else -> defaultChildWidth
        }
        // The child height falls back to MATCH_PARENT, so an unsized child fills its wrapper's
        // height.
        val childHeight = container.computeHeight(style.height, FrameLayout.LayoutParams.MATCH_PARENT)

        // Gravity is added to the child params only when hAlign or vAlign is set.
        val layoutParams = if (hasAlignment) {
            FrameLayout.LayoutParams(childWidth, childHeight, componentAlignment)
        } else {
            FrameLayout.LayoutParams(childWidth, childHeight)
        }
        child.componentView.layoutParams = layoutParams

        // Recomputes the child height once the wrapper has been laid out. Left and right margins
        // go into marginStart and marginEnd, so they swap sides under RTL layout direction.
        container.post {
            val childParams = child.componentView.layoutParams as FrameLayout.LayoutParams
            val newHeight = if (concerns) {
                FrameLayout.LayoutParams.MATCH_PARENT
            } else {
                child.componentView.computeHeight(style.height)
            }
            childParams.height = newHeight
            childParams.marginStart = style.marginLeft?.let { px(it).roundToInt() } ?: 0
            childParams.marginEnd = style.marginRight?.let { px(it).roundToInt() } ?: 0
            child.componentView.layoutParams = childParams
        }
    }


    /**
     * Returns true only when expandToFill is explicitly true and the component has no height. A
     * null expandToFill counts as false.
     */
    private fun shouldTakeRemainingSpaceVertically(childView: FentenoView<*>, child: Component, numberOfChildWithoutHeight: Int): Boolean {
        return child.expandToFill == true && !child.hasHeight()
    }

    /**
     * Uses the same horizontal mapping as setup, but an unknown or null vAlign falls back to
     * CENTER_VERTICAL. With both values null, the result is CENTER_HORIZONTAL or CENTER_VERTICAL.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val horizontalVariant: Int = when (component.style().hAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            "middle" -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.CENTER_HORIZONTAL
        }
        val verticalVariant = when (component.style().vAlign) {
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            else -> Gravity.CENTER_VERTICAL
        }

        return horizontalVariant or verticalVariant
    }

    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        /*
         * For each child, if max-height or max-width is set, then the child
         * will take either its measured or the max if measured value > max
         */
        val rect = Rect()
        // The reference size for percentage-style constraints is the window's visible frame. A
        // side that comes out as zero falls back to the stack's measured size.
        view.getWindowVisibleDisplayFrame(rect)
        var stackHeight = abs(rect.bottom - rect.top)
        var stackWidth = abs(rect.right - rect.left)
        if (stackHeight == 0) stackHeight = view.measuredHeight
        if (stackWidth == 0) stackWidth = view.measuredWidth
        component.components().forEachIndexed { index, childComponent ->
            (view.getChildAt(index) as? FrameLayout)?.let { frameLayout ->
                // For dimension constraints, the proportion is handled here as well

                // Compute proportion if exists
                val proportion = childComponent.style().proportion ?: 0.0
                // Proportion is a width-to-height ratio against the stack's measured width. For
                // example, a width of 1080 with a proportion of 1.5 gives a height of 720. The
                // weight is cleared so that the fixed height is not stretched.
                if (proportion > 0) {
                    val newHeight = (view.measuredWidth / proportion).roundToInt()
                    val frameLayoutParam = frameLayout.layoutParams as LinearLayout.LayoutParams
                    frameLayoutParam.height = newHeight
                    frameLayoutParam.weight = 0f
                    frameLayout.layoutParams = frameLayoutParam
                }

                // Each limit is resolved with getProperDimensions against the reference width or
                // height computed above.
                val maxWidth = getProperDimensions(frameLayout, childComponent.style().maxWidth, stackWidth)
                val minWidth = getProperDimensions(frameLayout, childComponent.style().minWidth, stackWidth)
                val maxHeight = getProperDimensions(frameLayout, childComponent.style().maxHeight, stackHeight)
                val minHeight = getProperDimensions(frameLayout, childComponent.style().minHeight, stackHeight)

                // A maximum is applied only when it is positive and the wrapper measured larger
                // than it. Weight is cleared only along the stack's orientation, so in this
                // vertical stack only the height branch resets it.
                if (maxWidth > 0 && frameLayout.measuredWidth > maxWidth) {
                    val params = frameLayout.layoutParams as LinearLayout.LayoutParams
                    params.width = maxWidth
                    if (view.orientation == LinearLayout.HORIZONTAL) {
                        params.weight = 0f
                    }
                    frameLayout.layoutParams = params
                }
                if (maxHeight > 0 && frameLayout.measuredHeight > maxHeight) {
                    val params = frameLayout.layoutParams as LinearLayout.LayoutParams
                    params.height = maxHeight
                    if (view.orientation == LinearLayout.VERTICAL) {
                        params.weight = 0f
                    }
                    frameLayout.layoutParams = params
                }

                // Minimums are always assigned, including 0 when the style gives none.
                frameLayout.minimumHeight = minHeight
                frameLayout.minimumWidth = minWidth
            }
        }
    }
}
