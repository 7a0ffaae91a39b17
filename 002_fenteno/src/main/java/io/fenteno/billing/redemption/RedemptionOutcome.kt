/*
 * Sorts a web-to-app redemption attempt into one of five outcomes and derives three views from
 * each: the alert shown to the user, the result handed to the host listener, and the analytics
 * event. Callers build one case and then call toAlert, toResult and toEvent separately, and none
 * of these calls depends on another having run. When the server envelope has no message, each
 * failure case falls back to a fixed text. Expired and Invalid report the companion constants as
 * their error code instead of the envelope's code.
 */
package io.fenteno.billing.redemption

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYError
import io.fenteno.models.PLYErrorEnvelope
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.PLYWebRedemptionContext
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext

/**
 * One classified web-to-app redemption attempt.
 *
 * Each case owns its UI derivation ([toAlert]), its host-callback narrowing ([toResult]) and its analytics payload ([toEvent]).
 */
internal sealed class RedemptionOutcome {

    /** Redemption activated. [replay] is passed through to the host result. */
    data class Success(
        val redemption: RedemptionProperties,
        val subscription: PLYSubscriptionData? = null,
        val replay: Boolean = false
    ) : RedemptionOutcome() {
        /**
         * Only the replay flag is recorded, so two successes with different redemptions produce
         * the same label.
         */
        override val logLabel: String = "success(replay=$replay)"

        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.RedemptionSuccess(onDismiss)

        /**
         * The token is set on a copy of the redemption, so the event always carries the given
         * token; a null token yields a null token field.
         */
        override fun toEvent(token: String?): PLYEvent = PLYEvent.RedemptionConsumed(redemption.copy(token = token))

        /**
         * A null subscription still produces a context, one that wraps null.
         */
        override fun toResult(): PLYWebRedemptionResult = PLYWebRedemptionResult.Success(
            context = PLYWebRedemptionContext(subscription),
            replay = replay
        )
    }

    /** The link had expired; the alert carries the e-mail hint. */
    data class Expired(val error: PLYErrorEnvelope) : RedemptionOutcome() {
        /**
         * Only whether a hint exists is logged; the hint value itself stays out of the label.
         */
        override val logLabel: String = "expired(hintPresent=${error.emailHint != null})"

        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage =
            PLYAlertMessage.RedemptionExpired(emailHint = error.emailHint, block = onDismiss)

        override fun toEvent(token: String?): PLYEvent = PLYEvent.RedemptionFailed(
            serverErrorCode = EXPIRED_REDEMPTION_TOKEN,
            message = error.message ?: "Redemption link has expired.",
            token = token
        )

        /**
         * For example, with no message and the hint h, this gives "Redemption link has expired. A
         * new link was sent to h."; without a hint, the sentence ends at "sent.".
         */
        override fun toResult(): PLYWebRedemptionResult = PLYWebRedemptionResult.Failure(
            errorCode = EXPIRED_REDEMPTION_TOKEN,
            errorMessage = (error.message ?: "Redemption link has expired.") + " A new link was sent" +
                (error.emailHint?.let { " to $it" } ?: "") + "."
        )
    }

    /** The token did not map to a usable redemption. */
    data class Invalid(val error: PLYErrorEnvelope) : RedemptionOutcome() {
        override val logLabel: String = "invalid"

        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.RedemptionInvalid(onDismiss)

        /**
         * This uses the same fallback text as toResult, so the event and the host result agree
         * when the server sends no message.
         */
        override fun toEvent(token: String?): PLYEvent = PLYEvent.RedemptionFailed(
            serverErrorCode = INVALID_REDEMPTION_TOKEN,
            message = error.message ?: "Redemption link is not valid.",
            token = token
        )

        override fun toResult(): PLYWebRedemptionResult = PLYWebRedemptionResult.Failure(
            errorCode = INVALID_REDEMPTION_TOKEN,
            errorMessage = error.message ?: "Redemption link is not valid."
        )
    }

    /** Transport failure. */
    object NetworkError : RedemptionOutcome() {
        override val logLabel: String = "networkError"

        /**
         * The alert wraps a network error with a null argument, since this case has no server
         * envelope to pass on.
         */
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage =
            PLYAlertMessage.InAppError(error = PLYError.Network(null), block = onDismiss)

        /**
         * The server code is null because no response was received; the message is fixed and
         * matches toResult.
         */
        override fun toEvent(token: String?): PLYEvent = PLYEvent.RedemptionFailed(
            serverErrorCode = null,
            message = "Redemption request could not reach the server.",
            token = token
        )

        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Failure(errorCode = null, errorMessage = "Redemption request could not reach the server.")
    }

    /** Catch-all. [purchaseContext] is attached to the failure event. */
    data class GenericError(
        val error: PLYErrorEnvelope = PLYErrorEnvelope(),
        val purchaseContext: RedemptionPurchaseContext? = null
    ) : RedemptionOutcome() {
        /**
         * A missing code is logged as "none".
         */
        override val logLabel: String = "genericError(code=${error.code ?: "none"})"

        /**
         * The alert is the same for every error code; the code reaches only the event and the
         * result.
         */
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage =
            PLYAlertMessage.InAppError(error = PLYError.Unknown(), block = onDismiss)

        /**
         * This is the only case that forwards purchaseContext, which defaults to null.
         */
        override fun toEvent(token: String?): PLYEvent = PLYEvent.RedemptionFailed(
            serverErrorCode = error.code,
            message = error.message ?: "Redemption failed.",
            token = token,
            purchaseData = purchaseContext
        )

        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Failure(errorCode = error.code, errorMessage = error.message ?: "Redemption failed.")
    }

    /** Alert shown to the user for this outcome. */
    abstract fun toAlert(onDismiss: (() -> Unit)? = null): PLYAlertMessage

    /** Short label for logging; carries no token material. */
    abstract val logLabel: String

    /** Result delivered to the host listener. */
    abstract fun toResult(): PLYWebRedemptionResult

    /** `redemption_consumed` for a success, `redemption_failed` for every other outcome. */
    abstract fun toEvent(token: String?): PLYEvent

    /**
     * Expired and Invalid write these codes into both the event's serverErrorCode and the result's
     * errorCode, whatever code the envelope carries.
     */
    companion object {
        /** Outcome codes. */
        const val EXPIRED_REDEMPTION_TOKEN = "EXPIRED_REDEMPTION_TOKEN"
        const val INVALID_REDEMPTION_TOKEN = "INVALID_REDEMPTION_TOKEN"
        const val CANNOT_REGISTER_USER = "CANNOT_REGISTER_USER"
    }
}
