/*
 * Helpers for building native views from presentation components and for handling dates. Size
 * strings from a component's style become pixel values in one of three ways: as a plain number of
 * dp, as a percentage of the parent, or as a MATCH_* constant. getComponentView maps each
 * Component model to its view class, applies the properties, then calls setup. The date helpers
 * share fentenoDateFormat, a GMT "yyyy-MM-dd'T'HH:mm:ss" pattern, and toEpoch, which parses that
 * same string shape. PLYManager.storage.timeDrift shifts server-based times so that a wrong device
 * clock matters less.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentTransaction
import io.fenteno.R
import io.fenteno.ext.Direction
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.children.ImageView
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.children.LoaderView
import io.fenteno.views.presentation.children.LottieView
import io.fenteno.views.presentation.children.SeparatorView
import io.fenteno.views.presentation.children.SpaceView
import io.fenteno.views.presentation.children.VideoView
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.containers.FrameView
import io.fenteno.views.presentation.containers.HStackView
import io.fenteno.views.presentation.containers.ScrollContainerView
import io.fenteno.views.presentation.containers.StackView
import io.fenteno.views.presentation.containers.VStackView
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.HStack
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.Loader
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Spacer
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.models.VStack
import io.fenteno.views.presentation.models.Video
import io.fenteno.views.presentation.models.contains
import io.fenteno.views.presentation.views.DebouncedOnClickListener
import io.fenteno.views.presentation.views.FentenoView
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Converts dp to pixels using the system display density and rounds to the nearest pixel. For
 * example, 3 dp at density 2.625 gives 7.875, which becomes 8.
 */
internal fun Int.px(): Int {
    return (this * Resources.getSystem().displayMetrics.density).roundToInt()
}

/**
 * Float variant of px with no rounding, so callers round it themselves, as setMargins and
 * applySystemBarInsetsAsPadding do.
 */
internal fun Float.px(): Float {
    return this * Resources.getSystem().displayMetrics.density
}

/**
 * Passing false for attachToRoot means the parent's layout params apply, but the caller still has
 * to add the view itself.
 */
internal fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

/**
 * Null, empty or unparsable input, including any exception from Color.parseColor, yields defColor.
 * The default is transparent.
 */
internal fun String?.parseColor(defColor: Int = Color.TRANSPARENT): Int {
    if (this.isNullOrEmpty()) return defColor
    return try {
        // A leading '#' is added when missing, so "FF0000" and "#FF0000" both parse.
        val formattedColor = trim().let { s -> if (s.startsWith("#")) s else "#$s" }
            .let { withHash ->
                when (withHash.length) {
                    // A nine-character string is read as #RRGGBBAA and reordered into Android's
                    // #AARRGGBB form.
                    9 -> withHash.putAlphaHexInFront()
                    else -> withHash
                }
            }
        Color.parseColor(formattedColor)
    } catch (e: Exception) {
        defColor
    }
}

internal fun String.putAlphaHexInFront(): String {
    val str = trim()
    if (str.length == 9) {
        // The last two characters, the alpha, move to the front. For example, "#FF000080" becomes
        // "#80FF0000". Any other length is returned trimmed but otherwise unchanged.
        return "#" + str.substring(7) + str.substring(1..6)
    }
    return str
}

/**
 * Resolves a style width to a layout-params value. Null gives defaultWidth, and "N%" is taken from
 * the parent's content width. Any other string is read as whole dp, and a string that is not an
 * integer falls back to defaultWidth.
 */
internal fun View.computeWidth(width: String?, defaultWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT, defaultParentWidth: Int? = null) =
    when {
        width == null -> defaultWidth
        width.contains("%") -> {
            // Only the text before '%' is parsed, as an integer, so "50%" gives 0.5. A value such
            // as "12.5%" does not parse and counts as 0.
            val widthPercent = width.substring(0, width.indexOf("%")).toIntOrNull()?.let { it / 100.0f } ?: 0f
            val parentView = parent as View?
            val parentWidth = (parentView?.measuredWidth ?: defaultParentWidth ?: 0) - (parentView?.paddingStart ?: 0) - (parentView?.paddingEnd ?: 0)
            when {
                // Exactly 100% becomes a match constant rather than a pixel count, so it still
                // holds when the parent has not been measured yet. Inside a ConstraintLayout,
                // MATCH_CONSTRAINT is used instead of MATCH_PARENT.
                widthPercent == 1.0f -> when (parentView) {
                    is ConstraintLayout -> ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                    else -> ViewGroup.LayoutParams.MATCH_PARENT
                }
                // A percentage below 100% only becomes pixels after the parent has a positive
                // content width. Before that, defaultWidth is used.
                parentWidth > 0 -> (parentWidth * widthPercent).roundToInt()
                else -> defaultWidth
            }
        }
        else -> width.toIntOrNull()?.px() ?: defaultWidth
    }

/**
 * Vertical mirror of computeWidth. It uses measured height and top and bottom padding and follows
 * the same null, percentage and dp rules.
 */
internal fun View.computeHeight(height: String?, defaultHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT, defaultParentHeight: Int? = null) =
    when {
        height == null -> defaultHeight
        height.contains("%") -> {
            val heightPercent = height.substring(0, height.indexOf("%")).toIntOrNull()?.let { it / 100.0f } ?: 0f
            val parentView = parent as View?
            val parentHeight = (parentView?.measuredHeight ?: defaultParentHeight ?: 0) - (parentView?.paddingTop ?: 0) - (parentView?.paddingBottom ?: 0)
            when {
                heightPercent == 1.0f -> when (parentView) {
                    is ConstraintLayout -> ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                    else -> ViewGroup.LayoutParams.MATCH_PARENT
                }
                parentHeight > 0 -> (parentHeight * heightPercent).roundToInt()
                else -> defaultHeight
            }
        }
        else -> height.toIntOrNull()?.px() ?: defaultHeight
    }

/**
 * Returns null for component types with no matching view; in that case neither setProperties nor
 * setup runs.
 */
internal fun ViewGroup.getComponentView(component: Component, properties: PresentationProperties?): FentenoView<out Component>? {
    val view = when (component) {
        is Spacer -> SpaceView(context, component)
        is Separator -> SeparatorView(context, component)
        is Stack -> {
            // The presentation version comes from the given properties, or else from the current
            // view controller's properties, and defaults to 1. Only version 2 uses the dedicated
            // horizontal and vertical stack views. Every other version, and any other Stack, uses
            // StackView.
            val version = (properties ?: PLYPresentationViewController.current)?.presentation?.version ?: 1
            when {
                version == 2 && component is HStack -> HStackView(context, component)
                version == 2 && component is VStack -> VStackView(context, component)
                else -> StackView(context, component)
            }
        }
        is Frame -> FrameView(context, component)
        is Scroll -> ScrollContainerView(context, component.direction ?: Direction.vertical, component)
        is Label -> LabelView(context, component)
        is Image -> ImageView(context, component)
        is Lottie -> LottieView(context, component)
        is Video -> VideoView(context, component)
        is Loader -> LoaderView(context, component)
        is Carousel -> CarouselView(context, component)
        else -> null
    }
    // Properties are set before setup, so setup can already read them when it attaches to this
    // parent.
    view?.setProperties(properties)
    view?.setup(this)
    return view
}

/**
 * Converts a JSONObject into Kotlin maps and lists recursively. Nested objects become maps, arrays
 * become lists, and JSONObject.NULL becomes null.
 */
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = get(it)) {
        is JSONArray -> {
            // The array is rebuilt as an object keyed by its index strings so that toMap can
            // convert nested elements. Only the values are kept afterwards, as a list.
            val map = (0 until value.length()).associate { Pair(it.toString(), value.get(it)) }
            JSONObject(map).toMap().values.toList()
        }
        is JSONObject -> value.toMap()
        JSONObject.NULL -> null
        else -> value
    }
}

internal fun isRightToLeft(): Boolean {
    // Direction comes from the locale set on PLYManager, not from the device configuration.
    return TextUtils.getLayoutDirectionFromLocale(PLYManager.locale) == View.LAYOUT_DIRECTION_RTL
}

internal fun List<String>.toJson(): String {
    // Any encoding failure is caught, and the fallback is the empty JSON array "[]".
    val result = runCatching {
        PLYJsonProvider.json.encodeToString(this)
    }.getOrNull()
    if (result != null)
        return result
    else return "[]"
}

/**
 * Unlike computeHeight, this returns 0 for null, for zero or negative numbers, for unparsable
 * strings and for a percentage when parentHeight is not positive. Positive integers are treated as
 * dp, and "25%" of a parentHeight of 800 gives 200.
 */
internal fun View.getProperDimensions(size: String?, parentHeight: Int): Int {
    when {
        size == null -> return 0
        size.toIntOrNull() != null -> {
            size.toIntOrNull()?.let{
                if (it > 0) return it.px()
            }
        }
        size.contains("%") -> {
            val sizePercent = size.substring(0, size.indexOf("%")).toIntOrNull()?.let { it / 100.0f } ?: 0f
            if (parentHeight > 0) return (parentHeight * sizePercent).roundToInt()
        }
    }
    return 0
}

internal fun getCurrentTimestamp(currentDate: String? = null): Long{
    // A currentDate string that toEpoch cannot parse falls back to the device clock.
    return if (currentDate != null) currentDate.toEpoch() ?: System.currentTimeMillis()
    else System.currentTimeMillis()
}

internal fun getCurrentDate(): String{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Produces the same "yyyy-MM-ddTHH:mm:ssZ" UTC shape as fentenoDateFormat on older
        // APIs.
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC)
            .format(Instant.now())
    } else {
        // Before API 26, the GMT format from fentenoDateFormat is used. On API 24 and 25 its 'X'
        // pattern writes "Z" for UTC.
        Date().toISO8601()
    }
}

/**
 * Returns null when currentDate does not parse. Otherwise it adds the stored drift, so a time
 * drift of 5000 moves the epoch 5 seconds later.
 */
internal fun getCurrentTimestampWithTolerance(currentDate: String): Long?{
    return currentDate.toEpoch()?.let {  currentEpoch ->
        currentEpoch + PLYManager.storage.timeDrift
    }
}

internal fun getCurrentDateWithTolerance(currentDate: String): String?{
    // Same as getCurrentTimestampWithTolerance, but formatted back to the fentenoDateFormat string
    // shape.
    return getCurrentTimestampWithTolerance(currentDate)?.let { timestamp ->
        Date(timestamp).toISO8601()
    }
}

/**
 * Converts an HTTP-style GMT date, as in the example on the next line, into the fentenoDateFormat
 * shape. On any parse error it logs and returns null.
 */
internal fun String.toFormattedDate(): String? {
    return try {
        val serverDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US) // "Wed, 12 Feb 2025 06:03:51 GMT"
        serverDateFormat.timeZone = TimeZone.getTimeZone("GMT") // Server dates are in GMT

        val date = serverDateFormat.parse(this)
        date?.let {
            fentenoDateFormat().format(it)
        }
    } catch (e: Exception) {
        PLYLogger.log("Error parsing header date: $this", e)
        null
    }
}

internal fun Date.toISO8601(): String {
    return try {
        // Formats in GMT; on any exception, it returns the empty string.
        fentenoDateFormat().format(this)
    } catch (e: Exception) {
        ""
    }
}

/**
 * Parses with fentenoDateFormat and logs and returns null on failure, so the caller has to handle
 * null.
 */
internal fun String.toDate(): Date? {
    return try {
        fentenoDateFormat().parse(this)
    } catch (e: Exception) {
        PLYLogger.log("Error parsing date: $this", e)
        null
    }
}

internal fun Long.intervalInSecondsSinceNow(): Long {
    val current = getCurrentTimestamp()
    // The result is the absolute value, so past and future timestamps give the same number.
    // Integer division truncates, so 5999 ms gives 5.
    return kotlin.math.abs((current - this) / 1000L)
}

internal fun Long.intervalInHoursSinceNow(): Long {
    val current = getCurrentTimestamp()
    // Truncates to whole hours, so 7,199,999 ms (just under 2 hours) gives 1.
    return kotlin.math.abs((current - this) / 1000L / 3600L)
}

internal fun String.toEpoch(): Long? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            // On API 26 and above, strict ISO-8601 instant parsing requires a zone such as "Z".
            Instant.parse(this).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    } else {
        try {
            // Below API 26, the GMT SimpleDateFormat is used instead. Any failure on either path
            // gives null.
            fentenoDateFormat().parse(this)?.time
        } catch (e : Exception) {
            null
        }
    }
}

/**
 * Returns a new formatter on each call, so no SimpleDateFormat instance is shared between callers
 * or threads.
 */
internal fun fentenoDateFormat(): SimpleDateFormat{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 up, 'X' parses and prints an ISO zone such as "Z" or "+01". Older APIs match
        // only a literal 'Z'; in both cases the zone is GMT.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
    } else {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    }.apply { timeZone = TimeZone.getTimeZone("GMT") }

}

internal fun Date.isSameDay(other: Date): Boolean {
    // Both calendars use the device's default time zone, so "same day" means the local calendar
    // day, not a GMT day.
    val calendar1 = Calendar.getInstance().apply { time = this@isSameDay }
    val calendar2 = Calendar.getInstance().apply { time = other }

    return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
}

internal fun Date.isYesterday(): Boolean {
    val currentDate = Calendar.getInstance()
    val givenDate = Calendar.getInstance()

    currentDate.time = Date()
    givenDate.time = this

    // Calendar.add rolls the year as well. For example, 1 January minus one day becomes 31
    // December of the previous year, so the YEAR and DAY_OF_YEAR check still works.
    currentDate.add(Calendar.DAY_OF_YEAR, -1) // Subtract one day

    return currentDate.get(Calendar.YEAR) == givenDate.get(Calendar.YEAR) &&
            currentDate.get(Calendar.DAY_OF_YEAR) == givenDate.get(Calendar.DAY_OF_YEAR)
}

/**
 *  Return the difference between server time and local time when it exceeds the tolerance, 0 otherwise
 */
internal fun String?.getTimeDrift(localDate: String?, tolerance: Long?): Long{
    // A null server date, or a date string on either side that does not parse, gives 0.
    return if (this == null) 0L
    else {
        val serverEpoch = this.toEpoch() ?: return 0L
        val localEpoch = localDate?.toEpoch() ?: return 0L
        (serverEpoch - localEpoch).let {
            // For example, server 10:00:05, local 10:00:00 and a tolerance of 3000 ms give a
            // difference of 5000, which is returned. A null tolerance always gives 0, and a drift
            // exactly equal to the tolerance also gives 0.
            if (tolerance != null && abs(it) > tolerance) it
            else 0L
        }
    }
}

internal fun View.onClick(debounceDuration: Long = 100L, action: (View) -> Unit) {
    // Clicks are debounced for debounceDuration milliseconds, 100 by default. Haptic feedback
    // plays on the view before the action runs.
    setOnClickListener(DebouncedOnClickListener(debounceDuration) {
        this@onClick.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        action(it)
    })
}

internal fun getAndroidVersion(): Int = Build.VERSION.SDK_INT

internal fun ViewGroup.MarginLayoutParams.setMargins(component: Component){
    // Style margins are in dp and are converted to rounded pixels; missing values become 0.
    topMargin = component.style().marginTop?.px()?.roundToInt() ?: 0
    bottomMargin = component.style().marginBottom?.px()?.roundToInt() ?: 0
    // Left and right go to start and end, so in right-to-left layouts they swap sides.
    marginStart = component.style().marginLeft?.px()?.roundToInt() ?: 0
    marginEnd = component.style().marginRight?.px()?.roundToInt() ?: 0
}

/**
 * The four animations are enter, exit, popEnter and popExit. Returns the same transaction so calls
 * can be chained.
 */
internal fun FragmentTransaction.setTransitionAnimation(transitionType: PLYTransitionType?, drawerToDrawer: Boolean = false): FragmentTransaction{
    return this.apply {
        // A drawer-to-drawer change always cross-fades, whatever the transitionType.
        if (drawerToDrawer)
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
        else when (transitionType) {
            PLYTransitionType.PUSH ->
                setCustomAnimations(R.anim.ply_slide_from_right, R.anim.ply_slide_out_to_left, R.anim.ply_slide_from_left, R.anim.ply_slide_out_to_right)
            // Drawer, modal and fullscreen slide in from the bottom when entering and slide out to
            // the bottom when popped.
            PLYTransitionType.DRAWER,
            PLYTransitionType.MODAL,
            PLYTransitionType.FULLSCREEN ->
                setCustomAnimations(R.anim.ply_slide_from_bottom, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.ply_slide_out_bottom)
            else -> setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
        }
    }
}

/**
 * Safe area 1 adds the system-bar top inset to the top padding, and safe area 2 adds the bottom
 * inset to the bottom padding. When the component has neither, no listener is installed.
 */
internal fun View.applySystemBarInsetsAsPadding(component: Component) {
    val safeAreas = component.safeAreas()
    if (!safeAreas.contains(1) && !safeAreas.contains(2)) {
        return // No insets to apply
    }

    // Padding is recomputed from the component's style on every insets dispatch, not added to the
    // view's current padding. This way, repeated dispatches do not build up extra padding.
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        // Get current padding from component
        val paddingTop = component.style().paddingTop ?: 0f
        val paddingBottom = component.style().paddingBottom ?: 0f
        val paddingLeft = component.style().paddingLeft ?: 0f
        val paddingRight = component.style().paddingRight ?: 0f

        // Get system bar insets
        val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val statusBarHeight = sysBars.top
        val navigationBarHeight = sysBars.bottom

        // Determine final padding
        val systemTopPadding = if (safeAreas.contains(1)) statusBarHeight else 0
        val systemBottomPadding = if (safeAreas.contains(2)) navigationBarHeight else 0

        // Apply combined padding
        this@applySystemBarInsetsAsPadding.setPadding(
            paddingLeft.px().roundToInt(),
            paddingTop.px().roundToInt() + systemTopPadding,
            paddingRight.px().roundToInt(),
            paddingBottom.px().roundToInt() + systemBottomPadding
        )

        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Asks for an insets pass so the listener runs even if the view was already attached.
    requestApplyInsets()
}
