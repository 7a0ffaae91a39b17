package io.fenteno.ext

/**
 * Answer of the app to an intercepted paywall action ([PLYPaywallActionListener.onAction]): the app
 * calls it once its own code is done.
 */
fun interface PLYProcessActionListener {

    /**
     * @param proceed true to let the SDK run the action, false when the app has handled it.
     */
    fun onProcessAction(proceed: Boolean)
}
