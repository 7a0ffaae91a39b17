/*
 * Loads user attributes saved as a JSON list of key, value and type entries in a cache-folder
 * file, turns each raw JSON value into a typed object chosen by its type name, and hands every
 * attribute to PLYUserDataStorage. retrieveAttributes runs on the IO dispatcher, opens the file
 * only when the folder lists it, and passes the stream to readFromFile. readFromFile decodes,
 * converts and appends entries while holding the lock on the shared attributes list, then calls
 * migrateToUserDataStorage. That method writes each attribute to storage with an optional legal
 * basis and deletes the file, so a later read finds nothing to load.
 */
package io.fenteno.managers

import android.os.Build
import androidx.annotation.VisibleForTesting
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Keeps and manages the user attributes internally for internal use only
 */
@Deprecated("This class is deprecated and will be removed in future versions. Use PLYUserDataStorage instead. Attributes will be migrated automatically.")
internal object PLYUserAttributeManager : PLYCoroutineScope {
    /**
     * close cancels this job, and a cancelled Job cannot be reactivated.
     */
    override val job = SupervisorJob()

    private const val FILE_NAME = "user_attributes.json"
    /**
     * Resolved lazily, so cacheDir is read on first use; if safeContext or its cacheDir is null,
     * Java's File treats "fenteno" as a path relative to the working directory.
     */
    private val folder: File by lazy {
        File(PLYManager.safeContext?.cacheDir, "fenteno")
    }
    /**
     * Indicates whether the user attribute file was already read
     */
    private var fileRead = false

    /**
     * value holds whatever retrieveProperAttributeValue produced for type, such as a Date, Int,
     * Instant, plain String or the untouched JsonPrimitive.
     */
    internal data class UserAttribute(
        val key: String,
        val value: Any,
        val type: String
    )

    /**
     * Used as its own lock by every reader and writer shown here.
     */
    internal val attributes = mutableListOf<UserAttribute>()

    internal fun attributes(): List<UserAttribute> {
        /**
         * Returns a copy made under the lock, so callers can iterate without holding it; any
         * failure yields an empty list.
         */
        return synchronized(attributes) {
            try {
                attributes.toList()
            } catch (e: Throwable) {
                PLYLogger.internalLog(e.message ?: "Retrieving user attributes failed", e, LogLevel.INFO)
                emptyList()
            }
        }
    }

    internal suspend fun retrieveAttributes() {
        withContext(Dispatchers.IO) {
            // A missing file still counts as read.
            if (hasFile().not()) {
                // No file to parse
                fileRead = true
                return@withContext
            }
            runCatching {
                File(folder, FILE_NAME).inputStream().use(::readFromFile)
            }.onFailure {
                PLYLogger.internalLog(it.message ?: "Read user attributes failed", it, LogLevel.INFO)
            }.also {
                // Set after both success and failure, so it records that loading finished, not
                // that it succeeded.
                fileRead = true
            }
        }
    }

    @VisibleForTesting
    internal fun readFromFile(input: FileInputStream?) {
        // A null stream leaves the list untouched and skips migration.
        if(input == null) return

        // A malformed file is logged and handled as an empty list, so migration below still runs
        // and deletes the file.
        val inputAttributes = runCatching {
            PLYJsonProvider.json.decodeFromStream(ListSerializer(UserAttributeJson.serializer()), input)
        }.onFailure {
            PLYLogger.log("Reading user attributes failed", it, LogLevel.ERROR)
        }.getOrElse { emptyList() }

        // We'll load as a proper type the value
        // Attributes already loaded are kept, don't override them
        synchronized(attributes) {
            // Keys already in memory win; entries are only checked against the list as it was
            // before this call, so two entries in the file with the same key are both added.
            // Entries whose conversion yields null are dropped, e.g. type "int" with value "abc".
            attributes.addAll(inputAttributes
                .filter { attribute -> attributes().none { it.key == attribute.key }}
                .mapNotNull { attribute ->
                    retrieveProperAttributeValue(attribute)?.let { value ->
                        UserAttribute(
                            key = attribute.key,
                            value = value,
                            type = attribute.type
                        )
                    }
                })
            // Runs inside the lock, so no other thread changes the list during migration.
            migrateToUserDataStorage()
        }
    }

    internal fun migrateToUserDataStorage() {
        // Walks every attribute in memory, not only the newly read ones, so earlier attributes are
        // written again.
        attributes.forEach { attribute ->
            when (attribute.type) {
                // A Date that parsed becomes an ISO 8601 DateValue; one that did not, e.g. "soon",
                // is still a JsonPrimitive and is stored as StringValue("soon").
                Date::class.java.simpleName -> PLYUserDataStorage.setUserAttribute(
                    key = attribute.key,
                    value = (attribute.value as? Date)?.let { PLYUserAttributeValue.DateValue(it.toISO8601()) }
                        ?: PLYUserAttributeValue.StringValue((attribute.value as? JsonPrimitive)?.content ?: attribute.value.toString()),
                    dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                )
                // For this type name the conversion only keeps non-null Strings, so the cast
                // matches entries loaded from the file.
                String::class.java.simpleName -> PLYUserDataStorage.setUserAttribute(
                    key = attribute.key,
                    value = PLYUserAttributeValue.StringValue(attribute.value as String),
                    dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                )
                // Boolean::class.java, Int::class.java and Float::class.java are the primitive
                // classes, so the matched names are "boolean", "int" and "float".
                Boolean::class.java.simpleName -> PLYUserDataStorage.setUserAttribute(
                    key = attribute.key,
                    value = PLYUserAttributeValue.BooleanValue(attribute.value as Boolean),
                    dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                )
                Int::class.java.simpleName -> PLYUserDataStorage.setUserAttribute(
                    key = attribute.key,
                    value = PLYUserAttributeValue.IntValue(attribute.value as Int),
                    dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                )
                Float::class.java.simpleName -> PLYUserDataStorage.setUserAttribute(
                    key = attribute.key,
                    value = PLYUserAttributeValue.FloatValue(attribute.value as Float),
                    dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                )
                else -> {
                    // Instant is matched only on API 26 and later and only when parsing succeeded;
                    // anything else falls back to its toString text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && attribute.type == Instant::class.java.simpleName && attribute.value is Instant) {
                        PLYUserDataStorage.setUserAttribute(
                            key = attribute.key,
                            value = PLYUserAttributeValue.InstantValue((attribute.value as Instant).toString()),
                            dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                        )
                    } else {
                        PLYUserDataStorage.setUserAttribute(
                            key = attribute.key,
                            value = PLYUserAttributeValue.StringValue(attribute.value.toString()),
                            dataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
                        )
                    }
                }
            }
        }

        // The file is removed after migration regardless of content; the result of delete is
        // ignored.
        File(folder, FILE_NAME).delete()
    }

    /**
     * The value is kept as a raw JSON primitive and converted to its proper type afterwards
     */
    @Serializable
    internal data class UserAttributeJson(
        @SerialName("key")
        val key: String,
        @SerialName("value")
        val value: JsonPrimitive?,
        @SerialName("type")
        val type: String,
    )

    /**
     * Returns null for a missing or mistyped value, e.g. type "float" with value "x", which makes
     * readFromFile drop the entry.
     */
    private fun retrieveProperAttributeValue(attribute: UserAttributeJson): Any? {
        return when (attribute.type) {
            Date::class.java.simpleName -> {
                // A non-string value or a string that toDate cannot read is returned as the raw
                // JsonPrimitive, which migration then stores as text.
                if (attribute.value?.isString == true) attribute.value.content.toDate() ?: attribute.value
                else attribute.value
            }
            String::class.java.simpleName -> attribute.value?.content
            Boolean::class.java.simpleName -> attribute.value?.booleanOrNull
            Int::class.java.simpleName -> attribute.value?.intOrNull
            Float::class.java.simpleName -> attribute.value?.floatOrNull
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && attribute.type == Instant::class.java.simpleName) {
                    if (attribute.value?.isString == true) {
                        // An unparsable string is kept as plain text, e.g. "later" stays "later".
                        runCatching { Instant.parse(attribute.value.content) }.getOrDefault(attribute.value.content)
                    } else attribute.value?.content
                } else attribute.value?.content
            }
        }
    }

    private fun hasFile() : Boolean {
        // list returns null when the folder does not exist or is not a directory, which counts as
        // no file.
        return folder.list()?.contains(FILE_NAME) ?: false
    }

    internal fun close() {
        // Cancelling the SupervisorJob ends the object's scope for good, since the job is created
        // once and never replaced.
        job.cancel()
    }

}
