package io.fenteno.storage

/**
 * The outcome of [PLYSessionStorage.setDynamicBuiltInAttribute].
 */
internal enum class PLYDynamicBuiltInAttributeResult {
    /** The attribute was written. */
    STORED,

    /** The key is blank. */
    SKIPPED_INVALID_KEY,

    /** The key is new and the storage already holds the most dynamic attributes it keeps. */
    SKIPPED_LIMIT_REACHED,

    /** The user's privacy choices don't allow storing it. */
    SKIPPED_PRIVACY,

    /** There is no storage (no context yet) or the write failed. */
    SKIPPED_STORAGE_UNAVAILABLE,
}
