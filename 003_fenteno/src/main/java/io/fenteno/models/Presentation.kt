/*
 * Holds one presentation's display settings and tracking identifiers, and turns them into values
 * ready to use. Structured Colors objects win over plain color strings. The root component
 * switches to the landscape variant only when one exists and the device is in landscape. Header
 * and back buttons get default values filled in. toPublic copies the vendor identifiers into the
 * public fields and the internal ids into the internal* fields, and adds a derived type and every
 * collected action. requestId is a fresh random UUID unless one is passed in, so each instance
 * built without one gets a distinct value.
 */
package io.fenteno.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationMetadata
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.Colors
import io.fenteno.views.presentation.models.Component
import io.fenteno.managers.PLYManager
import io.fenteno.views.putAlphaHexInFront
import io.fenteno.views.presentation.models.PLYTransition
import java.util.UUID
import kotlinx.serialization.json.JsonObject

internal data class Presentation(
    val id: String,
    val vendorId: String? = null,
    val backgroundColor: String? = null,
    val backgroundColors: Colors? = null,
    val closeButtonColor: String? = null,
    val closeButtonColors: Colors? = null,
    val defaultPlanVendorId: String? = null,
    val defaultPresentationVendorId: String? = null,
    val isCloseButtonVisible: Boolean? = null,
    val language: String? = null,
    val root: Component? = null,
    val rootLandscape: Component? = null,
    val preview: Boolean = false,
    val previewInfo: PreviewInfo? = null,
    val version: Int = 1,
    val height: Int = 0,
    val campaignId: String? = null,
    val campaignVendorId: String? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
    val abTestVariantVendorId: String? = null,
    val abTestVendorId: String? = null,
    val placementId: String? = null,
    val placementVendorId: String? = null,
    val audienceId: String? = null,
    val audienceVendorId: String? = null,
    val isFallback: Boolean? = null,
    val hasPaywall: Boolean? = null,
    val isClient: Boolean? = null,
    val contentId: String? = null,
    val plans: List<PLYPresentationPlan>? = null,
    val metadata: JsonObject? = null,
    val headerButton: HeaderButton? = null,
    val backButton: HeaderButton? = null,
    val isMarkdownEnabled: Boolean = false,
    val selects: List<Select>? = null,
    val flow: Flow? = null,
    val displayMode: PLYTransition? = null,
    val connections: List<PLYConnection>? = null,
    val assetsToPrefetch: List<PLYAsset> = listOf(),
    val requestId: String = UUID.randomUUID().toString(),
    val requestDuration: Long? = null,
) {
    // Looks up each listed plan through Fenteno.plan by its vendor id. mapNotNull drops entries
    // with no vendor id and any null lookup results. A null plans list gives an empty list.
    suspend fun plans(): List<PLYPlan> {
        return plans
            ?.mapNotNull {
                // The early return@mapNotNull skips an entry that has no planVendorId without
                // calling Fenteno.plan for it.
                Fenteno.plan(it.planVendorId ?: return@mapNotNull null)
            } ?: listOf()
    }

    // The plain backgroundColor string is used only when backgroundColors is null or its color()
    // gives null. closeButtonColor() below follows the same rule.
    fun backgroundColor(): String? = backgroundColors?.color() ?: backgroundColor

    fun closeButtonColor(): String? = closeButtonColors?.color() ?: closeButtonColor

    // Landscape root is used only when the device is in landscape mode
    fun rootComponent(): Component? = rootLandscape?.let {
        // When rootLandscape is null, the elvis operator falls back to root whatever the
        // orientation. When rootLandscape exists but the device is in portrait, root is returned.
        if (PLYManager.isLandscapeMode()) {
            it
        } else {
            root
        }
    } ?: root

    // With no explicit headerButton, one is built from the close button fields: visibility copies
    // isCloseButtonVisible, alignment is TRAILING, and colors come from closeButtonColors or a
    // Colors made from closeButtonColor twice. The trailing let also sets TRAILING on a supplied
    // button whose alignment is null.
    fun headerButton(): HeaderButton = (this.headerButton ?: HeaderButton(
        isVisible = isCloseButtonVisible,
        alignment = PLYHeaderButtonAlignment.TRAILING,
        isCloseButtonVisible = isCloseButtonVisible,
        closeButtonColors = this.closeButtonColors ?: Colors(closeButtonColor, closeButtonColor)
    )).let { if (it.alignment == null) it.copy(alignment = PLYHeaderButtonAlignment.TRAILING) else it }

    // Returns null when no back button is configured. Otherwise missing fields default to visible,
    // LEADING alignment and a single close action.
    fun backButton(): HeaderButton? = this.backButton
        ?.run {
            copy(
                isVisible = isVisible ?: true,
                alignment = alignment ?: PLYHeaderButtonAlignment.LEADING,
                actions = actions ?: listOf(Action(type = ActionType.close))
            )
        }

    // Puts the actions from root first, then each connection's actions in list order. Duplicates
    // are kept.
    fun allActions(): List<Action> {
        return buildList {
            root?.allActions()?.let { rootActions ->
                addAll(rootActions)
            }

            connections?.forEach { connection ->
                addAll(connection.actions)
            }
        }
    }

    fun preview(): PreviewInfo {
        // The top-level preview flag always overrides enabled, even when previewInfo is supplied.
        // A missing previewInfo is replaced by a default PreviewInfo.
        return (previewInfo ?: PreviewInfo()).copy(enabled = preview)
    }

    fun toPublic(): PLYPresentationBase.Loaded {
        return PLYPresentationBase.Loaded(
            placementId = placementVendorId,
            screenId = vendorId,
            audienceId = audienceVendorId,
            abTestId = abTestVendorId,
            abTestVariantId = abTestVariantVendorId,
            campaignId = campaignVendorId,
            flowId = flow?.vendorId,
            language = language,
            type = when {
                // The order of these checks decides the type. For example, isClient true with
                // hasPaywall false gives CLIENT. A null hasPaywall or isFallback does not match
                // its branch, so all-null flags give NORMAL.
                isClient == true -> {
                    PLYPresentationType.CLIENT
                }

                hasPaywall == false -> {
                    PLYPresentationType.DEACTIVATED
                }

                isFallback == true -> {
                    PLYPresentationType.FALLBACK
                }

                else -> {
                    PLYPresentationType.NORMAL
                }
            },
            plans = plans ?: emptyList(),
            metadata = metadata?.let { metadata ->
                PLYPresentationMetadata(metadata)
            },
            backgroundColor = backgroundColor()?.putAlphaHexInFront(),
            contentId = contentId,
            height = height,
            displayMode = displayMode,
            connections = connections ?: emptyList(),
            preview = preview,
            previewInfo = previewInfo,
            internalId = id,
            internalPlacementId = placementId,
            internalAudienceId = audienceId,
            internalAbTestId = abTestId,
            internalAbTestVariantId = abTestVariantId,
            requestId = requestId,
            internalCampaignId = campaignId,
            flow = flow,
            actions = allActions(),
        )
    }
}
