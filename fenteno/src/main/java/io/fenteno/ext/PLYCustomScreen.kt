package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * The screen an app renders itself for a client presentation ([PLYPresentationBase.Loaded.type]
 * CLIENT), put by the SDK in the flow container in place of a paywall.
 */
sealed class PLYCustomScreen {

    /** A view added to the container. */
    class View(val view: android.view.View) : PLYCustomScreen()

    /** A fragment put in the container. */
    class Fragment(val fragment: androidx.fragment.app.Fragment) : PLYCustomScreen()
}
