/*
 * Style subclass that replaces the background and border colour defaults with fixed hex values.
 */
package io.fenteno.views.presentation.models

class DefaultStyle : Style() {
    override var backgroundColor: String? = "#FFFFFF00"
    override var borderColor: String? = "#000000"
}
