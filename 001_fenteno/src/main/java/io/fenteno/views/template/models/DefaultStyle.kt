/*
 * Style subclass replacing background and border colour defaults with fixed hex strings.
 */
package io.fenteno.views.template.models

class DefaultStyle : Style() {
    override var backgroundColor: String? = "#FFFFFF00"
    override var borderColor: String? = "#000000"
}
