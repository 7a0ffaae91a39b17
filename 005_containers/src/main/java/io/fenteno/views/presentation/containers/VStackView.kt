/*
 * Lays out a Stack component's children top to bottom in a vertical linear layout, wrapping each
 * child's view in its own frame container tagged "container". setup sets size bounds, orientation
 * and gravity, then on a posted pass rebuilds the children through displayChildren, which sets the
 * gap divider, creates the containers and assigns their heights and weights. displayedComponents
 * records which components actually got a container, so its indexes line up with
 * componentContainers() and with the inherited children list. applyDimensionsConstraints uses the
 * same index pairing to apply proportion, max and min sizes measured against the visible window
 * frame.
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
import android.widget.FrameLayout.LayoutParams
import android.widget.LinearLayout
import androidx.core.view.children
import io.fenteno.common.getDeviceType
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.identityTag
import io.fenteno.views.px
import kotlin.math.abs
import kotlin.math.roundToInt

internal class VStackView(override val context: Context, override val component: Stack):
    ContainerView<Stack>(context, component){

    override val view = PLYStackLayout(context)

    // The components that got a container, in container order.
    private val displayedComponents = mutableListOf<Component>()

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        view.orientation = LinearLayout.VERTICAL
        identityTag = "vstack"
        // "center" and "middle" both center; a null or unknown hAlign also centers horizontally.
        val horizontalGravity = when (component.style().hAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        val verticalGravity = when (component.style().vAlign) {
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> {
                // Without a vertical alignment, a centered horizontal gravity falls back to START
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    Gravity.START
                } else {
                    // For example, hAlign "trailing" with no vAlign gives END here, so the
                    // combined gravity is END alone.
                    horizontalGravity
                }
            }
        }
        // The combined value is set first, then each axis is set again on its own.
        view.gravity = (horizontalGravity or verticalGravity)
        view.setHorizontalGravity(horizontalGravity)
        view.setVerticalGravity(verticalGravity)

        // A layout that already has children is not rebuilt, so calling setup again leaves
        // existing children in place.
        if (view.childCount != 0) return

        // The rebuild runs later, from the UI thread's message queue, rather than inside setup.
        view.post {
            // Clear previous children before displaying them again
            view.removeAllViews()
            // Each previous child is destroyed before the list is emptied, so no old child
            // survives the rebuild.
            children.forEach { it.onDestroy() }
            children.clear()
            // The direction is set before children are added, so START and END gravities on
            // containers resolve mirrored.
            if (isRightToLeft()){
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            displayChildren(component)
        }
    }

    private fun displayChildren(component: Stack){

        // Its count is passed on to the sizing decisions for each child.
        val childrenWithoutHeight = component.components().filter { !it.hasHeight() }
        component.gap?.let {
            // The gap is converted to pixels and rounded; a gap that rounds to 0 takes the branch
            // that removes dividers.
            val gap = it.px().roundToInt()
            if (gap > 0){
                view.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                // A transparent divider of zero width and gap height is drawn only between
                // children, so 3 children with an 8px gap get 16px of spacing in total.
                val drawable = ShapeDrawable()
                drawable.intrinsicWidth = 0
                drawable.intrinsicHeight = gap
                drawable.paint.color = Color.TRANSPARENT
                view.dividerDrawable = drawable
            } else {
                view.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                view.dividerDrawable = null
            }
        } ?: run {
            // A null gap also clears dividers, so a gap from an earlier pass does not persist.
            view.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            view.dividerDrawable = null
        }

        // Cleared so indexes refer only to containers created in this pass.
        displayedComponents.clear()
        component.components().forEach { childComponent ->
            // Wrap child view in a container
            val container = PLYFrameLayout(context)
            container.id = View.generateViewId()
            container.tag = "container"

            // When no view is produced for a component, it gets no container and is not recorded,
            // so later index pairing skips it.
            container.getComponentView(childComponent, properties())?.let {
                if (it.componentView.id == View.NO_ID) {
                    it.componentView.id = View.generateViewId()
                }
                // On TV, non-image children may draw outside their container's bounds.
                if (context.getDeviceType() == "TV" && childComponent !is Image) {
                    container.clipChildren = false
                }
                (it.componentView.parent as? ViewGroup)?.removeView(it.componentView)
                (container as ViewGroup).addView(it.componentView)

                // The component is recorded right after its container is added, keeping both lists
                // in the same order.
                addChild(it, container)
                displayedComponents.add(childComponent)
                adjustLayoutParams(
                    childComponent,
                    it,
                    container,
                    childrenWithoutHeight.count()
                )
            }
        }

        // Once containers are attached, the same weight-or-height rule is applied again to each
        // one.
        view.post {
            val containers = componentContainers()
            val childrenWithoutHeight = component.components().filter { !it.hasHeight() }

            displayedComponents.forEachIndexed { index, childComponent ->
                val container = containers.getOrNull(index) ?: return@forEachIndexed
                val child = children.getOrNull(index) ?: return@forEachIndexed
                // This cast holds because adjustLayoutParams gave every container
                // LinearLayout.LayoutParams.
                val layoutParams = container.layoutParams as LinearLayout.LayoutParams

                if (shouldTakeRemainingSpaceVertically(child, childComponent, childrenWithoutHeight.count())) {
                    // Weighted containers with height 0 split the leftover height; with
                    // "fill_equally" and 3 children, each gets a third.
                    layoutParams.weight = 1f
                    layoutParams.height = 0
                } else {
                    layoutParams.height = container.computeHeight(childComponent.style().height)
                    layoutParams.weight = 0f
                }

                container.layoutParams = layoutParams
            }
        }
    }

    /**
     * Only FrameLayouts tagged "container" count, in the layout's child order.
     */
    private fun componentContainers() = view.children.filterIsInstance<FrameLayout>().filter { it.tag == "container" }.toList()

    /**
     * Sets the container's params in the linear layout, then the child's params inside the
     * container, and on a posted pass adjusts the child's height and horizontal margins.
     */
    private fun adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithHeight: Int
    ) {

        val style = childComponent.style()
        val takeRemainingSpace =
            shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithHeight)
        val gravity = getGravityOfComponent(childComponent)

        val hasAlignment = style.hAlign != null || style.vAlign != null

        // A container that takes remaining space gets height 0 and weight 1; any other container
        // gets its computed height and weight 0.
        val height = if (takeRemainingSpace) 0 else container.computeHeight(style.height)
        val weight = if (takeRemainingSpace) 1f else 0f
        val layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            height,
            weight
        )
        // Vertical margins go on the container, while horizontal margins are set later on the
        // child inside it.
        layoutParams.topMargin = style.marginTop?.let { it.px().roundToInt() } ?: 0
        layoutParams.bottomMargin = style.marginBottom?.let { it.px().roundToInt() } ?: 0
        layoutParams.gravity = gravity

        container.layoutParams = layoutParams

        // An explicit width is computed with a wrap fallback when aligned and a fill fallback
        // otherwise; with only hAlign the child wraps so gravity can place it; with neither it
        // fills.
        val width = when {
            style.width != null -> container.computeWidth(
                style.width,
                if (style.hAlign != null) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT
            )
            style.hAlign != null -> LayoutParams.WRAP_CONTENT
            else -> LayoutParams.MATCH_PARENT
        }
        var childNewFrameLayoutParams = LayoutParams(
            width,
            childFrameHeight(
                container,
                childComponent,
            ),
        )

        // Only with an alignment does the child's frame params carry the gravity that places it
        // inside its container.
        if (hasAlignment) {
            // Aligned children are positioned inside their container with the component gravity
            childNewFrameLayoutParams = LayoutParams(
                width,
                childFrameHeight(
                    container,
                    childComponent,
                ),
                gravity
            )
        }

        child.componentView.layoutParams = childNewFrameLayoutParams

        // After posting, a child whose container takes remaining space or uses "fill_equally"
        // fills the container's height; otherwise its height is computed from the style.
        container.post {

            val childLayoutParams = child.componentView.layoutParams as LayoutParams
            childLayoutParams.height =
                if (takeRemainingSpace || component.distribution == "fill_equally") {
                    LayoutParams.MATCH_PARENT
                } else {
                    child.componentView.computeHeight(style.height)
                }

            childLayoutParams.marginStart = style.marginLeft?.let { it.px().roundToInt() } ?: 0
            childLayoutParams.marginEnd = style.marginRight?.let { it.px().roundToInt() } ?: 0
            child.componentView.layoutParams = childLayoutParams
        }
    }

    /**
     * Under "fill_equally" the child fills its container; otherwise its height is computed from
     * the style, passing MATCH_PARENT as the second argument.
     */
    private fun childFrameHeight(
        container: FrameLayout,
        child: Component,
    ) = when (component.distribution) {
        "fill_equally" -> LayoutParams.MATCH_PARENT
        else -> {
            container.computeHeight(child.style().height, LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * True for every child under "fill_equally", or for a child with expandToFill set and no
     * height; for example, expandToFill true with no height gets weight 1.
     */
    private fun shouldTakeRemainingSpaceVertically(childView: FentenoView<out Component>, child: Component, numberOfChildWithoutHeight: Int) =
        component.distribution == "fill_equally" ||
                (child.expandToFill == true && !child.hasHeight())

    /**
     * Unlike setup, a missing vAlign centers vertically here: hAlign "leading" with no vAlign
     * gives START or CENTER_VERTICAL.
     */
    private fun getGravityOfComponent(component: Component): Int {

        val horizontalGravity = when (component.style().hAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }

        val verticalGravity = when (component.style().vAlign) {
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }

        return horizontalGravity or verticalGravity
    }

    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()
        var h: Int
        var w: Int
        val r = Rect()
        // The visible window frame is the reference size; when either side is 0, the stack's
        // measured size is used instead.
        view.getWindowVisibleDisplayFrame(r)
        h = abs(r.bottom - r.top)
        w = abs(r.right - r.left)
        if (h == 0) h = view.measuredHeight
        if (w == 0) w = view.measuredWidth

        val containers = componentContainers()

        displayedComponents.forEachIndexed { index, childComponent ->

            val container = containers.getOrNull(index) ?: return@forEachIndexed
            // A positive proportion sets height to the stack's measured width divided by it, e.g.
            // 1080 / 1.5 = 720, with weight cleared so it is not stretched.
            val proportion = childComponent.style().proportion

            (proportion)?.let {
                if (it > 0.0)  {
                    val newHeight = (view.measuredWidth / it).roundToInt()
                    val lp = container.layoutParams as LinearLayout.LayoutParams
                    lp.height = newHeight
                    lp.weight = 0f
                    container.layoutParams = lp
                }
            }

            // Min and max are resolved against the reference width and height found above.
            val maxWidth = container.getProperDimensions(childComponent.style().maxWidth, w)
            val minWidth = container.getProperDimensions(childComponent.style().minWidth, w)
            val maxHeight = container.getProperDimensions(childComponent.style().maxHeight, h)
            val minHeight = container.getProperDimensions(childComponent.style().minHeight, h)

            // A max only shrinks a container that already measures larger; weight is cleared only
            // when it acts on the layout's main axis.
            if (maxWidth > 0 && container.measuredWidth > maxWidth) {
                val lp = container.layoutParams as LinearLayout.LayoutParams
                lp.width = maxWidth
                if (view.orientation == LinearLayout.HORIZONTAL) {
                    lp.weight = 0f
                }
                container.layoutParams = lp
            }
            // In this vertical layout the weight is cleared, so the capped height is not stretched
            // again.
            if (maxHeight > 0 && container.measuredHeight > maxHeight) {
                val lp = container.layoutParams as LinearLayout.LayoutParams
                lp.height = maxHeight
                if (view.orientation == LinearLayout.VERTICAL) {
                    lp.weight = 0f
                }
                container.layoutParams = lp
            }
            // Minimums are applied to every container, with no condition.
            container.minimumHeight = minHeight
            container.minimumWidth = minWidth
        }

    }
}
