/*
 * Renders a presentation Label component into a PLYTextView, building its text from countdown
 * tags, plan and offer tags, optional markdown, style spans and highlight spans. setup loads the
 * plan and offer in the background and then calls updateText. draw applies color, size, weight,
 * padding and gravity from the style, and calls updateText again when the component state has
 * changed. updateText picks intro or normal text and passes it through computeText before styling
 * it. For labels with a countdown, a coroutine calls updateText every second; onHidden and
 * onDestroy cancel it and onDisplayed starts it again. The fields countdownDate, plan and offer
 * are shared by these paths and are read on every refresh.
 */
package io.fenteno.views.presentation.children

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
import io.fenteno.common.MarkdownHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.getDeviceType
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Font
import io.fenteno.views.presentation.models.Highlight
import io.fenteno.views.presentation.models.HighlightRange
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.views.PLYTextView

import java.util.Date

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LabelView(
    override val context: Context,
    override val component: Label
): ChildView<Label>(context, component) {

    override val view = PLYTextView(context)
    /**
     * Holds the per-second refresh coroutine, so startCountdown can skip launching a second one
     * while it is active and the lifecycle hooks can cancel it.
     */
    private var countdownJob: Job? = null
    /**
     * Set by the first countdown tag parse that yields a date, and reused on later parses in place
     * of component.countdownDate, so every tick counts toward the same instant.
     */
    private var countdownDate: Date? = null
    /**
     * Both plan and offer are filled asynchronously in setup; any text rendered before then has no
     * product information.
     */
    private var plan: PLYPlan? = null
    private var offer: PLYPromoOffer? = null

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }

    override fun onHidden() {
        super.onHidden()
        countdownJob?.cancel()
    }

    /**
     * Restarts the refresh after onHidden cancelled it; startCountdown returns early if a job is
     * still running, so no duplicate loop is created.
     */
    override fun onDisplayed() {
        super.onDisplayed()
        startCountdown()
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        if (isRightToLeft()) {
            // 4 = TEXT_DIRECTION_RTL, 1 = LAYOUT_DIRECTION_RTL
            view.textDirection = 4
            view.layoutDirection = 1
        }

        startCountdown()

        fentenoScope.launch {
            // The default plan is the first presentation plan flagged as default, or null if none
            // is flagged.
            val defaultPlan = properties()?.presentation?.plans?.firstOrNull { it.default }
            // The component's own plan takes priority. Otherwise the plan is looked up by the
            // default plan's vendor id. A failure is logged and leaves plan null, so the text
            // still renders without product info.
            plan = try {
                component.plan() ?: Fenteno.plan(defaultPlan?.planVendorId)
            }
            catch (e: Throwable) {
                PLYLogger.e("Unable to retrieve plan", e)
                null
            }
            offer = try {
                // Depends on the plan resolved just above: if plan is null, the fallback yields no
                // offer.
                component.offer() ?: defaultPlan?.offerVendorId?.let { plan?.getPromoOffer(it) }
            }
            catch (e: Throwable) {
                PLYLogger.e("Unable to retrieve offer", e)
                null
            }

            // Only this call passes true, which lets updateText report that the default plan label
            // was displayed.
            updateText(true)
            startCountdown()
        }

        // A named custom font is loaded in the background. A null result leaves the current
        // typeface in place; a typeface result replaces it and also disables font padding.
        component.style().font?.name?.takeIf { it.isNotEmpty() }?.let {
            fentenoScope.launch {
                FontHelper.applyFont(
                    it,
                    context
                )?.let {
                    view.typeface = it
                    view.includeFontPadding = false
                }
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun draw() {

        super.draw()

        val style = component.style()

        // In the normal state the text starts black, and a style color set below overrides that.
        if (component.state == ComponentState.normal) {
            view.setTextColor(Color.BLACK)
            view.gravity = Gravity.CENTER
        }

        style.color()?.let {
            // Black is passed to parseColor as the fallback color.
            view.setTextColor(it.parseColor(Color.BLACK))
        }

        style.font?.size?.let {
            view.textSize = it
        }

        // A weight maps to a typeface through FontHelper, which uses a separate helper below
        // Android P.
        style.font?.weight?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.typeface = FontHelper.getTypeFace(it, view)
            } else {
                view.typeface = FontHelper.getTypeFaceBeforeAndroidP(it, view)
            }
        }

        // The style padding wins over the default style. Null, zero or negative padding leaves the
        // view's existing padding unchanged. Otherwise the same px-converted, rounded value is set
        // on all four relative sides.
        val padding = style.padding ?: component.defaultStyle().padding
        if (padding != null && padding > 0) {
            view.setPaddingRelative(
                px(padding).roundToInt(),
                px(padding).roundToInt(),
                px(padding).roundToInt(),
                px(padding).roundToInt()
            )
        }

        val alignment = style.alignment ?: component.defaultStyle().alignment

        // start and natural map to START, end and unnatural map to END, left and right map to
        // absolute sides, and center, null or unknown values map to CENTER. Every non-center
        // choice is also vertically centered.
        val gravity = when (alignment) {
            "start" -> Gravity.START or Gravity.CENTER_VERTICAL
            "end" -> Gravity.END or Gravity.CENTER_VERTICAL
            "center" -> Gravity.CENTER
            "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
            "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            "natural" -> Gravity.START or Gravity.CENTER_VERTICAL
            "unnatural" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER
        }

        view.gravity = gravity

        // Text is recomputed only on an actual state change after an earlier state exists, so the
        // first draw relies on the updateText call launched from setup.
        if (previousState != null && previousState != component.state) {
            fentenoScope.launch {
                updateText()
            }
        }
    }

    /**
     * Does nothing when the label has no countdown or a refresh job is already active. The loop
     * waits on the Default dispatcher and switches to Main for updateText because that call
     * touches the view. Cancelling the job makes delay throw, which ends the loop.
     */
    private fun startCountdown() {
        if (!component.hasCountdown()) return
        if (countdownJob?.isActive == true) return

        countdownJob = fentenoScope.launch(Dispatchers.Default) {
            if (!isActive) return@launch

            while (true) {
                delay(1000)
                withContext(Dispatchers.Main) {
                    updateText()
                }
                if (!isActive) return@launch
            }
        }
    }

    suspend fun updateText(setup: Boolean = false) {
        val plan = plan
        val preview = properties()?.presentation?.preview()
        // With preview enabled, the preview decides the offer type. Otherwise the plan decides it
        // from the offer's store id, and with no plan the type is NONE.
        val offerType = if (preview?.enabled == true) {
            preview.offerType()
        } else {
            plan?.offerType(offer?.storeOfferId) ?: PLYOfferType.NONE
        }

        // introText is used only for intro or promotional offers when it is not blank; for
        // example, a blank introText with an intro offer falls back to text.
        val text = if ( (offerType == PLYOfferType.INTRO_OFFER || offerType == PLYOfferType.PROMOTIONAL_OFFER) && !component.introText.isNullOrBlank() ) {
            component.introText
        }
        else {
            component.text
        }

        computeText(text ?: "").let { text ->

            if (component.style().strike != null) {
                text.setSpan(StrikethroughSpan())
            }

            if (component.style().underline != null) {
                text.setSpan(UnderlineSpan())
            }

            // Highlights are applied after the whole-text spans, so their ranges are layered over
            // them.
            component.highlights?.applyHighlights(text)

            view.text = text
            view.isSingleLine = false
        }

        updateContentDescription()

        val defaultPlan = properties()?.presentation?.defaultPlanVendorId
        // This fires only from the setup call and only when the resolved plan's vendorId equals
        // the presentation's default plan vendor id.
        if (setup && defaultPlan != null && defaultPlan == plan?.vendorId) {
            PLYPresentationViewController.onDefaultPlanLabelDisplayed()
        }
    }

    /**
     * Each highlight that has a range gets a clickable span, then font, color, strike, underline
     * and alignment spans over that same range.
     */
    private fun List<Highlight>.applyHighlights(spannable: Spannable) {
        forEach { highlight ->
            highlight.range?.let { range ->
                spannable.setClickableSpan(highlight, range)
                // A transparent highlight color keeps the text from being tinted when a clickable
                // span is pressed.
                view.highlightColor = Color.parseColor("#00FFFFFF")

                highlight.style().font?.let {
                    spannable.setHighlightFont(it, range)
                }

                highlight.style().color()?.let {
                    spannable.setSpan(
                        ForegroundColorSpan(
                            it.parseColor(Color.BLACK)
                        ),
                        range.start,
                        range.end
                    )
                }

                highlight.style().strike?.let {
                    spannable.setSpan(
                        StrikethroughSpan(),
                        range.start,
                        range.end
                    )
                }

                highlight.style().underline?.let {
                    spannable.setSpan(
                        UnderlineSpan(),
                        range.start,
                        range.end
                    )
                }

                highlight.style().alignment?.let {
                    val alignmentSpan = when (it) {
                        "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                        "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                        else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                    }

                    spannable.setSpan(
                        alignmentSpan,
                        range.start,
                        range.end
                    )
                }
            }

            highlight.action?.let {
                // LinkMovementMethod is what delivers taps to ClickableSpan, so it is installed
                // only when some highlight has an action.
                view.movementMethod = LinkMovementMethod.getInstance()

                if (context.getDeviceType() == "TV") {
                    handleFocusForTv(component)
                    // On TV the label is focusable unless it is fully transparent or focusable is
                    // explicitly false; a null focusable counts as allowed.
                    componentView.isFocusable = component.style().alpha != 0F && component.focusable != false
                    componentView.isFocusableInTouchMode = component.style().alpha != 0F && component.focusable != false
                }
            }
        }
    }

    private fun Spannable.setHighlightFont(font: Font, range: HighlightRange) {
        // The size is truncated to whole dip units, because the true flag means dip, so 14.7
        // becomes 14.
        font.size?.let {
            setSpan(
                AbsoluteSizeSpan(it.toInt(), true),
                range.start,
                range.end
            )
        }

        font.weight?.let {
            // From Android P a TypefaceSpan carries the resolved typeface. Before P only bold and
            // italic become a StyleSpan, and any other weight adds no span.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(
                    TypefaceSpan(
                        FontHelper.getTypeFace(it, view)
                    ),
                    range.start,
                    range.end
                )
            } else {
                (when (it) {
                    "bold" -> Typeface.BOLD
                    "italic" -> Typeface.ITALIC
                    else -> null
                })?.let { it ->
                    setSpan(
                        StyleSpan(it),
                        range.start,
                        range.end
                    )
                }
            }
        }
    }

    /**
     * The span is set even when the highlight has no action, in which case onClick does nothing.
     */
    private fun Spannable.setClickableSpan(highlight: Highlight, range: HighlightRange) {
        setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    highlight.action?.let {
                        fentenoScope.launch { launchAction(it) }
                    }
                }

                // Overriding without calling super keeps the text's own color spans and removes
                // the link underline and background tint.
                override fun updateDrawState(ds: TextPaint) {
                    ds.linkColor = Color.parseColor("#00FFFFFF")
                    ds.bgColor = Color.parseColor("#00FFFFFF")
                    ds.isUnderlineText = false
                }
            },
            range.start,
            range.end
        )
    }

    /**
     * Countdown tags are replaced first, then plan tags, and markdown is parsed in place on the
     * builder only when the presentation enables it.
     */
    private suspend fun computeText(text: String): Spannable {
        var text = text

        text = withCountdown(text)

        // The offer's store id goes to the plan tags only for promotional offers; other offer
        // types receive null.
        val offerStoreId = if (plan?.offerType(offer?.storeOfferId) == PLYOfferType.PROMOTIONAL_OFFER) offer?.storeOfferId else null
        text = fillProductInfo(text, plan, offerStoreId)

        return SpannableStringBuilder(text).let {
            if (properties()?.presentation?.isMarkdownEnabled == true) MarkdownHelper.parse(it, view)
            it
        }
    }

    private fun withCountdown(text: String): String {
        var text = text

        // Each countdown tag kind is parsed in turn. Every parse returns the rewritten text paired
        // with a date, and only the first non-null date is kept.
        CountdownHelper.CountdownTag.entries.forEach {
            val beforeCountdown =
                CountdownHelper.parse(it, countdownDate ?: component.countdownDate, text)
            text = beforeCountdown.first
            if (countdownDate == null) countdownDate = beforeCountdown.second
        }

        return text
    }

    private suspend fun fillProductInfo(text: String?, plan: PLYPlan?, storeOfferId: String?) : String {
        // A null text yields an empty string.
        return text?.let {
            PlanTagHelper.parse(it, plan, storeOfferId)
        } ?: ""
    }

    private fun removeTags(text: String): String {
        return text
            .replace("\\{\\{COUNTDOWN(.*?)\\}\\}".toRegex(), "0")
            .replace("\\{\\{[^}]*\\}\\}".toRegex(), "-")
    }

    /**
     * With no range given, the span covers the whole text. INCLUSIVE_EXCLUSIVE lets text inserted
     * at the start join the span. If the end exceeds the text, the span is clamped to it: with
     * length 10, the range 4 to 15 becomes 4 to 10. If start is also past the end, as with 12,
     * nothing is set and the case is only logged.
     */
    private fun Spannable.setSpan(span: Any, start: Int = 0, end: Int = length) {
        try {
            setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        } catch (e: IndexOutOfBoundsException) {
            // Range exceeds the text, so the span is applied until its end when it starts within the text
            if (start <= length) setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            PLYLogger.d("Unable to apply ${span.javaClass.simpleName} in range $start to $end so we apply until end of text", e)
        }
        catch (e: Throwable) {
            // Any other failure is logged and swallowed, so one bad span does not stop the rest
            // from being applied.
            PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", e)
        }
    }
}
