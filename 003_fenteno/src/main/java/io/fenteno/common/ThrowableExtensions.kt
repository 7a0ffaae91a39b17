/*
 * Turns any Throwable into a PLYError, wrapping non-PLYError ones as Unknown.
 */
package io.fenteno.common

import io.fenteno.models.PLYError

fun Throwable.toPLYError(): PLYError {
    return when (this) {
        is PLYError -> this
        else -> PLYError.Unknown(IllegalStateException(this.message, this))
    }
}
