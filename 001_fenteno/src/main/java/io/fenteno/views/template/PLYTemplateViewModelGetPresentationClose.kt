/*
 * Closes the presentation by calling PLYViewController.close with no arguments.
 */
package io.fenteno.views.template

internal object PLYTemplateViewModelGetPresentationClose : () -> Unit {
  override operator fun invoke() {
    PLYViewController.close()
  }
}
