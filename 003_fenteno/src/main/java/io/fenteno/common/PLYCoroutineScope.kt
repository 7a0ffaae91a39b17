/*
 * Provides a main-dispatcher coroutine scope bound to the implementer's job and the shared
 * exception handler, rebuilt on each access.
 */
package io.fenteno.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

internal interface PLYCoroutineScope : CoroutineScope {
    val job: Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler
}
