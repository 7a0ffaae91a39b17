package io.fenteno.billing.redemption

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYPurchaseContext
import io.fenteno.models.PLYPurchaseContextAttribute
import io.fenteno.network.PLYJsonProvider
import io.fenteno.storage.PLYDynamicBuiltInAttributeResult
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Saves the `purchase_context` block of a web purchase response: its **built-in** attributes and its
 * **custom** attributes (the ones to restore).
 *
 * ## Never-break
 *
 * Every failure is logged and contained. A malformed `purchase_context`, or a single bad attribute in
 * it, costs only those attributes.
 */
internal class WebRedemptionContextMapper internal constructor(
    // Both writers can be swapped; the defaults write to the session manager's dynamic built-in
    // attributes and to the user data storage.
    private val applyBuiltIn: (String, PLYUserAttributeValue) -> PLYDynamicBuiltInAttributeResult =
        { key, value -> PLYSessionManager.setDynamicBuiltInAttribute(key, value) },
    private val applyCustom: suspend (String, PLYUserAttributeValue) -> Boolean =
        { key, value ->
            PLYUserDataStorage.setUserAttributeInternal(
                key = key,
                value = value,
                legalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
                attributeSource = PLYUserAttributeSource.FENTENO
            )
        },
) {

    /**
     * Decodes a raw `purchase_context` value and saves it.
     *
     * A malformed block is logged and dropped wholesale.
     */
    suspend fun save(rawContext: JsonElement?): PLYPurchaseContext? {
        // No block and a malformed block both return null, so callers cannot tell them apart.
        if (rawContext == null || rawContext is JsonNull) return null
        val decoded = runCatching {
            PLYJsonProvider.json.decodeFromJsonElement(
                PLYPurchaseContext.serializer(),
                rawContext
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            PLYLogger.internalLog(
                "[Redemption] purchase_context is not shaped as the contract describes; ignoring the whole block.",
                throwable,
                LogLevel.WARN
            )
            return null
        }
        return save(decoded)
    }

    /**
     * Saves an already-decoded `purchase_context`.
     */
    suspend fun save(context: PLYPurchaseContext?): PLYPurchaseContext? {
        if (context == null) return null
        val version = context.version
        // An absent or unknown version drops the whole block.
        if (version != SUPPORTED_VERSION) {
            PLYLogger.internalLog(
                "[Redemption] purchase_context version ${context.version ?: "absent"} is not " +
                    "supported (expected $SUPPORTED_VERSION); ignoring the whole block.",
                null,
                LogLevel.WARN
            )
            return null
        }
        // A replay only adds this log line. Its attributes are written exactly as a first delivery
        // would be.
        if (context.replay == true) {
            PLYLogger.internalLog(
                "[Redemption] purchase_context is a replay; re-applying its attributes (idempotent).",
                null,
                LogLevel.INFO
            )
        }
        // Built-in attributes first, then custom ones; a bad attribute skips only itself.
        context.builtInAttributes.orEmpty().forEach { saveBuiltIn(it) }
        context.attributesToRestore.forEach { saveCustom(it) }
        // A non-null result means the block was accepted. It does not mean every attribute was
        // saved, since skipped attributes are only logged.
        return context
    }

    /**
     * Writes one built-in attribute and logs why the store refused it, if it did.
     */
    private fun saveBuiltIn(attribute: PLYPurchaseContextAttribute) {
        // The key is trimmed before use. Example: " plan " is stored as "plan", and a key of only
        // spaces is treated as missing.
        val key = attribute.key?.trim()
        if (key.isNullOrEmpty()) {
            PLYLogger.internalLog(
                "[Redemption] a built-in purchase_context attribute has no key; skipping it.",
                null,
                LogLevel.WARN
            )
            return
        }
        val value = toUserAttributeValue(attribute.type, attribute.value) ?: run {
            PLYLogger.internalLog(
                "[Redemption] built-in purchase_context attribute '$key' does not match its declared " +
                    "type '${attribute.type}'; skipping it.",
                null,
                LogLevel.WARN
            )
            return
        }
        val result = runCatchingAttribute(key) { applyBuiltIn(key, value) } ?: return
        when (result) {
            PLYDynamicBuiltInAttributeResult.STORED -> Unit
            // The store applies its own key check, so a key that passed the check above can still
            // be refused here.
            PLYDynamicBuiltInAttributeResult.SKIPPED_INVALID_KEY -> {
                PLYLogger.internalLog(
                    "[Redemption] a built-in purchase_context attribute has a blank key; skipping it.",
                    null,
                    LogLevel.WARN
                )
            }
            PLYDynamicBuiltInAttributeResult.SKIPPED_LIMIT_REACHED ->
                PLYLogger.internalLog(
                    "[Redemption] built-in purchase_context attribute '$key' exceeds the number of " +
                        "dynamic built-in attributes the SDK stores; skipping it.",
                    null,
                    LogLevel.WARN
                )
            PLYDynamicBuiltInAttributeResult.SKIPPED_PRIVACY ->
                PLYLogger.internalLog(
                    "[Redemption] built-in purchase_context attribute '$key' cannot be stored: consent " +
                        "for dynamic built-in attributes is revoked.",
                    null,
                    LogLevel.WARN
                )
            PLYDynamicBuiltInAttributeResult.SKIPPED_STORAGE_UNAVAILABLE ->
                PLYLogger.internalLog(
                    "[Redemption] built-in purchase_context attribute '$key' could not be written to " +
                        "the built-in attribute store; skipping it.",
                    null,
                    LogLevel.WARN
                )
        }
    }

    // Same checks as saveBuiltIn. The custom writer suspends and reports a refusal as false
    // instead of a result code.
    private suspend fun saveCustom(attribute: PLYPurchaseContextAttribute) {
        val key = attribute.key?.trim()
        if (key.isNullOrEmpty()) {
            PLYLogger.internalLog(
                "[Redemption] a custom purchase_context attribute has no key; skipping it.",
                null,
                LogLevel.WARN
            )
            return
        }
        val value = toUserAttributeValue(attribute.type, attribute.value) ?: run {
            PLYLogger.internalLog(
                "[Redemption] custom purchase_context attribute '$key' does not match its declared " +
                    "type '${attribute.type}'; skipping it.",
                null,
                LogLevel.WARN
            )
            return
        }
        // runCatching also catches CancellationException. The rethrow below lets cancelling the
        // calling coroutine stop the whole save instead of being logged as one failed attribute.
        val applied = runCatching { applyCustom(key, value) }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            PLYLogger.internalLog(
                "[Redemption] could not save custom purchase_context attribute '$key'.",
                throwable,
                LogLevel.ERROR
            )
            return
        }
        // A refusal is logged only. The attribute is not retried, and the remaining attributes
        // still run.
        if (!applied) {
            PLYLogger.internalLog(
                "[Redemption] custom purchase_context attribute '$key' was refused by the storage or " +
                    "privacy gate; skipping it.",
                null,
                LogLevel.WARN
            )
        }
    }

    // Returns null after logging a thrown exception, so the caller's `?: return` ends that
    // attribute only. Cancellation is rethrown, as in saveCustom.
    private inline fun <T> runCatchingAttribute(key: String, block: () -> T): T? =
        runCatching(block).getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            PLYLogger.internalLog(
                "[Redemption] could not save built-in purchase_context attribute '$key'.",
                throwable,
                LogLevel.ERROR
            )
            null
        }

    companion object {
        /**
         * Any other version, including an absent one, makes save drop the whole block.
         */
        private const val SUPPORTED_VERSION = 1

        /**
         * Converts an untyped JSON value into the typed SDK value its declared type names.
         *
         * `array:*` values are parsed as arrays and every element checked against the declared scalar,
         * so a mixed array is dropped rather than coerced.
         *
         * Returns null when the value does not match the declared type.
         */
        fun toUserAttributeValue(type: String?, value: JsonElement?): PLYUserAttributeValue? {
            val element = value ?: return null
            if (element is JsonNull) return null
            // An absent or unrecognised type name refuses the value, whatever the value holds.
            val declaredType = PLYUserAttributeType.fromWireName(type.orEmpty()) ?: return null
            return when (declaredType) {
                PLYUserAttributeType.STRING ->
                    asString(element)?.let(PLYUserAttributeValue::StringValue)
                PLYUserAttributeType.INT ->
                    asInt(element)?.let(PLYUserAttributeValue::IntValue)
                PLYUserAttributeType.FLOAT ->
                    asFloat(element)?.let(PLYUserAttributeValue::FloatValue)
                PLYUserAttributeType.BOOLEAN ->
                    asBoolean(element)?.let(PLYUserAttributeValue::BooleanValue)
                PLYUserAttributeType.DATE ->
                    asDateString(element)?.let(PLYUserAttributeValue::DateValue)
                PLYUserAttributeType.INSTANT ->
                    asDateString(element)?.let(PLYUserAttributeValue::InstantValue)
                PLYUserAttributeType.STRING_ARRAY ->
                    mapArray(element) { asString(it) }?.let(PLYUserAttributeValue::StringArrayValue)
                PLYUserAttributeType.INT_ARRAY ->
                    mapArray(element) { asInt(it) }?.let(PLYUserAttributeValue::IntArrayValue)
                PLYUserAttributeType.FLOAT_ARRAY ->
                    mapArray(element) { asFloat(it) }?.let(PLYUserAttributeValue::FloatArrayValue)
                PLYUserAttributeType.BOOLEAN_ARRAY ->
                    mapArray(element) { asBoolean(it) }?.let(PLYUserAttributeValue::BooleanArrayValue)
            }
        }

        /**
         * Maps every element; returns null when the value is not an array or when any element does not
         * convert, so a partial array is never stored.
         */
        private fun <T : Any> mapArray(
            element: JsonElement,
            transform: (JsonElement) -> T?
        ): List<T>? {
            if (element !is JsonArray) return null
            val mapped = element.mapNotNull(transform)
            // mapNotNull drops every element that fails to convert, so a shorter result means at
            // least one element was bad. Example: [1, "a", 3] declared as an int array maps to two
            // items against three elements, and the whole value is refused.
            return mapped.takeIf { it.size == element.size }
        }

        /**
         * Strings are taken from a quoted JSON primitive only; the numeric and boolean readers below
         * take unquoted primitives only.
         */
        private fun asString(element: JsonElement): String? {
            val primitive = element as? JsonPrimitive ?: return null
            if (!primitive.isString) return null
            return primitive.content
        }

        private fun asInt(element: JsonElement): Int? {
            val primitive = element as? JsonPrimitive ?: return null
            // A quoted "42" is a string, not a number, so an int attribute never accepts it.
            if (primitive.isString) return null
            // toIntOrNull refuses fractions and anything beyond the Int range. Example: 1.0 and
            // 3000000000 both give null, so the attribute is skipped.
            return primitive.content.toIntOrNull()
        }

        /**
         * NaN, the infinities and values beyond the float range are refused.
         */
        private fun asFloat(element: JsonElement): Float? {
            val primitive = element as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            val asDouble = primitive.content.toDoubleOrNull() ?: return null
            val value = asDouble.toFloat()
            // A number that fits a Double but not a Float becomes infinite here. Example: 1e39
            // turns into Infinity and is refused rather than stored.
            return if (value.isFinite()) value else null
        }

        /** Booleans are taken from the bare `true`/`false` tokens only, never quoted. */
        private fun asBoolean(element: JsonElement): Boolean? {
            val primitive = element as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            // Only unquoted primitives get here, and JsonNull was refused earlier. Any other
            // unquoted token, such as a number, is refused.
            return when (primitive.content) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }

        /**
         * A date is a quoted string that `DateUtils` can parse; it is kept verbatim.
         */
        private fun asDateString(element: JsonElement): String? {
            val text = asString(element) ?: return null
            // The parse only validates the text. The original string is stored unchanged, not the
            // parsed date.
            return text.takeIf { DateUtils.toDate(it) != null }
        }
    }
}
