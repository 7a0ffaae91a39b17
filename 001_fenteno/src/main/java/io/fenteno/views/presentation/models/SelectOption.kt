/*
 * Describes a set of selectable options that can be serialized to JSON and passed between Android
 * components as a Parcelable.
 */
package io.fenteno.views.presentation.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys give a null id, min 1, no options and default
 * false.
 */
@Parcelize
@Serializable
data class SelectOption(
    @SerialName("id")
    val id: String? = null,
    @SerialName("min")
    val min: Int = 1,
    @SerialName("options")
    val options: List<String> = emptyList(),
    @SerialName("default")
    val default: Boolean = false
) : Parcelable
