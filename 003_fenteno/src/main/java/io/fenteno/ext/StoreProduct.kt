/*
 * Describes a product from any store as a Parcelable, with price and period details that may
 * differ by offer id. The three period helpers pass the raw period strings to
 * PLYProductPeriod.retrieve, so implementers supply only strings.
 */
package io.fenteno.ext

import android.os.Parcelable
import io.fenteno.models.PLYProductPeriod

interface StoreProduct: Parcelable {
    fun productId(): String
    fun basePlanId(): String? = null
    fun type(): StoreType
    fun price(): String?
    fun priceAmountMicros(offerId: String?): Long?
    fun priceCurrencyCode(): String?
    fun subscriptionPeriod(offerId: String?): String?
    fun freeTrialPeriod(offerId: String?): String?
    fun introductoryPricePeriod(offerId: String?): String?
    fun introductoryPriceAmountMicros(offerId: String?): Long?
    fun introductoryPriceCycles(offerId: String?): Int
    fun introductoryPrice(offerId: String?): String?
    fun period(offerId: String? = null): PLYProductPeriod? {
        return PLYProductPeriod.retrieve(subscriptionPeriod(offerId))
    }

    fun introPeriod(offerId: String? = null): PLYProductPeriod? {
        return PLYProductPeriod.retrieve(introductoryPricePeriod(offerId))
    }

    fun freePeriod(offerId: String? = null): PLYProductPeriod? {
        return PLYProductPeriod.retrieve(freeTrialPeriod(offerId))
    }

    /**
     * Untyped and mutable, so callers must cast it to the type the implementation stores.
     */
    var original: Any?
}
