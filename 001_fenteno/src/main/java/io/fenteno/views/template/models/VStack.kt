/*
 * Declares a Stack subtype whose serialized form uses the "vstack" type name.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vstack")
class VStack : Stack()
