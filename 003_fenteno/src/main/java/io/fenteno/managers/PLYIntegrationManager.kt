/*
 * Holds one shared attribute map; setAttributes merges in new values, overwriting matching keys
 * and keeping all others.
 */
package io.fenteno.managers

import io.fenteno.ext.Attribute
import java.util.EnumMap

object PLYIntegrationManager {

    val attributes: EnumMap<Attribute, String> = EnumMap(Attribute::class.java)

    fun setAttributes(value: EnumMap<Attribute, String>) {
        attributes.putAll(value)
    }
}
