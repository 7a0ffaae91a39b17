/*
 * Kinds of paywall action, each paired with a fixed lowercase snake_case string held in value.
 */
package io.fenteno.ext

enum class PLYPresentationAction(val value: String) {
    CLOSE("close"),
    LOGIN("login"),
    NAVIGATE("navigate"),
    PURCHASE("purchase"),
    RESTORE("restore"),
    OPEN_PRESENTATION("open_presentation"),
    PROMO_CODE("promo_code"),
    OPEN_PLACEMENT("open_placement"),
    CLOSE_ALL("close_all"),
    OPEN_FLOW_STEP("open_flow_step"),
    WEB_CHECKOUT("web_checkout")
}
