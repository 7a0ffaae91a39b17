/*
 * Puts a single child component inside a scroll view: a NestedScrollView for the vertical
 * direction, a HorizontalScrollView for any other. setup sizes the scroller from its style,
 * defaulting to filling its parent. A posted task then builds the child, using an empty Frame when
 * none is given. The child is added only when its view is a ViewGroup, and its layout params
 * depend on the scroll axis.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.core.widget.NestedScrollView
import io.fenteno.common.getScreenHeight
import io.fenteno.ext.Direction
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.models.Styled
import io.fenteno.views.presentation.views.FentenoView

internal class ScrollContainerView(override val context: Context, private val direction: Direction, override val component: Scroll) : ContainerView<Scroll>(context, component)  {

    override val view: FrameLayout = if (direction == Direction.vertical) NestedScrollView(context) else HorizontalScrollView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT),
            view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        // Scrollbars are hidden on both axes, whichever direction scrolls.
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false

        view.post {

            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            val child = when (view) {
                is NestedScrollView -> (view).let {
                    // isFillViewport stretches a child that is shorter than the viewport to the
                    // viewport's size along the scroll axis.
                    it.isFillViewport = true
                    val childComponent = component.child?: Frame()
                    it.getComponentView(childComponent, properties())
                }
                is HorizontalScrollView -> (view).let{
                    it.isFillViewport = true
                    val childComponent = component.child?: Frame()
                    it.getComponentView(childComponent , properties())
                }
                else -> null
            }

            val childView = child?.componentView
            // A child whose view is not a ViewGroup is never added.
            if (child != null && childView is ViewGroup) {
                childView.layoutParams = childView.computeChildLayoutParams(child)
                addChild(child)
            }
        }
    }

    /**
     * In a vertical scroller the child gets the full width and a height from its style, falling
     * back to wrap content, with the screen height passed to computeHeight. In a horizontal
     * scroller the child wraps its width and matches the height, and its style is ignored.
     */
    private fun ViewGroup.computeChildLayoutParams(child : FentenoView<out Component>) : FrameLayout.LayoutParams{
        return when (view) {
                is NestedScrollView -> FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    computeHeight((child.component as Styled).style().height, ViewGroup.LayoutParams.WRAP_CONTENT, this@ScrollContainerView.context.getScreenHeight())
                )
                else -> FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
    }
}
