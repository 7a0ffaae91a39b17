/*
 * Holds one action, read from JSON through kotlinx.serialization and passed between Android
 * components as a Parcelable, with every field optional.
 */
package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.ext.ActionType
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys map by SerialName rather than by property name, so JSON "provider" fills
 * webCheckoutProvider and "promo_offer_vendor_id" fills offerVendorId. Any absent key leaves its
 * default: null, or false for conditional.
 */
@Serializable
@Parcelize
data class Action(
  @SerialName("type") val type: ActionType? = null,
  @SerialName("plan_vendor_id") val planVendorId: String? = null,
  @SerialName("promo_offer_vendor_id") val offerVendorId: String? = null,
  @SerialName("presentation_vendor_id") val presentationVendorId: String? = null,
  @SerialName("placement_vendor_id") val placementVendorId: String? = null,
  @SerialName("title") val title: String? = null,
  @SerialName("url") val url: String? = null,
  @SerialName("select") val select: SelectOption? = null,
  @SerialName("action_id") val actionId: String? = null,
  @SerialName("conditional") val conditional: Boolean = false,
  @SerialName("transition") val transition: PLYTransition? = null,
  @SerialName("provider") val webCheckoutProvider: String? = null,
  @SerialName("query_parameter") val webCheckoutQueryParameter: String? = null,
): Parcelable
