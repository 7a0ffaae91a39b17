/*
 * Builds the one Moshi instance used for JSON in the SDK, the first time it is read. It adds a
 * polymorphic adapter that chooses the Component subclass from each object's type label. It also
 * adds, for each listed enum, an adapter that maps unrecognized values to a fixed constant.
 * Adapters added this way are consulted before Moshi's built-in ones.
 */
package io.fenteno.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Direction
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import io.fenteno.ext.Type
import io.fenteno.models.PLYCustomPropertyDataType
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video

/**
 * Singleton [com.squareup.moshi.Moshi] shared across the SDK, built lazily on first use.
 */
internal object PLYMoshiProvider {
    /**
     * Kotlin's lazy uses synchronized initialization by default, so concurrent first readers get
     * the same instance and buildMoshi runs once.
     */
    val moshi: Moshi by lazy { buildMoshi() }

    /**
     * hstack and vstack both map to Stack, and zstack maps to Frame. A type label not in this list
     * yields the shared Spacer() default instead of failing. For example, {"type":"chart"} reads
     * as that Spacer, and any other fields in the object are dropped.
     */
    private fun buildMoshi(): Moshi = Moshi.Builder()
        .add(
            PolymorphicJsonAdapterFactory.of(Component::class.java, "type")
                .withSubtype(Stack::class.java, "hstack")
                .withSubtype(Stack::class.java, "vstack")
                .withSubtype(Frame::class.java, "zstack")
                .withSubtype(Scroll::class.java, "scroll")
                .withSubtype(Carousel::class.java, "carousel")
                .withSubtype(Video::class.java, "video")
                .withSubtype(Image::class.java, "image")
                .withSubtype(Lottie::class.java, "lottie")
                .withSubtype(Label::class.java, "label")
                .withSubtype(Spacer::class.java, "spacer")
                .withSubtype(Loader::class.java, "loader")
                .withSubtype(Separator::class.java, "separator")
                .withDefaultValue(Spacer())
        )
        // Enums fall back to a default constant when the JSON holds an unknown value
        .add(ActionType::class.java, EnumJsonAdapter.create(ActionType::class.java).withUnknownFallback(ActionType.select_plan))
        .add(ComponentState::class.java, EnumJsonAdapter.create(ComponentState::class.java).withUnknownFallback(ComponentState.normal))
        .add(Type::class.java, EnumJsonAdapter.create(Type::class.java).withUnknownFallback(Type.vstack))
        .add(Direction::class.java, EnumJsonAdapter.create(Direction::class.java).withUnknownFallback(Direction.vertical))
        .add(PLYReceiptStatus::class.java, EnumJsonAdapter.create(PLYReceiptStatus::class.java).withUnknownFallback(PLYReceiptStatus.VERIFYING))
        .add(DistributionType::class.java, EnumJsonAdapter.create(DistributionType::class.java).withUnknownFallback(DistributionType.UNKNOWN))
        .add(PLYPlanUpdatePolicy::class.java, EnumJsonAdapter.create(PLYPlanUpdatePolicy::class.java).withUnknownFallback(PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION))
        .add(StoreType::class.java, EnumJsonAdapter.create(StoreType::class.java).withUnknownFallback(StoreType.NONE))
        .add(PLYOfferType::class.java, EnumJsonAdapter.create(PLYOfferType::class.java).withUnknownFallback(PLYOfferType.NONE))
        .add(PLYEnvironment::class.java, EnumJsonAdapter.create(PLYEnvironment::class.java).withUnknownFallback(PLYEnvironment.PRODUCTION))
        .add(PLYSubscriptionStatus::class.java, EnumJsonAdapter.create(PLYSubscriptionStatus::class.java).withUnknownFallback(PLYSubscriptionStatus.AUTO_RENEWING))
        .add(PLYCustomPropertyDataType::class.java, EnumJsonAdapter.create(PLYCustomPropertyDataType::class.java).withUnknownFallback(PLYCustomPropertyDataType.string))
        .build()
}
