/*
 * Shows a web checkout dialog that cannot be cancelled and has continue and cancel buttons,
 * passing taps to the onContinue and onCancel callbacks set by the host. The continue button
 * starts hidden. A coroutine tied to the view's lifecycle fades it in after a delay and is
 * cancelled when the view is destroyed. onPurchaseTransmitting hides both buttons and swaps in the
 * transmitting title and message. onResume widens the window to 90% of the screen.
 */
package io.fenteno.views.web_checkout

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PLYWebCheckoutDialogFragment: DialogFragment() {
    /**
     * Read at click time, so these can be assigned after the dialog is shown. While null, a tap
     * does nothing.
     */
    var onContinue: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    private var revealJob: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Neither the back key nor an outside touch dismisses the dialog, so only host code can
        // close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ply_web_checkout_dialog_fragment, container, false)
        val continueButton = view.findViewById<Button>(R.id.web_checkout_continue_button)
        val cancelButton   = view.findViewById<Button>(R.id.web_checkout_cancel_button)

        // Start hidden, then show after delay with an alpha fade
        continueButton.alpha = 0f
        // GONE also keeps the button out of the layout and unclickable until the reveal runs.
        continueButton.visibility = View.GONE
        continueButton.setOnClickListener { onContinue?.invoke() }

        cancelButton.setOnClickListener { onCancel?.invoke() }

        // Reveal continue after the delay
        revealJob?.cancel()
        // This scope is tied to the view, so the coroutine stops with the view instead of touching
        // a button that no longer exists.
        revealJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(DEFAULT_DELAY_MS)
            continueButton.visibility = View.VISIBLE
            continueButton.animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }

        return view
    }

    override fun onDestroyView() {
        revealJob?.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        // Runs on every resume and replaces the MATCH_PARENT width set in onCreateDialog.
        setWidthPercent(90)
        super.onResume()
    }

    fun onPurchaseTransmitting() {
        // The view is null before onCreateView and after the view is destroyed. In that case every
        // lookup is null and this call changes nothing.
        val continueButton = view?.findViewById<Button>(R.id.web_checkout_continue_button)
        val cancelButton   = view?.findViewById<Button>(R.id.web_checkout_cancel_button)
        val title          = view?.findViewById<AppCompatTextView>(R.id.web_checkout_title)
        val message        = view?.findViewById<AppCompatTextView>(R.id.web_checkout_message)

        continueButton?.visibility = View.GONE
        cancelButton?.visibility   = View.GONE
        title?.text                = getString(R.string.ply_web_checkout_transmitting_payment_title)
        message?.text              = getString(R.string.ply_web_checkout_transmitting_payment_body)
    }

    companion object {
        /**
         * The continue button appears 5000 ms after the view is created.
         */
        private const val DEFAULT_DELAY_MS = 5000L
    }
}
