/*
 * Models a serializable label component that can refer to a store plan and promo offer by vendor
 * id and can show a countdown, taken from a fixed duration or from tags in its texts.
 */
package io.fenteno.views.presentation.models

import io.fenteno.common.CountdownHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("label")
data class Label(
    @SerialName("text") val text: String? = null,
    @SerialName("intro_price_text") val introText: String? = null,
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("promo_offer_vendor_id") val offerVendorId: String? = null,
    @SerialName("highlights") val highlights: List<Highlight>? = null,
    @SerialName("countdown_in_seconds") val countdownInSeconds: Long? = null
) : Component() {

    /**
     * Computed once when the label is built and kept out of the serialized form.
     */
    @Transient
    val countdownDate: Date? = countdownInSeconds?.let {
        CountdownHelper.getEndDate(it)
    }

    suspend fun plan(): PLYPlan? =
        planVendorId?.let {
            // This non-local return exits plan() with null, so no lookup runs until store products
            // exist.
            if (!PLYProductsManager.hasStoreProducts()) return null
            Fenteno.plan(it)
        }

    suspend fun offer(): PLYPromoOffer? {
        val offerVendorId = offerVendorId ?: return null
        // An offer needs both ids and a resolved plan; any gap yields null.
        val plan = plan() ?: return null
        return plan.getPromoOffer(offerVendorId)
    }

    fun hasCountdown(): Boolean {
        // Either text may be null, so the tag check is made on nullable strings.
        return countdownDate != null || text.containsCountdownTag() || introText.containsCountdownTag()
    }
}
