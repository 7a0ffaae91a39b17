/*
 * Converts PLYEventProperties to and from a JSON object with snake_case keys, acting as a Moshi
 * JsonAdapter. The constructor gets one delegate adapter per value type from the supplied Moshi
 * instance, and fromJson and toJson route every property through those delegates. fromJson stores
 * each key in a local variable and records in two Int bitmasks which constructor positions were
 * seen. It then calls the primary constructor directly when no default is needed, or otherwise
 * calls the Kotlin defaults constructor through reflection, caching that Constructor in a volatile
 * field shared across calls. toJson writes all forty keys in one fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Besides the cached reflective constructor it keeps no state between calls, so one instance can
 * serve repeated fromJson and toJson calls; every delegate adapter is resolved once, here, when
 * the instance is built.
 */
class PLYEventPropertiesJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYEventProperties>() {
    /**
     * The position of each name is the index selectName returns, and fromJson's branches are keyed
     * by those indices, so inserting, removing or reordering a name shifts every later branch; for
     * example "carousels" is index 17 and must stay paired with branch 17 and bit 17 of mask0.
     * Indices from 32 on ("app_installed_at" onward) are tracked in mask1 at bit index minus 32,
     * so "paywall_request_duration_in_ms" at 39 maps to mask1 bit 7.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "sdk_version",
            "event_name",
            "event_created_at_ms",
            "event_created_at",
            "displayed_presentation",
            "placement_id",
            "audience_id",
            "user_id",
            "anonymous_user_id",
            "purchasable_plans",
            "deeplink_identifier",
            "source_identifier",
            "selected_plan",
            "previous_selected_plan",
            "selected_presentation",
            "previous_selected_presentation",
            "link_identifier",
            "carousels",
            "language",
            "device",
            "os_version",
            "type",
            "error_message",
            "cancellation_reason_id",
            "cancellation_reason",
            "plan",
            "selected_product",
            "plan_change_type",
            "running_subscriptions",
            "content_id",
            "session_duration",
            "session_count",
            "app_installed_at",
            "app_installed_at_ms",
            "screen_duration",
            "screen_displayed_at",
            "screen_displayed_at_ms",
            "ab_test_id",
            "ab_test_variant_id",
            "paywall_request_duration_in_ms",
        )

    /**
     * Serves sdk_version, event_name, event_created_at and os_version; non-null is enforced at
     * each call site in fromJson with an unexpectedNull throw, not by this adapter. The trailing
     * string is the property name passed with this lookup and does not stop other properties from
     * sharing the adapter.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "sdkVersion",
        )

    /**
     * Resolved for the primitive long type to match the non-null eventCreatedAtMs parameter;
     * nullable Long properties use the boxed nullableLongAdapter instead.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.javaPrimitiveType!!,
            emptySet(),
            "eventCreatedAtMs",
        )

    /**
     * Shared by all twenty-six String? properties when reading and when writing; a JSON null is
     * stored as null and still counts as the key having been read.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "displayedPresentation",
        )

    /**
     * Built from a parameterized List<PLYEventPropertyPlan> type so that Moshi returns a list
     * adapter whose elements go through whatever adapter it resolves for PLYEventPropertyPlan.
     */
    private val nullableListOfPLYEventPropertyPlanAdapter:
        JsonAdapter<List<PLYEventPropertyPlan>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                PLYEventPropertyPlan::class.java,
            ),
            emptySet(),
            "purchasablePlans",
        )

    /**
     * Same parameterized-list lookup, with PLYEventPropertyCarousel as the element type, used only
     * for the carousels key.
     */
    private val nullableListOfPLYEventPropertyCarouselAdapter:
        JsonAdapter<List<PLYEventPropertyCarousel>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                PLYEventPropertyCarousel::class.java,
            ),
            emptySet(),
            "carousels",
        )

    /**
     * Same parameterized-list lookup, with PLYEventPropertySubscription as the element type, used
     * only for running_subscriptions.
     */
    private val nullableListOfPLYEventPropertySubscriptionAdapter:
        JsonAdapter<List<PLYEventPropertySubscription>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                PLYEventPropertySubscription::class.java,
            ),
            emptySet(),
            "runningSubscriptions",
        )

    /**
     * Boxed Long lookup so that a JSON null can be held; shared by session_duration,
     * app_installed_at_ms, screen_duration, screen_displayed_at_ms and
     * paywall_request_duration_in_ms.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(
            Long::class.javaObjectType,
            emptySet(),
            "sessionDuration",
        )

    /**
     * Boxed Integer lookup, used only for session_count.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType,
            emptySet(),
            "sessionCount",
        )

    @Volatile
    private var constructorRef: Constructor<PLYEventProperties>? = null

    /**
     * Fixed label returned whenever the adapter itself is printed or logged.
     */
    override fun toString(): String = "GeneratedJsonAdapter(PLYEventProperties)"

    /**
     * Keys are consumed in whatever order they appear. Unknown keys are skipped, and a repeated
     * key overwrites the earlier value. A JSON null for sdk_version, event_name,
     * event_created_at_ms, event_created_at or os_version throws at once. A missing event_name
     * throws only after the whole object has been read, and any other absent key leaves its value
     * to the constructor's default.
     */
    override fun fromJson(reader: JsonReader): PLYEventProperties {
        // These locals are placeholders, not final values: an unread key is resolved through its
        // mask bit rather than by whatever the local still holds.
        var sdkVersion: String? = null
        var eventName: String? = null
        // 0L only fills the primitive slot; if event_created_at_ms is absent, bit 2 of mask0 stays
        // set and the defaults constructor supplies the declared default instead of 0.
        var eventCreatedAtMs: Long = 0L
        var eventCreatedAt: String? = null
        var displayedPresentation: String? = null
        var placementId: String? = null
        var audienceId: String? = null
        var userId: String? = null
        var anonymousUserId: String? = null
        var purchasablePlans: List<PLYEventPropertyPlan>? = null
        var deeplinkIdentifier: String? = null
        var sourceIdentifier: String? = null
        var selectedPlan: String? = null
        var previousSelectedPlan: String? = null
        var selectedPresentation: String? = null
        var previousSelectedPresentation: String? = null
        var linkIdentifier: String? = null
        var carousels: List<PLYEventPropertyCarousel>? = null
        var language: String? = null
        var device: String? = null
        var osVersion: String? = null
        var type: String? = null
        var errorMessage: String? = null
        var cancellationReasonId: String? = null
        var cancellationReason: String? = null
        var plan: String? = null
        var selectedProduct: String? = null
        var planChangeType: String? = null
        var runningSubscriptions: List<PLYEventPropertySubscription>? = null
        var contentId: String? = null
        var sessionDuration: Long? = null
        var sessionCount: Int? = null
        var appInstalledAt: String? = null
        var appInstalledAtMs: Long? = null
        var screenDuration: Long? = null
        var screenDisplayedAt: String? = null
        var screenDisplayedAtMs: Long? = null
        var abTestId: String? = null
        var abTestVariantId: String? = null
        var paywallRequestDurationInMs: Long? = null

        // Bit k is cleared when the k-th parameter with a default value has been read
        var mask0 = -1
        // Covers constructor positions 32 to 39 as bits 0 to 7, and its upper 24 bits are never
        // cleared; both masks start at -1, all bits set, meaning every position takes its default
        // until a branch clears that bit.
        var mask1 = -1

        // beginObject throws if the next token is not an object, so an array or bare value fails
        // before any field is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // The result is the index of the matching entry in options, or -1 for a name that is
            // not in the list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the unknown name and its whole value, including any nested object or
                    // array, are discarded so that the loop stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                // Non-null branches decode the value, reject null with unexpectedNull naming both
                // the Kotlin property and the JSON key, and only then clear their bit, so a
                // rejected value never marks its position as read.
                0 -> {
                    sdkVersion =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "sdkVersion",
                                "sdk_version",
                                reader,
                            )
                    // (1 shl 0).inv() is 0xFFFFFFFE, so the AND clears bit 0 and keeps the rest;
                    // each branch applies the same pattern to bit k for its own position k.
                    mask0 = mask0 and (1 shl 0).inv()
                }

                // No mask update here: eventName has no default, so bit 1 of mask0 stays set
                // throughout, which is why the all-present check compares mask0 with 0x2 rather
                // than 0.
                1 ->
                    eventName =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "eventName",
                                "event_name",
                                reader,
                            )

                2 -> {
                    eventCreatedAtMs =
                        longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "eventCreatedAtMs",
                                "event_created_at_ms",
                                reader,
                            )
                    mask0 = mask0 and (1 shl 2).inv()
                }

                3 -> {
                    eventCreatedAt =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "eventCreatedAt",
                                "event_created_at",
                                reader,
                            )
                    mask0 = mask0 and (1 shl 3).inv()
                }

                // In nullable branches an explicit JSON null stores null and still clears the bit,
                // so "user_id": null yields a null userId and not the constructor's default for
                // that parameter.
                4 -> {
                    displayedPresentation = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    placementId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    audienceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    anonymousUserId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    purchasablePlans = nullableListOfPLYEventPropertyPlanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    deeplinkIdentifier = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    sourceIdentifier = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> {
                    selectedPlan = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                13 -> {
                    previousSelectedPlan = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 13).inv()
                }
                14 -> {
                    selectedPresentation = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
                15 -> {
                    previousSelectedPresentation = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 15).inv()
                }
                16 -> {
                    linkIdentifier = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 16).inv()
                }
                17 -> {
                    carousels = nullableListOfPLYEventPropertyCarouselAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 17).inv()
                }
                18 -> {
                    language = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 18).inv()
                }
                19 -> {
                    device = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 19).inv()
                }
                // osVersion is placed among nullable properties in the key order but is non-null,
                // so its branch has the same null check as sdk_version while still clearing bit
                // 20.
                20 -> {
                    osVersion =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "osVersion",
                                "os_version",
                                reader,
                            )
                    mask0 = mask0 and (1 shl 20).inv()
                }

                21 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 21).inv()
                }
                22 -> {
                    errorMessage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 22).inv()
                }
                23 -> {
                    cancellationReasonId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 23).inv()
                }
                24 -> {
                    cancellationReason = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 24).inv()
                }
                25 -> {
                    plan = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 25).inv()
                }
                26 -> {
                    selectedProduct = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 26).inv()
                }
                27 -> {
                    planChangeType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 27).inv()
                }
                28 -> {
                    runningSubscriptions = nullableListOfPLYEventPropertySubscriptionAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 28).inv()
                }
                29 -> {
                    contentId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 29).inv()
                }
                30 -> {
                    sessionDuration = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 30).inv()
                }
                // 1 shl 31 is Int.MIN_VALUE, 0x80000000, the sign bit, and its inverse 0x7FFFFFFF
                // clears only that bit; mask0 has no bits left after this, so later positions use
                // mask1.
                31 -> {
                    sessionCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 31).inv()
                }
                // appInstalledAt is position 32, the first one tracked in mask1, where it clears
                // bit 0.
                32 -> {
                    appInstalledAt = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 0).inv()
                }
                33 -> {
                    appInstalledAtMs = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 1).inv()
                }
                34 -> {
                    screenDuration = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 2).inv()
                }
                35 -> {
                    screenDisplayedAt = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 3).inv()
                }
                36 -> {
                    screenDisplayedAtMs = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 4).inv()
                }
                37 -> {
                    abTestId = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 5).inv()
                }
                38 -> {
                    abTestVariantId = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 6).inv()
                }
                39 -> {
                    paywallRequestDurationInMs = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and (1 shl 7).inv()
                }
            }
        }
        // The loop exits only once hasNext is false, so the next token is the closing brace, which
        // endObject consumes.
        reader.endObject()
        // Worked case: when all forty keys are present, mask0 loses every bit except bit 1
        // (eventName never clears it), leaving 0b10 = 0x2, and mask1 loses bits 0 to 7, leaving
        // 0xFFFFFF00, which equals 0xff.inv(). Any absent defaulted key leaves an extra bit set
        // and sends control to the reflective path. Inside this branch the `as String` casts
        // cannot fail, because a cleared bit 0, 3 or 20 proves the matching branch ran and passed
        // its null check.
        if (mask0 == 0x2 && mask1 == 0xff.inv()) {
            // Every parameter with a default value was present, so the primary constructor is used
            return PLYEventProperties(
                sdkVersion = sdkVersion as String,
                eventName =
                    eventName ?: throw Util.missingProperty(
                        "eventName",
                        "event_name",
                        reader,
                    ),
                eventCreatedAtMs = eventCreatedAtMs,
                eventCreatedAt = eventCreatedAt as String,
                displayedPresentation = displayedPresentation,
                placementId = placementId,
                audienceId = audienceId,
                userId = userId,
                anonymousUserId = anonymousUserId,
                purchasablePlans = purchasablePlans,
                deeplinkIdentifier = deeplinkIdentifier,
                sourceIdentifier = sourceIdentifier,
                selectedPlan = selectedPlan,
                previousSelectedPlan = previousSelectedPlan,
                selectedPresentation = selectedPresentation,
                previousSelectedPresentation = previousSelectedPresentation,
                linkIdentifier = linkIdentifier,
                carousels = carousels,
                language = language,
                device = device,
                osVersion = osVersion as String,
                type = type,
                errorMessage = errorMessage,
                cancellationReasonId = cancellationReasonId,
                cancellationReason = cancellationReason,
                plan = plan,
                selectedProduct = selectedProduct,
                planChangeType = planChangeType,
                runningSubscriptions = runningSubscriptions,
                contentId = contentId,
                sessionDuration = sessionDuration,
                sessionCount = sessionCount,
                appInstalledAt = appInstalledAt,
                appInstalledAtMs = appInstalledAtMs,
                screenDuration = screenDuration,
                screenDisplayedAt = screenDisplayedAt,
                screenDisplayedAtMs = screenDisplayedAtMs,
                abTestId = abTestId,
                abTestVariantId = abTestVariantId,
                paywallRequestDurationInMs = paywallRequestDurationInMs,
            )
        }
        // Some defaults are needed, so the synthetic defaults constructor is invoked reflectively
        val localConstructor: Constructor<PLYEventProperties> =
            this.constructorRef ?: PLYEventProperties::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                String::class.java,
                Long::class.javaObjectType,
                Int::class.javaObjectType,
                String::class.java,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                String::class.java,
                Long::class.javaObjectType,
                String::class.java,
                String::class.java,
                Long::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // The lookup above matches the defaults constructor's signature: the forty property types
        // in declaration order, one Int per block of 32 positions (mask0, mask1), then
        // Util.DEFAULT_CONSTRUCTOR_MARKER. The constructor replaces every argument whose mask bit
        // is still set with its default, so the null and 0L placeholders for unread keys are
        // ignored; the final null fills the marker slot. eventName is still checked first, so a
        // missing event_name throws here just as on the direct path.
        return localConstructor.newInstance(
            sdkVersion,
            eventName ?: throw Util.missingProperty(
                "eventName",
                "event_name",
                reader,
            ),
            eventCreatedAtMs,
            eventCreatedAt,
            displayedPresentation,
            placementId,
            audienceId,
            userId,
            anonymousUserId,
            purchasablePlans,
            deeplinkIdentifier,
            sourceIdentifier,
            selectedPlan,
            previousSelectedPlan,
            selectedPresentation,
            previousSelectedPresentation,
            linkIdentifier,
            carousels,
            language,
            device,
            osVersion,
            type,
            errorMessage,
            cancellationReasonId,
            cancellationReason,
            plan,
            selectedProduct,
            planChangeType,
            runningSubscriptions,
            contentId,
            sessionDuration,
            sessionCount,
            appInstalledAt,
            appInstalledAtMs,
            screenDuration,
            screenDisplayedAt,
            screenDisplayedAtMs,
            abTestId,
            abTestVariantId,
            paywallRequestDurationInMs,
            mask0,
            mask1,
            null,
        )
    }

    /**
     * Writes every property under its snake_case key in one fixed order, whatever the values are.
     * Non-null properties go through stringAdapter and longAdapter, and nullable ones through
     * their nullable adapters. Whether a key with a null value appears in the output is decided by
     * the writer's serializeNulls setting.
     */
    override fun toJson(
        writer: JsonWriter,
        value: PLYEventProperties?,
    ) {
        // A null root value is rejected here; wrapping the adapter with nullSafe() handles null in
        // the wrapper before this method is reached.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options list, although fromJson does not
        // depend on key order.
        writer.beginObject()
        writer.name("sdk_version")
        stringAdapter.toJson(
            writer,
            value.sdkVersion,
        )
        writer.name("event_name")
        stringAdapter.toJson(
            writer,
            value.eventName,
        )
        // The property is a non-null Long, so the primitive adapter always writes a number here.
        writer.name("event_created_at_ms")
        longAdapter.toJson(
            writer,
            value.eventCreatedAtMs,
        )
        writer.name("event_created_at")
        stringAdapter.toJson(
            writer,
            value.eventCreatedAt,
        )
        writer.name("displayed_presentation")
        nullableStringAdapter.toJson(
            writer,
            value.displayedPresentation,
        )
        writer.name("placement_id")
        nullableStringAdapter.toJson(
            writer,
            value.placementId,
        )
        writer.name("audience_id")
        nullableStringAdapter.toJson(
            writer,
            value.audienceId,
        )
        writer.name("user_id")
        nullableStringAdapter.toJson(
            writer,
            value.userId,
        )
        writer.name("anonymous_user_id")
        nullableStringAdapter.toJson(
            writer,
            value.anonymousUserId,
        )
        // Each list is handed whole to its parameterized adapter, which writes the array and every
        // element with the element type's adapter; a null list takes the same null path as the
        // nullable strings.
        writer.name("purchasable_plans")
        nullableListOfPLYEventPropertyPlanAdapter.toJson(
            writer,
            value.purchasablePlans,
        )
        writer.name("deeplink_identifier")
        nullableStringAdapter.toJson(
            writer,
            value.deeplinkIdentifier,
        )
        writer.name("source_identifier")
        nullableStringAdapter.toJson(
            writer,
            value.sourceIdentifier,
        )
        writer.name("selected_plan")
        nullableStringAdapter.toJson(
            writer,
            value.selectedPlan,
        )
        writer.name("previous_selected_plan")
        nullableStringAdapter.toJson(
            writer,
            value.previousSelectedPlan,
        )
        writer.name("selected_presentation")
        nullableStringAdapter.toJson(
            writer,
            value.selectedPresentation,
        )
        writer.name("previous_selected_presentation")
        nullableStringAdapter.toJson(
            writer,
            value.previousSelectedPresentation,
        )
        writer.name("link_identifier")
        nullableStringAdapter.toJson(
            writer,
            value.linkIdentifier,
        )
        writer.name("carousels")
        nullableListOfPLYEventPropertyCarouselAdapter.toJson(
            writer,
            value.carousels,
        )
        writer.name("language")
        nullableStringAdapter.toJson(
            writer,
            value.language,
        )
        writer.name("device")
        nullableStringAdapter.toJson(
            writer,
            value.device,
        )
        // os_version uses the non-null stringAdapter, matching the null check fromJson applies to
        // this key.
        writer.name("os_version")
        stringAdapter.toJson(
            writer,
            value.osVersion,
        )
        writer.name("type")
        nullableStringAdapter.toJson(
            writer,
            value.type,
        )
        writer.name("error_message")
        nullableStringAdapter.toJson(
            writer,
            value.errorMessage,
        )
        writer.name("cancellation_reason_id")
        nullableStringAdapter.toJson(
            writer,
            value.cancellationReasonId,
        )
        writer.name("cancellation_reason")
        nullableStringAdapter.toJson(
            writer,
            value.cancellationReason,
        )
        writer.name("plan")
        nullableStringAdapter.toJson(
            writer,
            value.plan,
        )
        writer.name("selected_product")
        nullableStringAdapter.toJson(
            writer,
            value.selectedProduct,
        )
        writer.name("plan_change_type")
        nullableStringAdapter.toJson(
            writer,
            value.planChangeType,
        )
        writer.name("running_subscriptions")
        nullableListOfPLYEventPropertySubscriptionAdapter.toJson(
            writer,
            value.runningSubscriptions,
        )
        writer.name("content_id")
        nullableStringAdapter.toJson(
            writer,
            value.contentId,
        )
        // The timing and count fields use boxed adapters, so a null value stays null and is never
        // written as 0.
        writer.name("session_duration")
        nullableLongAdapter.toJson(
            writer,
            value.sessionDuration,
        )
        writer.name("session_count")
        nullableIntAdapter.toJson(
            writer,
            value.sessionCount,
        )
        writer.name("app_installed_at")
        nullableStringAdapter.toJson(
            writer,
            value.appInstalledAt,
        )
        writer.name("app_installed_at_ms")
        nullableLongAdapter.toJson(
            writer,
            value.appInstalledAtMs,
        )
        writer.name("screen_duration")
        nullableLongAdapter.toJson(
            writer,
            value.screenDuration,
        )
        writer.name("screen_displayed_at")
        nullableStringAdapter.toJson(
            writer,
            value.screenDisplayedAt,
        )
        writer.name("screen_displayed_at_ms")
        nullableLongAdapter.toJson(
            writer,
            value.screenDisplayedAtMs,
        )
        writer.name("ab_test_id")
        nullableStringAdapter.toJson(
            writer,
            value.abTestId,
        )
        writer.name("ab_test_variant_id")
        nullableStringAdapter.toJson(
            writer,
            value.abTestVariantId,
        )
        // This is the last key, matching options index 39 and mask1 bit 7 on the reading side; any
        // new property needs a matching entry in options, in fromJson, in both constructor paths
        // and here.
        writer.name("paywall_request_duration_in_ms")
        nullableLongAdapter.toJson(
            writer,
            value.paywallRequestDurationInMs,
        )
        writer.endObject()
    }
}
