/*
 * One-shot listener that waits for a layout pass, detaches itself, and, when the carousel's page
 * control position is "outside", pads the pager's bottom by the indicator's measured height plus
 * 20.px().
 */
package io.fenteno.views.presentation.containers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.views.px
import io.fenteno.views.presentation.models.Carousel

internal class PagingIndicatorLayoutListener(
    private val component: Carousel,
    private val viewPager: RecyclerView,
    private val carouselView: CarouselView,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing itself first makes this run only once, and the indicator's measuredHeight is
        // only set after a measure pass.
        view.removeOnLayoutChangeListener(this)
        if (component.pageControlPosition == "outside") {
            viewPager.setPaddingRelative(
                0,
                0,
                0,
                carouselView.pagerIndicator.measuredHeight + 20.px())
        }
    }
}
