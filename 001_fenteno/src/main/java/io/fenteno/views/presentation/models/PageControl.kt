/*
 * Serializable component with no fields of its own, chosen by the page_control type name.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page_control")
class PageControl: Component() {

}
