/*
 * Builds a progress dialog that the user cannot dismiss, with its title and message carried in the
 * fragment's arguments Bundle. newInstance stores both strings, and onCreateView reads them back
 * into the two TextViews of the inflated layout. onCreate and onCreateDialog both turn off
 * cancelling. Callers should create it through newInstance so the text is kept when the system
 * recreates the fragment from its arguments.
 */
package io.fenteno.views.redemption

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.fenteno.R
import io.fenteno.views.web_checkout.setWidthPercent

/**
 * Indeterminate dialog shown while a redemption is in progress.
 *
 * The fragment is `isCancelable = false` and overrides [onCreateDialog] so the
 * Back key and a stray outside-tap cannot dismiss it while the work is running.
 */
class PLYRedemptionProgressDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "PLYRedemptionProgressDialog"

        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        fun newInstance(title: String, message: String): PLYRedemptionProgressDialogFragment {
            return PLYRedemptionProgressDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment copies this flag onto its dialog after onCreateDialog, so setting cancel
        // on the dialog alone would be overwritten.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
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
        val view = inflater.inflate(R.layout.ply_redemption_progress_dialog_fragment, container, false)

        val args = arguments
        // A missing Bundle or key gives an empty string through orEmpty, so a fragment built
        // without newInstance shows blank text rather than failing.
        view.findViewById<TextView>(R.id.redemption_progress_title).text = args?.getString(ARG_TITLE).orEmpty()
        view.findViewById<TextView>(R.id.redemption_progress_message).text = args?.getString(ARG_MESSAGE).orEmpty()

        return view
    }

    override fun onResume() {
        setWidthPercent(90)
        super.onResume()
    }
}
