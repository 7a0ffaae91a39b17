package io.fenteno.internal.presentation

import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.Presentation
import io.fenteno.views.flows.StepActionKey

/**
 * Bounded in-memory map of [Presentation] instances, indexed by
 * [Presentation.requestId].
 *
 * - Insertion-order eviction once the size exceeds [MAX_SIZE] (30).
 * - Secondary reverse-index [byStepKey] maps a [StepActionKey] → `requestId`.
 * - Three-tier resolution in [resolve]: requestId exact → (vendorId,
 *   placementVendorId) pair → vendorId single → null.
 */
internal object PresentationRegistry {
    private const val MAX_SIZE = 30

    /** requestId -> Presentation (insertion-ordered for eviction). */
    private val byRequestId = LinkedHashMap<String, Presentation>()

    /** StepActionKey -> requestId (reverse index). */
    private val byStepKey = LinkedHashMap<StepActionKey, String>()

    @Synchronized
    fun register(presentation: Presentation) {
        // Removing first moves a re-registered requestId to the end of insertion order, since put
        // on an existing key keeps its old position; it then counts as newest for eviction and
        // lastOrNull.
        byRequestId.remove(presentation.requestId)
        byRequestId[presentation.requestId] = presentation
        evictIfNeeded()
    }

    @Synchronized
    fun registerStep(key: StepActionKey, presentation: Presentation) {
        // Re-entering the same monitor is allowed. The new entry is last, so the eviction that
        // runs here cannot drop it before the step key points at it.
        register(presentation)
        byStepKey[key] = presentation.requestId
    }

    /** Resolve by exact `requestId`. */
    @Synchronized
    fun resolve(requestId: String): Presentation? = byRequestId[requestId]

    /** Resolve by `(presentationId, placementId)` with fallbacks. */
    @Synchronized
    fun resolve(
        requestId: String?,
        presentationId: String?,
        placementId: String?,
    ): Presentation? {
        // 1. Exact requestId lookup.
        if (requestId != null) {
            byRequestId[requestId]?.let { return it }
        }

        val values = byRequestId.values

        // 2. Both ids available: find by (presentationId, placementId) pair.
        if (presentationId != null && placementId != null) {
            // lastOrNull prefers the most recently registered match when several share the ids.
            values.lastOrNull {
                it.vendorId == presentationId && it.placementVendorId == placementId
            }?.let { return it }
        }

        // 3. Only presentationId: find by vendorId single.
        if (presentationId != null) {
            values.lastOrNull { it.vendorId == presentationId }?.let { return it }
        }

        // 4. No match.
        return null
    }

    /** Resolve the presentation registered for a step key. */
    @Synchronized
    fun resolveByStep(key: StepActionKey): Presentation? =
        byStepKey[key]?.let { byRequestId[it] }

    /** Last-registered presentation, or null. */
    @Synchronized
    fun lastOrNull(): Presentation? = byRequestId.values.lastOrNull()

    @Synchronized
    fun remove(requestId: String?, vendorId: String?, placementVendorId: String?) {
        var removed = false
        if (requestId != null) {
            removed = byRequestId.remove(requestId) != null
            if (removed) {
                // Clean step index.
                byStepKey.values.removeAll { it == requestId }
            }
        }
        // Runs only when requestId is null or not found. A null placementVendorId matches every
        // placement, and all matches are removed, not just one.
        if (!removed && vendorId != null) {
            // Fallback: remove by (vendorId, placementVendorId) pair.
            val mapToRemove = byRequestId.entries.filter { (_, p) ->
                p.vendorId == vendorId &&
                    (placementVendorId == null || p.placementVendorId == placementVendorId)
            }.map { it.key }.toSet()
            // Keys are collected first so the map is not modified while its entries are being
            // iterated.
            mapToRemove.forEach { byRequestId.remove(it) }
            if (mapToRemove.isNotEmpty()) {
                byStepKey.values.removeAll { it in mapToRemove }
            }
        }
    }

    @Synchronized
    operator fun contains(requestId: String): Boolean = requestId in byRequestId

    /**
     * Returns a copy, so callers can iterate it outside the lock.
     */
    @Synchronized
    fun all(): List<Presentation> = byRequestId.values.toList()

    @Synchronized
    fun size(): Int = byRequestId.size

    /** Flush the step-key index. */
    @Synchronized
    fun clearStepIndex() {
        byStepKey.clear()
    }

    /** Wipe everything. */
    @Synchronized
    fun clear() {
        byRequestId.clear()
        byStepKey.clear()
    }

    private fun evictIfNeeded() {
        val it = byRequestId.entries.iterator()
        // Drops the oldest entries until the size is back to 30; registering a 31st id evicts the
        // first. Step keys pointing at an evicted id are removed so the reverse index does not
        // keep them.
        while (byRequestId.size > MAX_SIZE && it.hasNext()) {
            val evicted = it.next()
            it.remove()
            // Clean up step index references to the evicted entry.
            byStepKey.values.removeAll { value -> value == evicted.key }
            PortHolder.loggerPort.internalLog("PresentationRegistry: evicted ${evicted.key} (size=${byRequestId.size})")
        }
    }
}
