/*
 * Holds preview settings that are read from JSON under snake_case keys, can be passed between
 * Android components as a Parcelable, and turn the intro-offer flag into an offer type.
 */
package io.fenteno.models

import io.fenteno.ext.PLYOfferType
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import android.os.Parcelable

/**
 * enabled is skipped by JSON serialization, so decoding always leaves it false, but Parcelize
 * still carries it.
 */
@Serializable
@Parcelize
data class PreviewInfo(
    @SerialName("intro_offer") val introOffer: Boolean = false,
    @SerialName("theme_mode") val themeMode: PLYThemeMode = PLYThemeMode.SYSTEM,
    @SerialName("visibility_conditions_selected") val visibilityConditions: Map<String, List<String>>? = null,
    @Transient val enabled: Boolean = false,
): Parcelable {
    fun offerType(): PLYOfferType {
        return if (introOffer) {
            PLYOfferType.INTRO_OFFER
        } else {
            PLYOfferType.NONE
        }
    }
}
