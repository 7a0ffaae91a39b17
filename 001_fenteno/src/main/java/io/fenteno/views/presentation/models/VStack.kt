/*
 * A Stack subtype that kotlinx.serialization identifies by the name vstack.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vstack")
internal class VStack : Stack()
