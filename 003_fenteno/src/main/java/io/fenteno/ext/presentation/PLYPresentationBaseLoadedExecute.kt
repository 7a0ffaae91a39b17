package io.fenteno.ext.presentation

import io.fenteno.common.executeActions
import io.fenteno.common.start
import io.fenteno.ext.PLYConnection

// Starts every action attached to the given connection.
internal suspend fun PLYPresentationBase.Loaded.executeConnection(
    connectionToExecute: PLYConnection
) {
    // The caller is suspended while executeActions calls start() on each of this connection's
    // actions.
    connectionToExecute.actions.executeActions { start() }
}
