/*
 * Describes preview settings read from JSON under snake_case keys and passed between Android
 * components as a Parcelable, and every field has a default, so missing keys decode to no intro
 * offer, the system theme and no conditions.
 */
package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYOfferType
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Parcelize
@Serializable
internal data class PreviewInfo(
    @SerialName("intro_offer")
    val introOffer: Boolean = false,
    @SerialName("theme_mode")
    val themeMode: PLYThemeMode = PLYThemeMode.SYSTEM,
    @SerialName("visibility_conditions_selected")
    val visibilityConditions: Map<String, List<String>>? = null,
    // Kept out of serialization, only carried through the Parcelable form
    @Transient
    val enabled: Boolean = false
): Parcelable {
    /**
     * Only NONE or INTRO_OFFER can come out of this mapping.
     */
    fun offerType(): PLYOfferType = if (introOffer) PLYOfferType.INTRO_OFFER else PLYOfferType.NONE

    companion object
}
