package io.fenteno.ext

import io.fenteno.models.presentation.PresentationDisplayMethod
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import io.fenteno.common.executeActions
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.managers.PLYManager
import io.fenteno.models.Flow
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PreviewInfo
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import kotlinx.coroutines.launch

/**
 * A Fenteno presentation.
 * Display it using a view, a fragment or an activity depending on your needs.
 */
data class PLYPresentation (
    val id: String? = null,
    val placementId: String? = null,
    val audienceId: String? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
    val campaignId: String? = null,
    val flowId: String? = null,
    val language: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    val plans: List<PLYPresentationPlan> = listOf(),
    val metadata: PLYPresentationMetadata? = null,
    val backgroundColor: String? = null,
    val contentId: String? = null,
    val height: Int = 0,
    val displayMode: PLYTransition? = null,
    val connections: List<PLYConnection> = listOf(),
    internal val preview: Boolean = false,
    internal val previewInfo: PreviewInfo? = null,
    internal val internalId: String? = null,
    internal val internalPlacementId: String? = null,
    internal val internalAudienceId: String? = null,
    internal val internalAbTestId: String? = null,
    internal val internalAbTestVariantId: String? = null,
    internal val requestId: String? = null,
    internal val internalCampaignId: String? = null,
    internal val properties: PLYPresentationProperties? = null,
    internal val flow: Flow? = null,
    internal val actions: List<Action> = listOf(),
) : Parcelable {

    /**
     * Only public fields are exported. metadata, connections and internal fields are left out, and
     * displayMode is reduced to its transition type.
     */
    fun toMap(): Map<String, Any?> {
        return HashMap<String, Any?>().apply {
            put("id", id)
            put("placementId", placementId)
            put("audienceId", audienceId)
            put("abTestId", abTestId)
            put("abTestVariantId", abTestVariantId)
            put("campaignId", campaignId)
            put("flowId", flowId)
            put("language", language)
            put("type", type)
            put("plans", plans)
            put("backgroundColor", backgroundColor)
            put("contentId", contentId)
            put("height", height)
            put("displayMode", displayMode?.type)
        }
    }

    /**
     * Executes the actions associated with a specific presentation connection.
     *
     * @param connection The [PLYConnection] to execute.
     *                   If null, the default connection (if any) will be used.
     */
    fun execute(
        connection: PLYConnection? = null
    ) {
        // An explicit connection is used even when it is not marked default. Without one, the
        // first connection flagged default is chosen.
        val connectionToExecute = connection ?: this.connections.firstOrNull { it.default }

        // With no connection to run, the call only logs and returns.
        if (connectionToExecute == null) {
            PLYLogger.d("Provided connection is null and no default connection found for presentation id: $id")
            return
        }

        // Actions run in a coroutine, so execute returns before they finish.
        fentenoScope.launch {
            connectionToExecute.actions.executeActions { action ->
                action.start()
            }
        }
    }

    /**
     * Simulates a back action within the Fenteno presentation flow.
     */
    fun back() {
        // Does nothing when no flow listener is registered.
        PLYPresentationViewController.getFlowListener()?.onCloseRequested(
            downloadConfirmationStep = false
        )
    }

    /**
     * Builds the presentation view.
     *
     * @param context The context to use to inflate the view.
     * @param properties The properties to apply to the view.
     * @param callback The callback to execute when the presentation is closed.
     */
    fun buildView(
        context: Context,
        properties: PLYPresentationProperties? = null,
        callback: PLYPresentationResultCallback? = null
    ): PLYPresentationView? {
        // Delegates with the DEFAULT display mode.
        return buildView(
            context,
            PLYPresentationDisplayMode.DEFAULT,
            properties,
            callback
        )
    }

    /**
     * Display the presentation using context and a transition type.
     *
     * @param context The context to use to display the presentation. If null PLYManager.safeContext will be used
     * @param transitionType The transition type to apply to the presentation. If null the presentation's display mode is used, or FULLSCREEN.
     * @param transitionHeight The height passed along with the transition
     * @param callback The callback to execute when the presentation is closed.
     */
    fun display(
        context: Context?,
        transitionType: PLYTransitionType? = null,
        transitionHeight: Float? = null,
        callback: PLYPresentationResultCallback? = null
    ) {
        PLYLogger.d("Starting flow with id: ${flow?.vendorId}, displayMode: ${displayMode?.type} using context: $context")
        // A null context falls back to PLYManager.safeContext inside displayFlow. If that is null
        // too, nothing is shown.
        displayFlow(context, transitionType, transitionHeight, callback)
    }

    /**
     * Display the presentation using an activity and a transition type.
     *
     * @param activity The activity to use to display the presentation.
     * @param transitionType The transition type to apply to the presentation. If null the presentation's display mode is used, or FULLSCREEN.
     * @param transitionHeight The height passed along with the transition
     * @param callback The callback to execute when the presentation is closed.
     */
    fun display(
        activity: Activity,
        transitionType: PLYTransitionType? = null,
        transitionHeight: Float? = null,
        callback: PLYPresentationResultCallback? = null
    ) {
        PLYLogger.d("Starting flow with id: ${flow?.vendorId}, displayMode: ${displayMode?.type} using activity: $activity")
        displayFlow(activity, transitionType, transitionHeight, callback)
    }


    /**
     * Display a flow using context and a transition type.
     *
     * @param context The context to use to display the flow. If null PLYManager.safeContext will be used
     * @param transitionType The transition type to apply to the flow. If null the presentation's display mode is used, or FULLSCREEN.
     * @param transitionHeight The height passed along with the transition
     * @param callback The callback to execute when the flow is closed.
     */
    private fun displayFlow(
        context: Context?,
        transitionType: PLYTransitionType? = null,
        transitionHeight: Float? = null,
        callback: PLYPresentationResultCallback? = null
    ) {
        // The callback is stored globally before the context check. It replaces any earlier
        // callback even when no context is found and nothing is started.
        PLYFlowManager.closeCallback = callback
        (context ?: PLYManager.safeContext)?.let { nonNullContext ->
            (properties ?: PLYPresentationProperties()).copy(displayMethod = PresentationDisplayMethod.FETCH_DISPLAY).let {
                // The data class copy leaves this instance unchanged. Only the launched copy
                // carries FETCH_DISPLAY.
                copy(properties = it)
            }.let {

                PLYFlowActivity.newIntent(
                    context = nonNullContext,
                    presentation = it,
                    transitionType = transitionType ?: displayMode?.type ?: PLYTransitionType.FULLSCREEN,
                    transitionHeight = transitionHeight
                ).apply {
                    // Android requires a new-task flag when an activity is started from a
                    // non-activity context, such as the application context.
                    if (nonNullContext !is Activity) {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }.apply(nonNullContext::startActivity)

            }

        }
    }

    fun getFragment(callback: PLYPresentationResultCallback? = null): Fragment {

        PLYLogger.d("Retrieving fragment for presentation with id: $id, flow id: ${flow?.vendorId}, displayMode: ${displayMode?.type}")
        // The callback is held globally, so a later display or fragment request replaces it.
        PLYFlowManager.closeCallback = callback

        // The fragment receives a copy marked FETCH_FRAGMENT, and this instance keeps its original
        // properties.
        val presentation = (properties ?: PLYPresentationProperties()).copy(
            displayMethod = PresentationDisplayMethod.FETCH_FRAGMENT
        ).let {
            copy(properties = it)
        }
        // The display mode name defaults to FULLSCREEN when the presentation has none.
        return PLYFlowParentFragment.newInstance(
            presentation = presentation,
            displayMode = presentation.displayMode?.type?.name ?: PLYTransitionType.FULLSCREEN.name
        )
    }

    /**
     * Builds a PLYPresentationView with the specified parameters.
     *
     * @param context The context to use for inflating the view.
     * @param displayMode The display mode for the presentation (default: [PLYPresentationDisplayMode.DEFAULT]).
     * @param properties Optional [PLYPresentationProperties] to customize the view.
     * @param callback Optional callback for handling product view results.
     *
     * @return A [PLYPresentationView] if the presentation can be built, or `null` if the presentation type is [PLYPresentationType.CLIENT].
     *
     * @see PLYPresentationDisplayMode
     * @see PLYPresentationProperties
     * @see PLYPresentationView
     * @see PLYPresentationResultCallback
     * @see PresentationDisplayMethod
     * @see Fenteno.getPresentationView
     * @see PLYPresentation.type
     * @see PLYPresentation.placementId
     * @see PLYPresentation.id
     * @see PLYPresentation.contentId
     * @see PLYPresentation.properties
     * @see PLYPresentation.backgroundColor
     * @see PLYPresentation.requestId
     */
    internal fun buildView(
        context: Context,
        displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        properties: PLYPresentationProperties? = null,
        callback: PLYPresentationResultCallback? = null
    ): PLYPresentationView? {

        // Each value is taken from the explicit properties argument first, then from this
        // presentation's stored properties, then from a field of the presentation itself, then
        // from a fixed default. Example: argument flowId null, stored flowId "a" gives "a".
        val mergedFlowId = properties?.flowId ?: this.properties?.flowId ?: this.flow?.vendorId
        val mergedPlacementId = properties?.placementId ?: this.properties?.placementId ?: this.placementId
        val mergedPresentationId = properties?.presentationId ?: this.properties?.presentationId ?: id
        val mergedContentId = properties?.contentId ?: this.properties?.contentId ?: this.contentId
        val mergedProductId = properties?.productId ?: this.properties?.productId
        val mergedPlanId = properties?.planId ?: this.properties?.planId
        val mergeDisplayCloseButton = properties?.displayCloseButton ?: this.properties?.displayCloseButton ?: true
        val onLoaded = properties?.onLoaded ?: this.properties?.onLoaded
        val onClose = properties?.onClose ?: this.properties?.onClose
        val backgroundColor = properties?.backgroundColor ?: this.properties?.backgroundColor ?: this.backgroundColor
        val progressColor = properties?.progressColor ?: this.properties?.progressColor
        // Falls back to FETCH_CONTROLLER when neither set of properties chooses a method.
        val displayMethod = properties?.displayMethod ?: this.properties?.displayMethod ?: PresentationDisplayMethod.FETCH_CONTROLLER
        val previousPresentationId = properties?.previousPresentation ?: this.properties?.previousPresentation
        val mergedQueryOptions = properties?.queryOptions ?: this.properties?.queryOptions ?: emptyMap()
        val isConditionalFlowAction = properties?.isConditionalFlowAction ?: this.properties?.isConditionalFlowAction ?: false
        val flowActionId = properties?.flowActionId ?: this.properties?.flowActionId
        val flow = properties?.flow ?: this.properties?.flow ?: this.flow

        val mergedProperties = PLYPresentationProperties(
            placementId = mergedPlacementId,
            presentationId = mergedPresentationId,
            productId = mergedProductId,
            planId = mergedPlanId,
            contentId = mergedContentId,
            displayCloseButton = mergeDisplayCloseButton,
            onLoaded = onLoaded,
            onClose = onClose,
            backgroundColor = backgroundColor,
            progressColor = progressColor,
            flowId = mergedFlowId,
            flow = flow,
            flowActionId = flowActionId,
            isConditionalFlowAction = isConditionalFlowAction,
            displayMethod = displayMethod,
            queryOptions = mergedQueryOptions,
            previousPresentation = previousPresentationId
        )

        return when (type) {
            // A client presentation is never built into a view, so callers must handle null.
            PLYPresentationType.CLIENT -> null
            PLYPresentationType.NORMAL, PLYPresentationType.FALLBACK -> {
                // For displayable types, placementId and presentationId are reset to this
                // presentation's own values, which overrides any merged value. requestId is also
                // taken only from the presentation.
                val presentationProperties = mergedProperties.copy(
                    placementId = placementId,
                    presentationId = id,
                    requestId = requestId
                ).apply {
                    cachedPresentationId = id
                }
                Fenteno.getPresentationView(
                    context,
                    presentationProperties,
                    callback,
                    displayMode,
                    false
                )
            }
            else -> null
        }
    }

    fun close() {
        // Closes every Fenteno screen, not only the one showing this presentation.
        Fenteno.closeAllScreens()
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        dest.writeString(id)
        dest.writeString(placementId)
        dest.writeString(audienceId)
        dest.writeString(abTestId)
        dest.writeString(abTestVariantId)
        dest.writeString(campaignId)
        dest.writeString(flowId)
        dest.writeString(language)
        // The enum is stored by name rather than ordinal, so reordering the constants keeps old
        // parcels readable.
        dest.writeString(type.name)
        dest.writeInt(plans.size)
        plans.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(backgroundColor)
        dest.writeString(contentId)
        dest.writeInt(height)
        // A presence flag comes first because a nullable object cannot be written directly. The
        // reader checks the same int before reading the object.
        if (displayMode == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            displayMode!!.writeToParcel(dest, flags)
        }
        dest.writeInt(connections.size)
        connections.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(if (preview) 1 else 0)
        if (previewInfo == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            previewInfo.writeToParcel(dest, flags)
        }
        dest.writeString(internalId)
        dest.writeString(internalPlacementId)
        dest.writeString(internalAudienceId)
        dest.writeString(internalAbTestId)
        dest.writeString(internalAbTestVariantId)
        dest.writeString(requestId)
        dest.writeString(internalCampaignId)
        if (properties == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            properties.writeToParcel(dest, flags)
        }
        if (flow == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            flow.writeToParcel(dest, flags)
        }
        dest.writeInt(actions.size)
        actions.forEach { it.writeToParcel(dest, flags) }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentation> = object : Parcelable.Creator<PLYPresentation> {
            // Fields must be read in exactly the order writeToParcel writes them. Any field added,
            // removed or reordered on one side has to change on the other, or every later read is
            // misaligned.
            override fun createFromParcel(source: Parcel) = PLYPresentation(
                id = source.readString(),
                placementId = source.readString(),
                audienceId = source.readString(),
                abTestId = source.readString(),
                abTestVariantId = source.readString(),
                campaignId = source.readString(),
                flowId = source.readString(),
                language = source.readString(),
                type = PLYPresentationType.valueOf(source.readString()!!),
                plans = MutableList(source.readInt()) { PLYPresentationPlan.CREATOR.createFromParcel(source) },
                backgroundColor = source.readString(),
                contentId = source.readString(),
                height = source.readInt(),
                displayMode = if (source.readInt() == 0) null else PLYTransition.CREATOR.createFromParcel(source),
                connections = MutableList(source.readInt()) { PLYConnection.CREATOR.createFromParcel(source) },
                preview = source.readInt() != 0,
                previewInfo = if (source.readInt() == 0) null else PreviewInfo.CREATOR.createFromParcel(source),
                internalId = source.readString(),
                internalPlacementId = source.readString(),
                internalAudienceId = source.readString(),
                internalAbTestId = source.readString(),
                internalAbTestVariantId = source.readString(),
                requestId = source.readString(),
                internalCampaignId = source.readString(),
                properties = if (source.readInt() == 0) null else PLYPresentationProperties.CREATOR.createFromParcel(source),
                flow = if (source.readInt() == 0) null else Flow.CREATOR.createFromParcel(source),
                actions = MutableList(source.readInt()) { Action.CREATOR.createFromParcel(source) }
            )

            // Required by Parcelable.Creator so arrays of this type can be unparceled.
            override fun newArray(size: Int) = arrayOfNulls<PLYPresentation?>(size)
        }
    }
}
