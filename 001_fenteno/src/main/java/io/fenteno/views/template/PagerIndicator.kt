/*
 * Draws a row of page dots for a horizontally paging RecyclerView and highlights the current page
 * with the selected paint. The host wires it up with setRecyclerView, setSnapHelper and
 * setPageCount. After that, the scroll listener updates currentItem whenever scrolling settles,
 * and currentItem's setter triggers a redraw. The dot radius is set in onMeasure, and onDraw
 * renders nothing until a RecyclerView is attached.
 */
package io.fenteno.views.template

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px

class PagerIndicator @JvmOverloads constructor(context: Context,
                            attrs: AttributeSet? = null,
                            defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val unselectedPaint: Paint = Paint().apply {
        color = Color.LTGRAY
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    private val selectedPaint: Paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    private var pager: RecyclerView? = null
    private var snapHelper: PagerSnapHelper? = null
    private var desiredRadius: Int = 0
    private var count: Int = 0
    /**
     * Reused by drawDots, which fills it with the canvas clip bounds on each draw instead of
     * allocating a new Rect.
     */
    var bounds: Rect = Rect()
    var currentItem: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Acts only on SCROLL_STATE_IDLE, once the snap helper has settled on a page; with no snap
     * helper or no snapped view it leaves currentItem unchanged. In right-to-left layouts the
     * position is mirrored, so with 5 items adapter position 1 becomes dot 3.
     */
    private val callback = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val helper = snapHelper ?: return
                val snapView = helper.findSnapView(recyclerView.layoutManager) ?: return
                val pos = recyclerView.layoutManager?.getPosition(snapView) ?: 0
                val itemCount = recyclerView.adapter?.itemCount ?: 1
                this@PagerIndicator.currentItem = if (isRightToLeft()) itemCount - 1 - pos else pos
            }
        }
    }

    /**
     * Color changes show on the next draw, since neither color setter invalidates.
     */
    fun setSelectedColor(color: Int) {
        selectedPaint.color = color
    }

    fun setUnselectedColor(color: Int) {
        unselectedPaint.color = color
    }

    /**
     * Asks for one dot's diameter plus padding on each axis. EXACTLY takes the given size, AT_MOST
     * caps the wanted size, and UNSPECIFIED keeps it. The radius is stored here for drawDots to
     * use.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val diameter = 4.px() * 2
        desiredRadius = 4.px()
        var desiredWidth = paddingLeft + diameter + paddingRight
        var desiredHeight = desiredRadius * 2 + paddingTop + paddingBottom

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        when (widthMode) {
            MeasureSpec.EXACTLY -> desiredWidth = widthSize
            MeasureSpec.AT_MOST -> desiredWidth = minOf(desiredWidth, widthSize)
        }
        when (heightMode) {
            MeasureSpec.EXACTLY -> desiredHeight = heightSize
            MeasureSpec.AT_MOST -> desiredHeight = minOf(desiredHeight, heightSize)
        }
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (this.isInEditMode) {
            // Layout previews show five dots with the third one selected.
            drawDots(canvas, 5, current = 2)
            return
        }
        if (pager != null) {
            drawDots(canvas, count, currentItem)
        }
    }

    // Dots are spaced 4 radii apart and centered horizontally in the clip bounds
    private fun drawDots(canvas: Canvas, totalDots: Int, current: Int) {
        canvas.getClipBounds(bounds)
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        // This equals (2n-1) radii, so starting one radius right of cx minus this puts the first
        // center at cx-(2n-2)r and the last at cx+(2n-2)r. For example, n=5 and r=8 give centers
        // from cx-64 to cx+64.
        val desiredWidth = desiredRadius * totalDots + (totalDots - 1) * desiredRadius

        var positionX = cx - desiredWidth.toFloat() + desiredRadius
        for (i in 0 until totalDots) {
            val paint = if (i == current) selectedPaint else unselectedPaint
            canvas.drawCircle(positionX, cy.toFloat(), desiredRadius.toFloat(), paint)
            positionX += (desiredRadius * 4).toFloat()
        }
    }

    fun setRecyclerView(pager: RecyclerView) {
        this.pager = pager
        this.pager?.addOnScrollListener(callback)
    }

    fun setPageCount(count: Int) {
        this.count = count
        // Starts on the first page, which in right-to-left layouts is the last dot; a count of 0
        // there gives -1, which matches no dot.
        this.currentItem = if (isRightToLeft()) count - 1 else 0
        invalidate()
    }

    /**
     * Needed for the scroll listener to track pages.
     */
    fun setSnapHelper(snapHelper: PagerSnapHelper) {
        this.snapHelper = snapHelper
    }
}
