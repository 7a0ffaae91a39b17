/*
 * Carries the identifiers of a flow step, mapped to snake_case JSON keys by kotlinx.serialization
 * and passed between Android components as a Parcelable; every field defaults to null, so JSON
 * that leaves out a key still decodes without error.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class Flow(
    @SerialName("id") val id: String? = null,
    @SerialName("step_id") val stepId: String? = null,
    @SerialName("from_step_id") val fromStepId: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("version") val version: String? = null
) : Parcelable
