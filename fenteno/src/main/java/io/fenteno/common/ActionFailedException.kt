package io.fenteno.common

/**
 * Thrown by an awaited action that failed; [executeActions] stops the remaining actions of the
 * list on it.
 */
internal class ActionFailedException(message: String) : Exception(message)
