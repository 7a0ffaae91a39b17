/*
 * Renders a Label component into a PLYTextView whose text is a styled Spannable. setup resolves
 * the plan and offer in a coroutine, then calls updateText, which picks the intro or regular text
 * by offer type and builds it through computeText: personalized tokens, then countdown tags, then
 * plan tags, then optional markdown. updateText then adds whole-text strike and underline spans
 * and per-highlight spans. draw applies color, font, padding and gravity, and rebuilds the text
 * when the component state changed. A one-second countdown loop runs while the label is shown and
 * is cancelled on hide or destroy. The plan, offer and countdownDate fields are shared by all
 * these paths.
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
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import io.fenteno.common.CountdownHelper
import io.fenteno.common.FontHelper
import io.fenteno.common.MarkdownHelper
import io.fenteno.common.PersonalizedTokenHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.getDeviceType
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.Fenteno
import io.fenteno.views.presentation.models.Font
import io.fenteno.views.presentation.models.Highlight
import io.fenteno.views.presentation.models.HighlightRange
import io.fenteno.views.presentation.models.Label
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.views.PLYTextView
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LabelView(override val context: Context, override val component: Label): ChildView<Label>(context, component) {

    override val view: PLYTextView = PLYTextView(context)
    
    /**
     * Holds the ticking loop. startCountdown checks it is still active, so the calls from setup,
     * from the setup coroutine and from onDisplayed never run two loops at once.
     */
    private var countdownJob: Job? = null
    /**
     * The first countdown date resolved by withCountdown. Once set, later parses use it instead of
     * component.countdownDate.
     */
    @VisibleForTesting internal var countdownDate: Date? = null
    /**
     * Null until the setup coroutine resolves it, so text built before then is filled with no
     * plan.
     */
    @VisibleForTesting internal var plan: PLYPlan? = null
    @VisibleForTesting internal var offer: PLYPromoOffer? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticking loop. A later onDisplayed starts a new one through startCountdown.
        countdownJob?.cancel()
    }

    override fun onHidden() {
        super.onHidden()
        countdownJob?.cancel()
    }

    override fun onDisplayed() {
        super.onDisplayed()
        // Restarts the countdown that onHidden cancelled.
        startCountdown()
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        if (isRightToLeft()) {
            view.textDirection = View.TEXT_DIRECTION_RTL
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // Starts ticking right away. The second call after the plan loads does nothing if this
        // loop is still active.
        startCountdown()

        fentenoScope.launch {
            // The first presentation plan entry flagged as default. It supplies the fallback
            // planVendorId and the offerVendorId used below.
            val planVendorId = properties()?.presentation?.plans?.firstOrNull { it.default }
            try {
                // The component's own plan wins. Any failure is logged and leaves plan null, so
                // the label still renders without plan tags.
                plan = component.plan() ?: Fenteno.plan(planVendorId = planVendorId?.planVendorId)
            } catch (e: Throwable) {
                PLYLogger.e("Unable to retrieve plan", e)
                plan = null
            }

            offer = try {
                // Falls back to looking up the default entry's offerVendorId on the resolved plan.
                // The result is null when there is no plan or no offer id.
                component.offer() ?: planVendorId?.offerVendorId?.let {
                    plan?.getPromoOffer(it)
                }
            } catch (e: Throwable) {
                PLYLogger.e("Unable to retrieve offer", e)
                null
            }

            // Passes true so the default-plan callback can fire once the plan is known.
            updateText(true)
            startCountdown()
        }

        // The font is loaded in its own coroutine, so a slow load does not hold up text
        // resolution.
        val fontName = component.style().font?.name
        if (!fontName.isNullOrEmpty()) {
            fentenoScope.launch {
                loadFont(fontName)
            }
        }
    }

    private fun startCountdown() {
        if (!component.hasCountdown()) return
        if (countdownJob?.isActive == true) return

        // Refresh the displayed countdown every second
        countdownJob = fentenoScope.launch(Dispatchers.Default) {
            while (isActive) {
                // Waits before the first tick, so the first refresh comes one second after the
                // loop starts. Each tick hops to Main because it updates the view.
                delay(1000)
                withContext(Dispatchers.Main) {
                    tickCountdown(this@LabelView)
                }
            }
        }
    }

    /**
     * Rebuilds the whole text from the component and the current plan and offer, then replaces the
     * view's text. It suspends because tag parsing may suspend.
     */
    suspend fun updateText(setup: Boolean = false){

        // Local copy so one consistent plan is used across the suspension points below.
        val plan = plan
        val preview = properties()?.presentation?.preview()?.takeIf { it.enabled == true }
        // An enabled preview's offer type wins over the plan's. With neither, the type is NONE.
        val offerType = preview?.offerType() ?: (plan?.offerType(offer?.storeOfferId) ?: PLYOfferType.NONE)

        // Example: introText "Try free" with INTRO_OFFER or PROMOTIONAL_OFFER shows "Try free". A
        // blank introText, or offer type NONE, shows component.text.
        val introText = if (component.introText.isNullOrBlank().not() && (offerType == PLYOfferType.INTRO_OFFER || offerType == PLYOfferType.PROMOTIONAL_OFFER)) {
            component.introText
        } else {
            component.text
        }

        val content = introText?: ""

        val spannable = computeText(content)

        // With default bounds, this span covers the entire text.
        if(component.style().strike != null) {
            spannable.setSpan(StrikethroughSpan())
        }
        if(component.style().underline != null) {
            spannable.setSpan(UnderlineSpan())
        }
        // Highlights are applied after the whole-text spans, so their ranges layer on top.
        applyHighlights(component, spannable)

        view.text = spannable

        view.isSingleLine = false
        this.updateContentDescription()

        if (setup) {
            val defaultPlan = properties()?.presentation?.defaultPlanVendorId
            // Notifies the controller only when the plan resolved at setup is the presentation's
            // default plan.
            if (defaultPlan != null && defaultPlan == plan?.vendorId) {
                PLYPresentationViewController.onDefaultPlanLabelDisplayed()
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun draw() {
        super.draw()
        val style = component.style()

        // In the normal state, color and gravity are reset to black and centered before the style
        // overrides them.
        if (component.state == ComponentState.normal) {
            view.setTextColor(Color.BLACK)
            view.gravity = Gravity.CENTER
        }

        style.color()?.let {
            // Black is the fallback color passed to parseColor.
            view.setTextColor(it.parseColor(Color.BLACK))
        }

        style.font?.size?.let {
            view.textSize = it
        }

        style.font?.weight?.let {
            // API P and later use one typeface helper; older versions use a separate one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                view.typeface = FontHelper.getTypeFace(it, view)
            else
                view.typeface = FontHelper.getTypeFaceBeforeAndroidP(it, view)
        }

        // One padding value is used on all four sides, converted with px and rounded. Zero or
        // negative padding leaves the view's padding unchanged.
        val padding = style.padding ?: component.defaultStyle().padding
        padding?.takeIf { it > 0f }?.let {
            view.setPaddingRelative(it.px().roundToInt(), it.px().roundToInt(), it.px().roundToInt(), it.px().roundToInt())
        }

        val align = style.alignment ?: component.defaultStyle().alignment

        // "natural" maps like "start" and "unnatural" like "end". A null or unknown value centers
        // the text. Every case except "center" also centers vertically.
        when (align) {
            "start" -> view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            "center" -> view.gravity = Gravity.CENTER
            "end" -> view.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            "left" -> view.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            "right" -> view.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            "natural" -> view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            "unnatural" -> view.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            else -> view.gravity = Gravity.CENTER
        }

        // A state change can change which style applies, so the text and its spans are rebuilt.
        if(previousState != null && previousState != component.state) {
            fentenoScope.launch {
                updateText()
            }
        }
    }

    /**
     * A highlight without a range gets no spans, but its action still enables link movement and TV
     * focus.
     */
    private fun applyHighlights(component: Label, spannable: Spannable) {
        component.highlights?.forEach {
            it.range?.let { range ->
                setClickableSpan(spannable, it, range)
                // Fully transparent, so tapping a clickable span shows no selection tint.
                view.highlightColor = Color.parseColor("#00FFFFFF")

                it.style().font?.let { font ->
                    setHighlightFont(font, spannable, range)
                }

                it.style().color()?.let { color ->
                    spannable.setSpan(
                        ForegroundColorSpan(color.parseColor(Color.BLACK)),
                        range.start,
                        range.end
                    )
                }
                it.style().strike?.let {
                    spannable.setSpan(StrikethroughSpan(), range.start, range.end)
                }

                it.style().underline?.let {
                    spannable.setSpan(UnderlineSpan(), range.start, range.end)
                }

                // "right" maps to ALIGN_OPPOSITE and "center" to ALIGN_CENTER. Any other value
                // falls back to ALIGN_NORMAL.
                it.style().alignment?.let { align ->
                    when (align) {
                        "right" -> spannable.setSpan(
                            AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                            range.start,
                            range.end
                        )
                        "center" -> spannable.setSpan(
                            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            range.start,
                            range.end
                        )
                        else -> spannable.setSpan(
                            AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                            range.start,
                            range.end
                        )
                    }
                }
            }

            if (it.action != null) {
                view.movementMethod = LinkMovementMethod.getInstance()
                if (context.getDeviceType() == "TV") {
                    handleFocusForTv(component)
                    // The label is focusable unless its alpha is exactly 0 or focusable is
                    // explicitly false. A null focusable counts as focusable.
                    componentView.isFocusable = component.style().alpha != 0f && component.focusable != false
                    componentView.isFocusableInTouchMode = component.style().alpha != 0f && component.focusable != false
                }
            }
        }
    }

    private fun setHighlightFont(font: Font, spannable: Spannable, range: HighlightRange) {
        font.size?.let {
            // The size is truncated to whole dip, for example 14.7 becomes 14.
            spannable.setSpan(
                AbsoluteSizeSpan(it.toInt(), true),
                range.start,
                range.end
            )
        }
        font.weight?.let { weight ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spannable.setSpan(
                    TypefaceSpan(FontHelper.getTypeFace(weight, view)),
                    range.start,
                    range.end
                )
            } else {
                // Before API P only "bold" and "italic" have an effect. Other weights add no span.
                when (weight) {
                    "bold" -> {
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            range.start,
                            range.end
                        )
                    }
                    "italic" -> {
                        spannable.setSpan(
                            StyleSpan(Typeface.ITALIC),
                            range.start,
                            range.end
                        )
                    }
                }
            }
        }
    }

    /**
     * Makes the range tappable, handing the highlight and this view to the span.
     */
    private fun setClickableSpan(spannable: Spannable, highlight: Highlight, range: HighlightRange) {
        spannable.setSpan(
            HighlightClickableSpan(highlight, this@LabelView),
            range.start,
            range.end
        )
    }

    @VisibleForTesting
    internal suspend fun computeText(text: String): Spannable {
        // Null when no plan is loaded, which selects the else branch below.
        val offerType = plan?.let { plan ->
            plan.offerType(offer?.storeOfferId)
        }

        val ownership = offer?.storeOfferId

        val userContext = userAttributeContext()
        val personalized = PersonalizedTokenHelper.parse(text, userContext)

        val countdownText = withCountdown(personalized)

        val content = countdownText
        // Only a promotional offer passes the store offer id to the plan tag parser. Intro offers
        // and all other cases pass null.
        val planInfo = when (offerType) {
            PLYOfferType.PROMOTIONAL_OFFER -> {
                fillProductInfo(content, plan, ownership)
            }
            PLYOfferType.INTRO_OFFER -> {
                fillProductInfo(content, plan, null)
            }
            else -> {
                fillProductInfo(content, plan, null)
            }
        }

        val spannable = SpannableStringBuilder(planInfo)
        // Markdown is parsed last, on the Spannable, after every tag has been replaced.
        if (properties()?.presentation?.isMarkdownEnabled == true) {
            MarkdownHelper.parse(spannable, view)
        }

        return spannable
    }

    private fun withCountdown(text: String): String {
        // Each countdown tag type is parsed in turn, and each step's output is the next step's
        // input.
        return CountdownHelper.CountdownTag.entries.fold(text) { acc, countdown ->
            val (content, date) = CountdownHelper.parse(
                countdown = countdown,
                date = this.countdownDate ?: component.countdownDate,
                text = acc
            )

            // Stores the date from the first parse while none is stored, even if that date is
            // null. A later parse can then fill it in.
            if (this.countdownDate == null) {
                this.countdownDate = date
            }

            content
        }
    }

    /**
     * Returns an empty string when the text is null or when the parser returns null.
     */
    private suspend fun fillProductInfo(text: String?, plan: PLYPlan?, storeOfferId: String?): String {
        val content = if (text != null) {
            PlanTagHelper.parse(text, plan, storeOfferId)
        } else {
            ""
        }

        return content ?: ""
    }

    private fun userAttributeContext(): Map<String, Map<String, Any>> {
        val userAttributes = try {
            PLYUserDataStorage.userAttributes
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other failure
            // yields an empty attribute map.
            throw cancelled
        } catch (_: Throwable) {
            emptyMap()
        }

        // Attributes are exposed under the "user" key for token parsing.
        return mapOf("user" to userAttributes)
    }

    private fun removeTags(text: String): String {
        return text
            .replace("\\{\\{COUNTDOWN(.*?)\\}\\}".toRegex(), "0")
            .replace("\\{\\{[^}]*\\}\\}".toRegex(), "-")
    }

    /**
     * The default bounds cover the whole text, and the inclusive-exclusive flag extends the span
     * over text inserted at its start.
     */
    private fun Spannable.setSpan(span: Any, start: Int = 0, end: Int = this.length) {
        try {
            this.setSpan(
                span,
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } catch (e: IndexOutOfBoundsException) {
            // Clamps an overlong range to the text end, for example 5..20 on a 12-character text
            // becomes 5..12. If start is past the end, no span is set but the message is still
            // logged.
            if (start <= this.length) this.setSpan(
                span,
                start,
                this.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            PLYLogger.d("Unable to apply ${span::class.java.simpleName} in range $start to $end so we apply until end of text", e)
        } catch (e: Throwable) {
            // Any other failure drops the span and leaves the rest of the text as it is.
            PLYLogger.e("Unable to apply ${span::class.java.simpleName}", e)
        }
    }
}
