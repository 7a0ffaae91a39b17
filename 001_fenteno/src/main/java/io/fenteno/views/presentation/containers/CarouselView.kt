/*
 * Shows a Carousel component as a horizontal RecyclerView of pages inside a frame layout, snapped
 * one page at a time, with a pager indicator drawn over it. setup builds the list, the indicator
 * and the scroll and touch listeners, then fills the adapter in a posted block once the frame has
 * a width. When a scroll settles, applyScroll reapplies child selection, hides and shows child
 * views, records the carousel's event properties and can emit a swipe event. In infinite mode the
 * list is wrapped with copies of the last and first items, so adapter positions run one above
 * component indexes and the scroll listener jumps from a copy back to the real page. Autoplay is a
 * coroutine that advances one page per interval; it restarts on each touch release and is
 * cancelled when the carousel is hidden or destroyed.
 */
package io.fenteno.views.presentation.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.common.getDeviceType
import io.fenteno.common.fentenoScope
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
import io.fenteno.views.presentation.children.ImageView
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.children.LottieView
import io.fenteno.views.presentation.children.VideoView
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PagerIndicator
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.containers.applySelectionOfChild as applySelectionOfChildMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CarouselView(override val context: Context, override val component: Carousel) : ContainerView<Carousel>(
    context, component) {
    override val view: PLYFrameLayout = PLYFrameLayout(context)
    /**
     * Adapter position last handled by applyScroll; starting at -1 means the first settled scroll
     * is never skipped by the equality check in the scroll listener.
     */
    private var lastPosition = -1
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Snaps scrolling to single pages and also finds the centred page for both the scroll listener
     * and startRotation.
     */
    private val snapHelper = PagerSnapHelper()
    lateinit var viewPager: RecyclerView
    private lateinit var adapter: CarouselView.Adapter
    lateinit var pagerIndicator: PagerIndicator
    var selectedChild: Component? = null
    /**
     * Running autoplay coroutine; a touch release replaces it, onHidden cancels it and onDestroy
     * also clears the reference.
     */
    private var rotationJob: Job? = null
    /**
     * When true, the next applyScroll skips the CarouselSlideSwiped event and then resets this to
     * false, so only one settled scroll is exempt.
     */
    var isAutomaticRotation: Boolean = false
    /**
     * Set once the delayed reset in selectedOptions has run; after that, selectedOptions can
     * return before scheduling another reset.
     */
    private var alreadyInitializedScroll: Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        viewPager = RecyclerView(context).apply {
            layoutManager = this@CarouselView.layoutManager
            id = View.generateViewId()
            // Every page the adapter binds is reported through onChildCreated, and a click on a
            // page scrolls the carousel to that component.
            this@CarouselView.adapter = CarouselView.Adapter(component, childCreated = {
                onChildCreated(it, component)
            }, childClicked = {
                selectComponent(it)
            })
            this@CarouselView.snapHelper.attachToRecyclerView(this)
            adapter = this@CarouselView.adapter
            // Retains up to components().size detached page views, so pages scrolled back into
            // view can be reattached without calling onBindViewHolder again.
            setItemViewCacheSize(component.components().size)
        }
        // The fallback arguments -1 and -2 equal ViewGroup.LayoutParams.MATCH_PARENT and
        // WRAP_CONTENT.
        view.layoutParams = ViewGroup.LayoutParams(view.computeWidth(component.style().width, -1), view.computeHeight(component.style().height, -2))
        viewPager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.addView(viewPager)

        handlePagingIndicator(viewPager, component)

        val infinite = component.infinite ?: false

        // Posted so the block runs later on the main thread, when view.width can hold a measured
        // width; Holder.bind needs it as containerWidth for negative tile widths.
        view.post {
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            component.spaceBetweenTiles?.let {
                // With clipping off, neighbouring tiles and their spacing margins can draw past
                // the list's bounds and padding.
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                adapter.space = it
            }

            adapter.containerWidth = view.width
            adapter.list.clear()
            adapter.list.addAll(component.components())
            // Infinite mode wraps the list with copies of the last and first items
            if (infinite && component.components().size > 1) {
                // Example: components A, B, C give the list C, A, B, C, A, and scrolling to
                // position 1 shows the real A first.
                adapter.list.add(0, component.components().last())
                adapter.list.add(component.components().first())
                viewPager.scrollToPosition(1)
            }
            // The adapter reads list directly in getItemCount, so the whole range is reported as
            // inserted instead of going through submitList.
            adapter.notifyItemRangeInserted(0, adapter.list.size)
        }
        // Records slide 1 as selected before any scroll has happened.
        updateEvents(0)

        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The centred page decides the position; with no snap view there is nothing to
                    // handle.
                    val centerView = snapHelper.findSnapView(layoutManager) ?: return
                    val position = layoutManager.getPosition(centerView)
                    // A gesture that settles back on the page already handled does nothing.
                    if (position == lastPosition) return
                    // With C, A, B, C, A (lastIndex 4): landing on 0 jumps to 3 and sets the
                    // indicator to 2, landing on 4 jumps to 1 and sets it to 0, and landing on 2
                    // sets it to 1. applyScroll still receives the pre-jump position.
                    if (infinite) {
                        when (position) {
                            0 -> {
                                viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                                pagerIndicator.currentItem = component.components().lastIndex
                            }
                            adapter.list.lastIndex -> {
                                viewPager.scrollToPosition(1)
                                pagerIndicator.currentItem = 0
                            }
                            else -> {
                                pagerIndicator.currentItem = position - 1
                            }
                        }
                    }
                    applyScroll(position)
                }
            }
        })

        // Returning false leaves the gesture to the RecyclerView; restarting autoplay on release
        // makes the next automatic step come a full interval after the touch.
        viewPager.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (component.autoplay == true) {
                    rotationJob?.cancel()
                    rotationJob = startRotation()
                }
            }
            false
        }
        if (component.autoplay == true) {
            rotationJob = startRotation()
        }
    }

    /**
     * Holder.bind calls this on every bind; only a view instance not already in children is added,
     * so children keeps bind order, which applyScroll indexes by the indicator's current item. The
     * first child also schedules a selection pass 200 ms later.
     */
    private fun onChildCreated(fentenoView: FentenoView<*>, component: Carousel) {
        if (!children.contains(fentenoView)) {
            children.add(fentenoView)
            if (children.size == 1) {
                fentenoScope.launch(Dispatchers.Default) {
                    delay(200)
                    applySelectionOfChild(component)
                }
            }
        }
    }

    /**
     * Runs the imported applySelectionOfChild extension, imported under another name to avoid
     * clashing with this method, on the main thread.
     */
    private suspend fun applySelectionOfChild(component: Carousel) = withContext(
        Dispatchers.Main) {
        this@CarouselView.applySelectionOfChildMain(component)
    }

    override fun onHidden() {
        super.onHidden()
        rotationJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        rotationJob?.cancel()
        rotationJob = null
    }

    /**
     * Waits interval milliseconds (5000 by default) before each step. Without infinite mode, three
     * pages on position 2 give newPosition 0, so the job cancels itself and rotation stops on the
     * last page. With no centred page the loop ends.
     */
    private fun startRotation(): Job {
        return fentenoScope.launch(Dispatchers.Main) {
            val interval = component.interval ?: 5000L
            val infinite = component.infinite == true
            while (true) {
                if (!isActive) { break }
                delay(interval)
                val centerView = snapHelper.findSnapView(layoutManager) ?: break
                val position = layoutManager.getPosition(centerView)
                val newPosition = if (position < layoutManager.itemCount - 1) position + 1 else 0

                if (isActive && (newPosition != 0 || infinite)) {
                    withContext(Dispatchers.Main) {
                        rotateToPosition(newPosition)
                    }
                } else {
                    this.cancel()
                    break
                }
            }
        }
    }

    /**
     * Returns on a null id, on TV, or when the selected child already has an action for this
     * presentation; otherwise it scrolls to each component with a matching action in turn, so the
     * last match stays shown.
     */
    fun selectedPresentation(presentationId: String?) {
        if (presentationId == null) return
        if (context.getDeviceType() == "TV") return
        if (selectedChild?.actions()?.any { it.presentationVendorId == presentationId } == true) return
        component.components().forEachIndexed { index, component ->
            component.actions().firstOrNull { it.presentationVendorId == presentationId }?.let {
                viewPager.scrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * Follows selectedPresentation, but matches actions by planVendorId.
     */
    fun selectedPlan(planId: String?) {
        if (planId == null) return
        if (context.getDeviceType() == "TV") return
        if (selectedChild?.actions()?.any { it.planVendorId == planId } == true) return
        component.components().forEachIndexed { index, component ->
            component.actions().firstOrNull { it.planVendorId == planId }?.let {
                viewPager.scrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * mapIndexed visits every child, so every matching child scrolls the list and calls
     * applyScroll in turn, and the last match stays shown.
     */
    fun selectedOptions(selectId: String, options: List<String>) {
        if (context.getDeviceType() == "TV") return

        if (selectedChild?.hasOptionsSelected(selectId, options) == true) return

        val scrolledToChild = component.components().mapIndexed { index, child ->
            if (child.hasOptionsSelected(selectId, options)) {
                if (component.infinite == true) {
                    when (index) {
                        0 -> {
                            viewPager.scrollToPosition(adapterPosition(0))
                            pagerIndicator.currentItem = 0
                        }
                        adapter.list.lastIndex -> {
                            viewPager.scrollToPosition(1)
                            pagerIndicator.currentItem = 0
                        }
                        else -> {
                            viewPager.scrollToPosition(index + 1)
                            pagerIndicator.currentItem = index
                        }
                    }
                } else {
                    viewPager.scrollToPosition(index)
                    pagerIndicator.currentItem = index
                }
                applyScroll(index)
                true
            } else {
                false
            }
        }.contains(true)

        // Combined, the two terms are true both when a child matched and when none did, so once
        // alreadyInitializedScroll is set, every later call returns here.
        val stopScroll = scrolledToChild ||
                component.components().map { it.hasOptionsSelected(selectId, options) }.contains(true) == false

        if (alreadyInitializedScroll && stopScroll) {
            return
        }

        // Restart carousel to first position when options are selected
        viewPager.postDelayed({
            // 500 ms later the list returns to the first real page: position 1 in infinite mode,
            // because position 0 holds the copy of the last item, and 0 otherwise.
            if (component.infinite == true) {
                viewPager.scrollToPosition(1)
                pagerIndicator.currentItem = 0
            } else {
                viewPager.scrollToPosition(0)
                pagerIndicator.currentItem = 0
            }
            alreadyInitializedScroll = true
        }, 500)
    }

    private fun selectComponent(component: Component) {
        // indexOf compares with equals; a component not in the carousel (-1) causes no scroll.
        val index = this.component.components().indexOf(component)
        if (index >= 0){
            viewPager.scrollToPosition(adapterPosition(index))
        }
    }

    /**
     * Maps a component index to its adapter position: with infinite mode and three components,
     * index 2 becomes 3; a single component gets no copies, so its index is used as is.
     */
    private fun adapterPosition(index: Int): Int =
        if (component.infinite == true && component.components().size > 1) index + 1 else index

    /**
     * Runs as a coroutine, so lastPosition is only updated once it has finished. The child
     * matching selectedChild gets onHidden and the child at the indicator's current item gets
     * onDisplayed. The swipe event reports a 1-based slide, so a missing match (-1) reports 0.
     */
    private fun applyScroll(position: Int) =
        fentenoScope.launch {
            applySelectionOfChild(this@CarouselView.component)
            children.firstOrNull { it.component == selectedChild }?.onHidden()
            children.getOrNull(pagerIndicator.currentItem)?.onDisplayed()

            updateEvents(pagerIndicator.currentItem)

            val index = children.indexOfFirst { it.component == selectedChild }

            val side = index + 1
            if (!isAutomaticRotation) {
                PLYEventManager.newEvent(PLYEvent.CarouselSlideSwiped(side))
            }
            isAutomaticRotation = false

            lastPosition = position
        }

    override fun draw() {
        super.draw()
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
    }

    private fun handlePagingIndicator(viewPager: RecyclerView, component: Carousel) {

        // The indicator is always created and bound to the list and snap helper, but it is only
        // added to the frame when pageControl is set.
        pagerIndicator = PagerIndicator(context).apply {
            id = View.generateViewId()
            setRecyclerView(viewPager, component.infinite ?: false)
            setPageCount(component.components().size)
            setSnapHelper(snapHelper)

            component.pageControl?.let { pageControl ->
                setSelectedColor(pageControl.style().selectedColor().parseColor(Color.WHITE))
                setUnselectedColor(pageControl.style().unSelectedColor().parseColor(Color.LTGRAY))
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // 10.px() bottom margin keeps the dots off the bottom edge; the "outside"
                    // padding below includes it.
                    bottomMargin = 10.px()
                    gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER
                }

                // Waits for the indicator's first layout so that measuredHeight is known when the
                // padding is computed.
                this.doOnLayout {
                    if (component.pageControlPosition == "outside") {
                        // In "outside" mode, pages are padded above the indicator. The padding is
                        // its height plus 20.px(), which is the 10.px() bottom margin plus extra
                        // space.
                        viewPager.setPaddingRelative(0, 0, 0, pagerIndicator.measuredHeight + 20.px())
                    }
                }

                view.addView(this)
            }
        }
    }

    /**
     * Clears the shared PLYEvent.carousels list first, so it only ever holds the entry from the
     * latest call. Example: selectedSide 0 with four components gives selectedSlide 1 and
     * numberOfSlides 4.
     */
    private fun updateEvents(selectedSide: Int) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(
            PLYEventPropertyCarousel(
                selectedSlide = selectedSide + 1, // display vs programming
                numberOfSlides = component.components().size,
                isCarouselAutoPlaying = component.autoplay == true,
            )
        )
    }

    /**
     * Items come from list, which CarouselView fills and notifies directly, not from the
     * ListAdapter's submitted list.
     */
    class Adapter(
        val carousel: Carousel,
        val list: MutableList<Component> = mutableListOf(),
        private val childCreated: (FentenoView<*>) -> Unit,
        private val childClicked: (Component) -> Unit
    ) : ListAdapter<Component, Holder>(
        DiffCallback()
    ) {

        /**
         * Frame width copied in by the posted setup block before items are inserted; Holder.bind
         * uses it to resolve non-positive tile widths.
         */
        var containerWidth: Int = 0
        /**
         * Spacing from spaceBetweenTiles, converted with px() in bind.
         */
        var space: Int = 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(FrameLayout(parent.context), carousel)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Only the final position is flagged, so only that page gets an end margin.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(
                list[position],
                position == list.lastIndex,
                containerWidth,
                space,
                childCreated,
                childClicked
            )
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Component>() {
        /**
         * Items are matched by equals; contents are treated as unchanged when action and type are
         * equal.
         */
        override fun areItemsTheSame(oldItem: Component, newItem: Component): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Component, newItem: Component): Boolean {
            return oldItem.action == newItem.action && oldItem.type == newItem.type
        }
    }

    class Holder(
        val frameLayout: FrameLayout,
        val carousel: Carousel
    ) : RecyclerView.ViewHolder(frameLayout) {

        /**
         * Each bind builds a fresh child view and replaces the frame's content, so views from
         * earlier binds are dropped from the holder.
         */
        fun bind(
            component: Component,
            isLast: Boolean,
            containerWidth: Int,
            space: Int,
            childCreated: (FentenoView<*>) -> Unit,
            childClicked: (Component) -> Unit
        ) {
            val context = frameLayout.context
            // An empty LabelView stands in when no view can be built for the component.
            val childView = frameLayout.getComponentView(component, null) ?: LabelView(context, Label())
            val view = childView.componentView
            val tileWidth = carousel.tileWidth
            // A computed tile width that is zero or negative is added to the container width: -40
            // in a 1080 px frame gives a 1040 px tile, and 0 fills the frame.
            val width = if (tileWidth != null) {
                val width = view.computeWidth(tileWidth)
                if (width > 0) width else width + containerWidth
            } else {
                view.computeWidth(component.style().width, -1)
            }
            val params = RecyclerView.LayoutParams(width, view.computeHeight(component.style().height, -1)).apply {
                // Start margins on every page plus an end margin on the last put space between all
                // tiles and at both ends.
                marginStart = space.px()
                marginEnd = if (isLast) space.px() else 0
            }
            frameLayout.layoutParams = params
            frameLayout.removeAllViews()
            frameLayout.addView(view)
            // The child is reported before setup runs, so it is already in children when its setup
            // starts.
            childCreated(childView)

            // Sets the child's own size to the same tile width and style height as its holder
            // frame.
            view.layoutParams = FrameLayout.LayoutParams(width, view.computeHeight(component.style().height, -1))

            // setup is only called for these six view types; any other type is added to the frame
            // without setup.
            when (childView) {
                is StackView -> {
                    childView.setup(frameLayout)
                }
                is FrameView -> {
                    childView.setup(frameLayout)
                }
                is LabelView -> {
                    childView.setup(frameLayout)
                }
                is ImageView -> {
                    childView.setup(frameLayout)
                }
                is LottieView -> {
                    childView.setup(frameLayout)
                }
                is VideoView -> {
                    childView.setup(frameLayout)
                }
            }

            // On TV, a focusable page with actions grows to 1.05 scale with 8 px elevation when it
            // gains focus, unless its alpha is 0. Turning off the parent's clipToPadding is
            // applied alongside the scaling. Gaining focus also runs the child's actions.
            if (context.getDeviceType() == "TV" && component.actions().isNotEmpty() && component.focusable != false) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                (view.parent as ViewGroup?)?.clipToPadding = false
                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0f) {
                        view.animate().scaleX(1.05f).scaleY(1.05f).start()
                        view.elevation = 8.px().toFloat()
                    }  else {
                        view.animate().scaleX(1f).scaleY(1f).start()
                        view.elevation = 0f
                    }
                    if (hasFocus) fentenoScope.launch {
                        executeChildActionsOnFocus(component, childView)
                    }
                }
            }

            // A click on a fully transparent page only resets its state to normal; otherwise it
            // runs the actions and scrolls the carousel to that component.
            if (component.actions().isNotEmpty()) {
                view.setOnClickListener {
                    if (component.style().alpha == 0f) {
                        childView.updateState(ComponentState.normal)
                    } else {
                        fentenoScope.launch {
                            executeChildActions(component, childView)
                        }

                        childClicked(component)
                    }
                }
            }
        }
    }
}
