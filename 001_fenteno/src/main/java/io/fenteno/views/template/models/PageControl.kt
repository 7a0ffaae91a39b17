/*
 * Declares a Component subtype with no fields of its own, serialized under the "page_control"
 * name.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page_control")
class PageControl : Component()
