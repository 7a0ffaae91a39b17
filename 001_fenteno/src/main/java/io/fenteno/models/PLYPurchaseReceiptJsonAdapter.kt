/*
 * Converts purchase receipts to and from JSON objects with snake_case keys, handing each field to
 * an adapter taken from the Moshi instance at construction. fromJson matches each key against a
 * fixed name table and reads its value into a local. It also records in a bit mask which of the
 * fourteen defaulted parameters were present. It then builds the receipt with the normal
 * constructor, or, when some were absent, with the reflectively found defaults constructor cached
 * on the adapter. toJson writes all sixteen keys in the same order as the name table.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.PLYPurchaseState
import java.lang.reflect.Constructor

class PLYPurchaseReceiptJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPurchaseReceipt>() {
    /**
     * Key order here fixes the indices that selectName returns in fromJson. Keys 0 and 1 are
     * required, and keys 2 to 15 map to mask bits 0x4 through 0x8000, so reordering this list
     * means renumbering both the when branches and the bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("product_id", "purchase_token",
            "purchase_state", "allow_transfer", "pricing_info", "subscription_id",
            "is_sandbox", "content_id", "presentation_id", "placement_id", "audience_id",
            "amazon_user_id", "amazon_user_country", "products_catalog", "ab_test_id",
            "ab_test_variant_id")

    /**
     * One non-null string adapter serves both required keys; the last argument only names the
     * property in Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "productId")

    private val purchaseStateAdapter: JsonAdapter<PLYPurchaseState> =
            moshi.adapter(PLYPurchaseState::class.java, emptySet(), "purchaseState")

    /**
     * Shared by allow_transfer and is_sandbox; a JSON null for either is rejected with
     * unexpectedNull rather than falling back to the default.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "allowTransfer")

    private val pricingInfoAdapter: JsonAdapter<PricingInfo?> =
            moshi.adapter(PricingInfo::class.java, emptySet(), "pricingInfo")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "subscriptionId")

    private val productsCatalogAdapter: JsonAdapter<List<ProductCatalog>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ProductCatalog::class.java),
            emptySet(), "productsCatalog")

    /**
     * The defaults constructor is found by reflection on the first fromJson call that needs it,
     * then reused; concurrent first calls may each look it up, and whichever write lands last is
     * kept.
     */
    @Volatile
    private var constructorRef: Constructor<PLYPurchaseReceipt>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PLYPurchaseReceipt)"

    override fun fromJson(reader: JsonReader): PLYPurchaseReceipt {
        var productId: String? = null
        var purchaseToken: String? = null
        var purchaseState: PLYPurchaseState? = null
        // Both Booleans start as false, not null, because they are passed as primitive booleans to
        // the defaults constructor even when absent; there the still-set mask bit makes the class
        // default win over this false.
        var allowTransfer: Boolean? = false
        var pricingInfo: PricingInfo? = null
        var subscriptionId: String? = null
        var isSandbox: Boolean? = false
        var contentId: String? = null
        var presentationId: String? = null
        var placementId: String? = null
        var audienceId: String? = null
        var amazonUserId: String? = null
        var amazonUserCountry: String? = null
        var productsCatalog: List<ProductCatalog>? = null
        var abTestId: String? = null
        var abTestVariantId: String? = null
        // Each cleared bit marks a defaulted parameter that was read from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index within options, or -1 for any other key. A
            // repeated key is read again, so its last value wins and its bit stays cleared.
            when (reader.selectName(options)) {
                // Required keys clear no mask bit. A JSON null here throws unexpectedNull at once,
                // while an absent key is only caught after the loop by missingProperty.
                0 -> productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
                        "product_id", reader)

                1 -> purchaseToken = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("purchaseToken", "purchase_token",
                        reader)

                2 -> {
                    purchaseState = purchaseStateAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("purchaseState", "purchase_state", reader)
                    mask0 = mask0 and 0x4.inv()
                }

                3 -> {
                    allowTransfer = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("allowTransfer", "allow_transfer", reader)
                    mask0 = mask0 and 0x8.inv()
                }

                4 -> {
                    // Nullable fields accept a JSON null and still clear their bit, so an explicit
                    // null overrides the class default instead of falling back to it.
                    pricingInfo = pricingInfoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    subscriptionId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    isSandbox = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("isSandbox", "is_sandbox", reader)
                    mask0 = mask0 and 0x40.inv()
                }

                7 -> {
                    contentId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    presentationId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    placementId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    audienceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    amazonUserId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    amazonUserCountry = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    productsCatalog = productsCatalogAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    abTestId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    abTestVariantId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8000.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffff0003 has bits 0 and 1 set for the required fields, bits 2 to 15 clear, and bits 16
        // and up set, so it matches only when all fourteen defaulted keys were read. For example,
        // JSON lacking only pricing_info leaves bit 0x10 set, mask0 becomes 0xffff0013, and
        // control falls through to the defaults constructor. The casts below are reached only when
        // their keys were read, so those values are non-null.
        if (mask0 == 0xffff0003.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PLYPurchaseReceipt(
                productId = productId ?: throw Util.missingProperty("productId",
                        "product_id", reader),
                purchaseToken = purchaseToken ?: throw Util.missingProperty("purchaseToken",
                        "purchase_token", reader),
                purchaseState = purchaseState as PLYPurchaseState,
                allowTransfer = allowTransfer as Boolean,
                pricingInfo = pricingInfo,
                subscriptionId = subscriptionId,
                isSandbox = isSandbox as Boolean,
                contentId = contentId,
                presentationId = presentationId,
                placementId = placementId,
                audienceId = audienceId,
                amazonUserId = amazonUserId,
                amazonUserCountry = amazonUserCountry,
                productsCatalog = productsCatalog,
                abTestId = abTestId,
                abTestVariantId = abTestVariantId
            )
        }
        // Some defaults are missing, use the synthetic defaults constructor
        val localConstructor: Constructor<PLYPurchaseReceipt> = this.constructorRef
                ?: PLYPurchaseReceipt::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, PLYPurchaseState::class.java,
                        Boolean::class.javaPrimitiveType, PricingInfo::class.java,
                        String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, List::class.java,
                        String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // Arguments follow the declared parameter order, then an extra false, the mask and a null
        // marker. In Kotlin's defaults constructor a set bit means that parameter takes its
        // default, so absent fields get their declared defaults. Bit 16 is never cleared, so the
        // seventeenth parameter keeps its default whatever false is passed. Required fields are
        // checked here as well, so a missing product_id or purchase_token still throws.
        return localConstructor.newInstance(
            productId ?: throw Util.missingProperty("productId", "product_id", reader),
            purchaseToken ?: throw Util.missingProperty("purchaseToken", "purchase_token", reader),
            purchaseState,
            allowTransfer,
            pricingInfo,
            subscriptionId,
            isSandbox,
            contentId,
            presentationId,
            placementId,
            audienceId,
            amazonUserId,
            amazonUserCountry,
            productsCatalog,
            abTestId,
            abTestVariantId,
            false,
            mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    /**
     * Every key is named in options order, including those with null values; whether a null
     * appears as JSON null or the key is dropped depends on the writer's serializeNulls setting. A
     * null receipt itself is rejected unless the adapter is wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: PLYPurchaseReceipt?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("product_id")
        stringAdapter.toJson(writer, value_.productId)
        writer.name("purchase_token")
        stringAdapter.toJson(writer, value_.purchaseToken)
        writer.name("purchase_state")
        purchaseStateAdapter.toJson(writer, value_.purchaseState)
        writer.name("allow_transfer")
        booleanAdapter.toJson(writer, value_.allowTransfer)
        writer.name("pricing_info")
        pricingInfoAdapter.toJson(writer, value_.pricingInfo)
        writer.name("subscription_id")
        nullableStringAdapter.toJson(writer, value_.subscriptionId)
        writer.name("is_sandbox")
        booleanAdapter.toJson(writer, value_.isSandbox)
        writer.name("content_id")
        nullableStringAdapter.toJson(writer, value_.contentId)
        writer.name("presentation_id")
        nullableStringAdapter.toJson(writer, value_.presentationId)
        writer.name("placement_id")
        nullableStringAdapter.toJson(writer, value_.placementId)
        writer.name("audience_id")
        nullableStringAdapter.toJson(writer, value_.audienceId)
        writer.name("amazon_user_id")
        nullableStringAdapter.toJson(writer, value_.amazonUserId)
        writer.name("amazon_user_country")
        nullableStringAdapter.toJson(writer, value_.amazonUserCountry)
        writer.name("products_catalog")
        productsCatalogAdapter.toJson(writer, value_.productsCatalog)
        writer.name("ab_test_id")
        nullableStringAdapter.toJson(writer, value_.abTestId)
        writer.name("ab_test_variant_id")
        nullableStringAdapter.toJson(writer, value_.abTestVariantId)
        writer.endObject()
    }
}
