/*
 * Reads and writes EventProperties as a JSON object keyed by the snake_case names in options,
 * handing each value to a per-type adapter taken from the Moshi instance at construction. fromJson
 * collects fields into locals and clears one bit of mask per key it sees. When all ten keys were
 * present it calls the primary constructor; otherwise it calls Kotlin's default-argument
 * constructor through reflection, so absent keys get their declared defaults. toJson writes the
 * same ten keys in the same order. The key order in options, the when branches, the mask bits and
 * the constructor parameter list must all line up.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * KEEP this file up to date each time you add or remove a property in `EventProperties`
 */

internal class EventPropertiesJsonAdapter(moshi: Moshi): JsonAdapter<EventProperties>() {
    /**
     * The index in this list is what selectName returns, so position n selects branch n and bit 1
     * shl n of mask. The JSON key reason fills cancellationReason.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("error", "transaction", "url", "payment", "product", "displayed_presentation", "plan", "presentation", "reason", "deeplink")
        /**
         * The last argument is a field name Moshi uses only to describe the field in lookup error
         * messages. Each adapter is resolved once here and reused for every read and write.
         */
        private val nullableErrorPropertiesAdapter = moshi.adapter(ErrorProperties::class.java, emptySet(), "error")
        private val nullableTransactionPropertyAdapter = moshi.adapter(TransactionProperty::class.java, emptySet(), "transaction")
        private val nullableUrlPropertyAdapter = moshi.adapter(UrlProperty::class.java, emptySet(), "url")
        private val nullableTransactionPaymentAdapter = moshi.adapter(TransactionPayment::class.java, emptySet(), "payment")
        private val nullableProductPropertyAdapter = moshi.adapter(ProductProperty::class.java, emptySet(), "product")
        private val nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "displayedPresentation")
        private val nullablePlanPropertyAdapter = moshi.adapter(PlanProperty::class.java, emptySet(), "plan")
        private val nullablePresentationPropertyAdapter = moshi.adapter(PresentationProperty::class.java, emptySet(), "presentation")
        private val nullableCancellationReasonAdapter = moshi.adapter(CancellationReason::class.java, emptySet(), "cancellationReason")
        private val nullableDeeplinkPropertyAdapter = moshi.adapter(DeeplinkProperty::class.java, emptySet(), "deeplink")

        /**
         * Cached reflective constructor. It is volatile so a lookup by one thread is seen by
         * others; two threads racing only repeat the lookup.
         */
        @Volatile
        private var constructorRef: Constructor<EventProperties>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "EventProperties" + ")"
    }

    override fun fromJson(reader: JsonReader): EventProperties {
        var error: ErrorProperties? = null
        var transaction: TransactionProperty? = null
        var url: UrlProperty? = null
        var payment: TransactionPayment? = null
        var product: ProductProperty? = null
        var displayedPresentation: String? = null
        var plan: PlanProperty? = null
        var presentation: PresentationProperty? = null
        var cancellationReason: CancellationReason? = null
        var deeplink: DeeplinkProperty? = null
        // Each bit cleared marks a property read from the JSON; set bits take the constructor default
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys not in options return -1 and are skipped together with their value. A repeated
            // key overwrites the earlier value and clears the same bit again.
            when (reader.selectName(options)) {
                0 -> {
                    error = nullableErrorPropertiesAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    transaction = nullableTransactionPropertyAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    url = nullableUrlPropertyAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    payment = nullableTransactionPaymentAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    product = nullableProductPropertyAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    displayedPresentation = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    plan = nullablePlanPropertyAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    presentation = nullablePresentationPropertyAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    cancellationReason = nullableCancellationReasonAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    deeplink = nullableDeeplinkPropertyAdapter.fromJson(reader)
                    mask = mask and 0x200.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1024 is -1 with bits 0 to 9 cleared, meaning all ten keys were present. Example: a body
        // with only error and url leaves mask = -1 and not 1 and not 4 = -6, so the reflective
        // path below runs.
        if (mask == -1024) {
            return EventProperties(
                error = error,
                transaction = transaction,
                url = url,
                payment = payment,
                product = product,
                displayedPresentation = displayedPresentation,
                plan = plan,
                presentation = presentation,
                cancellationReason = cancellationReason,
                deeplink = deeplink,
            )
        }
        // Signature of the synthetic constructor Kotlin emits for default arguments: the ten
        // property types, an Int bitmask and a DefaultConstructorMarker. It must change whenever a
        // property is added, removed or reordered.
        val localConstructor: Constructor<EventProperties> = this.constructorRef
            ?: EventProperties::class.java.getDeclaredConstructor(
                ErrorProperties::class.java,
                TransactionProperty::class.java,
                UrlProperty::class.java,
                TransactionPayment::class.java,
                ProductProperty::class.java,
                String::class.java,
                PlanProperty::class.java,
                PresentationProperty::class.java,
                CancellationReason::class.java,
                DeeplinkProperty::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Set bits in mask make the constructor use the declared default for that parameter, and
        // the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            error,
            transaction,
            url,
            payment,
            product,
            displayedPresentation,
            plan,
            presentation,
            cancellationReason,
            deeplink,
            mask,
            null,
        )
    }

    /**
     * Writes every key in a fixed order. For null fields, whether the key appears depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: EventProperties?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" + " values.")
        }
        writer.beginObject()
        writer.name("error")
        nullableErrorPropertiesAdapter.toJson(writer, value_.error)
        writer.name("transaction")
        nullableTransactionPropertyAdapter.toJson(writer, value_.transaction)
        writer.name("url")
        nullableUrlPropertyAdapter.toJson(writer, value_.url)
        writer.name("payment")
        nullableTransactionPaymentAdapter.toJson(writer, value_.payment)
        writer.name("product")
        nullableProductPropertyAdapter.toJson(writer, value_.product)
        writer.name("displayed_presentation")
        nullableStringAdapter.toJson(writer, value_.displayedPresentation)
        writer.name("plan")
        nullablePlanPropertyAdapter.toJson(writer, value_.plan)
        writer.name("presentation")
        nullablePresentationPropertyAdapter.toJson(writer, value_.presentation)
        writer.name("reason")
        nullableCancellationReasonAdapter.toJson(writer, value_.cancellationReason)
        writer.name("deeplink")
        nullableDeeplinkPropertyAdapter.toJson(writer, value_.deeplink)
        writer.endObject()
    }
}
