/*
 * Lays out a Stack component's children side by side in a horizontal LinearLayout, wrapping each
 * child view in its own FrameLayout tagged "container". setup sets size bounds and gravity, then
 * posts a rebuild that clears old children and calls displayChildren, which creates containers and
 * sets each one's margins, height and width. A second posted pass sets the widths again, and
 * applyDimensionsConstraints later applies proportion and min/max limits. Both later passes match
 * containers to components through containerIndices, because a component whose view lookup returns
 * null gets no recorded container, so container positions and component indices can differ.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.isNotEmpty
import androidx.core.view.updateLayoutParams
import io.fenteno.common.getDeviceType
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.identityTag
import kotlin.math.abs
import kotlin.math.roundToInt

internal class HStackView(override val context: Context, override val component: Stack) : ContainerView<Stack>(context, component) {

    override val view = PLYStackLayout(context)

    // Index in component.components() of the component held by each container, in container order.
    private val containerIndices = mutableListOf<Int>()

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // The stack's own min/max width and height bounds are passed to the layout before any
        // children exist.
        view.setParams(
            componentMinWidth,
            componentMaxWidth,
            componentMinHeight,
            componentMaxHeight
        )
        view.orientation = LinearLayout.HORIZONTAL
        identityTag = "hstack"

        // The stack's gravity defaults to start horizontally and centred vertically when the
        // alignment is missing or unrecognised.
        val gravityHorizontal = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "center", "middle" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            else -> Gravity.START
        }
        val gravityVertical = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "center", "middle" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        view.gravity = gravityHorizontal or gravityVertical
        view.setHorizontalGravity(gravityHorizontal)
        view.setVerticalGravity(gravityVertical)

        // A layout that already holds views is not rebuilt, so calling setup again on a populated
        // stack leaves its children as they are.
        if (view.isNotEmpty()) {
            return
        }

        // The rebuild is posted and first removes views, destroys previous child views and clears
        // the list, so a repeated post cannot leave duplicate children.
        view.post {
            view.removeAllViews()
            this.children.forEach { it.onDestroy() }
            this.children.clear()
            if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            displayChildren(component)
        }
    }

    private fun displayChildren(component: Stack) {
        // A null gap becomes 0; otherwise the gap is converted with px and rounded to whole
        // pixels.
        val gap = component.gap?.let { it.px().roundToInt() } ?: 0
        // The gap is drawn as a transparent divider only between children, so three children get
        // two gaps of that width and none at the edges.
        if (gap > 0) {
            view.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            view.dividerDrawable = ShapeDrawable().also {
                it.intrinsicWidth = gap
                it.intrinsicHeight = 0
                it.paint.color = Color.TRANSPARENT
            }
        } else {
            view.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            view.dividerDrawable = null
        }

        // Cleared so the indices describe only the containers created in this pass.
        containerIndices.clear()
        component.components().forEachIndexed { index, childComponent ->
            // We wrap every component inside a FrameLayout
            val container = PLYFrameLayout(context).also {
                it.id = View.generateViewId()
                it.tag = "container"
            }
            // When no view is returned for the component, nothing is added and its index is not
            // recorded, which is why later passes cannot assume position equals index.
            val fentenoView = container.getComponentView(childComponent, properties())
            fentenoView?.let { child ->
                if (child.componentView.id == View.NO_ID) child.componentView.id = View.generateViewId()

                // On TV devices, children other than images may draw outside their container.
                if (context.getDeviceType() == "TV" && childComponent !is Image) {
                    container.clipChildren = false
                }

                (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)
                container.addView(child.componentView)
                addChild(child, container)
                containerIndices.add(index)
                adjustLayoutParams(childComponent = childComponent,
                    child,
                    container = container,
                    numberOfChildWithoutWidth = component.components().filter { !it.hasWidth() }.size,
                    isLast = index == (component.components().size - 1))
            }
        }

        // Widths are set a second time after the first pass. Containers are matched to components
        // through the indices recorded when they were added.
        view.post {
            // Runs after the first layout pass has been queued, recomputing each container's width
            // from its component.
            val containers = componentContainers()
            val numberOfChildWithoutWidth = component.components().filter { !it.hasWidth() }.size
            // Position is the container's place among the tagged containers and index its
            // component; a missing entry on either side is skipped.
            containerIndices.forEachIndexed { position, index ->
                val container = containers.getOrNull(position) ?: return@forEachIndexed
                val childComponent = component.components().getOrNull(index) ?: return@forEachIndexed
                updateWidth(container = container,
                    childComponent = childComponent,
                    numberOfChildWithoutWidth = numberOfChildWithoutWidth,
                    isLast = index == (component.components().size - 1))
            }
        }
    }

    private fun componentContainers(): List<FrameLayout> = view.children.filterIsInstance<FrameLayout>().filter { it.tag == "container" }.toList()

    /**
     * Adjust margin, height and width
     */
    private fun adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<*>,
        container: FrameLayout,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ) {
        // The container's width starts as WRAP_CONTENT and is replaced by updateWidth; its height
        // fills the stack unless the child has a vertical alignment, in which case it wraps so the
        // gravity can place it.
        val style = childComponent.style()
        val leftMargin = style.marginLeft?.let { it.px().roundToInt() } ?: 0
        val rightMargin = style.marginRight?.let { it.px().roundToInt() } ?: 0
        val frameLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (style.vAlign == null) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        ).also {
            // Left and right margins become start and end margins, so they swap sides in a
            // right-to-left layout.
            it.marginStart = leftMargin
            it.marginEnd = rightMargin
            it.gravity = getGravityOfComponent(childComponent)
        }
        container.layoutParams = frameLayoutParams

        // This must come before the child's size is set, because childFrameWidth reads the weight
        // that updateWidth puts on the container.
        updateWidth(container = container, childComponent = childComponent, numberOfChildWithoutWidth = numberOfChildWithoutWidth, isLast = isLast)

        // Size of the child inside its container
        val isSeparator = childComponent is Separator
        // Separators keep the layout params their own view already has.
        if (!isSeparator) {
            child.componentView.layoutParams = FrameLayout.LayoutParams(
                childFrameWidth(container, childComponent),
                container.computeHeight(style.height, defaultHeight = ViewGroup.LayoutParams.MATCH_PARENT),
                FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
            )
        }
        // Top and bottom margins are applied to the child inside its container once the container
        // has been laid out.
        container.post {
            child.componentView.updateLayoutParams<FrameLayout.LayoutParams> {
                this.topMargin = style.marginTop?.let { a -> a.px().roundToInt() } ?: 0
                this.bottomMargin = style.marginBottom?.let { a -> a.px().roundToInt() } ?: 0
            }
        }
    }

    /**
     * Fill-equally stacks and expand-to-fill children fill their container. Otherwise, a container
     * with a positive weight (for example from a percentage width) defaults its child to
     * MATCH_PARENT and any other to WRAP_CONTENT, and the style width is resolved against that
     * default.
     */
    private fun childFrameWidth(container: FrameLayout, childComponent: Component): Int {
        if (component.distribution == "fill_equally" || childComponent.expandToFill == true) {
            return FrameLayout.LayoutParams.MATCH_PARENT
        }
        val widthString = childComponent.style().width
        val params = container.layoutParams as? LinearLayout.LayoutParams
        val isBigger = (params?.weight ?: 0f) > 0f
        val frameWidth = if (isBigger) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        return container.computeWidth(widthString, defaultWidth = frameWidth)
    }

    /**
     * Fill cases get width 0 and weight 1, so they share leftover space equally. A percentage
     * width becomes a weight with width 0, for example "25%" gives 0.25, and siblings of 25% and
     * 75% split leftover space 1:3. A non-integer such as "12.5%" parses to null and gives weight
     * 0. Any other width is resolved to a fixed size with weight cleared.
     */
    private fun updateWidth(container: FrameLayout, childComponent: Component, numberOfChildWithoutWidth: Int, isLast: Boolean) {
        container.updateLayoutParams<LinearLayout.LayoutParams> {
            if (takeRemainingSpaceHorizontally(childComponent, numberOfChildWithoutWidth, isLast)) {
                width = 0
                weight = 1.0f
            } else {
                // handle percentage widths
                val w = childComponent.style().width
                if (w?.contains("%") == true) {
                    val percentage = (w.substring(0, w.indexOf("%")).toIntOrNull() ?: 0) / 100.0f
                    weight = percentage
                    width = 0
                } else {
                    width = container.computeWidth(childComponent.style().width)
                    weight = 0f
                }
            }
        }
    }

    /**
     * The result depends only on the stack's distribution and the child's expandToFill flag.
     */
    private fun takeRemainingSpaceHorizontally(childComponent: Component, numberOfChildWithoutWidth: Int, isLast: Boolean): Boolean {
        if (component.distribution == "fill_equally") return true
        if (childComponent.expandToFill == true) return true
        return false
    }

    /**
     * Unlike the stack's own default, a child's horizontal gravity defaults to centre when its
     * alignment is missing or unrecognised.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val gravityHorizontal = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "center", "middle" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        val gravityVertical = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "center", "middle" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        return gravityHorizontal or gravityVertical
    }

    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        // Dimensions of the visible window area
        val displayRectangle = Rect()
        view.getWindowVisibleDisplayFrame(displayRectangle)
        var stackHeight = abs(displayRectangle.bottom-displayRectangle.top)
        var stackWidth = abs(displayRectangle.right-displayRectangle.left)
        if (stackHeight == 0) stackHeight = view.measuredHeight
        if (stackWidth == 0) stackWidth = view.measuredWidth

        val containers = componentContainers()
        containerIndices.forEachIndexed { position, index ->
            val container = containers.getOrNull(position) ?: return@forEachIndexed
            val childComponent = component.components().getOrNull(index) ?: return@forEachIndexed

            // constraint: Proportion
            val proportion = childComponent.style().proportion ?: 0.0
            if (proportion > 0.0) {
                val newWidth: Int = (view.measuredHeight / proportion).roundToInt()
                container.updateLayoutParams<LinearLayout.LayoutParams> {
                    width = newWidth
                    weight = 0.0f
                }
            }

            // Each limit is resolved by getProperDimensions with the window width or height passed
            // as its reference size.
            val maxWidth = container.getProperDimensions(childComponent.style().maxWidth, stackWidth)
            val minWidth = container.getProperDimensions(childComponent.style().minWidth, stackWidth)
            val maxHeight = container.getProperDimensions(childComponent.style().maxHeight, stackHeight)
            val minHeight = container.getProperDimensions(childComponent.style().minHeight, stackHeight)

            // The maximum width is applied only when the container is measured wider than it, and
            // the weight is cleared because the stack is horizontal, so the fixed width holds.
            if (maxWidth > 0 && container.measuredWidth > maxWidth) {
                container.updateLayoutParams<LinearLayout.LayoutParams> {
                    width = maxWidth
                    weight = if (this@HStackView.view.orientation == LinearLayout.HORIZONTAL) 0f else weight
                }
            }

            // Because the stack is horizontal, capping the height keeps the container's weight
            // unchanged.
            if (maxHeight > 0 && container.measuredHeight > maxHeight) {
                container.updateLayoutParams<LinearLayout.LayoutParams> {
                    height = maxHeight
                    weight = if (this@HStackView.view.orientation == LinearLayout.VERTICAL) 0f else weight
                }
            }

            // Minimums are set on every pass, whether or not the container currently exceeds them.
            container.minimumHeight = minHeight
            container.minimumWidth = minWidth
        }
    }
}
