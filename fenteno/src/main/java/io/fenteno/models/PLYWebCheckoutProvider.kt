package io.fenteno.models

/**
 * The payment provider behind a web checkout. [value] is the name used in actions and in the
 * verification URL.
 */
enum class PLYWebCheckoutProvider(val value: String) {
    STRIPE("stripe");

    companion object {
        /**
         * Case-insensitive; an unknown or null name falls back to [STRIPE], the only provider.
         */
        fun fromString(value: String?): PLYWebCheckoutProvider =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: STRIPE
    }
}
