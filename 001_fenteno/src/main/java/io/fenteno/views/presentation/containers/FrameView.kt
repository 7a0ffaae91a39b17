/*
 * Lays out a frame's child components on top of each other in one ConstraintLayout, pinning each
 * child to the parent's edges according to its horizontal and vertical alignment. setup first
 * applies the frame's own size limits. Later, through post, it clones the current constraints,
 * clears the layout and builds a view for each child component. Each view is registered through
 * addChild, and its size, min and max bounds, margins, aspect ratio, alpha and visibility are
 * written into one ConstraintSet that is applied once. Default child sizes depend on the frame's
 * style and on its measured size, so they differ before and after the first layout.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import io.fenteno.common.getDeviceType
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.models.Video
import io.fenteno.views.presentation.views.PLYConstraintLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.roundToInt

internal class FrameView(
    override val context: Context,
    override val component: Frame
) : ContainerView<Frame>(context, component) {

    /**
     * A single ConstraintLayout holds every child, so children overlap unless their alignment and
     * margins separate them.
     */
    override val view = PLYConstraintLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // On TV, a frame whose first component is an image or a video turns clipping back on,
        // undoing the non-clipping setting from the parent class.
        if (context.getDeviceType() == "TV" &&
                (component.components().firstOrNull() is Image || component.components().firstOrNull() is Video)
        ) {
            view.clipChildren = true
        }

        // The frame's own min and max limits are set before any children exist.
        view.setParams(
            componentMinWidth,
            componentMaxWidth,
            componentMinHeight,
            componentMaxHeight
        )

        // Children are built only once; a repeated setup on a frame that already has views keeps
        // them and only refreshes the settings above.
        if (view.childCount > 0) {
            return
        }

        // The work is deferred with post because the fallback sizes below read view.width and
        // view.measuredHeight, which are only set once the frame has been laid out.
        view.post {
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            // Cloning first and then clearing starts from the layout's current constraints and an
            // empty container, so each child below is added exactly once.
            val constraintSet = ConstraintSet()
            constraintSet.clone(view)
            view.removeAllViews()

            // A component for which getComponentView returns null is skipped, so the frame can
            // hold fewer views than components.
            component.components().forEachIndexed { index, childComponent ->
                val child = view.getComponentView(childComponent, properties())

                child?.let {

                    // ConstraintSet keys every constraint by view id, so a child without an id is
                    // given a generated one before any constraint is written.
                    if (it.componentView.id == View.NO_ID) {
                        it.componentView.id = View.generateViewId()
                    }

                    // The view is attached first. Its constraints collect in constraintSet under
                    // the new id and take effect only at applyTo after the loop.
                    addChild(it)

                    applyConstraintsToChild(constraintSet, it.componentView, childComponent)

                    // Set minimum width of the view using its minimum width
                    constraintSet.constrainMinWidth(
                        it.componentView.id,
                        it.componentView.minimumWidth
                    )
                    // A max of 0 or less means no limit, so no max constraint is written; the same
                    // rule holds for the height below.
                    if (it.componentMaxWidth > 0) {
                        constraintSet.constrainMaxWidth(
                            it.componentView.id,
                            it.componentMaxWidth
                        )
                    }

                    // Set minimum height of the view using its minimum height
                    constraintSet.constrainMinHeight(
                        it.componentView.id,
                        it.componentView.minimumHeight
                    )
                    if (it.componentMaxHeight > 0) {
                        constraintSet.constrainMaxHeight(
                            it.componentView.id,
                            it.componentMaxHeight
                        )
                    }

                    // Style margins go through px() and are rounded to whole pixels, and a missing
                    // margin becomes 0. Left and right map to START and END, so in a right-to-left
                    // layout a left margin ends up on the right side.
                    val topMargin =
                        childComponent.style().marginTop?.px()?.roundToInt() ?: 0
                    val bottomMargin =
                        childComponent.style().marginBottom?.px()?.roundToInt() ?: 0
                    val leftMargin =
                        childComponent.style().marginLeft?.px()?.roundToInt() ?: 0
                    val rightMargin =
                        childComponent.style().marginRight?.px()?.roundToInt() ?: 0

                    constraintSet.setMargin(
                        it.componentView.id,
                        ConstraintSet.TOP,
                        topMargin
                    )
                    constraintSet.setMargin(
                        it.componentView.id,
                        ConstraintSet.BOTTOM,
                        bottomMargin
                    )
                    constraintSet.setMargin(
                        it.componentView.id,
                        ConstraintSet.START,
                        leftMargin
                    )
                    constraintSet.setMargin(
                        it.componentView.id,
                        ConstraintSet.END,
                        rightMargin
                    )

                    // A positive proportion becomes a width:height ratio string; for example 1.5
                    // gives "1.5:1". Zero, negative or null sets no ratio. ConstraintLayout
                    // applies a ratio only to a side sized MATCH_CONSTRAINT.
                    childComponent.style().proportion?.let { proportion ->
                        if (proportion > 0.0f) {
                            constraintSet.setDimensionRatio(
                                it.componentView.id,
                                String.format("%s:1", proportion.toString())
                            )
                        }
                    }

                    // Alpha defaults to 1. Through getVisibilityOfChild, an alpha of exactly 0
                    // also makes the child GONE, so it takes no space.
                    constraintSet.setAlpha(
                        it.componentView.id,
                        childComponent.style().alpha ?: 1.0F
                    )

                    constraintSet.setVisibility(
                        it.componentView.id,
                        this.getVisibilityOfChild(childComponent)
                    )
                }
            }

            // The constraints for all children are applied together in a single pass.
            constraintSet.applyTo(view)
        }
    }

    override fun draw() {
        super.draw()

        view.post {
            val constraintSet = ConstraintSet()
            constraintSet.clone(view)

            component.components().forEachIndexed { index, childComponent ->
                val child = view.getChildAt(index)

                (child as? FentenoView<*>)?.let {
                    constraintSet.setAlpha(
                        it.componentView.id,
                        childComponent.style().alpha ?: 1.0F
                    )
                }

            }

            constraintSet.applyTo(view)
        }
    }

    /**
     * Only an alpha of exactly 0.0 hides the child; 0.01 stays VISIBLE.
     */
    private fun getVisibilityOfChild(
        childComponent: Component
    ): Int {
        val alpha = childComponent.style().alpha ?: 1.0F
        return if (alpha == 0.0f) {
            ConstraintSet.GONE
        } else {
            ConstraintSet.VISIBLE
        }
    }

    /**
     * Pins the child to the parent on each axis and sets its size. The size passed to computeWidth
     * or computeHeight is the style width or height, else its max, together with the default given
     * for each case. The alignment keys are matched as exact strings.
     */
    private fun applyConstraintsToChild(
        constraintSet: ConstraintSet,
        child: View,
        childComponent: Component
    ) {
        // Apply horizontal alignment

        when (childComponent.style().hAlign) {
            "left", "leading" -> {
                // Left or leading pins only START, so the child hugs the start edge.
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.constrainWidth(
                    child.id,
                    child.computeWidth(
                        width = childComponent.style().width ?: childComponent.style().maxWidth,
                        defaultWidth = ConstraintSet.WRAP_CONTENT
                    )
                )
            }
            "right", "trailing" -> {
                // Right or trailing pins only END, so the child hugs the end edge.
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(
                    child.id,
                    child.computeWidth(
                        width = childComponent.style().width ?: childComponent.style().maxWidth,
                        defaultWidth = ConstraintSet.WRAP_CONTENT
                    )
                )
            }
            "center", "middle" -> {
                // Pinning both sides centers a WRAP_CONTENT child between them.
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(
                    child.id,
                    child.computeWidth(
                        width = childComponent.style().width ?: childComponent.style().maxWidth,
                        defaultWidth = ConstraintSet.WRAP_CONTENT
                    )
                )
            }
            else -> {

                // A missing or unknown hAlign also pins both sides. The child stretches
                // (MATCH_CONSTRAINT) when the frame has a style width or a laid-out width above 0;
                // otherwise it wraps and is centered.
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(
                    child.id,
                    child.computeWidth(
                        width = childComponent.style().width ?: childComponent.style().maxWidth,
                        defaultWidth = if (component.style().width != null || view.width > 0) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT
                    )
                )
            }
        }

        // Apply vertical alignment

        when (childComponent.style().vAlign) {
            "bottom" -> {
                // The vertical cases mirror the horizontal ones. computeHeight also receives the
                // frame's measured height, which is 0 before the first measure.
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(
                    child.id,
                    child.computeHeight(
                        height = childComponent.style().height ?: childComponent.style().maxHeight,
                        defaultHeight = ConstraintSet.WRAP_CONTENT,
                        defaultParentHeight = view.measuredHeight
                    )
                )
            }
            "top" -> {
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.constrainHeight(
                    child.id,
                    child.computeHeight(
                        height = childComponent.style().height ?: childComponent.style().maxHeight,
                        defaultHeight = ConstraintSet.WRAP_CONTENT,
                        defaultParentHeight = view.measuredHeight
                    )
                )
            }
            "center", "middle" -> {
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(
                    child.id,
                    child.computeHeight(
                        height = childComponent.style().height ?: childComponent.style().maxHeight,
                        defaultHeight = ConstraintSet.WRAP_CONTENT,
                        defaultParentHeight = view.measuredHeight
                    )
                )
            }
            else -> {
                // With a missing vAlign, the child stretches when the frame has a style height;
                // otherwise getDefaultHeightForView picks the default.
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(
                    child.id,
                    child.computeHeight(
                        height = childComponent.style().height ?: childComponent.style().maxHeight,
                        defaultHeight = if (component.style().height != null) {
                            ConstraintSet.MATCH_CONSTRAINT
                        } else {
                            getDefaultHeightForView(childComponent)
                        },
                        defaultParentHeight = view.measuredHeight
                    )
                )

            }
        }
    }

    /**
     * Images and videos fill the height unless expandToFill is explicitly false, and null counts
     * as filling. A Stack fills only once the frame's measured height is above 0, and any other
     * component wraps. Example: a Stack with expandToFill null in an unmeasured frame wraps its
     * content.
     */
    private fun getDefaultHeightForView(child: Component) =
        when {
            child.expandToFill != false &&
                (child is Image ||
                    child is Video ||
                    (child is Stack && view.measuredHeight > 0)
                ) -> {
                ConstraintSet.MATCH_CONSTRAINT
            }

            else -> {
                ConstraintSet.WRAP_CONTENT
            }
        }
}
