/*
 * Lays out child components in a horizontal row. setup sets the row's size limits and alignment,
 * then after a post wraps each child's view in its own frame. Each frame gets a fixed width, a
 * percentage weight or a fill weight. The frames are stored by component index so a second posted
 * pass can reapply the widths after layout. applyDimensionsConstraints later reads the frames back
 * by child position and clamps each one to its component's proportion and max/min sizes. Children
 * are built only while the row is empty, and RTL direction is set before any child is added.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.deviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.abs
import kotlin.math.roundToInt

internal class HStackView(override val context: Context, override val component: Stack) : ContainerView<Stack>(context, component) {

    override val view: PLYStackLayout = PLYStackLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(minWidth = componentMinWidth, maxWidth = componentMaxWidth, minHeight = componentMinHeight, maxHeight = componentMaxHeight)

        view.orientation = LinearLayout.HORIZONTAL
        view.tag = "hstack"

        // An unknown or missing hAlign falls back to START, and an unknown vAlign falls back to
        // CENTER_VERTICAL. "center" and "middle" mean the same thing on both axes.
        val hGravity = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.START
        }

        val vGravity = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER_VERTICAL
        }

        // The combined gravity positions all children inside the row. The horizontal and vertical
        // parts are also stored separately on the PLYStackLayout.
        view.gravity = hGravity or vGravity
        view.horizontalGravity = hGravity
        view.verticalGravity = vGravity

        // A row that already has children skips the rebuild, so a repeated setup call does not
        // build its children a second time.
        if (view.childCount > 0) return // Don't build child should already be build

        // Child building is deferred to a posted task. removeAllViews clears anything added in the
        // meantime, and RTL is set before children are added so they are placed right to left.
        view.post {
            view.removeAllViews()

            if (isRightToLeft()) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
            }

            displayChildren(component)
        }
    }


    private fun displayChildren(component: Stack) {
        // Slots are indexed by component position, so each slot stays paired with its component
        // even when an earlier child produced no view.
        val containers = arrayOfNulls<FrameLayout>(component.components().size)
        component.components().forEachIndexed { index, childComponent ->
            val container =  PLYFrameLayout(context).apply {
                id = View.generateViewId()
                tag = "container"
            }

            // The frame, not the child view, carries the row's LinearLayout params, horizontal
            // margins and weight.
            getComponentView(container, childComponent, properties())?.let { child ->
                if (child.componentView.id == -1) {
                    child.componentView.apply {
                        id = View.generateViewId()
                    }
                }

                // On TV devices, clipping is turned off for every child except images, so their
                // content may draw beyond the frame.
                if (context.deviceType == "TV") {
                        if (childComponent !is Image) {
                            container.clipChildren = false
                        }
                }

                container.addView(child.componentView)

                addChild(child, container)
                containers[index] = container

                val numberOfChildWithoutWidth = component.components().filter { !it.hasWidth() }.size

                container.adjustLayoutParams(
                    childComponent,
                    child,
                    numberOfChildWithoutWidth,
                    index == component.components().lastIndex)
            }
        }

        // Widths are applied a second time after layout, to the container recorded for each
        // component; components without a view are skipped.
        view.post {
            component.components().forEachIndexed { index, childComponent ->
                val container =  containers[index] ?: return@forEachIndexed
                val numberOfChildWithoutWidth = component.components().filter { !it.hasWidth() }.size

                container.updateWidth(childComponent, numberOfChildWithoutWidth, index == component.components().lastIndex)
            }
        }
    }

    /**
     * Gives the frame LinearLayout params with start/end margins and gravity, then sets its width
     * or weight through updateWidth, then sizes the child inside the frame. Top and bottom margins
     * are applied later, on the child view, in a posted task.
     */
    private fun FrameLayout.adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<out Component>,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ) {
        val marginLeft = childComponent.style().marginLeft?.px()?.roundToInt() ?: 0
        val marginRight = childComponent.style().marginRight?.px()?.roundToInt() ?: 0

        // With no vAlign the frame fills the row's height; with any vAlign it wraps, so the
        // gravity can position it, e.g. "bottom" places it at the row's bottom.
        val height = when (childComponent.style().vAlign) {
            null -> ViewGroup.LayoutParams.MATCH_PARENT
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }

        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            height
        ).apply {
            marginStart = marginLeft
            marginEnd = marginRight
            gravity = getGravityOfComponent(childComponent)
        }

        updateWidth(childComponent, numberOfChildWithoutWidth, isLast)

        if (childComponent !is Separator) {
            // The fallback width is -1 (MATCH_PARENT) when updateWidth gave the frame a positive
            // weight, and wrap content otherwise. The third argument, -1, is the gravity.
            // Separators keep the params their own view set.
            child.componentView.layoutParams = FrameLayout.LayoutParams(
                computeWidth(childComponent.style().width, if ((layoutParams as? LinearLayout.LayoutParams)?.weight?:0f > 0f) -1 else ViewGroup.LayoutParams.WRAP_CONTENT),
                computeHeight(childComponent.style().height, ViewGroup.LayoutParams.MATCH_PARENT),
                -1
            )
        }

        post {
            // Vertical margins go on the child inside its frame, while horizontal margins sit on
            // the frame itself.
            child.componentView.layoutParams = (child.componentView.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = childComponent.style().marginTop?.px()?.roundToInt() ?: 0
                bottomMargin = childComponent.style().marginBottom?.px()?.roundToInt() ?: 0
            }
        }
    }

    /**
     * Checks three cases in order. Fill gives width 0 and weight 1. A percentage gives width 0 and
     * weight percent/100. Anything else gives a fixed width from computeWidth and weight 0.
     */
    private fun FrameLayout.updateWidth(childComponent: Component, numberOfChildWithoutWidth: Int, isLast: Boolean) {
        layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
            if (takeRemainingSpaceHorizontally(childComponent, numberOfChildWithoutWidth, isLast)) {
                width = 0
                weight = 1f
            } else if (childComponent.style().width?.contains("%") == true) {
                val widthStr = childComponent.style().width!!
                // Only the text before the first % is parsed, and it must be an integer. "25%"
                // gives weight 0.25, while "33.5%" fails toIntOrNull and gives weight 0.
                weight = (widthStr.substring(0, widthStr.indexOf("%")).toIntOrNull() ?: 0) / 100f
                width = 0
            } else {
                width = this@updateWidth.computeWidth(childComponent.style().width)
                weight = 0f
            }
        }
    }

    /**
     * True only when expandToFill is exactly true; null counts as false.
     */
    private fun takeRemainingSpaceHorizontally(childComponent: Component, numberOfChildWithoutWidth: Int, isLast: Boolean) : Boolean{
        return childComponent.expandToFill == true
    }

    /**
     * Unlike the row's own gravity, an unknown hAlign here centres the child horizontally instead
     * of falling back to START.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val alignGravity = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.CENTER_HORIZONTAL
        }

        val gravityVertical = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER_VERTICAL
        }

        return alignGravity or gravityVertical
    }

    /**
     * The reference sizes come from the window's visible display frame. Either one falls back to
     * the row's measured size when the frame reports zero.
     */
    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        val rectangle = Rect()
        view.getWindowVisibleDisplayFrame(rectangle)

        val height = abs(rectangle.bottom - rectangle.top)
        val width = abs(rectangle.right - rectangle.left)

        var maxHeight: Int = height
        var maxWidth: Int = width
        if (maxHeight == 0) maxHeight = view.measuredHeight
        if (maxWidth == 0) maxWidth = view.measuredWidth

        component.components().forEachIndexed { index, childComponent ->
            val container = view.getChildAt(index) as FrameLayout? ?: return@forEachIndexed
            val proportion = childComponent.style().proportion?:0.0
            if (proportion > 0.0) {
                // proportion is height divided by width: a measured row height of 300 with
                // proportion 1.5 gives a width of 200. The weight is cleared so that this fixed
                // width holds.
                val width = (view.measuredHeight / proportion).roundToInt()
                (container.layoutParams as LinearLayout.LayoutParams).apply {
                    this.width = width
                    weight = 0f
                    container.layoutParams =  this
                }
            }

            // Each limit is resolved against the reference width or height through
            // getProperDimensions.
            val computedMaxWidth = container.getProperDimensions(childComponent.style().maxWidth, maxWidth)
            val computedMinWidth = container.getProperDimensions(childComponent.style().minWidth, maxWidth)
            val computedMaxHeight = container.getProperDimensions(childComponent.style().maxHeight, maxHeight)
            val computedMinHeight = container.getProperDimensions(childComponent.style().minHeight, maxHeight)

            // A limit of 0 or less means no limit. The clamp applies only when the last
            // measurement exceeded the limit, and the weight is cleared only along the row's
            // orientation, so in this horizontal row only the width clamp drops it.
            if (computedMaxWidth > 0 && container.measuredWidth > computedMaxWidth) {
                (container.layoutParams as LinearLayout.LayoutParams).apply {
                    this.width = computedMaxWidth
                    if (view.orientation == LinearLayout.HORIZONTAL) {
                        weight = 0f
                    }
                    container.layoutParams =  this
                }
            }

            if (computedMaxHeight > 0 && container.measuredHeight > computedMaxHeight) {
                (container.layoutParams as LinearLayout.LayoutParams).apply {
                    this.height = computedMaxHeight
                    if (view.orientation == LinearLayout.VERTICAL) {
                        weight = 0f
                    }
                    container.layoutParams =  this
                }
            }

            // Minimums are set on every frame, including 0 when no minimum is given.
            container.minimumHeight = computedMinHeight
            container.minimumWidth = computedMinWidth
        }
    }
}
