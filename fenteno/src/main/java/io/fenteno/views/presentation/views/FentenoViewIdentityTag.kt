package io.fenteno.views.presentation.views

/**
 * The tag naming the kind of component on its Android view (for example "hstack"), as
 * [FentenoView.setup] first sets it from the component type. Null when the tag is not a string.
 */
internal var FentenoView<*>.identityTag: String?
    get() = componentView.tag as? String
    set(value) {
        componentView.tag = value
    }
