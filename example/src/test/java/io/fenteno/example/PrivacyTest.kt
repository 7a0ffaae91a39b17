/*
 * Refused data processing purposes must reach the backend and purge user attributes stored under
 * an optional legal basis. Purposes refused before the start must appear in the revoked-features
 * header of the configuration request. Refusing personalization later drops the optional
 * attribute, keeps the essential one, and puts the new purpose in the header of the next placement
 * request.
 */
package io.fenteno.example

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PrivacyTest {
    @Test
    fun refusedPurposesAreSentAndPurgeTheOptionalAttributes() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            // Refused before the start: kept until the SDK has loaded its privacy settings.
            Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Campaigns))
            val activity = Host.startExample(backend.baseUrl(), "test-key", "onboarding")
            // The first configuration request is the one sent during the start.
            val configuration = backend.requests().first { it.path.endsWith("/configuration") }
            assertEquals("[\"campaigns\"]", configuration.headers["X-PRIVACY-CONSENT-REVOKED-FEATURES"])

            Fenteno.setUserAttribute("hobby", PLYUserAttributeValue.StringValue("chess"), PLYDataProcessingLegalBasis.OPTIONAL)
            Fenteno.setUserAttribute("country", PLYUserAttributeValue.StringValue("FR"), PLYDataProcessingLegalBasis.ESSENTIAL)
            // The new set replaces the earlier one: the placement header below names only
            // personalization, not campaigns.
            Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Personalization))

            assertNull(Fenteno.userAttribute("hobby"))
            assertEquals("FR", Fenteno.userAttribute("country"))
            Host.openPaywall(activity)
            val placement = backend.requests().first { it.path.endsWith("/for_placement/onboarding") }
            assertEquals("[\"personalization\"]", placement.headers["X-PRIVACY-CONSENT-REVOKED-FEATURES"])
        }
    }
}
