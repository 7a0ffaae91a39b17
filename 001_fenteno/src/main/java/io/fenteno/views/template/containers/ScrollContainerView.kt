/*
 * Wraps a template scroll component in a platform scroller: a NestedScrollView when the direction
 * is vertical, otherwise a HorizontalScrollView. setup sizes the scroller from the component
 * style, falling back to match parent, and hides both scrollbars. It then posts the child work to
 * run later on the view. That work applies right-to-left layout when needed and gets a child view
 * from getComponentView, using an empty Frame when the component has no child. It then sets the
 * child's layout params with computeChildLayoutParams and registers it with addChild.
 */
package io.fenteno.views.template.containers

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
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.views.FentenoView

internal class ScrollContainerView(
    override val context: Context,
    private val direction: Direction,
    override val component: Scroll,
) :
    ContainerView<Scroll>(context, component) {

    /**
     * Both scroller types extend FrameLayout, which lets one property hold either; every direction
     * other than vertical scrolls horizontally.
     */
    override val view: FrameLayout =
        if (direction == Direction.vertical) NestedScrollView(context) else HorizontalScrollView(
            context
        )

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.layoutParams =
            ViewGroup.LayoutParams(
                view.computeWidth(
                    component.style().width,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ),
                view.computeHeight(
                    component.style().height,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false

        view.post {
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            (when (view) {
                is NestedScrollView -> {
                    // fillViewport stretches a child shorter than the scroller to fill the visible
                    // area.
                    view.isFillViewport = true
                    view.getComponentView(component.child ?: Frame())
                }
                is HorizontalScrollView -> {
                    view.isFillViewport = true
                    view.getComponentView(component.child ?: Frame())
                }
                else -> {
                    null
                }
            })?.let { childComponentView ->
                childComponentView.componentView?.let {childView ->
                    (childView as? ViewGroup)?.let {childViewGroup ->
                        childViewGroup.layoutParams = computeChildLayoutParams(childViewGroup, childComponentView)
                        // The child is attached only if getComponentView returns a non-null
                        // componentView that is a ViewGroup; otherwise the scroller stays empty.
                        addChild(childComponentView)
                    }
                }
            }
        }
    }

    private fun computeChildLayoutParams(
        childView: ViewGroup,
        child: FentenoView<out Component>
    ): FrameLayout.LayoutParams {
        // Vertical scrolling gives the child full width and its styled height, defaulting to wrap
        // content, with the screen height passed to computeHeight. Horizontal scrolling wraps the
        // width so content can grow past the viewport, and fills the height.
        return when (view) {
            is NestedScrollView -> FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                childView.computeHeight(
                    child.component.style().height,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    context.getScreenHeight()
                )
            )
            else -> {
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
    }

}
