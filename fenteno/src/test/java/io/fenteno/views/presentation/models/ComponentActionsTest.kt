package io.fenteno.views.presentation.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.network.PLYJsonProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentActionsTest {
    @Test
    fun aLonePurchaseClosesThePaywallAfterwardsOnlyInFullMode() {
        val button = PLYJsonProvider.json.decodeFromString(
            Component.serializer(),
            """{"type": "label", "text": "Subscribe", "on_tap": {"type": "purchase"}}""",
        )

        Fenteno.runningMode = PLYRunningMode.Observer
        assertEquals(listOf(ActionType.purchase), button.actions().map { it.type })
        Fenteno.runningMode = PLYRunningMode.Full
        assertEquals(listOf(ActionType.purchase, ActionType.close_all), button.actions().map { it.type })
    }
}
