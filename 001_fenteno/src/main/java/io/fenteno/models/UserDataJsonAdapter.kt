/*
 * Converts UserData to and from JSON, mapping vendor_id, anonymous_id, device and
 * external_integration_data onto four nullable properties. The nested device object goes to
 * whatever UserDevice adapter Moshi resolves, and the integration data goes to a String-to-String
 * map adapter. fromJson records each key it finds in mask0. With all four present it uses the
 * plain constructor; otherwise it calls the cached default-argument constructor so that absent
 * properties take their defaults. toJson writes the four keys in a fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class UserDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserData>() {
    /**
     * Index order here must match the branch numbers in fromJson: vendor_id is 0 and
     * external_integration_data is 3.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "vendor_id", "anonymous_id", "device", "external_integration_data",
        )
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "vendorId")
    /**
     * This adapter is obtained from the Moshi instance when UserDataJsonAdapter is built, so the
     * UserDevice adapter has to be resolvable by then.
     */
    private val nullableUserDeviceAdapter: JsonAdapter<UserDevice?> =
        moshi.adapter(UserDevice::class.java, emptySet(), "device")
    /**
     * The JSON object must have string values. A parameterized Map<String, String> type is built
     * so Moshi picks an adapter for that exact element type.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
            emptySet(),
            "externalIntegrations",
        )

    /**
     * Null until the first fromJson call with a key missing; that call stores the reflective
     * constructor here, and later calls skip the lookup.
     */
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<UserData>? = null

    override fun toString(): String =
        buildString(30) { append("GeneratedJsonAdapter(").append("UserData").append(')') }

    override fun fromJson(reader: JsonReader): UserData {
        var vendorId: String? = null
        var anonymousId: String? = null
        var device: UserDevice? = null
        var externalIntegrations: Map<String, String>? = null
        // A cleared bit marks a defaulted property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    vendorId = nullableStringAdapter.fromJson(reader)
                    // Bits 0 to 3 follow the order vendorId, anonymousId, device,
                    // externalIntegrations.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    anonymousId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    device = nullableUserDeviceAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    externalIntegrations = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                -1 -> {
                    // A key not in options is dropped with its value, however deeply that value is
                    // nested.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing the low four bits of -1 gives 0xfffffff0, which means every key appeared, even
        // if some values were null.
        if (mask0 == 0xfffffff0.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return UserData(
                vendorId = vendorId,
                anonymousId = anonymousId,
                device = device,
                externalIntegrations = externalIntegrations,
            )
        } else {
            // The parameter list mirrors UserData's constructor. Map is passed raw because
            // reflection cannot see the String type arguments. The Int mask and the marker follow.
            val localConstructor: java.lang.reflect.Constructor<UserData> =
                this.constructorRef ?: UserData::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, UserDevice::class.java, Map::class.java, Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // For example, JSON with only vendor_id and device leaves bits 1 and 3 set (mask0 =
            // 0xfffffffa), so anonymousId and externalIntegrations take their defaults.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                vendorId,
                anonymousId,
                device,
                externalIntegrations,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: UserData?,
    ) {
        // A null UserData is an error here; the nullSafe() wrapper is the way to write JSON null.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("vendor_id")
        nullableStringAdapter.toJson(writer, value_.vendorId)
        writer.name("anonymous_id")
        nullableStringAdapter.toJson(writer, value_.anonymousId)
        // device is written through the UserDevice adapter, so its nested shape is whatever that
        // adapter produces.
        writer.name("device")
        nullableUserDeviceAdapter.toJson(writer, value_.device)
        writer.name("external_integration_data")
        nullableMapOfStringStringAdapter.toJson(writer, value_.externalIntegrations)
        writer.endObject()
    }
}
