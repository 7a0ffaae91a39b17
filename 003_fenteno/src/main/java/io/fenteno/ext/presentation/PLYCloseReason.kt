/*
 * Lists three close reasons, each carrying a fixed lowercase string value.
 */
package io.fenteno.ext.presentation

enum class PLYCloseReason(val value: String) {
    BUTTON("button"),
    BACK_SYSTEM("back_system"),
    PROGRAMMATIC("programmatic");
}
