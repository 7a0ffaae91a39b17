package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the options of a [Select] are chosen.
 */
@Serializable
enum class SelectType {
    /** One option; tapping the chosen one again leaves it chosen. **/
    @SerialName("radio")
    RADIO,

    /** One option at most; tapping the chosen one again clears it. **/
    @SerialName("unique")
    UNIQUE,

    /** Several options. **/
    @SerialName("multiple")
    MULTIPLE
}
