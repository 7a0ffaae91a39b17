package io.fenteno.models

/**
 * The payment provider behind a web checkout. [value] is the name used in actions and in the
 * verification URL.
 */
enum class PLYWebCheckoutProvider(val value: String) {
    STRIPE("stripe");

    /**
     * True for a provider whose checkout the SDK drives to the end (receipt sent, then polled); a
     * failed receipt request fails the purchase only for such a provider.
     */
    fun isSupported(): Boolean = this == STRIPE

    companion object {
        /**
         * Case-insensitive; an unknown or null name falls back to [STRIPE], the only provider.
         */
        fun fromString(value: String?): PLYWebCheckoutProvider =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: STRIPE
    }
}
