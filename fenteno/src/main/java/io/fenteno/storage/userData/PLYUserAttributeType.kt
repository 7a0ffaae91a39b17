package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type of a user attribute, as the backend names it (`string`, `int`, ..., `array:string`, ...).
 */
@Serializable
enum class PLYUserAttributeType(internal val wireName: String) {
    @SerialName("string") STRING("string"),
    @SerialName("int") INT("int"),
    @SerialName("float") FLOAT("float"),
    @SerialName("boolean") BOOLEAN("boolean"),
    @SerialName("date") DATE("date"),
    @SerialName("instant") INSTANT("instant"),
    @SerialName("array:string") STRING_ARRAY("array:string"),
    @SerialName("array:int") INT_ARRAY("array:int"),
    @SerialName("array:float") FLOAT_ARRAY("array:float"),
    @SerialName("array:boolean") BOOLEAN_ARRAY("array:boolean");

    companion object {
        /**
         * The type named [name] on the wire (case and surrounding spaces ignored), or null when the
         * name is unknown.
         */
        fun fromWireName(name: String): PLYUserAttributeType? {
            val normalized = name.trim().lowercase()
            return entries.firstOrNull { it.wireName == normalized }
        }
    }
}
