package io.fenteno.views.presentation.containers

import androidx.recyclerview.widget.RecyclerView

import io.fenteno.views.presentation.views.PagerIndicator

/**
 * Internal extension function to rotate the carousel to a specific index smoothly.
 *
 * @param targetPosition Target index to rotate to
 */
internal fun CarouselView.rotateToPosition(targetPosition: Int) {
    // Set before either scroll starts and never cleared by this function, so the flag stays set
    // after it returns.
    isAutomaticRotation = true

    if (targetPosition == 0) {
        // Position 0 also resets the pager indicator to the first item
        // isAutomaticRotation = true already set to ensure listener doesn't process this
        viewPager.smoothScrollToPosition(targetPosition)
        pagerIndicator.currentItem = 0
    } else {
        // All other positions use smooth scroll
        viewPager.smoothScrollToPosition(targetPosition)
    }
}
