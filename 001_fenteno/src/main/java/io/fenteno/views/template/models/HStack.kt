package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A horizontal [Stack].
 */
@Serializable
@SerialName("hstack")
class HStack : Stack()
