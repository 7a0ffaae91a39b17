/*
 * Holds an optional period string, both JSON-serializable and Parcelable for Android bundles.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class AmazonPeriod(
    val period: String? = null
) : Parcelable
