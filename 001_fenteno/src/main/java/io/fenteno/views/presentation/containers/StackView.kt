/*
 * Builds a Stack component as a vertical or horizontal stack layout, wrapping each child
 * component's view in its own FrameLayout. setup sets size limits, orientation and gravity, then
 * posts the work that calls displayChildren. displayChildren creates the containers, records in
 * builtIndices which component each one holds, and sizes each container and its child. It then
 * posts a second pass that repeats the weight decision. The remaining-space helpers decide which
 * containers get weight 1 and a zero main-axis size. applyDimensionsConstraints overrides those
 * sizes from proportion and min/max styles, using the same builtIndices mapping.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.updateLayoutParams
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Spacer
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.models.Video
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The stack's direct view children are FrameLayout containers, one for each component whose view
 * could be built, kept in component order.
 */
internal class StackView(
    override val context: Context,
    override val component: Stack
) : ContainerView<Stack>(context, component) {
    override val view: PLYStackLayout = PLYStackLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        // Only the exact type "vstack" gives a vertical stack; any other type value gives a
        // horizontal one.
        view.orientation = if (component.type == "vstack") LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        if (view.orientation == LinearLayout.VERTICAL) {
            view.tag = "vstack_v1"
        } else {
            view.tag = "hstack_v1"
        }

        // Without hAlign, a vstack centres its children horizontally and an hstack packs them from
        // the start edge.
        val hGravity = when (component.style().hAlign) {
            "center", "middle" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> if (component.type == "vstack") Gravity.CENTER_HORIZONTAL else Gravity.START
        }

        // Without vAlign, an hstack centres vertically. A vstack takes START when hGravity is
        // centred and otherwise reuses hGravity, so hAlign trailing gives END on both axes.
        val vGravity = when (component.style().vAlign) {
            "bottom" -> Gravity.BOTTOM
            "center", "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            else -> if (component.type == "hstack") Gravity.CENTER_VERTICAL else if (hGravity == Gravity.CENTER_HORIZONTAL) Gravity.START else hGravity
        }

        view.gravity = hGravity xor vGravity
        view.setHorizontalGravity(hGravity)
        view.setVerticalGravity(vGravity)

        // A stack that already has children is not rebuilt, so calling setup again keeps the
        // existing child views.
        if (view.childCount > 0) return

        view.post {
            // If setup runs twice before either posted block executes, both blocks are queued, and
            // this call makes the second block discard the views the first one added.
            view.removeAllViews()

            if (isRightToLeft()) {
                view.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            }

            displayChildren(component)
        }
    }

    // Index in component.components() of the component held by each container, in container order.
    private val builtIndices = mutableListOf<Int>()

    /**
     * A component whose view cannot be created gets no container, so container positions and
     * component indices can differ; builtIndices maps between them.
     */
    private fun displayChildren(component: Stack) {
        builtIndices.clear()
        component.components().forEachIndexed { i, childComponent ->
            val container = FrameLayout(context).apply {
                id = View.generateViewId()
            }

            container.getComponentView(childComponent, properties())?.let { child ->
                if (child.componentView.id == -1) {
                    child.componentView.id = View.generateViewId()
                }

                // On TV, containers of anything but an Image stop clipping, so their child may
                // draw past the container bounds.
                if (context.getDeviceType() == "TV" && childComponent !is Image) {
                    container.clipChildren = false
                }

                child.updateState(component.state)

                container.addView(child.componentView)
                addChild(child, container)
                // For components [A, B, C] where B yields no view, builtIndices becomes [0, 2] and
                // the container at position 1 holds C.
                builtIndices.add(i)

                if (view.orientation == LinearLayout.VERTICAL) {
                    // The count covers every component, including skipped ones, so it can differ
                    // from the number of containers actually built.
                    adjustLayoutParamsVertical(childComponent, child, container, component.components().filter { !it.hasHeight() }.size)
                } else {
                    // The last-child flag is judged by component index, so if the final component
                    // was skipped, no built container counts as last.
                    adjustLayoutParamsHorizontally(childComponent, child, container, component.components().filter { !it.hasWidth() }.size, i == component.components().lastIndex)
                }
            }
        }

        // Runs after the containers are attached and recomputes each main-axis size and weight
        // with the same rules. It treats the n-th view child and the n-th entry of children as
        // belonging to the n-th entry of builtIndices.
        view.post {
            builtIndices.forEachIndexed { position, i ->
                val childComponent = component.components()[i]
                val container = view.getChildAt(position) as FrameLayout
                val child = children[position]
                if (view.orientation == LinearLayout.VERTICAL) {
                    container.updateLayoutParams<LinearLayout.LayoutParams> {
                        if (shouldTakeRemainingSpaceVertically(child, childComponent, component.components().filter { !it.hasHeight() }.size)) {
                            weight = 1f
                            height = 0
                        } else {
                            height = container.computeHeight(childComponent.style().height)
                            weight = 0f
                        }
                    }
                } else {
                    container.updateLayoutParams<LinearLayout.LayoutParams> {
                        if (takeRemainingSpaceHorizontally(childComponent, component.components().filter { !it.hasWidth() }.size, i == component.components().lastIndex)) {
                            width = 0
                            weight = 1f
                        } else {
                            width = container.computeWidth(childComponent.style().width)
                            weight = 0f
                        }
                    }
                }
            }
        }
    }

    /**
     * The container fills the stack's height and takes either a computed width or weight 1 with
     * zero width. A Separator child keeps whatever params it already had.
     */
    private fun adjustLayoutParamsHorizontally(childComponent: Component, child: FentenoView<*>, container: FrameLayout, numberOfChildWithoutWidth: Int, lastChild: Boolean) {
        val (width, weight) = if (takeRemainingSpaceHorizontally(childComponent, numberOfChildWithoutWidth, lastChild))
            0 to 1f
        else
            container.computeWidth(childComponent.style().width) to 0f
        container.layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, weight)

        if (childComponent is Separator) {
            return
        }

        // A weighted container passes MATCH_PARENT to computeWidth and an unweighted one passes
        // WRAP_CONTENT. Height passes MATCH_PARENT, and gravity comes from the child's own
        // alignment.
        child.componentView.layoutParams = FrameLayout.LayoutParams(
            container.computeWidth(childComponent.style().width, if (weight == 1f) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT),
            container.computeHeight(childComponent.style().height, ViewGroup.LayoutParams.MATCH_PARENT),
            getGravityOfComponent(childComponent)
        )
    }

    /**
     * Returns true only for a child without its own width that is the single widthless component,
     * sets expandToFill, or is the last component. For example, widths [100, none, none] give a
     * count of 2: the second component keeps its computed width and the third gets weight 1.
     */
    private fun takeRemainingSpaceHorizontally(childComponent: Component, numberOfChildWithoutWidth: Int, lastChild: Boolean): Boolean {
        return (numberOfChildWithoutWidth == 1 || (childComponent.expandToFill == true) || lastChild)  && !childComponent.hasWidth()
    }

    /**
     * The container fills the stack's width. The child's params are set in a post on the
     * container, which decides the height a second time at that point.
     */
    private fun adjustLayoutParamsVertical(childComponent: Component, child: FentenoView<*>, container: FrameLayout, numberOfChildWithHeight: Int) {
        val (height, weight) = if (shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithHeight))
            0 to 1f
        else
            container.computeHeight(childComponent.style().height) to 0f

        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, weight)

        if (childComponent is Separator) {
            return
        }

        container.post {
            val newChildHeight = if (shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithHeight))
                ViewGroup.LayoutParams.MATCH_PARENT
            else
                child.componentView.computeHeight(childComponent.style().height)

            child.componentView.layoutParams = FrameLayout.LayoutParams(
                container.computeWidth(childComponent.style().width, if (childComponent.style().hAlign != null) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT),
                newChildHeight,
                getGravityOfComponent(childComponent)
            )
        }
    }

    /**
     * Candidates are the single heightless child, any child with expandToFill true, Image, Video,
     * Lottie, Carousel and Scroll children, a Spacer without height, and a Frame whose first child
     * is an Image or Video. For example, in a vstack holding a Text and an Image with no heights,
     * the count is 2 and only the Image qualifies.
     */
    private fun shouldTakeRemainingSpaceVertically(childView: FentenoView<*>, child: Component, numberOfChildWithoutHeight: Int): Boolean {
        val result = when (numberOfChildWithoutHeight) {
            1 -> true
            else -> when (child.expandToFill) {
                true -> true
                else -> when {
                    child is Image || child is Video || child is Lottie || child is Carousel || child is Scroll || (child is Spacer && !child.hasHeight()) -> true
                    // A frame expands only when its first child is an image or a video
                    child is Frame -> frameShouldTakeRemainingSpaceVertically(child, childView as FrameView)
                    else -> false
                }
            }
        }

        // A candidate is still refused if it has a height, or if this stack's own vAlign is center
        // or middle. A centred vstack therefore never weights its children.
        return result && !child.hasHeight() && component.style().vAlign != "center" && component.style().vAlign != "middle"
    }

    /**
     * Only the frame's first component is checked, and a frame with no components returns false.
     */
    private fun frameShouldTakeRemainingSpaceVertically(child: Frame, frame: FrameView): Boolean {
        return when (child.components().firstOrNull()) {
            is Image, is Video -> true
            else -> false
        }
    }

    /**
     * Missing alignments default to centre on both axes, unlike the stack's own defaults in setup.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val hGravity = when (component.style().hAlign) {
            "center", "middle" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }

        val vGravity = when (component.style().vAlign) {
            "bottom" -> Gravity.BOTTOM
            "center", "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            else -> Gravity.CENTER_VERTICAL
        }

        // Horizontal and vertical Gravity constants use separate bits, so xor here merges them
        // like a bitwise or.
        return hGravity xor vGravity
    }

    /**
     * For each built container, proportion sizing runs first, then the max clamps, then the
     * minimum sizes.
     */
    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        var activeScreenHeight = 0
        val displayFrame = Rect()
        view.getWindowVisibleDisplayFrame(displayFrame)
        // Sizes come from the visible window frame, and abs keeps them non-negative. A zero result
        // falls back to the stack's measured size.
        activeScreenHeight = abs(displayFrame.bottom - displayFrame.top)

        var activeScreenWidth = 0
        activeScreenWidth = abs(displayFrame.right - displayFrame.left)

        if (activeScreenHeight == 0) {
            activeScreenHeight = view.measuredHeight
        }

        if (activeScreenWidth == 0) {
            activeScreenWidth = view.measuredWidth
        }

        builtIndices.forEachIndexed { position, index ->
            val childComponent = component.components()[index]
            // A position with no view child is skipped.
            val container = view.getChildAt(position) as FrameLayout? ?: return@forEachIndexed

            // Proportion fixes the main-axis size from the stack's measured cross size. A vertical
            // stack 1080 wide with proportion 1.5 gives height 720; a horizontal stack 300 high
            // with proportion 0.5 gives width 600.
            val proportion = childComponent.style().proportion ?: 0.0
            if (proportion > 0.0) {
                // avoid division by zero
                if (view.orientation == LinearLayout.VERTICAL) {
                    container.updateLayoutParams<LinearLayout.LayoutParams> {
                        height = (view.measuredWidth / proportion).roundToInt()
                        weight = 0f
                    }
                } else {
                    container.updateLayoutParams<LinearLayout.LayoutParams> {
                        width = (view.measuredHeight / proportion).roundToInt()
                        weight = 0f
                    }
                }
            }

            // Limits are resolved by getProperDimensions against the visible screen width or
            // height found above.
            val maxWidth = container.getProperDimensions(childComponent.style().maxWidth, activeScreenWidth)
            val minWidth = container.getProperDimensions(childComponent.style().minWidth, activeScreenWidth)
            val maxHeight = container.getProperDimensions(childComponent.style().maxHeight, activeScreenHeight)
            val minHeight = container.getProperDimensions(childComponent.style().minHeight, activeScreenHeight)

            // A clamp applies only when the limit is positive and the measured size exceeds it.
            // Weight is cleared only on the stack's main axis.
            if (maxWidth > 0 && container.measuredWidth > maxWidth) {
                container.updateLayoutParams<LinearLayout.LayoutParams> {
                    width = maxWidth
                    if (view.orientation == LinearLayout.HORIZONTAL) {
                        weight = 0f
                    }
                }
            }

            if (maxHeight > 0 && container.measuredHeight > maxHeight) {
                container.updateLayoutParams<LinearLayout.LayoutParams> {
                    height = maxHeight
                    if (view.orientation == LinearLayout.VERTICAL) {
                        weight = 0f
                    }
                }
            }

            // Minimums are applied on every pass with whatever getProperDimensions returned,
            // without a positive check.
            container.minimumHeight = minHeight
            container.minimumWidth = minWidth
        }
    }
}
