/*
 * Draws a centered row of dots for a paged RecyclerView and highlights the dot of the current
 * page. setRecyclerView attaches a scroll listener. When scrolling settles, the snap helper's
 * centered view gives an adapter position, which becomes currentItem (mirrored for right-to-left).
 * Setting currentItem redraws the view. setPageCount sets how many dots are drawn and resets the
 * selection. Outside the layout editor nothing is drawn until a RecyclerView is set, and in
 * infinite mode the listener never moves the selection.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import kotlin.math.min

class PagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val unselectedPaint = Paint().apply {
        color = 0xffcccccc.toInt()
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    private val selectedPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    /**
     * Set in onMeasure and used by drawDots as the radius, the diameter and the gap, so the dots
     * have zero size until the view is measured.
     */
    private var desiredRadius = 0
    private var pager: RecyclerView? = null
    private var snapHelper: PagerSnapHelper? = null
    private var count = 0
    private var infinite = false
    var currentItem: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Reused on every draw to receive the canvas clip rectangle, whose center anchors the row.
     */
    var bounds = Rect()

    fun setSelectedColor(color: Int) {
        selectedPaint.color = color
    }

    fun setUnselectedColor(color: Int) {
        unselectedPaint.color = color
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // The desired size covers one dot plus padding, not the full row of dots.
        desiredRadius = 4.px()
        val desiredWidth = desiredRadius * 2 + paddingLeft + paddingRight
        val desiredHeight = desiredRadius * 2 + paddingTop + paddingBottom

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // EXACTLY takes the parent's size, AT_MOST caps the desired size at the limit, and
        // UNSPECIFIED uses the desired size as is.
        val width = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> min(desiredWidth, widthSize)
            else -> desiredWidth
        }
        val height = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> min(desiredHeight, heightSize)
            else -> desiredHeight
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isInEditMode) {
            drawDots(canvas, 5, 2)
        } else {
            // With no pager attached nothing is drawn, even if a page count was set.
            pager?.let {
                drawDots(canvas, count, currentItem)
            }
        }
    }

    private val callback: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Acts only once the scroll comes to rest, and never for infinite pagers.
            if (infinite || newState != RecyclerView.SCROLL_STATE_IDLE) return
            val snapHelper = snapHelper ?: return
            val centerView = snapHelper.findSnapView(recyclerView.layoutManager) ?: return
            // Falls back to 0 when there is no layout manager.
            val position = recyclerView.layoutManager?.getPosition(centerView) ?: 0
            val childCount = recyclerView.adapter?.itemCount ?: 1
            // For example, with 5 items in right-to-left, adapter position 0 maps to dot 4.
            currentItem = if (isRightToLeft()) childCount-1-position else position
        }
    }

    private fun drawDots(canvas: Canvas, total: Int, currentPage: Int) {

        canvas.getClipBounds(bounds)

        val cx = bounds.centerX().toFloat()
        val cy = bounds.centerY().toFloat()

        val diameter = desiredRadius * 2
        val space = desiredRadius * 2
        // Half of the full row width, so the dots are centered
        val w = (total * diameter + (total - 1) * space) / 2f

        var x = cx - w + desiredRadius

        for (index in 0 until total) {
            val paint = if (index == currentPage) {
                selectedPaint
            } else {
                unselectedPaint
            }
            canvas.drawCircle(x, cy, desiredRadius.toFloat(), paint)
            // The step of 4 radii is one diameter plus one gap, which is 16 for radius 4.
            x += desiredRadius * 4.toFloat()
        }
    }

    fun setRecyclerView(pager: RecyclerView, isInfinite: Boolean) {
        this.pager = pager
        // Each call registers the listener on the RecyclerView it is given.
        this.pager?.addOnScrollListener(callback)
        this.infinite = isInfinite
    }

    fun setSnapHelper(snapHelper: PagerSnapHelper) {
        this.snapHelper = snapHelper
    }

    fun setPageCount(count: Int) {
        this.count = count
        // Right-to-left starts at the last dot, which matches the mirroring in the scroll
        // callback. With a count of 0 this gives -1, so no dot is highlighted.
        currentItem = if (isRightToLeft()) {
            count -1
        } else {
            0
        }
        invalidate()
    }
}
