/*
 * Closes the presentation by calling PLYViewController.close with no arguments.
 */
package io.fenteno.views.template

internal object PLYTemplateViewModelVerifyConfigurationClose3 : () -> Unit {
  override operator fun invoke() {
    PLYViewController.close()
  }
}
