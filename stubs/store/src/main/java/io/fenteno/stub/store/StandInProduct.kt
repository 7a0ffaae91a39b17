/*
 * Stand-in for a billing store's product (see UnpaidStore): the price the app gave for one store
 * product id, with no offers.
 */
package io.fenteno.stub.store

import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

/** A price: amount in micros, ISO currency code, the text a store shows, and an ISO-8601 period ("P1M"). */
@Parcelize
data class StandInPrice(
    val amountMicros: Long,
    val currencyCode: String,
    val formatted: String,
    val period: String?,
) : Parcelable

@Parcelize
internal data class StandInProduct(
    private val productId: String,
    private val basePlanId: String?,
    private val price: StandInPrice,
) : StoreProduct {
    @IgnoredOnParcel
    override var original: Any? = null

    override fun productId(): String = productId
    override fun basePlanId(): String? = basePlanId
    override fun type(): StoreType = StoreType.GOOGLE_PLAY_STORE
    override fun price(): String = price.formatted
    override fun priceAmountMicros(offerId: String?): Long = price.amountMicros
    override fun priceCurrencyCode(): String = price.currencyCode
    override fun subscriptionPeriod(offerId: String?): String? = price.period
    override fun freeTrialPeriod(offerId: String?): String? = null
    override fun introductoryPricePeriod(offerId: String?): String? = null
    override fun introductoryPriceAmountMicros(offerId: String?): Long? = null
    override fun introductoryPriceCycles(offerId: String?): Int = 0
    override fun introductoryPrice(offerId: String?): String? = null
}
