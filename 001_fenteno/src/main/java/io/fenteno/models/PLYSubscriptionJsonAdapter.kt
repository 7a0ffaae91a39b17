/*
 * Maps a flat JSON object with sixteen optional keys onto PLYSubscription through Moshi, and back.
 * fromJson reads each known key through a per-type delegate: the ...At fields are plain strings,
 * while the enums, the Boolean and the nested PLYPlan each have their own adapter. It skips
 * unknown keys and clears one mask bit for each key it sees. When every key appeared, the
 * named-argument constructor is used. Otherwise the synthetic defaults constructor, resolved by
 * reflection and cached in constructorRef, receives the mask so that absent keys get their
 * declared defaults. toJson writes all sixteen keys in the same order as options.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for [PLYSubscription], mapping JSON payload keys to
 * constructor parameters:
 * - "id" → [PLYSubscription.id]
 * - "store_type" → [PLYSubscription.storeType]
 * - "purchase_token" → [PLYSubscription.purchaseToken]
 * - "plan_id" → [PLYSubscription.planId]
 * - "cancelled_at" → [PLYSubscription.cancelledAt]
 * - "next_renewal_at" → [PLYSubscription.nextRenewalAt]
 * - "original_purchased_at" → [PLYSubscription.originalPurchasedAt]
 * - "purchased_at" → [PLYSubscription.purchasedAt]
 * - "offer_type" → [PLYSubscription.offerType]
 * - "environment" → [PLYSubscription.environment]
 * - "store_country" → [PLYSubscription.storeCountry]
 * - "is_family_shared" → [PLYSubscription.isFamilyShared]
 * - "content_id" → [PLYSubscription.contentId]
 * - "offer_identifier" → [PLYSubscription.offerIdentifier]
 * - "subscription_status" → [PLYSubscription.subscriptionStatus]
 * - "plan" → [PLYSubscription.plan]
 */
class PLYSubscriptionJsonAdapter(moshi: Moshi) : JsonAdapter<PLYSubscription>() {

    /**
     * A key's position in this list is both the index selectName returns and the bit number
     * cleared in fromJson: id is index 0 and bit 0, and plan is index 15 and bit 15.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "store_type",
        "purchase_token",
        "plan_id",
        "cancelled_at",
        "next_renewal_at",
        "original_purchased_at",
        "purchased_at",
        "offer_type",
        "environment",
        "store_country",
        "is_family_shared",
        "content_id",
        "offer_identifier",
        "subscription_status",
        "plan",
    )

    /**
     * One nullable String adapter is reused for id and the nine other string-typed keys, including
     * every ...At key.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStoreTypeAdapter: JsonAdapter<StoreType?> =
        moshi.adapter(StoreType::class.java, emptySet(), "storeType")

    private val nullablePLYOfferTypeAdapter: JsonAdapter<PLYOfferType?> =
        moshi.adapter(PLYOfferType::class.java, emptySet(), "offerType")

    private val nullablePLYEnvironmentAdapter: JsonAdapter<PLYEnvironment?> =
        moshi.adapter(PLYEnvironment::class.java, emptySet(), "environment")

    /**
     * javaObjectType requests the boxed Boolean adapter, so a JSON null is read as null for
     * is_family_shared.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isFamilyShared")

    private val nullablePLYSubscriptionStatusAdapter: JsonAdapter<PLYSubscriptionStatus?> =
        moshi.adapter(PLYSubscriptionStatus::class.java, emptySet(), "subscriptionStatus")

    private val nullablePLYPlanAdapter: JsonAdapter<PLYPlan?> =
        moshi.adapter(PLYPlan::class.java, emptySet(), "plan")

    @Volatile
    private var constructorRef: Constructor<PLYSubscription>? = null

    /**
     * Capacity 37 matches the length of GeneratedJsonAdapter(PLYSubscription).
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("PLYSubscription").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYSubscription {
        var id: String? = null
        var storeType: StoreType? = null
        var purchaseToken: String? = null
        var planId: String? = null
        var cancelledAt: String? = null
        var nextRenewalAt: String? = null
        var originalPurchasedAt: String? = null
        var purchasedAt: String? = null
        var offerType: PLYOfferType? = null
        var environment: PLYEnvironment? = null
        var storeCountry: String? = null
        var isFamilyShared: Boolean? = null
        var contentId: String? = null
        var offerIdentifier: String? = null
        var subscriptionStatus: PLYSubscriptionStatus? = null
        var plan: PLYPlan? = null
        // Each cleared bit marks a defaulted parameter that was present in the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for names outside options, and that branch skips both the name
            // and its whole value, whether nested or not.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // Each branch clears bit n for key index n, so 0xfffffffe clears bit 0. A key that
                // is present with a JSON null still clears its bit, and the null then replaces the
                // default.
                0 -> { id = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffffe.toInt() }
                1 -> { storeType = nullableStoreTypeAdapter.fromJson(reader); mask = mask and 0xfffffffd.toInt() }
                2 -> { purchaseToken = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffffb.toInt() }
                3 -> { planId = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffff7.toInt() }
                4 -> { cancelledAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffef.toInt() }
                5 -> { nextRenewalAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffdf.toInt() }
                6 -> { originalPurchasedAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffffbf.toInt() }
                7 -> { purchasedAt = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffff7f.toInt() }
                8 -> { offerType = nullablePLYOfferTypeAdapter.fromJson(reader); mask = mask and 0xfffffeff.toInt() }
                9 -> { environment = nullablePLYEnvironmentAdapter.fromJson(reader); mask = mask and 0xfffffdff.toInt() }
                10 -> { storeCountry = nullableStringAdapter.fromJson(reader); mask = mask and 0xfffffbff.toInt() }
                11 -> { isFamilyShared = nullableBooleanAdapter.fromJson(reader); mask = mask and 0xfffff7ff.toInt() }
                12 -> { contentId = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffefff.toInt() }
                13 -> { offerIdentifier = nullableStringAdapter.fromJson(reader); mask = mask and 0xffffdfff.toInt() }
                14 -> { subscriptionStatus = nullablePLYSubscriptionStatusAdapter.fromJson(reader); mask = mask and 0xffffbfff.toInt() }
                // The nested plan object is parsed by whichever adapter Moshi supplies for
                // PLYPlan.
                15 -> { plan = nullablePLYPlanAdapter.fromJson(reader); mask = mask and 0xffff7fff.toInt() }
            }
        }
        reader.endObject()
        // -65536 is 0xffff0000, with all sixteen low bits cleared, so every key was present and
        // the ordinary constructor needs no defaults.
        if (mask == -65536) {
            return PLYSubscription(
                id = id,
                storeType = storeType,
                purchaseToken = purchaseToken,
                planId = planId,
                cancelledAt = cancelledAt,
                nextRenewalAt = nextRenewalAt,
                originalPurchasedAt = originalPurchasedAt,
                purchasedAt = purchasedAt,
                offerType = offerType,
                environment = environment,
                storeCountry = storeCountry,
                isFamilyShared = isFamilyShared,
                contentId = contentId,
                offerIdentifier = offerIdentifier,
                subscriptionStatus = subscriptionStatus,
                plan = plan,
            )
        }
        // The parameter types follow the sixteen properties in declaration order, then the Int
        // mask and the DefaultConstructorMarker that Kotlin adds to a defaults constructor. A
        // single Int mask covers all sixteen parameters.
        val localConstructorRef = constructorRef ?: PLYSubscription::class.java.getDeclaredConstructor(
            String::class.java,
            StoreType::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            PLYOfferType::class.java,
            PLYEnvironment::class.java,
            String::class.java,
            Boolean::class.javaObjectType,
            String::class.java,
            String::class.java,
            PLYSubscriptionStatus::class.java,
            PLYPlan::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Example: JSON holding only id and plan gives -1 and 0xfffffffe and 0xffff7fff, which is
        // 0xffff7ffe. Bits 1 to 14 stay set, so those fourteen properties take their declared
        // defaults and the nulls passed for them are ignored.
        return localConstructorRef.newInstance(
            id,
            storeType,
            purchaseToken,
            planId,
            cancelledAt,
            nextRenewalAt,
            originalPurchasedAt,
            purchasedAt,
            offerType,
            environment,
            storeCountry,
            isFamilyShared,
            contentId,
            offerIdentifier,
            subscriptionStatus,
            plan,
            mask,
            null,
        )
    }

    /**
     * Null input throws instead of writing JSON null. Otherwise all sixteen keys are written in
     * options order, and null properties are kept or dropped according to the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: PLYSubscription?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("store_type")
        nullableStoreTypeAdapter.toJson(writer, value.storeType)
        writer.name("purchase_token")
        nullableStringAdapter.toJson(writer, value.purchaseToken)
        writer.name("plan_id")
        nullableStringAdapter.toJson(writer, value.planId)
        writer.name("cancelled_at")
        nullableStringAdapter.toJson(writer, value.cancelledAt)
        writer.name("next_renewal_at")
        nullableStringAdapter.toJson(writer, value.nextRenewalAt)
        writer.name("original_purchased_at")
        nullableStringAdapter.toJson(writer, value.originalPurchasedAt)
        writer.name("purchased_at")
        nullableStringAdapter.toJson(writer, value.purchasedAt)
        writer.name("offer_type")
        nullablePLYOfferTypeAdapter.toJson(writer, value.offerType)
        writer.name("environment")
        nullablePLYEnvironmentAdapter.toJson(writer, value.environment)
        writer.name("store_country")
        nullableStringAdapter.toJson(writer, value.storeCountry)
        writer.name("is_family_shared")
        nullableBooleanAdapter.toJson(writer, value.isFamilyShared)
        writer.name("content_id")
        nullableStringAdapter.toJson(writer, value.contentId)
        writer.name("offer_identifier")
        nullableStringAdapter.toJson(writer, value.offerIdentifier)
        writer.name("subscription_status")
        nullablePLYSubscriptionStatusAdapter.toJson(writer, value.subscriptionStatus)
        writer.name("plan")
        nullablePLYPlanAdapter.toJson(writer, value.plan)
        writer.endObject()
    }
}
