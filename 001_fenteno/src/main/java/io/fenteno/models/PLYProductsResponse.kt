/*
 * Parcelable response model holding a nullable product list that is empty when no list is passed.
 */
package io.fenteno.models

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class PLYProductsResponse (
  @Json(name = "products")
  val products: List<PLYProduct>? = emptyList()
) : Parcelable
