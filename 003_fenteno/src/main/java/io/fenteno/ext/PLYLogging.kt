/*
 * Callback contract for listeners that PLYLogger notifies about every logged message.
 */
package io.fenteno.ext

interface PLYLogging {
    fun messageLogged(message: PLYMessage)
}
