/*
 * Callback for user attribute changes, reporting key, type, value and source. Both methods default
 * to no-ops, so implementers override only what they need.
 */
package io.fenteno.ext

import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType

interface UserAttributeListener {
    fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) {}
    fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {}
}
