/*
 * Shows a round, translucent floating button over its parent and turns touches into three
 * outcomes. While dragging it shows the trash bin. On release over the bin it removes itself and
 * the bin. A release within touch slop of where the drag began opens the debug bottom sheet. Any
 * other release animates it to the nearest side edge and stores that spot in shared preferences,
 * which the init block reads back and clamps into the parent before first showing the view.
 * isDebugEnabled is the state handed to each sheet; the sheet callback and updateDebugState both
 * overwrite it, and only the callback forwards it to onDebugModeChanged.
 */
package io.fenteno.views.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import io.fenteno.R
import kotlin.math.abs

/**
 * Draggable floating button: follows the finger, docks to the nearest side edge on release,
 * is removed when dropped on the trash bin, and opens the debug panel on tap.
 */
@SuppressLint("ViewConstructor")
class DebugFabButton(
    context: Context,
    val trashBin: DebugTrashBin,
    val dataProvider: () -> DebugData,
    initialDebugMode: Boolean,
    val onDebugModeChanged: (Boolean) -> Unit
) : AppCompatImageView(context), View.OnTouchListener {

    /**
     * Seeded from the constructor and passed to every newly opened sheet, so the sheet always
     * starts from the latest known state.
     */
    private var isDebugEnabled: Boolean = initialDebugMode

    // Drag
    private var dX = 0f
    /**
     * Offset between the view's position and the raw finger position at ACTION_DOWN, so the view
     * keeps its grab point instead of jumping under the finger. For example, view.x 100 and rawX
     * 130 give dX -30, so moving the finger to 200 puts the view at 170.
     */
    private var dY = 0f
    /**
     * Position at ACTION_DOWN, which isClick compares against to tell a tap from a drag.
     */
    private var startX = 0f
    private var startY = 0f

    // Layout constants
    private val sizePx = dp(60)
    /**
     * Both are pixels derived from density at construction; at density 2.0 the button is 120 px
     * and the margin 32 px. The margin is the minimum gap kept from the parent's edges when
     * restoring and snapping.
     */
    private val marginPx = dp(16)

    /**
     * True while the last move was inside the bin, so the enter and leave animations start once
     * per crossing rather than on every move event.
     */
    private var isHoveringDelete = false

    /**
     * The stored coordinates are pixels. The -1f read default below means no position has been
     * saved yet.
     */
    private val PREFS_NAME = "fenteno_debug_prefs"
    private val KEY_X = "fab_pos_x"
    private val KEY_Y = "fab_pos_y"

    init {
        setupUI()
        setOnTouchListener(this)

        // Restore the saved position right away if already laid out, otherwise after the next layout pass.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Without a View parent, both sizes fall back to 0.
            val parentHeight = (parent as? View)?.height ?: 0
            val parentWidth = (parent as? View)?.width ?: 0
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedX = prefs.getFloat(KEY_X, -1f)
            val savedY = prefs.getFloat(KEY_Y, -1f)

            // Saved values are clamped to [margin, parent size - button size - margin]. With a
            // 1080 px wide parent, a 120 px button and a 32 px margin, maxX is 928, so a saved x
            // of 1000 becomes 928.
            if (savedX >= 0f && savedY >= 0f) {
                val maxX = (parentWidth - sizePx - marginPx).toFloat()
                val maxY = (parentHeight - sizePx - marginPx).toFloat()
                this.x = savedX.coerceIn(marginPx.toFloat(), maxX)
                this.y = savedY.coerceIn(marginPx.toFloat(), maxY)
            } else {
                // With nothing saved, the button starts in the bottom-right corner, inset by the
                // margin.
                this.x = (parentWidth - sizePx - marginPx).toFloat()
                this.y = (parentHeight - sizePx - marginPx).toFloat()
            }
            // The view stays INVISIBLE until this point so it never appears at its unpositioned
            // spot.
            this.visibility = VISIBLE
        } else {
            // Wait for the next layout pass
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener is removed first so it runs only once; later layout passes will
                    // not reset a position the user has dragged to.
                    v.removeOnLayoutChangeListener(this)
                    val parentHeight = (v.parent as? View)?.height ?: 0
                    val parentWidth = (v.parent as? View)?.width ?: 0
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val savedX = prefs.getFloat(KEY_X, -1f)
                    val savedY = prefs.getFloat(KEY_Y, -1f)

                    if (savedX >= 0f && savedY >= 0f) {
                        val maxX = (parentWidth - sizePx - marginPx).toFloat()
                        val maxY = (parentHeight - sizePx - marginPx).toFloat()
                        v.x = savedX.coerceIn(marginPx.toFloat(), maxX)
                        v.y = savedY.coerceIn(marginPx.toFloat(), maxY)
                    } else {
                        v.x = (parentWidth - sizePx - marginPx).toFloat()
                        v.y = (parentHeight - sizePx - marginPx).toFloat()
                    }
                    v.visibility = VISIBLE
                }
            })
        }
    }

    private fun setupUI() {
        val params = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.NO_GRAVITY // Free positioning instead of standard gravities
        }
        // NO_GRAVITY leaves the view at the parent's origin, so placement comes only from the x
        // and y translations set later.
        layoutParams = params
        visibility = INVISIBLE // Initially hidden until positioned

        // Glass effect with gradient & border.
        val drawables = mutableListOf<Drawable>()

        // Base circle with a light translucent tint
        val base = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#30F4F4F4"))
        }
        drawables.add(base)

        // Glassy highlight overlay (white to transparent to simulate reflection)
        val highlight = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Color.parseColor("#70FFFFFF"),
                Color.TRANSPARENT
            )
        ).apply {
            shape = GradientDrawable.OVAL
        }
        drawables.add(highlight)

        // Glass stroke border
        val stroke = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(1), Color.parseColor("#60888888"))
        }
        drawables.add(stroke)

        // Layer 1 is the highlight. For a 120 px button the insets are 18 px on each side, 6 px on
        // top and 60 px on the bottom, so the highlight covers an 84 by 54 px band in the upper
        // half.
        val layerDrawable = LayerDrawable(drawables.toTypedArray()).apply {
            val insetH = (sizePx * 0.15f).toInt()
            val insetTop = (sizePx * 0.05f).toInt()
            val insetBottom = (sizePx * 0.50f).toInt()
            setLayerInset(1, insetH, insetTop, insetH, insetBottom)
        }
        background = layerDrawable

        setImageResource(R.drawable.ply_logo)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        elevation = 20f
        // The outline follows the oval background, so the elevation shadow is circular.
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    // ================================================================
    // TOUCH HANDLING — drag + tap detection
    // ================================================================

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Raw coordinates are screen-relative and stay stable while the view itself moves. They
        // drive both the drag offset and the bin collision check.
        val rawX = event.rawX
        val rawY = event.rawY

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dX = view.x - rawX
                dY = view.y - rawY
                startX = view.x
                startY = view.y
                trashBin.show()
                view.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                // Returning true on DOWN is what makes the later MOVE and UP events arrive here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                view.x = rawX + dX
                view.y = rawY + dY

                // The finger position, not the button's, decides whether the bin is hit.
                if (trashBin.checkCollision(rawX, rawY)) {
                    trashBin.activate()
                    if (!isHoveringDelete) {
                        // Entering the delete zone
                        view.animate()
                            .alpha(0.5f)
                            .scaleX(0.6f).scaleY(0.6f)
                            .setDuration(200)
                            .start()
                        isHoveringDelete = true
                    }
                } else {
                    trashBin.deactivate()
                    if (isHoveringDelete) {
                        // Leaving the delete zone
                        view.animate()
                            .alpha(1.0f)
                            .scaleX(0.92f).scaleY(0.92f)
                            .setDuration(200)
                            .start()
                        isHoveringDelete = false
                    }
                }
                return true
            }
            // CANCEL ends a drag like UP does but can never count as a tap.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isHoveringDelete) {
                    // Delete!
                    performDeleteAnimation(view)
                } else {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    // A tap leaves the button where it is and saves nothing. Only snapToEdge
                    // writes the stored position.
                    if (event.action == MotionEvent.ACTION_UP && isClick(view.x, view.y)) {
                        openBottomSheet()
                    } else {
                        snapToEdge(view)
                    }
                }
                // The bin is hidden and the hover flag cleared on every outcome, so the next
                // gesture starts fresh.
                trashBin.hide()
                isHoveringDelete = false
                return true
            }
        }
        // Other actions, such as extra pointers, are left unhandled.
        return false
    }

    /**
     * Both views are removed only after the 300 ms shrink finishes, while the bin shrinks
     * alongside. The saved position is kept.
     */
    private fun performDeleteAnimation(view: View) {
        view.animate()
            .scaleX(0f).scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                (view.parent as? ViewGroup)?.removeView(view)
                (trashBin.parent as? ViewGroup)?.removeView(trashBin)
            }
            .start()

        // Shrink the trash bin down too
        trashBin.animate().scaleX(0f).scaleY(0f).setDuration(300).start()
    }

    // ================================================================
    // SNAP TO EDGE — docks to the nearest side edge
    // ================================================================

    private fun snapToEdge(view: View) {
        // The side is chosen by comparing the view's center with half the parent width. In a 1080
        // px parent, a 120 px view at x 400 has its center at 460 and goes to 32. At x 500 its
        // center is 560, so it goes to 1080 - 120 - 32 = 928.
        val parentWidth = getParentWidth()
        val viewCenter = view.x + view.width / 2
        val targetX = if (viewCenter < parentWidth / 2) {
            marginPx.toFloat()
        } else {
            (parentWidth - view.width - marginPx).toFloat()
        }
        // y is kept but clamped into the margins. If the parent is too small, the lower bound
        // check runs last and wins.
        var targetY = view.y
        val parentHeight = getParentHeight()
        if (targetY < marginPx) targetY = marginPx.toFloat()
        if (targetY > parentHeight - view.height - marginPx) {
            targetY = (parentHeight - view.height - marginPx).toFloat()
        }

        // Save position
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_X, targetX)
            .putFloat(KEY_Y, targetY)
            .apply()

        // The target is saved before the animation starts, so the stored value is the final docked
        // position rather than an in-between frame.
        view.animate()
            .x(targetX)
            .y(targetY)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    // ================================================================
    // OPEN BOTTOM SHEET
    // ================================================================

    private fun openBottomSheet() {
        // If the context is not a FragmentActivity, a tap does nothing.
        val activity = context as? FragmentActivity ?: return

        val sheet = DebugBottomSheet()
        // dataProvider is called on each opening, so the sheet shows data current at tap time.
        sheet.setup(dataProvider(), isDebugEnabled) { newState ->
            isDebugEnabled = newState
            onDebugModeChanged(newState)
        }
        sheet.show(activity.supportFragmentManager, "PLYDebugSheet")
    }

    /**
     * This only changes what the next sheet opens with; it does not call onDebugModeChanged.
     */
    fun updateDebugState(isEnabled: Boolean) {
        this.isDebugEnabled = isEnabled
    }

    // ================================================================
    // HELPERS
    // ================================================================

    private fun isClick(cx: Float, cy: Float): Boolean {
        // The slop is in pixels, and both axes must move less than it for the release to count as
        // a tap.
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        return abs(cx - startX) < touchSlop && abs(cy - startY) < touchSlop
    }

    /**
     * Both return 0 when the parent is not a View.
     */
    private fun getParentWidth(): Int = (parent as? View)?.width ?: 0
    private fun getParentHeight(): Int = (parent as? View)?.height ?: 0

    /**
     * The result is truncated toward zero, so 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
