/*
 * Adds a stack subtype with serial name "hstack" and no members beyond Stack's.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hstack")
class HStack: Stack()
