/*
 * Lists the stores and checkout providers a product can come from, each with a name for display.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class StoreType(val displayName: String) {
    APPLE_APP_STORE("Apple Store"),
    GOOGLE_PLAY_STORE("Google Play Store"),
    AMAZON_APP_STORE("Amazon App Store"),
    HUAWEI_APP_GALLERY("Huawei App Gallery"),
    WEB_CHECKOUT_STRIPE("Web Checkout - Stripe"),
    NONE("")
}
