/*
 * Builds the debug panel's views in code: a title, one text row for each label and value taken
 * from the DebugData given to setup, and a switch. setup must run before the view is created,
 * because onCreateView reads the stored data, flag and callback. Without setup, every row shows a
 * dash and the switch starts unchecked. Tapping a row that has a value copies it to the clipboard.
 * Toggling the switch updates the stored flag and passes the new state to the callback.
 */
package io.fenteno.views.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The debug panel opened from the debug button: the SDK version, the user ids and the presentation
 * shown (tap a value to copy it), and the switch of the presentation debug mode.
 */
internal class DebugBottomSheet : BottomSheetDialogFragment() {

    /**
     * Null until setup runs; in that case every value row below shows a dash.
     */
    private var data: DebugData? = null
    private var debugEnabled = false
    private var onDebugModeChanged: ((Boolean) -> Unit)? = null

    /** Gives the panel what it shows; to be called before `show`. */
    fun setup(data: DebugData, isDebugEnabled: Boolean, onDebugModeChanged: (Boolean) -> Unit) {
        this.data = data
        this.debugEnabled = isDebugEnabled
        this.onDebugModeChanged = onDebugModeChanged
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp in pixels, so a density of 2.0 gives 32 px; toInt drops any fraction.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(context).apply {
            text = "Fenteno debug"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
        })
        // Read once, so the eight presentation rows share it; with no presentation all eight show
        // a dash.
        val presentation = data?.presentation
        listOf(
            "SDK version" to data?.sdkVersion,
            "User id" to data?.userId,
            "Anonymous id" to data?.anonymousId,
            "Placement" to presentation?.placementId,
            "Screen" to presentation?.screenId,
            "Audience" to presentation?.audienceId,
            "A/B test" to presentation?.abTestId,
            "A/B test variant" to presentation?.abTestVariantId,
            "Campaign" to presentation?.campaignId,
            "Flow" to presentation?.flowId,
            "Language" to presentation?.language,
        ).forEach { (label, value) -> content.addView(row(context, label, value)) }

        content.addView(Switch(context).apply {
            text = "Debug mode"
            isChecked = debugEnabled
            setPadding(0, padding, 0, 0)
            // Updates debugEnabled before calling back, so the field holds the last choice; with
            // no callback, the safe call does nothing.
            setOnCheckedChangeListener { _, checked ->
                debugEnabled = checked
                onDebugModeChanged?.invoke(checked)
            }
        })
        // The scroll view keeps all eleven rows and the switch reachable on short screens.
        return ScrollView(context).apply { addView(content) }
    }

    private fun row(context: Context, label: String, value: String?): View = TextView(context).apply {
        text = "$label: ${value ?: "—"}"
        setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        // Only rows with a value get a click listener, so a dash row copies nothing.
        if (value != null) {
            setOnClickListener {
                // The as? cast gives null instead of throwing; then nothing is copied, but the
                // toast still shows.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText(label, value))
                Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
