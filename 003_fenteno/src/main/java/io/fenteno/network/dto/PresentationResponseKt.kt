/*
 * Converts a network PresentationResponse into the domain Presentation, copying most fields
 * unchanged and filling defaults where the response leaves them null. The file-level JvmName makes
 * Java callers see this top-level function in a class named PresentationResponseKt.
 */
@file:JvmName("PresentationResponseKt")

package io.fenteno.network.dto

import io.fenteno.models.Presentation

import java.util.UUID

import kotlin.collections.emptyList

/**
 * Throws IllegalArgumentException with the given message when id is null, while other nullable
 * fields without a default stay null. A null preview or isMarkdownEnabled becomes false, version
 * becomes 1, height becomes 0 and assetsToPrefetch becomes an empty list. requestId is a new
 * random UUID on every call, so converting the same response twice gives different ids;
 * requestDuration always starts as null.
 */
internal fun PresentationResponse.toDomain(): Presentation = Presentation(
    id = requireNotNull(this.id) { "Presentation missing required field: id" },
    vendorId = this.vendorId,
    backgroundColor = this.backgroundColor,
    backgroundColors = this.backgroundColors,
    closeButtonColor = this.closeButtonColor,
    closeButtonColors = this.closeButtonColors,
    defaultPlanVendorId = this.defaultPlanVendorId,
    defaultPresentationVendorId = this.defaultPresentationVendorId,
    isCloseButtonVisible = this.isCloseButtonVisible,
    language = this.language,
    root = this.root,
    rootLandscape = this.rootLandscape,
    preview = this.preview ?: false,
    previewInfo = this.previewInfo,
    version = this.version ?: 1,
    height = this.height ?: 0,
    campaignId = this.campaignId,
    campaignVendorId = this.campaignVendorId,
    abTestId = this.abTestId,
    abTestVariantId = this.abTestVariantId,
    abTestVariantVendorId = this.abTestVariantVendorId,
    abTestVendorId = this.abTestVendorId,
    placementId = this.placementId,
    placementVendorId = this.placementVendorId,
    audienceId = this.audienceId,
    audienceVendorId = this.audienceVendorId,
    isFallback = this.isFallback,
    hasPaywall = this.hasPaywall,
    isClient = this.isClient,
    contentId = this.contentId,
    plans = this.plans,
    metadata = this.metadata,
    headerButton = this.headerButton,
    backButton = this.backButton,
    isMarkdownEnabled = this.isMarkdownEnabled ?: false,
    selects = this.selects,
    flow = this.flow,
    displayMode = this.displayMode,
    connections = this.connections,
    assetsToPrefetch = this.assetsToPrefetch ?: emptyList(),
    requestId = UUID.randomUUID().toString(),
    requestDuration = null
)
