/*
 * Lint-checked marker limiting an Int to the four safe-area flag constants.
 */
package io.fenteno.views.presentation.models

import androidx.annotation.IntDef

@IntDef(SAFE_AREA_NONE, SAFE_AREA_BOTTOM, SAFE_AREA_TOP, SAFE_AREA_BOTH)
@Retention(AnnotationRetention.SOURCE)
annotation class SafeArea
