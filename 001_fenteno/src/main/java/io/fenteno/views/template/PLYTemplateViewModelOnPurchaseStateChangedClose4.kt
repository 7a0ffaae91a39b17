/*
 * Closes the presentation by calling PLYViewController.close with argument true.
 */
package io.fenteno.views.template

internal object PLYTemplateViewModelOnPurchaseStateChangedClose4 : () -> Unit {
  override operator fun invoke() {
    PLYViewController.close(true)
  }
}
