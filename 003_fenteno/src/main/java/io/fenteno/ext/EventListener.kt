/*
 * A callback interface with one method that receives each PLYEvent through onEvent.
 */
package io.fenteno.ext

interface EventListener {
    fun onEvent(event: PLYEvent)
}
