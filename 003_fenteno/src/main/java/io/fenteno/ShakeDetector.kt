/*
 * Declares a class taking an Android Context, with three parameterless methods whose bodies are
 * empty.
 */
package io.fenteno

import android.content.Context

class ShakeDetector(context: Context) {
    fun start() {}
    fun stop() {}
    fun onShake() {}
}
