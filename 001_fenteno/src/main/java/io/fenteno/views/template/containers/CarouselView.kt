/*
 * Shows a carousel of child components in a horizontal RecyclerView that snaps one page at a time,
 * with an optional page indicator and autoplay. setup builds the list. After layout, a posted
 * block fills the adapter, adds wrap-around copies in infinite mode and calls drawViewPager to
 * constrain the pager and indicator. A scroll listener runs whenever scrolling settles: it jumps
 * from a wrap-around copy to the real page, updates the indicator, sends hidden and displayed
 * callbacks, applies the selection and records events. pagerIndicator.currentItem is the logical
 * page index that the selection, visibility and event code all read, and Holder.bind builds, sizes
 * and wires each tile.
 */
package io.fenteno.views.template.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYFrameLayout
import io.fenteno.views.template.views.PagerIndicator
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Container whose view hosts a RecyclerView pager and, when a page control is configured, a
 * PagerIndicator; it also acts as the coroutine scope passed to the adapter and used by its own
 * launch calls.
 */
internal class CarouselView(
    override val context: Context,
    override val component: Carousel
) :
    ContainerView<Carousel>(context, component) {

    /**
     * This view must also be a ConstraintLayout, since drawViewPager casts it and applies a
     * ConstraintSet to it.
     */
    override val view = PLYFrameLayout(context)
    /**
     * Adapter position of the last settled page; starting at -1 lets the first settle at any
     * position pass the duplicate check in the scroll listener.
     */
    private var lastPosition: Int = -1
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    /**
     * Created in setup; every later method assumes setup has run.
     */
    lateinit var viewPager: RecyclerView
    private lateinit var adapter: Adapter
    /**
     * Assigned only inside the posted block in setup, through drawViewPager, so reading it before
     * that block runs throws UninitializedPropertyAccessException.
     */
    lateinit var pagerIndicator: PagerIndicator
    /**
     * Component of the page treated as selected; set by applySelectionOfChild and compared against
     * in the scroll listener and the selectedPresentation and selectedPlan guards.
     */
    private var selectedChild: Component? =  null

    @SuppressLint("ClickableViewAccessibility")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        viewPager = RecyclerView(context)
        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()
        // Each bound tile reports its created child to onChildCreated, and a click on a tile with
        // actions scrolls the pager to that tile.
        adapter = Adapter(
            component,
            this,
            childCreated = { onChildCreated(it, component) },
            childClicked = { selectComponent(it) }
        )
        snapHelper.attachToRecyclerView(viewPager)
        viewPager.adapter = adapter
        // Retains one offscreen holder per component, so pages already bound are kept rather than
        // rebound when scrolled back into view.
        viewPager.setItemViewCacheSize(component.components().size)
        (view as PLYFrameLayout).addView(viewPager)
        view.layoutParams = ViewGroup.LayoutParams(
            view.computeWidth(component.style().width, FrameLayout.LayoutParams.MATCH_PARENT),
            view.computeHeight(component.style().height, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
        val infinite = component.infinite ?: false
        // Runs after layout so view.width is measured; Holder uses containerWidth for tile widths
        // that are relative to the container.
        view.post {
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            component.spaceBetweenTiles?.let {
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                adapter.space = it
            }
            adapter.containerWidth = view.width
            adapter.list.clear()
            adapter.list.addAll(component.components())
            // Example with components [A, B, C]: the list becomes [C, A, B, C, A], and scrolling
            // to 1 shows the real A first.
            if (infinite && component.components().size > 1) {
                adapter.list.add(0, component.components().last())
                adapter.list.add(component.components().first())
                viewPager.scrollToPosition(1)
            }
            adapter.notifyDataSetChanged()
            drawViewPager(viewPager, component)
        }
        // Records page 0 as the initial carousel event before any scroll happens.
        updateEvents(0)
        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }
                // No snap view exists when the pager has no laid-out children.
                val centerView: View = snapHelper.findSnapView(layoutManager) ?: return
                val position: Int = layoutManager.getPosition(centerView)
                if (position == lastPosition) return
                // One-based index of the selected child within children, which are kept in
                // creation order; it is 0 when no child matches.
                val previousPosition = 1 + children.indexOfFirst { it.component == selectedChild }
                if (infinite) {
                    // Example with list [C, A, B, C, A] and lastIndex 4: settling on 0 jumps to 3
                    // with indicator 2, settling on 4 jumps to 1 with indicator 0, and settling on
                    // 2 sets indicator 1.
                    when (position) {
                        0 -> {
                            viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                            pagerIndicator.setCurrentItem(component.components().lastIndex)
                        }
                        adapter.list.lastIndex -> {
                            viewPager.scrollToPosition(1)
                            pagerIndicator.setCurrentItem(0)
                        }
                        else -> {
                            pagerIndicator.setCurrentItem(position - 1)
                        }
                    }
                }
                // In non-infinite mode the indicator is not set here, so this reads currentItem as
                // the indicator itself reports it.
                children.firstOrNull { it.component == selectedChild }?.onHidden()
                children.getOrNull(pagerIndicator.currentItem)?.onDisplayed()
                launch {
                    applySelectionOfChild(component)
                }
                updateEvents(pagerIndicator.currentItem)
                // Only user scrolls produce a swipe event; startRotation sets the flag before each
                // automatic scroll, and it is cleared after every settle.
                if (!isAutomaticRotation) {
                    PLYEventManager.newEvent(PLYEvent.CarouselSlideSwiped(previousPosition))
                }
                isAutomaticRotation = false
                lastPosition = position
            }
        })

        // Returns false so the RecyclerView still handles the gesture; lifting a finger restarts
        // the autoplay countdown from a full interval.
        viewPager.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP && component.autoplay == true) {
                // Reset scheduling on touch interaction
                rotationJob?.cancel()
                rotationJob = startRotation()
            }
            return@setOnTouchListener false
        }
        if (component.autoplay == true) {
            rotationJob = startRotation()
        }
    }

    /**
     * Tracks each child view once; the first one triggers the initial selection after a 200 ms
     * delay, which reads pagerIndicator.currentItem.
     */
    private fun onChildCreated(fentenoView: FentenoView<*>, component: Carousel) {
        if (!children.contains(fentenoView)) {
            children.add(fentenoView)
            if (children.size == 1) {
                launch {
                    delay(200)
                    applySelectionOfChild(component)
                }
            }
        }
    }

    /**
     * Maps the indicator's logical index to a component (null when out of range). It then marks as
     * selected the first action that carries a presentation vendor id and the first action that
     * carries a plan vendor id.
     */
    suspend fun applySelectionOfChild(component: Carousel) {
        val child = component.components().getOrNull(pagerIndicator.currentItem)
        selectedChild = child
        val firstSelectedPresentationAction = child?.actions()?.firstOrNull { action -> action.presentationVendorId != null }
        PLYViewController.applySelectedForPresentation(child, firstSelectedPresentationAction?.presentationVendorId)
        val firsPlanPresentationAction = child?.actions()?.firstOrNull { action -> action.planVendorId != null }
        PLYViewController.applySelectedForPlan(child, firsPlanPresentationAction?.planVendorId)
    }

    /**
     * Stops autoplay while hidden; nothing here restarts it except a touch release.
     */
    override fun onHidden() {
        super.onHidden()
        rotationJob?.cancel()
    }

    /**
     * Clears the job so no reference to a finished rotation remains.
     */
    override fun onDestroy() {
        super.onDestroy()
        rotationJob?.cancel()
        rotationJob = null
    }

    private var rotationJob: Job? = null
    var isAutomaticRotation = false
    /**
     * Every interval milliseconds (default 5000), moves to the snapped item plus one, or to 0 from
     * the last item, with isAutomaticRotation set so the scroll listener skips the swipe event.
     */
    private fun startRotation(): Job = launch(Dispatchers.Main) {
        val interval = component.interval ?: 5000L
        val infinite = (component.infinite == true)
        while (isActive) {
            delay(interval)
            
            // With no snap view the loop ends, and autoplay stays off until a touch release starts
            // it again.
            val centerView: View = snapHelper.findSnapView(layoutManager) ?: break
            val currentItem: Int = layoutManager.getPosition(centerView)
            val itemCount = layoutManager.itemCount
            
            // Example: with 5 items, current 2 gives next 3, and current 4 gives next 0.
            val nextItem: Int = if (currentItem < itemCount - 1) {
                currentItem + 1
            } else {
                0
            }
            
            // Without infinite mode autoplay stops at the last item instead of wrapping.
            if (!isActive || (nextItem == 0 && !infinite)) {
                this.cancel()
                break
            }
            
            withContext(Dispatchers.Main) {
                isAutomaticRotation = true
                // The jump back to 0 is not animated, so the indicator is reset directly here.
                if (nextItem == 0) {
                    viewPager.scrollToPosition(nextItem)
                    pagerIndicator.setCurrentItem(0)
                } else {
                    viewPager.smoothScrollToPosition(nextItem)
                }
            }
        }
    }

    /**
     * Ignored on TV devices and when the selected child already carries this presentation.
     * Otherwise it requests a smooth scroll for every component with a matching action, shifted
     * past the leading copy.
     */
    fun selectedPresentation(presentationId: String) {
        if (context.getDeviceType() == "TV") return
        if (selectedChild?.actions()?.any { action -> action.presentationVendorId == presentationId } == true) return
        component.components().forEachIndexed { index, component ->
            if (component.actions()?.any { action -> action.presentationVendorId == presentationId } == true) {
                viewPager.smoothScrollToPosition(index + listOffset())
            }
        }
    }

    /**
     * Same rules as selectedPresentation, but matched on plan vendor id.
     */
    fun selectedPlan(planId: String) {
        if (context.getDeviceType() == "TV") return
        if (selectedChild?.actions()?.any { action -> action.planVendorId == planId } == true) return
        component.components().forEachIndexed { index, component ->
            if (component.actions()?.any { action -> action.planVendorId == planId } == true) {
                viewPager.smoothScrollToPosition(index + listOffset())
            }
        }
    }

    /**
     * indexOf finds the first equal component in the original list, and listOffset converts that
     * index to the real page in the padded list.
     */
    private fun selectComponent(childComponent: Component) {
        val index: Int = component.components().indexOf(childComponent)
        if (index >= 0) {
            viewPager.scrollToPosition(index + listOffset())
        }
    }

    /**
     * One when the leading wrap-around copy exists, matching the condition used when the list is
     * built in setup.
     */
    private fun listOffset(): Int =
        if (component.infinite == true && component.components().size > 1) 1 else 0

    override fun draw() {
        super.draw()

        (view as PLYFrameLayout).setParams(
            minWidth = getComponentMinWidth(),
            maxWidth = getComponentMaxWidth(),
            minHeight = getComponentMinHeight(),
            maxHeight = getComponentMaxHeight()
        )
    }

    /**
     * Pins the pager to the parent's start, end and top at full width. Its bottom goes to the
     * indicator or to the parent, depending on page control settings.
     */
    private fun drawViewPager(viewPager: RecyclerView, component: Carousel) {
        val set = ConstraintSet()
        set.clone(view as ConstraintLayout)
        set.connect(viewPager.id, START, PARENT_ID, START)
        set.connect(viewPager.id, END, PARENT_ID, END)
        set.connect(viewPager.id, TOP, PARENT_ID, TOP)
        set.constrainWidth(viewPager.id, MATCH_CONSTRAINT)
        set.constrainHeight(viewPager.id, ViewGroup.LayoutParams.MATCH_PARENT)

        pagerIndicator = PagerIndicator(context)
        pagerIndicator.id = View.generateViewId()
        pagerIndicator.setRecyclerView(viewPager)
        pagerIndicator.setPageCount(component.components().size)
        pagerIndicator.setSnapHelper(snapHelper)

        // The let returns Unit, so the elvis branch below runs only when no page control is
        // configured, and then no indicator is added.
        component.pageControl?.let { pageControl ->
            pagerIndicator.setSelectedColor(pageControl.style().selectedColor.parseColor(Color.WHITE))
            pagerIndicator.setUnselectedColor(pageControl.style().unSelectedColor.parseColor(Color.LTGRAY))
            displayPagerIndicator(set)
        } ?: {
            set.connect(viewPager.id, BOTTOM, PARENT_ID, BOTTOM)
        }()
        set.applyTo(view as ConstraintLayout)
    }

    private fun displayPagerIndicator(set: ConstraintSet) {
        // Outside places the indicator 10 px below the pager and ends the pager at its top.
        // Otherwise the pager reaches the parent bottom and the indicator overlays it.
        if (component.pageControlPosition == "outside") {
            set.connect(pagerIndicator.id, TOP, viewPager.id, BOTTOM, px(10))
            set.connect(viewPager.id, BOTTOM, pagerIndicator.id, TOP)
        } else {
            set.connect(viewPager.id, BOTTOM, PARENT_ID, BOTTOM)
        }
        set.connect(pagerIndicator.id, START, PARENT_ID, START)
        set.connect(pagerIndicator.id, END, PARENT_ID, END)
        set.connect(pagerIndicator.id, BOTTOM, PARENT_ID, BOTTOM, px(10))
        set.constrainWidth(pagerIndicator.id, ViewGroup.LayoutParams.MATCH_PARENT)
        set.constrainHeight(pagerIndicator.id, WRAP_CONTENT)

        (view as PLYFrameLayout).addView(pagerIndicator)
    }

    /**
     * Replaces the shared carousel event list with a single entry, using a one-based position;
     * selectedSide 0 is reported as position 1.
     */
    private fun updateEvents(selectedSide: Int) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(PLYEventPropertyCarousel(
            position = selectedSide + 1,
            displayed = component.components().size,
            isAutomatic = component.autoplay == true,
            id = 1
        ))
    }

    /**
     * Binds components from list, which setup fills after layout, so getItemCount is 0 until then.
     */
    class Adapter(
        val carousel: Carousel,
        private val scope: CoroutineScope,
        val list: MutableList<Component> = mutableListOf(),
        private val childCreated: (FentenoView<*>) -> Unit,
        private val childClicked: (Component) -> Unit
    ): RecyclerView.Adapter<Holder>() {
        /**
         * Measured carousel width, set in the posted block of setup.
         */
        var containerWidth: Int = 0
        /**
         * Tile spacing in dp, converted with px when margins are applied.
         */
        var space: Int = 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val frame = FrameLayout(parent.context)
            return Holder(frame, carousel)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Only the last list entry gets a trailing margin, so the spacing is even on both ends.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(
                component = list[position],
                isLast =  position == list.lastIndex,
                containerWidth = containerWidth,
                space = space,
                scope = scope,
                childCreated = childCreated,
                childClicked = childClicked
            )
        }

    }

    /**
     * Wraps each page in its own FrameLayout and sizes it from the carousel settings.
     */
    class Holder(val frameLayout: FrameLayout, val carousel: Carousel): RecyclerView.ViewHolder(frameLayout) {

        fun bind(component: Component, isLast: Boolean, containerWidth: Int, space: Int, scope: CoroutineScope, childCreated: (FentenoView<*>) -> Unit, childClicked: (Component) -> Unit) {
            val context = frameLayout.context
            // Falls back to an empty LabelView when no view is produced for the component.
            val childView: FentenoView<*> = frameLayout.getComponentView(component) ?: LabelView(context, Label())
            val view = childView.getComponentView()
            val width: Int
            // A positive tile width is used directly; zero or negative is treated as an offset
            // from the container, e.g. container 1080 and computed -120 give 960.
            if (carousel.tileWidth != null) {
                val computeWidth = view.computeWidth(carousel.tileWidth)
                width = if (computeWidth > 0) computeWidth else containerWidth + computeWidth
            } else width = view.computeWidth(component.style().width, RecyclerView.LayoutParams.MATCH_PARENT)

            frameLayout.layoutParams = RecyclerView.LayoutParams(
                width,
                view.computeHeight(component.style().height, RecyclerView.LayoutParams.MATCH_PARENT)
            ).apply {
                // Every tile gets a leading space margin.
                marginStart = px(space)
                marginEnd = if (isLast) px(space) else 0
            }

            // Clears the previous child so a rebound holder shows only the new component.
            frameLayout.removeAllViews()
            frameLayout.addView(view)
            childCreated(childView)

            view.layoutParams = FrameLayout.LayoutParams(
                width,
                view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
            )

            // Only these view types are set up inside the frame; any other type is added without
            // setup.
            when (childView) {
                is StackView -> childView.setup(frameLayout)
                is FrameView -> childView.setup(frameLayout)
                is LabelView -> childView.setup(frameLayout)
                is ImageView -> childView.setup(frameLayout)
                is LottieView -> childView.setup(frameLayout)
                is VideoView -> childView.setup(frameLayout)
                else -> {}
            }
            // On TV, tiles with actions become focusable unless focusable is explicitly false.
            if ((context.getDeviceType() == "TV") && !component.actions().isNullOrEmpty() && component.focusable != false) {
                // Set focusable
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                // Let the focused view draw beyond the parent's padding
                val parentCarousel = view.parent as? ViewGroup
                parentCarousel?.clipToPadding = false
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0F) {
                        view.animate().scaleX(1.05F).scaleY(1.05F).start()
                        view.elevation = px(8).toFloat()
                    } else {
                        view.animate().scaleX(1F).scaleY(1F).start()
                        view.elevation = 0F
                    }
                    // Gaining focus runs all of the tile's actions, the same way a click does.
                    if (hasFocus) scope.launch {
                        component.actions()?.forEach { action ->
                            childView.startAction(action)
                        }
                    }
                }

            }

            if (!component.actions().isNullOrEmpty()) {
                view.setOnClickListener {
                    // An invisible tile only resets its state to normal; it neither runs actions
                    // nor scrolls the carousel.
                    if (component.style().alpha == 0F) {
                        childView.updateState(ComponentState.normal)
                        return@setOnClickListener
                    }
                    scope.launch {
                        component.actions()?.forEach { action ->
                            childView.startAction(action)
                        }
                    }
                    // Scrolls the carousel to the clicked tile through selectComponent.
                    childClicked(component)
                }
            }

        }
    }

}
