/*
 * Declares two presentation display modes, DEFAULT and PREVIEW, with no attached values.
 */
package io.fenteno.ext.presentation

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class PLYPresentationDisplayMode { DEFAULT, PREVIEW }
