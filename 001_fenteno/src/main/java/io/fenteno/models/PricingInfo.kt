/*
 * Holds one price record that kotlinx.serialization reads and writes under snake_case keys.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except amount defaults to null, so input that lacks those keys still decodes, while
 * input missing amount fails to decode.
 */
@Serializable
data class PricingInfo(
    @SerialName("amount")
    val amount: Double,
    @SerialName("currency")
    val currency: String? = null,
    @SerialName("intro_amount")
    val introAmount: Double? = null,
    @SerialName("intro_period")
    val introPeriod: String? = null,
    @SerialName("intro_duration")
    val introDuration: Int? = null,
    @SerialName("intro_cycles")
    val introCycles: Int? = null,
    @SerialName("free_trial_period")
    val freeTrialPeriod: String? = null,
    @SerialName("free_trial_duration")
    val freeTrialDuration: Int? = null,
    @SerialName("period")
    val period: String? = null,
    @SerialName("duration")
    val duration: Int? = null,
    @SerialName("quantity")
    val quantity: Int? = null
)
