/*
 * Wraps a JSON object of presentation metadata and reads its entries by key as typed values. Most
 * getters look the key up, treat the element as a JSON primitive and return null when the key is
 * missing or its text does not convert to the asked type. String reads can resolve plan tags
 * through PlanTagHelper, either by suspending or through a callback launched on fentenoScope. get,
 * type and log all test types in the same order, so each reports the same kind for a given key.
 */
package io.fenteno.ext.presentation

import android.os.Build
import androidx.annotation.RequiresApi
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONObject

@Serializable
class PLYPresentationMetadata(
    private val content: JsonObject
) {

    fun getBoolean(key: String): Boolean? {
        return content[key]?.jsonPrimitive?.booleanOrNull
    }

    fun getInt(key: String): Int? {
        return content[key]?.jsonPrimitive?.intOrNull
    }

    // Returns the value with its plan tags resolved
    suspend fun getString(key: String): String? {
        // contentOrNull gives null for a JSON null, so tag parsing only runs on real text.
        return content[key]?.jsonPrimitive?.contentOrNull?.let { PlanTagHelper.parse(it) }
    }

    /**
     * Runs on fentenoScope; the returned Job lets the caller cancel before the callback fires.
     */
    fun getString(key: String, callback: (String?) -> Unit): Job = fentenoScope.launch {
        callback(getString(key))
    }

    /**
     * Returns the raw text, so tags stay unresolved and no suspension is needed.
     */
    fun getStringWithoutTags(key: String): String? {
        return content[key]?.jsonPrimitive?.contentOrNull
    }

    fun getDouble(key: String): Double? {
        return content[key]?.jsonPrimitive?.doubleOrNull
    }

    fun getLong(key: String): Long? {
        return content[key]?.jsonPrimitive?.longOrNull
    }

    fun getFloat(key: String): Float? {
        return content[key]?.jsonPrimitive?.floatOrNull
    }

    /**
     * Unlike the other getters, this accepts any element. Re-serialising it and handing it to
     * org.json means a non-object value such as an array makes the constructor throw, which
     * runCatching turns into null.
     */
    fun getJsonObject(key: String): JSONObject? {
        return runCatching {
            content[key]?.let { JSONObject(it.toString()) }
        }.getOrNull()
    }

    fun getDate(key: String): Date? {
        // Dates are read from the untagged text, so plan tags are never substituted before
        // conversion.
        return getStringWithoutTags(key)?.let { DateUtils.toDate(it) }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getInstant(key: String): Instant? {
        // Instant.parse expects ISO-8601 UTC text ending in Z. A parse failure is logged with the
        // key and raw value, and null is returned.
        return getStringWithoutTags(key)?.let {
            runCatching {
                Instant.parse(it)
            }.onFailure { throwable ->
                PLYLogger.log("Error parsing $key: $it", throwable)
            }.getOrNull()
        }
    }

    fun get(key: String): Any? {
        return content[key]?.jsonPrimitive?.let { primitive ->
            when {
                // booleanOrNull works on the content text even for quoted strings, so a stored
                // "true" string comes back as Boolean true.
                primitive.booleanOrNull != null -> primitive.booleanOrNull
                primitive.isString == true -> primitive.contentOrNull
                // Int is tried before Long, so 42 gives an Int while 3000000000 overflows Int and
                // falls through to a Long.
                primitive.intOrNull != null -> primitive.intOrNull
                primitive.longOrNull != null -> primitive.longOrNull
                primitive.doubleOrNull != null -> primitive.doubleOrNull
                primitive.floatOrNull != null -> primitive.floatOrNull
                else -> null
            }
        }
    }

    fun keys(): Set<String> {
        return content.keys
    }

    fun type(key: String): String? {
        return content[key]?.jsonPrimitive?.let { primitive ->
            when {
                primitive.booleanOrNull != null -> Boolean::class.java.simpleName
                // Follows the same check order as get, so the name returned matches the runtime
                // type get would produce.
                primitive.isString -> String::class.java.simpleName
                primitive.intOrNull != null -> Int::class.java.simpleName
                primitive.longOrNull != null -> Long::class.java.simpleName
                primitive.doubleOrNull != null -> Double::class.java.simpleName
                primitive.floatOrNull != null -> Float::class.java.simpleName
                else -> null
            }
        }
    }

    internal suspend fun log() {
        PLYLogger.log("Metadata", null, LogLevel.DEBUG)
        for (key in keys()) {
            val value = content[key]?.jsonPrimitive?.let { primitive ->
                when {
                    primitive.booleanOrNull != null -> getBoolean(key)
                    // Strings are logged with their plan tags resolved, and this suspending call
                    // is why log itself suspends.
                    primitive.isString -> getString(key)
                    primitive.intOrNull != null -> getInt(key)
                    primitive.longOrNull != null -> getLong(key)
                    primitive.doubleOrNull != null -> getDouble(key)
                    primitive.floatOrNull != null -> getFloat(key)
                    else -> null
                }
            }
            PLYLogger.log("$key: $value", null, LogLevel.DEBUG)
        }
    }

}
