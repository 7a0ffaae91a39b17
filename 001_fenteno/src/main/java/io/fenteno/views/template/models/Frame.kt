/*
 * Frame adds nothing to ParentComponent and is serialized under the name "zstack" rather than its
 * class name.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("zstack")
class Frame : ParentComponent()
