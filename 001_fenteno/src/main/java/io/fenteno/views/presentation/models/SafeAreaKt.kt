/*
 * Safe-area edge bit flags, with BOTH combining TOP and BOTTOM.
 */
@file:JvmName("SafeAreaKt")

package io.fenteno.views.presentation.models

const val SAFE_AREA_NONE = 0
const val SAFE_AREA_TOP = 1
const val SAFE_AREA_BOTTOM = 2
const val SAFE_AREA_BOTH = SAFE_AREA_TOP or SAFE_AREA_BOTTOM

@SafeArea
fun Int.contains(safeArea: Int): Boolean {
    // Every bit must match: BOTH(3).contains(TOP=1) is true, TOP.contains(BOTH) false, NONE always
    // true.
    return (this and safeArea) == safeArea
}
