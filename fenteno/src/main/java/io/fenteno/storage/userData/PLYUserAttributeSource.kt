package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Who set a user attribute: the SDK itself ([FENTENO]: paywall selections, countdowns, web
 * purchases) or the app ([APP]).
 */
@Serializable
enum class PLYUserAttributeSource {
    @SerialName("fenteno") FENTENO,
    @SerialName("app") APP,
}
