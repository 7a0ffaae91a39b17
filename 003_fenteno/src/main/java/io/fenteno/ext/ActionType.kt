/*
 * Enumerates action kinds, each paired with a string value that matches its constant name exactly.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class ActionType(val value: String) {
    select_plan("select_plan"),
    purchase("purchase"),
    navigate("navigate"),
    close("close"),
    close_all("close_all"),
    login("login"),
    restore("restore"),
    open_presentation("open_presentation"),
    select_presentation("select_presentation"),
    promo_code("promo_code"),
    open_placement("open_placement"),
    select_options("select_options"),
    validate_options("validate_options"),
    trigger_event("trigger_event"),
    open_flow_step("open_flow_step"),
    web_checkout("web_checkout")
}
