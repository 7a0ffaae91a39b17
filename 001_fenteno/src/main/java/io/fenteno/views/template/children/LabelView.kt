/*
 * Renders a Label component into a PLYTextView as a styled Spannable and keeps it refreshed while
 * a countdown runs. setup renders the text once with the setup flag and starts the countdown;
 * onDisplayed restarts it, while onHidden and onDestroy cancel it. updateText picks the source
 * text, expands countdown tags and then plan tags, adds whole-text spans, and finally adds
 * per-range highlight spans. Every span goes through the private Spannable.setSpan extension,
 * which clamps a range that runs past the text. countdownDate is state shared across ticks: the
 * first parsed date is cached and reused.
 */
package io.fenteno.views.template.children

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.CountdownHelper
import io.fenteno.common.FontHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.models.Font
import io.fenteno.views.template.models.Highlight
import io.fenteno.views.template.models.HighlightRange
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYTextView
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

internal class LabelView(override val context: Context, override val component: Label) : ChildView<Label>(context, component) {

    override val view = PLYTextView(context)
    /**
     * Holds the one-second refresh loop; startCountdown checks isActive on it so only one loop
     * runs at a time.
     */
    private var jobCountdown: Job? = null
    /**
     * Once set, this date takes precedence over component.countdownDate in every later parse, so
     * each tick counts toward the same target.
     */
    private var countdownDate: Date? = null

    override fun onDestroy() {
        super.onDestroy()
        jobCountdown?.cancel()
    }

    override fun onHidden() {
        super.onHidden()
        // Cancelling stops ticks while hidden; a cancelled job is no longer active, so the next
        // onDisplayed launches a fresh loop.
        jobCountdown?.cancel()
    }

    override fun onDisplayed() {
        super.onDisplayed()
        startCountdown()
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Only this call passes true, so the default-plan notification happens only at setup, not
        // on countdown ticks or state redraws.
        updateText(true)
        startCountdown()
    }

    private fun startCountdown() {
        if (!component.hasCountdown()) {
            return
        }

        // Both setup and onDisplayed call this; without the guard, two loops would each rewrite
        // the text every second.
        if (jobCountdown?.isActive == true) {
            return
        }

        val tick = 1000L
        // The delay comes before the first update because setup has already rendered the text. The
        // wait happens off the main thread and only updateText runs on Main.
        jobCountdown = launch(Dispatchers.Default) {
            while (isActive) {
                delay(tick)
                withContext(Dispatchers.Main) {
                    updateText()
                }
            }
        }
    }

    /**
     * Returns the launched Job; each call rebuilds the whole Spannable from scratch, so spans from
     * earlier calls are not carried over.
     */
    fun updateText(setup: Boolean = false) = launch {
        val plan = component.plan()
        plan?.let { addPlanToEvents(it) }

        // introText wins only when it is non-blank and the plan has an intro offer; a blank
        // introText or a null plan falls back to text, and a null result becomes "".
        val text = if (component.introText.isNullOrBlank() == false && plan != null && plan.hasIntroOffer()) {
            component.introText
        } else {
            component.text
        }

        val spannableText = computeText(text ?: "", plan)

        component.style().strike?.let {
            spannableText.setSpan(StrikethroughSpan(), 0, spannableText.length)
        }
        component.style().underline?.let {
            spannableText.setSpan(UnderlineSpan(), 0, spannableText.length)
        }

        // Runs after the whole-text strike and underline spans, so per-range spans are layered on
        // top of them.
        applyHighlights(component, spannableText)

        view.text = spannableText
        view.isSingleLine = false
        if (setup) {
            // Notify the controller when this label shows the default plan
            val defaultPlan = PLYViewController.current?.presentation?.defaultPlanVendorId
            // A null plan never matches, because a null vendorId is never equal to the non-null
            // defaultPlan.
            if (defaultPlan != null && defaultPlan == plan?.vendorId) {
                PLYViewController.onDefaultPlanLabelDisplayed()
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun draw() {
        super.draw()

        val style = component.style()

        // Resets the colour for the normal state before the style overrides it; the gravity set
        // here is always replaced by the alignment mapping below.
        if (component.state == ComponentState.normal) {
            view.setTextColor(Color.BLACK)
            view.gravity = Gravity.CENTER
        }

        style.color?.let { view.setTextColor(it.parseColor(Color.BLACK)) }
        style.font?.size?.let { textSize ->
            view.textSize = textSize
        }
        style.font?.name?.takeIf { it.isNotEmpty() }?.let { name->
            launch {
                val typeface: Typeface? = FontHelper.applyFont(name, context)
                if (typeface != null) {
                    view.typeface = typeface
                    view.includeFontPadding = false
                }
            }
        }

        style.font?.weight?.let {
            // API 28 (P) and later use FontHelper.getTypeFace; older versions use the pre-P
            // variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.typeface = FontHelper.getTypeFace(it, view)
            } else {
                view.typeface = FontHelper.getTypeFaceBeforeAndroidP(it, view)
            }
        }

        (style.padding ?: component.defaultStyle().padding)?.let { padding ->
            if(padding > 0f) {
                // The padding is converted with px and rounded, then applied to all four sides;
                // zero or negative values leave the view's padding untouched.
                val px = px(padding).roundToInt()
                view.setPaddingRelative(px, px, px, px)
            }
        }

        // An unrecognised or null alignment falls through to Gravity.CENTER, and "natural" and
        // "unnatural" behave like start and end.
        val alignment = style.alignment ?: component.defaultStyle().alignment

        view.gravity = when (alignment) {
            "start", "natural" -> Gravity.START or Gravity.CENTER_VERTICAL
            "end", "unnatural" -> Gravity.END or Gravity.CENTER_VERTICAL
            "center" -> Gravity.CENTER
            "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
            "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER
        }

        // Rebuilds the text only when the state differs from the one recorded before this draw, so
        // plain redraws do not regenerate spans.
        if (previousState != null && previousState != component.state) {
            updateText()
        }
    }

    private suspend fun computeText(text: String, plan: PLYPlan?): Spannable {

        // Handle plan variables display
        val components = withCountdown(text)
        // Countdown tags are replaced before plan tags, so PlanTagHelper never sees a countdown
        // tag.
        val string = fillProductInfo(components, plan)

        val spannable = SpannableStringBuilder()

        spannable.append(string)
        return spannable
    }

    private fun withCountdown(text: String): String {
        // Folds over every CountdownTag, and each pass replaces that tag in the text produced by
        // the previous pass.
        return CountdownHelper.CountdownTag.values().fold(text) { acc, countdownTag ->
            val (replaced, date) = CountdownHelper.parse(countdownTag, this.countdownDate ?: component.countdownDate, acc)
            // Only the first non-null date is stored; later tags and ticks reuse it.
            if (this.countdownDate == null) {
                this.countdownDate = date
            }
            replaced
        }
    }

    private fun handleCharactersEncoding(text: String): String {
        // "&amp;" is replaced first, so "&amp;lt;" becomes "&lt;" and then "<" within the same
        // call.
        return text.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'");
    }

    private suspend fun fillProductInfo(text: String?, plan: PLYPlan?): String? {
        // A null input yields "" rather than null.
        if (text == null) return ""
        return PlanTagHelper.parse(plan, text)
    }

    private fun removeTags(text: String): String {
        // The countdown pattern runs first; otherwise the generic pattern would turn countdown
        // tags into "-". For example, "Ends {{COUNTDOWN_x}} at {{P}}" becomes "Ends 0 at -".
        return text.replace(Regex("\\{\\{COUNTDOWN(.*?)\\}\\}"), "0")
            .replace(Regex("\\{\\{[^}]*\\}\\}"), "-")
    }

    private fun addPlanToEvents(plan: PLYPlan) {
        // Runs on every updateText call, including each countdown tick.
        PLYEvent.addPlan(plan)
    }

    private fun applyHighlights(component: Label, spannableText: Spannable) {
        component.highlights?.forEach { highlight ->
            highlight.range?.let { range ->
                setClickableSpan(spannableText, highlight, range)
                // A transparent highlight colour stops a tapped range from flashing a selection
                // background.
                view.highlightColor = Color.parseColor("#00FFFFFF")
                highlight.style().font?.let { font ->
                    setHighlightFont(font, spannableText, range)
                }
                highlight.style().color?.let {
                    spannableText.setSpan(ForegroundColorSpan(it.parseColor(Color.BLACK)), range.start, range.end)
                }
                highlight.style().strike?.let {
                    spannableText.setSpan(StrikethroughSpan(), range.start, range.end)
                }
                highlight.style().underline?.let {
                    spannableText.setSpan(UnderlineSpan(), range.start, range.end)
                }
                highlight.style().alignment?.let {
                    // Only "right" and "center" change the layout; "left" and any other value use
                    // ALIGN_NORMAL.
                    val alignment = when(it) {
                        "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                        "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                        else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                    }
                    spannableText.setSpan(alignment, range.start, range.end)
                }
            }

            if (highlight.action != null) {
                // Needed for ClickableSpan to receive taps. It is set whenever an action exists,
                // even when the highlight has no range.
                view.movementMethod = LinkMovementMethod.getInstance()
                if (getDeviceType(context) == "TV") {
                    handleFocusForTv(component)
                    // On TV, the view is focusable only when it is not fully transparent and the
                    // component does not set focusable to false.
                    componentView.isFocusable = component.style().alpha != 0f && component.focusable != false
                    componentView.isFocusableInTouchMode = component.style().alpha != 0f && component.focusable != false
                }
            }
        }
    }

    private fun setHighlightFont(font: Font, spannableText: Spannable, range: HighlightRange) {
        font.size?.let {
            // The size is treated as dip and truncated by toInt, so 14.7 becomes 14.
            spannableText.setSpan(AbsoluteSizeSpan(it.toInt(), true), range.start, range.end)
        }
        font.weight?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spannableText.setSpan(TypefaceSpan(FontHelper.getTypeFace(it, view)), range.start, range.end)
            } else {
                // Before P, only "bold" and "italic" produce a StyleSpan; any other weight adds no
                // span.
                val style = when (it) {
                    "bold" -> Typeface.BOLD
                    "italic" -> Typeface.ITALIC
                    else -> null
                }
                style?.let { fontStyle ->
                    spannableText.setSpan(StyleSpan(fontStyle), range.start, range.end)
                }
            }
        }
    }

    private fun setClickableSpan(spannableText: Spannable, highlight: Highlight, range: HighlightRange) {
        spannableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    highlight.action?.let { action ->
                        launch {
                            // The click handler launches a coroutine because startAction is called
                            // from the non-suspending onClick.
                            startAction(action)
                        }
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    // The superclass is not called, so the default link colour and underline are
                    // skipped and the text keeps its own colour spans.
                    ds.linkColor = Color.parseColor("#00FFFFFF")
                    ds.bgColor = Color.parseColor("#00FFFFFF")
                    ds.isUnderlineText = false
                }
            },
            range.start,
            range.end
        )
    }

    // Falls back to the end of the text when the range goes past it
    private fun Spannable.setSpan(span: Any, start: Int = 0, end: Int = this.length) {
        try {
            // If the end is past the text, the retry clamps it, so a range of 5..40 on 20
            // characters becomes 5..20. A start that is also out of range fails again and is only
            // logged. Any other exception drops the span after logging.
            this.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        } catch (e: IndexOutOfBoundsException) {
            try {
                this.setSpan(span, start, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                PLYLogger.d("Unable to apply ${span::class.java.simpleName} in range $start to $end so we apply until end of text", e)
            } catch (e2: Exception) {
                PLYLogger.e("Unable to apply ${span::class.java.simpleName}", e2)
            }
        } catch (e: Exception) {
            PLYLogger.e("Unable to apply ${span::class.java.simpleName}", e)
        }
    }

}
