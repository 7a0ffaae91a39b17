/*
 * Passes preformatted logs to the API service's sendLogs and returns its result.
 */
package io.fenteno.managers

internal suspend fun sendLogsResponse(formattedLogs: String) = PLYManager.apiService.sendLogs(formattedLogs)
