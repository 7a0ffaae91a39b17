/*
 * Plain enum of offer kinds, with no properties or methods.
 */
package io.fenteno.ext

enum class PLYOfferType {
    NONE,
    FREE_TRIAL,
    INTRO_OFFER,
    PROMO_CODE,
    PROMOTIONAL_OFFER,
}
