/*
 * Builds a PLYPresentationBase from a builder lambda by handing the block to PLYPresentationBase.
 */
package io.fenteno.ext.presentation

fun PLYPresentation(block: PLYPresentationBase.Builder.() -> Unit) = PLYPresentationBase(block)
