/*
 * Single exposure unit, SECONDS, whose serial name and value both read "seconds".
 */
package io.fenteno.models

import kotlinx.serialization.SerialName

enum class ExposureUnit(val value: String) {
    @SerialName("seconds")
    SECONDS("seconds")
}
