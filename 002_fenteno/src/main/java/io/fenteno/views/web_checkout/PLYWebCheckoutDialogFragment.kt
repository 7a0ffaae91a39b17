package io.fenteno.views.web_checkout

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Confirmation dialog for a web checkout. Two actions:
 * - `continue`: invokes [onContinue]
 * - `cancel`: invokes [onCancel]
 *
 * The `continue` button is revealed after a delay.
 */
class PLYWebCheckoutDialogFragment : DialogFragment() {

    /** Invoked when the `continue` button is clicked. */
    var onContinue: (() -> Unit)? = null

    /** Invoked when the `cancel` button is clicked. */
    var onCancel: (() -> Unit)? = null

    /**
     * Reveal timer for the continue button. It lives only as long as the current view.
     */
    private var revealJob: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Back and outside taps do nothing, so the only exits are the two button callbacks.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ply_web_checkout_dialog_fragment, container, false)

        val continueBtn = view.findViewById<Button>(R.id.web_checkout_continue_button)
        val cancelBtn = view.findViewById<Button>(R.id.web_checkout_cancel_button)

        // The continue button starts hidden; the reveal job shows it after the delay.
        continueBtn.alpha = 0f
        // GONE rather than just transparent, so the button takes no space and cannot be tapped
        // before the reveal.
        continueBtn.visibility = View.GONE
        continueBtn.setOnClickListener { onContinue?.invoke() }
        cancelBtn.setOnClickListener { onCancel?.invoke() }

        // Stops a timer left over from an earlier view before a new one starts.
        revealJob?.cancel()
        // Runs in the view lifecycle scope, so the timer is cancelled with the view and never
        // touches a destroyed button.
        revealJob = viewLifecycleOwner.lifecycleScope.launch {
            // The button appears 5 s (5,000 ms) after the view is created.
            delay(DEFAULT_DELAY_MS)
            continueBtn.alpha = 1f
            continueBtn.visibility = View.VISIBLE
        }

        return view
    }

    override fun onDestroyView() {
        revealJob?.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        setWidthPercent(90)
        super.onResume()
    }

    /**
     * Switches the dialog into a waiting state while a purchase is transmitted: the
     * action buttons are hidden and the title and message show the transmitting copy.
     */
    fun onPurchaseTransmitting() {
        // The safe calls make this a no-op when no view exists, either before onCreateView or
        // after onDestroyView.
        view?.findViewById<Button>(R.id.web_checkout_continue_button)?.isVisible = false
        view?.findViewById<Button>(R.id.web_checkout_cancel_button)?.isVisible = false
        view?.findViewById<AppCompatTextView>(R.id.web_checkout_title)
            ?.setText(getString(R.string.ply_web_checkout_transmitting_payment_title))
        view?.findViewById<AppCompatTextView>(R.id.web_checkout_message)
            ?.setText(getString(R.string.ply_web_checkout_transmitting_payment_body))
    }

    companion object {
        /** Delay before the `continue` button is revealed. */
        private const val DEFAULT_DELAY_MS = 5_000L
    }
}
