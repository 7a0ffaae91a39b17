/*
 * Serializable label component with text, intro-price text, an optional plan id, highlights and a
 * countdown length; plan() resolves the plan only once store products are loaded, and
 * hasCountdown() checks the countdown date and both texts.
 */
package io.fenteno.views.template.models

import io.fenteno.common.CountdownHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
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
    @SerialName("highlights") val highlights: List<Highlight>? = null,
    @SerialName("countdown_in_seconds") val countdownInSeconds: Long? = null
) : Component() {
    /**
     * Transient, so it is derived from countdownInSeconds when the object is built and is not
     * serialized; it is null when no seconds are given.
     */
    @Transient
    val countdownDate: Date? = countdownInSeconds?.let {
        CountdownHelper.getEndDate(it)
    }

    suspend fun plan(): PLYPlan? {
        if (planVendorId == null) return null
        // Returns null before asking Fenteno while store products are not loaded.
        if (!PLYProductsManager.hasStoreProducts()) return null
        return Fenteno.plan(planVendorId)
    }

    /**
     * A countdown date, or a countdown tag in either text, is enough to return true.
     */
    fun hasCountdown(): Boolean {
        if (countdownDate != null) return true
        if (text.containsCountdownTag()) return true
        if (introText.containsCountdownTag()) return true
        return false
    }
}
