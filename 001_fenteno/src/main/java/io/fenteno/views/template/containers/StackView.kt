/*
 * Builds and lays out a vertical or horizontal stack of template components on top of a
 * PLYStackLayout. During setup, StackView sets size limits, orientation and gravity from the Stack
 * model. It then posts a rebuild that wraps each child component's view in its own FrameLayout and
 * records each pair in placed. A second posted pass sets each container's fixed size or weight
 * once all siblings exist. Later, applyDimensionsConstraints reads placed to apply proportion, max
 * and min sizes, so it only affects children after that rebuild has run.
 */
package io.fenteno.views.template.containers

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
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.PLYStackLayout
import io.fenteno.views.template.views.FentenoView
import kotlin.math.roundToInt

internal class StackView(
    override val context: Context,
    override val component: Stack
): ContainerView<Stack>(context, component) {

    /**
     * The layout that every child container is added to; its orientation and gravity come from the
     * Stack model in setup.
     */
    override val view = PLYStackLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(
            minWidth = componentMinWidth,
            maxWidth = componentMaxWidth,
            minHeight = componentMinHeight,
            maxHeight = componentMaxHeight
        )

        // Any type other than "vstack" gives a horizontal stack, and the tag mirrors that choice.
        view.orientation = if (component.type == "vstack") LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        if (view.orientation == LinearLayout.VERTICAL) {
            view.tag = "vstack"
        } else {
            view.tag = "hstack"
        }

        val hAlign = component.style().hAlign
        // When hAlign is missing or unknown, a vstack centers its children horizontally and any
        // other stack starts them at the leading edge, which follows layout direction.
        val hGravity = when (hAlign) {
            "leading" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            "middle" -> Gravity.CENTER_HORIZONTAL
            else -> {
                if (component.type == "vstack") Gravity.CENTER_HORIZONTAL
                else Gravity.START
            }
        }

        val vAlign = component.style().vAlign
        // When vAlign is missing or unknown, an hstack centers its children vertically.
        val vGravity = when (vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            else -> {
                if (component.type == "hstack") Gravity.CENTER_VERTICAL
                else {
                    if (hGravity == Gravity.CENTER_HORIZONTAL) Gravity.START
                    else hGravity
                }
            }
        }

        view.gravity = hGravity xor vGravity
        view.horizontalGravity = hGravity
        view.verticalGravity = vGravity

        // ensure all child have already been added in the parent view before executing
        view.post {
            // Everything is removed before children are rebuilt, so running setup again does not
            // leave duplicate containers in the stack.
            view.removeAllViews()

            // RTL is set on the stack before children are built, so START and END gravities
            // resolve against the right-to-left direction.
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            displayChildren(component)
        }
    }

    // Container and view of each component that has one, by its index in component.components().
    private val placed = mutableMapOf<Int, Pair<FrameLayout, FentenoView<out Component>>>()

    /**
     * Builds a FrameLayout per child, adds it through addChild and records it in placed. A child
     * whose view getComponentView returns as null is skipped and never appears in placed.
     */
    private fun displayChildren(component: Stack) {
        // Indices from an earlier build are dropped, so placed only holds containers for the
        // current set of children.
        placed.clear()
        component.components().forEachIndexed { index, childComponent ->
            val container = FrameLayout(context)
            container.id = View.generateViewId()

            val child = container.getComponentView(childComponent)
            child?.let {
                if (it.componentView.id == View.NO_ID) {
                    // A generated id is only assigned when the view has none, so an id set while
                    // the view was built is kept.
                    it.componentView.id = View.generateViewId()
                }
                // On TV, every component except images may overflow its container
                if (context.getDeviceType() == "TV" && childComponent !is Image) {
                    container.clipChildren = false
                }

                // Each child starts from the stack's own state rather than a state of its own.
                it.updateState(component.state)

                container.addView(it.componentView)
                addChild(it, container)
                placed[index] = Pair(container, it)

                // PODS with height should not be considered to set the weight
                if (view.orientation == LinearLayout.VERTICAL) {
                    // This count covers all siblings, not only those added so far, and is passed
                    // as numberOfChildWithHeight even though it counts children without a height.
                    val numberOfChildWithoutHeight = component.components().filter { !it.hasHeight() }.size

                    adjustLayoutParamsVertical(
                        childComponent = childComponent,
                        child = it,
                        container = container,
                        numberOfChildWithHeight = numberOfChildWithoutHeight)
                } else {
                    val numberOfChildWithoutWidth = component.components().filter { !it.hasWidth() }.size

                    adjustLayoutParamsHorizontally(
                        childComponent = childComponent,
                        child = it,
                        container = container,
                        numberOfChildWithoutWidth = numberOfChildWithoutWidth,
                        isLast = index == component.components().lastIndex
                    )
                }
            }
        }
        // we must update the elements width/height once all the child have been added to calculate later if hStack fits or not
        view.post {
            component.components().forEachIndexed { index, childComponent ->
                val (container, child) = placed[index] ?: return@forEachIndexed
                if (view.orientation == LinearLayout.VERTICAL) {
                    val params = container.layoutParams as LinearLayout.LayoutParams

                    val numberOfChildWithoutHeight = component.components().filter { !it.hasHeight() }.size
                    val shouldTakeRemainingSpaceVertically = shouldTakeRemainingSpaceVertically(
                        childView = child,
                        child = childComponent,
                        numberOfChildWithoutHeight = numberOfChildWithoutHeight
                    )

                    // Weight 1 with height 0 lets LinearLayout give this container the leftover
                    // vertical space. For example, in a vstack of three children where only one
                    // has no height, the count is 1, so that one child gets the weight.
                    if (shouldTakeRemainingSpaceVertically) {
                        params.weight = 1f
                        params.height = 0
                    } else {
                        params.height = container.computeHeight(childComponent.style().height)
                        params.weight = 0f
                    }
                    container.layoutParams = params
                }
                else {
                    val params = container.layoutParams as LinearLayout.LayoutParams

                    val numberOfChildWithoutWidth = component.components().filter { !it.hasWidth() }.size
                    val shouldTakeRemainingSpaceHorizontally = takeRemainingSpaceHorizontally(
                        childComponent,
                        numberOfChildWithoutWidth = numberOfChildWithoutWidth,
                        isLast = index == component.components().lastIndex
                    )

                    if (shouldTakeRemainingSpaceHorizontally) {
                        params.width = 0
                        params.weight = 1f
                    } else {
                        params.width = container.computeWidth(childComponent.style().width)
                        params.weight = 0f
                    }
                    container.layoutParams = params
                }
            }
        }

    }

    /**
     * Sizes a child's container in an hstack. The container always fills the stack's height, and
     * its width is either a weight share or the child's computed width.
     */
    private fun adjustLayoutParamsHorizontally(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ) {
        val (containerWidth, weight) = when {
            takeRemainingSpaceHorizontally(
                childComponent = childComponent,
                numberOfChildWithoutWidth = numberOfChildWithoutWidth,
                isLast = isLast
            ) -> Pair(0, 1f)
            else -> Pair(container.computeWidth(childComponent.style().width), 0f)
        }

        val containerHeight = LinearLayout.LayoutParams.MATCH_PARENT

        container.layoutParams = LinearLayout.LayoutParams(
            containerWidth,
            containerHeight,
            weight
        )

        if (childComponent !is Separator) {
            // A weighted container gets an inner view that fills it, while a fixed-width one wraps
            // its content. Separators are skipped, so their component view keeps the layout params
            // it already had.
            val width = container.computeWidth(childComponent.style().width, if (weight == 1f) ViewGroup.LayoutParams.MATCH_PARENT  else ViewGroup.LayoutParams.WRAP_CONTENT)
            val height = container.computeHeight(childComponent.style().height, LinearLayout.LayoutParams.MATCH_PARENT)

            child.componentView.layoutParams = FrameLayout.LayoutParams(width, height, getGravityOfComponent(childComponent))
        }
    }

    /**
     * Only a child without a width can stretch, and it does so when it is the only such child,
     * asks for expandToFill, or is last. For example, with children A (width), B and C (no width),
     * the count is 2, so only C stretches unless B sets expandToFill.
     */
    private fun takeRemainingSpaceHorizontally(
        childComponent: Component,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ) : Boolean {
        return (numberOfChildWithoutWidth == 1 || childComponent.expandToFill == true || isLast) && !childComponent.hasWidth()
    }

    /**
     * Sizes a child's container in a vstack. The container always fills the stack's width, and its
     * height is a weight share or the computed height.
     */
    private fun adjustLayoutParamsVertical(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithHeight: Int
    ) {
        val (containerHeight, weight) = when {
            shouldTakeRemainingSpaceVertically(
                childView = child,
                child = childComponent,
                numberOfChildWithoutHeight = numberOfChildWithHeight
            ) -> Pair(0, 1f)
            else -> Pair(container.computeHeight(childComponent.style().height), 0f)
        }

        val containerWidth = LinearLayout.LayoutParams.MATCH_PARENT

        container.layoutParams = LinearLayout.LayoutParams(
            containerWidth,
            containerHeight,
            weight
        )
        // Sometimes (especially with images) when adding a child to the FrameLayout
        // the measured size of the FrameLayout is 0 even if the children is supposed to define the FrameLayout's width/height
        // Here, since all the children have already been inflated, we can proceed to set the children's width & height
        if (childComponent !is Separator) {
            container.post {
                // A child with its own hAlign wraps its width so the FrameLayout gravity can place
                // it. Otherwise it fills the container's width.
                val width = container.computeWidth(
                    childComponent.style().width,
                    if (childComponent.style().hAlign != null) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
                )

                // The remaining-space decision is made again here inside the post, so the inner
                // view matches the container: it fills a weighted container, and otherwise it uses
                // its computed height.
                val height = if (shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithHeight))
                    LinearLayout.LayoutParams.MATCH_PARENT
                else
                    child.componentView.computeHeight(childComponent.style().height)

                child.componentView.layoutParams = FrameLayout.LayoutParams(width, height, getGravityOfComponent(childComponent))

            }
        }
    }

    /**
     * A child is stretched vertically when it is the only one without a height, asks for
     * expandToFill, is a media, carousel or scroll component, or is a heightless spacer. A Frame
     * also qualifies when its first child is an image or video.
     */
    private fun shouldTakeRemainingSpaceVertically(
        childView: FentenoView<out Component>,
        child: Component,
        numberOfChildWithoutHeight: Int
    ) : Boolean {
        val shouldTakeRemainingSpaceVertically = numberOfChildWithoutHeight == 1
                || child.expandToFill == true
                || child is Image
                || child is Video
                || child is Lottie
                || child is Carousel
                || child is Scroll
                || (child is Spacer && !child.hasHeight())
                // A Frame takes the remaining space when its first child is an image or a video
                || (child is Frame && frameShouldTakeRemainingSpaceVertically(child, childView as FrameView))

        // Two rules override all of the above: a child with an explicit height is never stretched,
        // and nothing is stretched when the stack itself is vertically centered ("center" or
        // "middle").
        return shouldTakeRemainingSpaceVertically && !child.hasHeight() && component.style().vAlign != "center" && component.style().vAlign != "middle"
    }

    /**
     * Only the first component of the Frame model decides the result.
     */
    private fun frameShouldTakeRemainingSpaceVertically(child: Frame, frame: FrameView) : Boolean {
        val firstComponentInFrame =  child.components().firstOrNull()
        val firstComponentViewInFrame = frame.getChildren().firstOrNull()

        return when (firstComponentInFrame) {
            // If the first component is not an image or a video, then we shouldn't take the remaining space
            is Image, is Video -> true
            else -> false
        }
    }

    /**
     * Gives a child's view its position inside its FrameLayout, centered on both axes unless the
     * child's style says otherwise. For example, hAlign "trailing" with no vAlign gives END or
     * CENTER_VERTICAL.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val hAlign = component.style().hAlign
        val hGravity = when (hAlign) {
            "leading" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            "middle" -> Gravity.CENTER_HORIZONTAL
            else -> {
                Gravity.CENTER_HORIZONTAL
            }
        }

        val vAlign = component.style().vAlign
        val vGravity = when (vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            else -> {
                Gravity.CENTER_VERTICAL
            }
        }

        return hGravity or vGravity
    }

    /**
     * Apply proportion, max and min width/height constraints to the children inside the stack layout
     * based on their defined `proportion`, `max-*` and `min-*`.
     */
    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        val rect = android.graphics.Rect()
        view.getWindowVisibleDisplayFrame(rect)
        // The visible window frame is the reference size passed to getProperDimensions for each
        // child's max and min values.
        val screenHeight = Math.abs(rect.bottom - rect.top)
        val screenWidth = Math.abs(rect.right - rect.left)

        // when the visible display frame is empty, fall back to the measured size of the stack
        val stackHeight =
            if (screenHeight == 0) view.measuredHeight
            else screenHeight
        val stackWidth =
            if (screenWidth == 0) view.measuredWidth
            else screenWidth

        // Only children recorded in placed are constrained, so calling this before the posted
        // rebuild has run changes nothing.
        component.components().forEachIndexed { index, childComponent ->
            val (container, child) = placed[index] ?: return@forEachIndexed

            // compute width/height with `proportion`, this must be done before the max dims of a child
            val proportion = childComponent.style().proportion ?: 0.0
            if (proportion > 0.0) {
                if (view.orientation == LinearLayout.VERTICAL) {
                    // In a vstack the proportion is applied as width divided by height: a stack
                    // 1080 px wide with proportion 1.5 gives a 720 px tall container. Weight is
                    // cleared so the fixed height is kept.
                    val newHeight = (view.measuredWidth / proportion).roundToInt()
                    val params = container.layoutParams as LinearLayout.LayoutParams
                    params.height = newHeight
                    params.weight = 0f
                    container.layoutParams = params
                } else {
                    // In an hstack the width is the stack's height divided by proportion: 300 px
                    // with 0.5 gives 600 px.
                    val newWidth = (view.measuredHeight / proportion).roundToInt()
                    val params = container.layoutParams as LinearLayout.LayoutParams
                    params.width = newWidth
                    params.weight = 0f
                    container.layoutParams = params
                }
            }

            val maxWidth = container.getProperDimensions(childComponent.style().maxWidth, stackWidth)
            val minWidth = container.getProperDimensions(childComponent.style().minWidth, stackWidth)
            val maxHeight = container.getProperDimensions(childComponent.style().maxHeight, stackHeight)
            val minHeight = container.getProperDimensions(childComponent.style().minHeight, stackHeight)

            // The check uses the container's last measured width, so it only caps children that
            // have already been laid out wider than the limit.
            if (maxWidth > 0 && container.measuredWidth > maxWidth) {
                val params = container.layoutParams as LinearLayout.LayoutParams
                params.width = maxWidth
                // Weight is cleared only along the stack's axis, since a weight there would
                // override the capped width.
                if (view.orientation == LinearLayout.HORIZONTAL) {
                    params.weight = 0f
                }
                container.layoutParams = params
            }

            if (maxHeight > 0 && container.measuredHeight > maxHeight) {
                val params = container.layoutParams as LinearLayout.LayoutParams
                params.height = maxHeight
                if (view.orientation == LinearLayout.VERTICAL) {
                    params.weight = 0f
                }
                container.layoutParams = params
            }

            // Minimum sizes are applied on every call, whether or not any max limit or proportion
            // applied.
            container.minimumHeight = minHeight
            container.minimumWidth = minWidth
        }
    }

}
