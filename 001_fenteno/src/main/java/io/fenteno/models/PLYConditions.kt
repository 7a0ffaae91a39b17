/*
 * Optional terms text that kotlinx.serialization can encode and Android can parcel.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PLYConditions(
    val terms: String? = null
): Parcelable
