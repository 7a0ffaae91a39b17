/*
 * Lays out a Frame's children over one another inside a PLYFrameLayout using a ConstraintSet. Each
 * child is pinned to the parent edges chosen by its hAlign and vAlign and given size bounds, a
 * ratio, alpha and visibility. setup applies the frame's own bounds, then posts the child build to
 * the view's message queue so it runs after setup returns, when view.width and measuredHeight may
 * already be set. draw later reapplies only the children's alpha, again through a posted
 * ConstraintSet.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.PLYFrameLayout
import io.fenteno.views.template.views.FentenoView

class FrameView(override val context: Context, override val component: Frame) :
    ContainerView<Frame>(context, component){
    /**
     * Must be a ConstraintLayout subclass, since ConstraintSet.clone and applyTo operate on it.
     */
    override val view: PLYFrameLayout = PLYFrameLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // ContainerView.setup turns clipping off on TV; it is turned back on here when the first
        // child is an Image or Video, keeping that media inside the frame.
        if (context.getDeviceType() == "TV" && (component.components().firstOrNull() is Image || component.components().firstOrNull() is Video)) view.clipChildren = true
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
        view.post {
            if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            val constraintSet = ConstraintSet()
            constraintSet.clone(view)
            // Existing children are removed, so the frame is rebuilt from component.components()
            // each time this posted block runs.
            view.removeAllViews()
            component.components().forEachIndexed { index, childComponent ->
                getComponentView(view, childComponent)?.let { child ->
                    if (child.componentView.id == View.NO_ID) {
                        child.componentView.id = View.generateViewId()
                    }
                    addChild(child)
                    applyConstraintsToChild(constraintSet, child.componentView, childComponent)
                    // Set initial constraints
                    constraintSet.constrainMinWidth(child.componentView.id, child.componentView.minimumWidth)
                    // A max width or height of 0 or less leaves that dimension uncapped.
                    if (child.componentMaxWidth > 0) constraintSet.constrainMaxWidth(child.componentView.id, child.componentMaxWidth)
                    constraintSet.constrainMinHeight(child.componentView.id, child.componentView.minimumHeight)
                    if (child.componentMaxHeight > 0) constraintSet.constrainMaxHeight(child.componentView.id, child.componentMaxHeight)
                    childComponent.style().proportion?.let {
                        // A proportion of 1.5 gives the ratio "1.5:1", width to height; 0 or
                        // negative values add no ratio.
                        if (it > 0) constraintSet.setDimensionRatio(child.componentView.id, "$it:1")
                    }
                    constraintSet.setAlpha(child.componentView.id, childComponent.style().alpha ?: 1f)
                    // A child whose alpha is 0 becomes GONE, so it also takes no space.
                    constraintSet.setVisibility(child.componentView.id, getVisibilityOfChild(childComponent))
                }
            }

            constraintSet.applyTo(view)
        }
    }

    override fun draw() {
        super.draw()
        // Children are matched to components by index; getChildAt returns null past the last
        // child, and those components are skipped. Visibility is not recomputed here, only alpha.
        view.post {
            val constraintSet = ConstraintSet()
            constraintSet.clone(view)
            component.components().forEachIndexed { index, childComponent ->
                view.getChildAt(index)?.let { child ->
                    constraintSet.setAlpha(child.id, childComponent.style().alpha ?: 1f)
                }
            }
            constraintSet.applyTo(view)
        }
    }

    private fun getVisibilityOfChild(childComponent: Component): Int {
        // Example: a null alpha becomes 1f and gives VISIBLE, 0.01f gives VISIBLE, and only
        // exactly 0f gives GONE.
        val alpha = childComponent.style().alpha ?: 1f
        return if (alpha == 0f) View.GONE else View.VISIBLE
    }

    private fun applyConstraintsToChild(
        constraintSet: ConstraintSet,
        child: View,
        childComponent: Component
    ) {
        // Horizontal edges use START and END, so under RTL "left" and "leading" pin to the right
        // edge. Center values pin both sides with a wrap default, which centres the child. Any
        // other value, including null, also pins both sides. Its default becomes MATCH_CONSTRAINT,
        // stretching the child, unless the frame has no width style and no laid-out width yet, in
        // which case it stays WRAP_CONTENT.
        val hAlign = childComponent.style().hAlign
        when (hAlign) {
            "left", "leading" -> {
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.constrainWidth(
                    child.id,
                    computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, ConstraintSet.WRAP_CONTENT)
                )
            }
            "right", "trailing" -> {
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(
                    child.id,
                    computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            "center", "middle" -> {
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(
                    child.id,
                    computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, ConstraintSet.WRAP_CONTENT)
                )
            }
            else -> {
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(
                    child.id,
                    computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, if (component.style().width == null && view.width <= 0) ConstraintSet.WRAP_CONTENT else ConstraintSet.MATCH_CONSTRAINT))
            }
        }

        // Vertical edges follow the same scheme, passing the frame's measuredHeight as the
        // maxHeight argument. For unknown or null values, the default is MATCH_CONSTRAINT when the
        // frame has a style height, otherwise getDefaultHeightForView decides.
        val vAlign = childComponent.style().vAlign
        when (vAlign) {
            "top" -> {
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.constrainHeight(
                    child.id,
                    computeHeight(child, childComponent.style().height ?: childComponent.style().maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight)
                )
            }
            "bottom" -> {
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(
                    child.id,
                    computeHeight(child, childComponent.style().height ?: childComponent.style().maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight)
                )
            }
            "center", "middle" -> {
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(
                    child.id,
                    computeHeight(child, childComponent.style().height ?: childComponent.style().maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight)
                )
            }
            else -> {
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(
                    child.id,
                    computeHeight(
                        view = child,
                        height = childComponent.style().height ?: childComponent.style().maxHeight,
                        defaultHeight = if (component.style().height != null) ConstraintSet.MATCH_CONSTRAINT else getDefaultHeightForView(
                            childComponent),
                        maxHeight = view.measuredHeight))
            }
        }
    }

    /**
     * Images and Videos fill the height (MATCH_CONSTRAINT). A Stack fills only once the frame has
     * a measured height above 0, so a Stack in a frame with measuredHeight 0 gets WRAP_CONTENT.
     * Every other component wraps.
     */
    private fun getDefaultHeightForView(child: Component): Int {
        return if (child !is Image && child !is Video && (child !is Stack || view.measuredHeight <= 0)) ConstraintSet.WRAP_CONTENT else ConstraintSet.MATCH_CONSTRAINT
    }
}
