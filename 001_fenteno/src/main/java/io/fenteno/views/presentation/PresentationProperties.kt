/*
 * Keeps one presentation's selection state (chosen plan, chosen presentation, chosen options per
 * select) and pushes it onto the container views registered for that presentation. Views arrive
 * through addContainer, and every later pass works on containersSetup(), a snapshot holding only
 * containers whose isSetup flag is true. Each selection method first updates its stored id or
 * option list, then gathers matching containers, their children and all carousels, and finally
 * calls updateState or the carousel hooks on them. A view matches on the first entry of its
 * component's actions() or on its component's selected select binding.
 */
package io.fenteno.views.presentation

import androidx.annotation.VisibleForTesting
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.Presentation
import io.fenteno.models.SelectType
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.ParentComponent
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Being a data class, equals, hashCode and copy use only the five constructor values, so the two
 * counters declared in the body are left out of comparisons.
 */
internal data class PresentationProperties(
    val presentation: Presentation,
    val containers: MutableList<ContainerView<*>> = mutableListOf(),
    var selectedPlanId: String? = null,
    var selectedPresentationId: String? = null,
    var selectedOptions: HashMap<String, List<String>?> = HashMap<String, List<String>?>(),
) {

    /**
     * Both counters are set once by the init block, and numberOfContainers is the target that
     * addContainer compares against.
     */
    var numberOfContainers: Int = 0
    var numberOfComponents = 0

    /**
     * Counting happens during construction, so the target is known before the first addContainer
     * call.
     */
    init {
        countNumberOfContainers(presentation.rootComponent())
        PLYLogger.internalLog("Number of containers: $numberOfContainers")
        PLYLogger.internalLog("Number of components: $numberOfComponents")
    }

    /**
     * With reset, views tied to another plan go back to normal. Views whose first action names
     * this plan, or is a purchase with no plan id, become selected, and every carousel is told the
     * new plan. A null planVendorId selects nothing and only does the reset part.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean) {

        // The old id is kept so the reset step can be skipped when the same plan is chosen again.
        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = planVendorId

        // Only views whose first action names a plan other than the new one are reset, and views
        // with no plan id are never reset here.
        val containersToReset = if (reset) {
            containersSetup().filter {
                it.component.actions().firstOrNull()?.planVendorId != null &&
                        it.component.actions().firstOrNull()?.planVendorId != planVendorId
            }
        } else emptyList()

        val carouselToUpdate = mutableListOf<CarouselView>()
        val containersToUpdate = mutableListOf<ContainerView<*>>()
        val childrenToUpdate = mutableListOf<FentenoView<*>>()

        if (planVendorId != null) {
            carouselToUpdate.addAll(containersSetup().filterIsInstance<CarouselView>())
            childrenToUpdate.addAll(
                containersSetup().flatMap { containerView ->
                    containerView.children.filter {
                        // && binds tighter than ||, so this reads: same plan, or (purchase action
                        // and no plan id). For example, a generic purchase button with no plan is
                        // selected for whatever plan is chosen.
                        it.component.actions()
                            .firstOrNull()?.planVendorId == planVendorId
                                || it.component.actions().firstOrNull()
                            ?.type == ActionType.purchase
                                && it.component.actions().firstOrNull()?.planVendorId == null
                    }
                }
            )

            containersToUpdate.addAll(
                containersSetup().filter { containerView ->
                    containerView.component.actions().firstOrNull()?.planVendorId == planVendorId
                            || containerView.component.actions().firstOrNull()
                        ?.type == ActionType.purchase
                            && containerView.component.actions().firstOrNull()?.planVendorId == null
                }
            )
        }

        // No coroutine is launched inside, so the updates run one after another in the caller's
        // context and the scope returns when they finish.
        coroutineScope {

            /**
             * remove previous selected plan states
             */
            if (reset) {

                // Choosing the current plan again leaves the other plans' views untouched.
                if (previousSelectedPlanId != planVendorId) {
                    containersToReset.forEach {
                        it.updateState(ComponentState.normal, PresentationAction.SelectPlan(planVendorId))
                    }
                }
            }

            containersToUpdate.forEach {
                it.updateState(ComponentState.selected, PresentationAction.SelectPlan(planVendorId))
            }

            childrenToUpdate.forEach {
                it.updateState(ComponentState.selected, PresentationAction.SelectPlan(planVendorId))
            }

            // Carousels get every change, whatever their own actions hold.
            carouselToUpdate.forEach {
                it.selectedPlan(planVendorId)
            }
        }
    }

    /**
     * Mirrors applySelectedForPlan for presentation ids, with open_presentation as the generic
     * action type. It also has an early exit for an unchanged id, a pause when nothing matches,
     * and a non-reset path that clears the views of the previous presentation.
     */
    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean) {

        // Both null also counts as equal, so clearing an already empty selection returns here.
        if (selectedPresentationId == presentationVendorId) {
            // The presentation is already selected
            return
        }

        val previousSelectedPresentationId = selectedPresentationId
        selectedPresentationId = presentationVendorId

        val containersToReset = if (reset) {
            containersSetup().filter {
                it.component.actions().firstOrNull()?.presentationVendorId != null &&
                        it.component.actions().firstOrNull()?.presentationVendorId != presentationVendorId
            }
        } else emptyList()

        val carouselToUpdate = mutableListOf<CarouselView>()
        val containersToUpdate = mutableListOf<ContainerView<*>>()
        val childrenToUpdate = mutableListOf<FentenoView<*>>()

        if (presentationVendorId != null) {
            carouselToUpdate.addAll(containersSetup().filterIsInstance<CarouselView>())

            childrenToUpdate.addAll(
                containersSetup().flatMap { containerView ->
                    containerView.children.filter {
                        it.component.actions()
                            .firstOrNull()?.presentationVendorId == presentationVendorId
                                || it.component.actions().firstOrNull()
                            ?.type == ActionType.open_presentation
                                && it.component.actions().firstOrNull()?.presentationVendorId == null
                    }
                }
            )

            containersToUpdate.addAll(
                containersSetup().filter { containerView ->
                    containerView.component.actions().firstOrNull()?.presentationVendorId == presentationVendorId
                            || containerView.component.actions().firstOrNull()
                        ?.type == ActionType.open_presentation
                            && containerView.component.actions().firstOrNull()?.presentationVendorId == null
                }
            )

            // For example, when an id is given but no setup view matches it, the call waits 500 ms
            // before applying the state and the carousel updates.
            if (childrenToUpdate.isEmpty() && containersToUpdate.isEmpty()) {
                /**
                 * Nothing found to update: wait a moment before going on
                 */
                delay(500)
            }
        }

        // Without reset, only views whose first action names exactly the previous presentation id
        // are collected, to be set back to normal.
        val containerDedicatedForReset = mutableListOf<FentenoView<*>>()
        val containersToUpdateForReset = mutableListOf<ContainerView<*>>()

        /**
         * remove previous selected presentations ID for already update presentation id
         */
        if (!reset && previousSelectedPresentationId != null) {
            containerDedicatedForReset.addAll(containersSetup().flatMap { containerView ->
                containerView.children.filter { it.component.actions().firstOrNull()?.presentationVendorId == previousSelectedPresentationId }
            })

            containersToUpdateForReset.addAll(containersSetup().filter { containerView ->
                containerView.component.actions().firstOrNull()?.presentationVendorId == previousSelectedPresentationId
            })
        }


        // The order is resets first, then new selections, then carousels, and last the previous
        // presentation's views. A view that matches both the old and the new selection therefore
        // ends up normal.
        coroutineScope {
            if (reset) {
                containersToReset.forEach { containerView ->
                    containerView.updateState(ComponentState.normal, PresentationAction.SelectPresentation(presentationVendorId))
                }
            }
            childrenToUpdate.forEach { containerView ->
                containerView.updateState(ComponentState.selected, PresentationAction.SelectPresentation(presentationVendorId))
            }

            containersToUpdate.forEach { containerView ->
                containerView.updateState(ComponentState.selected, PresentationAction.SelectPresentation(presentationVendorId))
            }

            carouselToUpdate.forEach { carouselView ->
                carouselView.selectedPresentation(presentationVendorId)
            }

            if (!reset && previousSelectedPresentationId != null) {

                containerDedicatedForReset.forEach {
                    it.updateState(ComponentState.normal)
                }
                containersToUpdateForReset.forEach {
                    it.updateState(ComponentState.normal)
                }
            }
        }
    }

    /**
     * Changes the stored option list for one select according to its type, then redraws the views
     * bound to that select and reports the result unless isDefault is true. An unknown selectId
     * matches no select, so the stored list stays as it is, but the views are still refreshed and
     * an event is still sent.
     */
    suspend fun applySelectedForOptions(selectId: String, options: List<String>, isDefault: Boolean = false) {
        // Check for select type.
        val select = presentation.selects?.firstOrNull { it.id == selectId }
        when (select?.type) {
            SelectType.RADIO -> {
                // An empty list leaves the previous RADIO choice as it is.
                if (options.isNotEmpty()) {
                    //Override previous selected with last one.
                    selectedOptions[selectId] = options
                }
            }
            SelectType.UNIQUE -> {
                // For a single option: if the stored list holds it, the list becomes null
                // (deselect). Otherwise it becomes the given list, so stored ["a"] with option
                // ["b"] gives ["b"].
                options.forEach { option ->
                    // Update selected options.
                    if (selectedOptions[selectId]?.contains(option) == true) {
                        // Remove option if present in list.
                        selectedOptions[selectId] = null
                    } else {
                        // Override option if not present in list.
                        selectedOptions[selectId] = options
                    }
                }

            }
            SelectType.MULTIPLE -> {
                // Each option is toggled in turn on a copy of the stored list.
                options.forEach { option ->
                    // Update selected options.
                    if (selectedOptions[selectId]?.contains(option) == true) {
                        // Remove option if present in list.
                        selectedOptions[selectId] = selectedOptions[selectId]?.toMutableList()?.apply {
                            remove(option)
                        }
                    } else {
                        //Respect maxSelectable value.
                        if (select.maxSelectable?.let { (selectedOptions[selectId]?.size ?: 0) >= it } != true) {
                            val newOptions = (selectedOptions[selectId]?.toMutableList() ?: mutableListOf())
                            newOptions.add(option)
                            selectedOptions[selectId] = newOptions
                        }
                    }
                }

            }
            null -> {}
        }

        // A null entry, meaning nothing is selected, is treated as an empty list.
        val optionsSelected = selectedOptions[selectId] ?: emptyList()

        // Only leaf children are matched here, since parent components are handled as containers.
        val childrenToUpdate = containersSetup().flatMap { containerView ->
            containerView.children.filter { it.component !is ParentComponent }.filter { it.component.hasOptionsSelected(selectId, optionsSelected) }
        }

        val containersToUpdate = containersSetup().filter { it.component.hasOptionsSelected(selectId, optionsSelected) }

        val carouselToUpdate = containersSetup().filterIsInstance<CarouselView>()

        coroutineScope {

            // All view changes for options run on the main dispatcher, and coroutineScope waits
            // for that job before the event is sent.
            launch(Dispatchers.Main) {

                // Views for this select that show none of the now-selected options are set back to
                // normal before the matches are marked selected.
                removeSelectedForOptions(selectId, optionsSelected)

                /**
                 * Apply selected state to components
                 */
                childrenToUpdate.forEach {
                    // The action carries the options passed in, not the resulting stored list.
                    it.updateState(ComponentState.selected, PresentationAction.SelectOptions(selectId, options))
                }

                containersToUpdate.forEach {
                    it.updateState(ComponentState.selected, PresentationAction.SelectOptions(selectId, options))
                }

                /**
                 * Apply same option selected in carousels
                 */
                carouselToUpdate.forEach {
                    it.selectedOptions(selectId, options)
                }
            }
        }

        // The event lists the resulting selection and every option id the select defines.
        if (isDefault.not()) {
            sendOptionsSelectedEvent(
                selectId,
                optionsSelected,
                select?.options?.mapNotNull { it.id } ?: emptyList()
            )
        }
    }

    /**
     * Sends a PLYEvent.OptionsSelected to PLYEventManager. It carries the public form of the
     * presentation, the select id, the selected option ids and the ids of the options the select
     * displays.
     */
    @VisibleForTesting
    internal fun sendOptionsSelectedEvent(selectId: String, optionsSelected: List<String>, displayedOptions: List<String>) {
        // Report new selected options event.
        PLYEventManager.newEvent(
            PLYEvent.OptionsSelected(
                selectId = selectId,
                optionIds = optionsSelected,
                displayedOptionIds = displayedOptions,
                presentation = presentation.toPublic(),
            )
        )
    }

    /**
     * Resets views bound to selectId whose own options share nothing with the given list. With the
     * default empty list, every view bound to that select is reset.
     */
    @VisibleForTesting
    internal fun removeSelectedForOptions(selectId: String, options : List<String> = emptyList()) {

        // Leaf children and containers are filtered by the same rule, and children that are parent
        // components are skipped.
        val childToReset = containersSetup()
            .flatMap { containerView -> containerView.children.filter { it.component !is ParentComponent } }
            .filter { it.component.selected != null && it.component.selected?.id == selectId && (options.isEmpty() || it.component.selected?.options?.none { id -> id in options } == true) }

        val containersToReset =  containersSetup().filter {
            it.component.selected != null && it.component.selected?.id == selectId && (options.isEmpty() || it.component.selected?.options?.none { id -> id in options } == true)
        }

        childToReset.forEach {
            it.updateState(ComponentState.normal, PresentationAction.SelectOptions(selectId, options))
        }

        containersToReset.forEach {
            it.updateState(ComponentState.normal, PresentationAction.SelectOptions(selectId, options))
        }
    }

    /**
     * Layout constraints touch views, so they are applied on the main dispatcher.
     */
    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            containersSetup().forEach {
                it.applyDimensionsConstraints()
            }
        }
    }

    /**
     * A view already in the list is ignored, so re-registering neither adds it twice nor counts
     * again.
     */
    fun addContainer(containerView: ContainerView<*>) {
        if (!containers.contains(containerView)) {
            containers.add(containerView)

            // The load callback fires when the count reaches 99% of the expected total, rounded:
            // 10 expected gives 10, 150 expected gives 149. The equality test fires only on the
            // addition that hits the target, and with 0 expected it never fires.
            if (containers.size == (numberOfContainers * 0.99).roundToInt()) {
                PLYPresentationViewController.onContainersLoaded()
            }
        }
    }

    /**
     * toList() copies the list, so later changes to containers do not affect a pass already in
     * progress.
     */
    @VisibleForTesting
    internal fun containersSetup(): List<ContainerView<*>> {
        return containers.toList().filter { it.isSetup }
    }


    /**
     * Counts recursively: each non-null node adds a component, and each parent or Scroll adds a
     * container. A carousel counts itself but not its contents, and a Scroll counts once before
     * recursing into its single child.
     */
    @VisibleForTesting
    internal fun countNumberOfContainers(root: Component?) {
        if (root != null) {
            numberOfComponents++
        }
        if (root is ParentComponent) {
            numberOfContainers++
            // Carousel content is not counted
            if (root is Carousel) return
            root.components().forEach { countNumberOfContainers(it) }
        } else if (root is Scroll) {
            numberOfContainers++
            countNumberOfContainers(root.child)
        }
    }

    /**
     * Focus is requested on the first container, then the first child, whose first action is
     * select_presentation. When both exist, the child's request comes last.
     */
    fun setupFocus() {
        containersSetup()
            .filter { it.component.actions().isNotEmpty() }
            .firstOrNull {
                it.component.actions()
                    .firstOrNull()?.type == ActionType.select_presentation
            }?.componentView?.requestFocus()

        containersSetup()
            .flatMap { it.children }
            .filter { it.component.actions().isNotEmpty() }
            .firstOrNull {
                it.component.actions()
                    .firstOrNull()?.type == ActionType.select_presentation
            }?.componentView?.requestFocus()

    }

    /**
     * Clears stored plan and presentation ids and replays them with reset through
     * PLYPresentationViewController, then returns option-bound containers to normal.
     */
    suspend fun restoreState() {
        val previousSelectedPlanId = selectedPlanId
        selectedPlanId = null
        // applySelectedForPresentation in this class returns early when the id equals the stored
        // one. Nulling the stored ids first keeps that check from matching the replayed id.
        PLYPresentationViewController.applySelectedForPlan(null, previousSelectedPlanId, reset = true)

        val previousSelectedPresentationId = selectedPresentationId
        selectedPresentationId = null
        PLYPresentationViewController.applySelectedForPresentation(null, previousSelectedPresentationId, reset = true)

        // Only containers with a select binding are reset here, and children are left as they are.
        withContext(Dispatchers.Main) {
            containersSetup().filter { it.component.selected != null }.forEach {
                it.updateState(ComponentState.normal)
            }
        }
    }

    /**
     * Lifecycle calls go only to containers that are set up.
     */
    fun onDestroy() {
        containersSetup().forEach { it.onDestroy() }
    }

    fun onHidden() {
        containersSetup().forEach { it.onHidden() }
    }

    fun onDisplayed() {
        containersSetup().forEach { it.onDisplayed() }
    }

    /**
     * Runs as two reset passes, plan first and presentation second. A null default leaves only the
     * reset of other plans' views, or for the presentation, an early return when nothing is
     * selected yet.
     */
    suspend fun restoreDefaultSelectionState() {
        applySelectedForPlan(component = null, planVendorId = presentation.defaultPlanVendorId, reset = true)
        applySelectedForPresentation(component = null, presentationVendorId = presentation.defaultPresentationVendorId, reset = true)
    }

    /**
     * Uses the same matching rule as applySelectedForPlan, including purchase views with no plan
     * id, but sets the views to normal with no action. The stored selectedPlanId is left
     * unchanged.
     */
    internal fun removeSelectedForPlan(planVendorId: String) {
        val childToReset = containersSetup()
            .flatMap { containerView -> containerView.children.filter {
                it.component.actions().firstOrNull()?.planVendorId == planVendorId
                        || it.component.actions().firstOrNull()?.type == ActionType.purchase
                        && it.component.actions().firstOrNull()?.planVendorId == null
            } }

        val containersToReset =  containersSetup().filter {
            it.component.actions().firstOrNull()?.planVendorId == planVendorId
                    || it.component.actions().firstOrNull()?.type == ActionType.purchase
                    && it.component.actions().firstOrNull()?.planVendorId == null
        }

        childToReset.forEach {
            it.updateState(ComponentState.normal)
        }

        containersToReset.forEach {
            it.updateState(ComponentState.normal)
        }
    }
}
