/*
 * Bundles flow, step, optional action and version into one value whose equality and hash cover all
 * four fields.
 */
package io.fenteno.views.flows

internal data class StepActionKey(
    val flowId: String,
    val stepId: String,
    val actionId: String?,
    val version: String
)
