package io.fenteno.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity behind this context: the context itself, or the first activity found by
 * unwrapping [ContextWrapper]s; null for an application or service context.
 */
internal val Context.activity: Activity?
    get() {
        var current: Context? = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
