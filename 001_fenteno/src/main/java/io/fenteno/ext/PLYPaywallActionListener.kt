package io.fenteno.ext

/**
 * It has a single abstract method, so a Kotlin lambda can be passed as this listener.
 */
fun interface PLYPaywallActionListener {

    /**
     * Listens to all paywall actions
     * @param info information about the screen linked to this action
     * @param action type of action
     * @param parameters information about the product
     * @param listener listener to send a response back once done with your custom code to handle paywall action
     */
    fun onAction(info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, listener: PLYProcessActionListener): Unit
}
