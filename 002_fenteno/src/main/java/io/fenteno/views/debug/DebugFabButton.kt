/*
 * A floating debug button that can be dragged around the screen. After the parent has a size, it
 * restores its saved position. While it is dragged it follows the finger. On release there are
 * three outcomes: a tap opens a debug bottom sheet, a drag snaps it to the nearer side edge and
 * saves that spot, and a drop on the trash bin removes both views. The touch handler drives the
 * shared DebugTrashBin through show, activate, deactivate and hide. The debug flag is passed into
 * the sheet, updated by the sheet's callback or by updateDebugState, and reported outward through
 * onDebugModeChanged.
 */
package io.fenteno.views.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import io.fenteno.R

@SuppressLint("ViewConstructor")
class DebugFabButton(
    context: Context,
    val trashBin: DebugTrashBin,
    val dataProvider: () -> DebugData,
    initialDebugMode: Boolean,
    val onDebugModeChanged: (Boolean) -> Unit
) : AppCompatImageView(context), View.OnTouchListener {

    /**
     * Value handed to each new sheet; kept current by the sheet callback and by updateDebugState.
     */
    private var isDebugEnabled = initialDebugMode

    /**
     * Offset from the finger's raw screen position to the view's top-left, taken at ACTION_DOWN,
     * so the grab point stays under the finger (x=100, rawX=130 gives dX=-30; finger at 200 puts
     * the view at 170).
     */
    private var dX = 0f; private var dY = 0f
    /**
     * Position at touch down; isClick measures the release position against it.
     */
    private var startX = 0f; private var startY = 0f

    private val sizePx = dp(60)
    private val marginPx = dp(16)

    /**
     * Lets the absorb and restore animations run once per enter or leave instead of on every move
     * event, and decides on release whether to delete.
     */
    private var isHoveringDelete = false

    // --- Persistidor de Posición ---
    private val PREFS_NAME = "fenteno_debug_prefs"
    /**
     * Reads default to -1 to mean "never saved", since every stored position is clamped or snapped
     * to at least marginPx.
     */
    private val KEY_X = "fab_pos_x"
    private val KEY_Y = "fab_pos_y"

    init {
        setupUI()
        setOnTouchListener(this)

        // Esperamos al layout para tener las dimensiones reales del padre
        if (isLaidOut && !isLayoutRequested) {
            // El padre ya existe y tiene tamaño, podemos restaurar ya.
            val parentHeight = (parent as? View)?.height ?: 0
            val parentWidth = (parent as? View)?.width ?: 0
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedX = prefs.getFloat(KEY_X, -1f)
            val savedY = prefs.getFloat(KEY_Y, -1f)

            // Saved values are clamped to [margin, parent - size - margin] so a spot saved on a
            // bigger parent stays visible; with nothing saved the button goes to the bottom-right
            // corner.
            if (savedX >= 0 && savedY >= 0) {
                val maxX = (parentWidth - sizePx - marginPx).toFloat()
                val maxY = (parentHeight - sizePx - marginPx).toFloat()
                x = savedX.coerceIn(marginPx.toFloat(), maxX)
                y = savedY.coerceIn(marginPx.toFloat(), maxY)
            } else {
                x = (parentWidth - sizePx - marginPx).toFloat()
                y = (parentHeight - sizePx - marginPx).toFloat()
            }
            // Shown only here, because setupUI starts it INVISIBLE so it is not seen at 0,0 before
            // positioning.
            visibility = VISIBLE
        } else {
            // El padre aún no tiene tamaño, esperamos al primer layout
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    // Unregistered first so only the first layout restores the position and later
                    // layouts cannot pull a dragged button back.
                    v.removeOnLayoutChangeListener(this)
                    // Ahora sí tenemos dimensiones válidas
                    val parentHeight = (v.parent as? View)?.height ?: 0
                    val parentWidth = (v.parent as? View)?.width ?: 0
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val savedX = prefs.getFloat(KEY_X, -1f)
                    val savedY = prefs.getFloat(KEY_Y, -1f)

                    if (savedX >= 0 && savedY >= 0) {
                        val maxX = (parentWidth - sizePx - marginPx).toFloat()
                        val maxY = (parentHeight - sizePx - marginPx).toFloat()
                        v.x = savedX.coerceIn(marginPx.toFloat(), maxX)
                        v.y = savedY.coerceIn(marginPx.toFloat(), maxY)
                    } else {
                        // E.g. parent 1080 px wide at density 3: size 180, margin 48, so x = 1080
                        // - 180 - 48 = 852.
                        v.x = (parentWidth - sizePx - marginPx).toFloat()
                        v.y = (parentHeight - sizePx - marginPx).toFloat()
                    }
                    v.visibility = VISIBLE
                }
            })
        }
    }

    private fun setupUI() {
        // With NO_GRAVITY the FrameLayout places it at top-left, and x/y translation alone sets
        // where it appears.
        val params = FrameLayout.LayoutParams(sizePx, sizePx)
        params.gravity = Gravity.NO_GRAVITY // Importante para posicionamiento manual
        layoutParams = params

        visibility = INVISIBLE // Ocultamos hasta calcular posición

        // --- Estilo Glassmorphism ---
        // 1. Relleno (Glass semitransparente)
        val bodyShape = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#30F4F4F4"))
        }
        // 2. Brillo (Gradiente sutil)
        val highlightShape = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#70FFFFFF"), Color.TRANSPARENT)
        ).apply {
            shape = GradientDrawable.OVAL
        }
        // 3. Borde (Sutil)
        val strokeShape = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(1), Color.parseColor("#60888888"))
        }

        val layered = LayerDrawable(arrayOf(bodyShape, highlightShape, strokeShape))

        // Ajustes de capa para simular volumen de vidrio
        // Convertir a Int para setLayerInset
        val inset = (sizePx * 0.15f).toInt()
        val highlightPadding = (sizePx * 0.05f).toInt()
        val strokePadding = (sizePx * 0.5f).toInt() // El brillo ocupa solo la mitad superior
        // Only layer 1, the highlight, is inset: 15% on each side, 5% at top and 50% at bottom, so
        // it covers the upper half; at sizePx 180 that is 27, 9, 27, 90.
        layered.setLayerInset(1, inset, highlightPadding, inset, strokePadding)

        background = layered

        // --- Logo ---
        setImageResource(R.drawable.ply_logo)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // Together with the BACKGROUND outline below, the elevation shadow takes the oval shape
        // rather than a square.
        elevation = 20f
        // Outline según el fondo para que la sombra siga la forma circular
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Returns true for down, move, up and cancel so the view keeps receiving the gesture; any
     * other action returns false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val rawX = event.rawX
        val rawY = event.rawY

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the view itself moves; view-relative
                // coordinates would shift with every move.
                dX = v.x - rawX; dY = v.y - rawY
                startX = v.x; startY = v.y

                trashBin.show()
                // Feedback táctil y escala
                v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Movimiento directo
                val newX = rawX + dX
                val newY = rawY + dY
                v.x = newX
                v.y = newY

                // --- LÓGICA DE COLISIÓN ---
                // Detectamos si el cursor está sobre la papelera
                if (trashBin.checkCollision(rawX, rawY)) {
                    trashBin.activate() // Animar papelera

                    // The collision test uses the finger's raw position, not the button's bounds;
                    // activate is still called on every move while over the bin.
                    if (!isHoveringDelete) {
                        isHoveringDelete = true
                        // Efecto visual de "absorción"
                        v.animate().alpha(0.5f).scaleX(0.6f).scaleY(0.6f).setDuration(200).start()
                    }
                } else {
                    trashBin.deactivate()

                    // Leaving the bin restores the 0.92 pressed scale, not 1, since the finger is
                    // still down.
                    if (isHoveringDelete) {
                        isHoveringDelete = false
                        // Volver a la normalidad
                        v.animate().alpha(1.0f).scaleX(0.92f).scaleY(0.92f).setDuration(200).start()
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A CANCEL over the bin still deletes; off the bin it never opens the sheet and
                // always snaps.
                if (isHoveringDelete) {
                    // SI SE SOLTÓ SOBRE LA BASURA -> BORRAR
                    performDeleteAnimation(v)
                } else {
                    // SI NO, COMPORTAMIENTO NORMAL
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()

                    // Click vs Drag
                    if (event.action == MotionEvent.ACTION_UP && isClick(v.x, v.y)) {
                        openBottomSheet()
                    } else {
                        snapToEdge(v)
                    }
                }

                trashBin.hide() // Esconder papelera
                isHoveringDelete = false
                return true
            }
        }
        return false
    }

    /**
     * Shrinks and fades the button over 300 ms, then detaches the button and the trash bin from
     * their parents while the bin shrinks in parallel; no position is saved on this path.
     */
    private fun performDeleteAnimation(v: View) {
        // Animación de "Agujero Negro" chupando el botón
        v.animate()
            .scaleX(0f).scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                // Quitar del parent
                (v.parent as? ViewGroup)?.removeView(v)
                (trashBin.parent as? ViewGroup)?.removeView(trashBin)
            }
            .start()

        // La papelera se cierra también
        trashBin.animate().scaleX(0f).scaleY(0f).setDuration(300).start()
    }

    /**
     * Picks the side by the view's center and clamps y into the margins. E.g. parent 1080, width
     * 180, x=300: center 390 < 540, so target x is the margin. The target, not the current spot,
     * is saved, so a later restore lands where the snap ends.
     */
    private fun snapToEdge(v: View) {
        val parentWidth = getParentWidth()
        val viewCenter = v.x + v.width / 2

        val targetX = if (viewCenter < parentWidth / 2) marginPx.toFloat()
        else (parentWidth - v.width - marginPx).toFloat()

        var targetY = v.y
        val parentHeight = getParentHeight()
        if (targetY < marginPx) targetY = marginPx.toFloat()
        if (targetY > parentHeight - v.height - marginPx) targetY = (parentHeight - v.height - marginPx).toFloat()

        // Guardar posición
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putFloat(KEY_X, targetX)
            .putFloat(KEY_Y, targetY)
            .apply()

        // Animación suave hacia el borde
        v.animate()
            .x(targetX)
            .y(targetY)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun openBottomSheet() {
        // Returns without opening anything if the context is not a FragmentActivity.
        val activity = context as? FragmentActivity ?: return
        val sheet = DebugBottomSheet()
        // dataProvider is called at open time so each sheet gets a fresh snapshot.
        sheet.setup(dataProvider(), isDebugEnabled) { newState ->
            isDebugEnabled = newState
            onDebugModeChanged(newState)
        }
        sheet.show(activity.supportFragmentManager, "PLYDebugSheet")
    }

    /**
     * Updates the local flag without calling onDebugModeChanged, for changes made from outside.
     */
    fun updateDebugState(isEnabled: Boolean) { isDebugEnabled = isEnabled }
    private fun getParentWidth() = (parent as? View)?.width ?: 0
    private fun getParentHeight() = (parent as? View)?.height ?: 0
    /**
     * Truncates toward zero, e.g. 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
    /**
     * A tap only if the view moved strictly less than the system touch slop on both axes since
     * ACTION_DOWN.
     */
    private fun isClick(cx: Float, cy: Float): Boolean {
        val slop = android.view.ViewConfiguration.get(context).scaledTouchSlop
        return kotlin.math.abs(cx - startX) < slop && kotlin.math.abs(cy - startY) < slop
    }
}
