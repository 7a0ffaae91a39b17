/*
 * Font describes text styling; size, weight and name all default to null, so serialized input may
 * omit any of them.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
data class Font(val size: Float? = null,
                val weight: String? = null,
                val name: String? = null)
