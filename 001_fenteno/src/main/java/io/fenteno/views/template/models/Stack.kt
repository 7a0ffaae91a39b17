/*
 * Sealed serializable parent-component base; its subclasses form the closed set of stacks.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
sealed class Stack: ParentComponent()
