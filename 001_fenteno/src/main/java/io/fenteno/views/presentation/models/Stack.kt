package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

/**
 * Represents a stack component that can hold other components.
 */
@Serializable
sealed class Stack : ParentComponent()
