package io.fenteno.models

import kotlinx.serialization.SerialName

/**
 * Unit of a campaign's [FrequencyCap]: app sessions or seconds since the last display.
 */
enum class FrequencyUnit(val value: String) {
    @SerialName("app_sessions")
    APP_SESSIONS("app_sessions"),

    @SerialName("seconds")
    SECONDS("seconds")
}
