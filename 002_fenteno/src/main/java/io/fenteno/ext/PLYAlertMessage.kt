/*
 * Describes the alerts the SDK can show as a closed set of cases, each giving string resource ids
 * for its title, body and button. The base class turns those ids into text by calling plyString on
 * PLYManager.safeContext. The context-based getters return null while safeContext is null. The
 * error cases take their body from the error's message, and the option-changed and
 * expired-redemption cases build their body text themselves. Callers read titleContent,
 * contentMessage and buttonContent, then call onDismiss, which runs the optional block given to
 * the constructor.
 */
package io.fenteno.ext

import android.content.Context

import io.fenteno.R
import io.fenteno.common.ExcludeGenerated
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError

/**
 * Because the class is sealed, a when over its cases can be exhaustive without an else branch.
 */
@ExcludeGenerated
sealed class PLYAlertMessage {

    @ExcludeGenerated
    class InAppSuccess(val block: (() -> Unit)?): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_modal_alert_in_app_success_title

        override val contentKey: Int
            get() = R.string.ply_modal_alert_in_app_success_content

        override val buttonKey: Int
            get() = R.string.ply_modal_alert_in_app_success_button

        /**
         * The block?.invoke() call skips a null block, so dismissing this alert does nothing when
         * no block was passed.
         */
        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppDeferred(val block: (() -> Unit)?): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_modal_alert_in_app_deferred_title

        override val contentKey: Int
            get() = R.string.ply_modal_alert_in_app_deferred_content

        override val buttonKey: Int
            get() = R.string.ply_modal_alert_in_app_deferred_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    /**
     * This case uses the same three keys as InAppSuccess, so it shows the same text; only its type
     * differs for code that branches on the case.
     */
    @ExcludeGenerated
    class InAppSuccessUnauthentified(val block: (() -> Unit)?): PLYAlertMessage() {
        override val titleKey: Int
        get() = R.string.ply_modal_alert_in_app_success_title

        override val contentKey: Int
            get() = R.string.ply_modal_alert_in_app_success_content

        override val buttonKey: Int
            get() = R.string.ply_modal_alert_in_app_success_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppRestorationSuccess(val block: (() -> Unit)?): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_modal_alert_in_app_successfull_restore_message_title

        override val contentKey: Int
            get() = R.string.ply_modal_alert_in_app_restore_status_success_content

        override val buttonKey: Int
            get() = R.string.ply_modal_alert_in_app_success_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppRestorationError(val error: PLYError?, val block: (() -> Unit)?): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_modal_alert_in_app_restoration_error_title

        /**
         * The body comes straight from the error rather than a resource, so it is null when error
         * is null or carries no message; contentKey stays at the base value 0 and is never
         * resolved.
         */
        override val contentMessage: String?
            get() = error?.message

        override val buttonKey: Int
            get() = R.string.ply_modal_alert_in_app_error_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppError(val error: PLYError?, val block: (() -> Unit)? = null): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_modal_alert_in_app_error_title

        override val contentMessage: String?
            get() = error?.message

        override val buttonKey: Int
            get() = R.string.ply_modal_alert_in_app_error_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppOptionChangedSuccess(val renewalDate: String?, val block: (() -> Unit)?): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_modal_downgrade_title

        /**
         * The description and renewalDate are joined by one space. A null renewalDate becomes "",
         * but the space is still added. The whole body is null when safeContext or the string
         * lookup gives null.
         */
        override val contentMessage: String?
            get() = PLYManager.safeContext?.plyString(R.string.ply_modal_downgrade_description)?.let { "$it ${renewalDate ?: ""}" }

        override val buttonKey: Int
            get() = R.string.ply_modal_downgrade_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    /**
     * Redemption code was accepted.
     */
    @ExcludeGenerated
    class RedemptionSuccess(val block: (() -> Unit)? = null): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_redemption_success_title

        override val contentKey: Int
            get() = R.string.ply_redemption_success_body

        override val buttonKey: Int
            get() = R.string.ply_redemption_alert_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    /**
     * Redemption code is expired. When a non-blank [emailHint] is provided, the body
     * includes it.
     */
    @ExcludeGenerated
    class RedemptionExpired(val emailHint: String? = null, val block: (() -> Unit)? = null): PLYAlertMessage() {
        /**
         * This is computed once, at construction: a null, empty or whitespace-only emailHint all
         * give false.
         */
        private val hasHint: Boolean = !emailHint.isNullOrBlank()

        override val titleKey: Int
            get() = R.string.ply_redemption_expired_title

        /**
         * The hint template is picked here, and contentMessage then fills it with emailHint.
         */
        override val contentKey: Int
            get() = if (hasHint) R.string.ply_redemption_expired_body_hint else R.string.ply_redemption_expired_body

        /** The body is formatted with [emailHint] when one is provided. */
        override val contentMessage: String?
            get() {
                // The method returns null early if there is no context or the template cannot be
                // resolved, so String.format never sees a null template.
                val context = PLYManager.safeContext ?: return null
                val template = context.plyString(contentKey) ?: return null
                // Only the hint template is passed through String.format. The plain template is
                // returned as is, so any format specifiers in it stay untouched.
                return if (hasHint) String.format(template, emailHint) else template
            }

        override val buttonKey: Int
            get() = R.string.ply_redemption_alert_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    /**
     * Redemption code is invalid.
     */
    @ExcludeGenerated
    class RedemptionInvalid(val block: (() -> Unit)? = null): PLYAlertMessage() {
        override val titleKey: Int
            get() = R.string.ply_redemption_invalid_title

        override val contentKey: Int
            get() = R.string.ply_redemption_invalid_body

        override val buttonKey: Int
            get() = R.string.ply_redemption_alert_button

        override fun onDismiss() {
            block?.invoke()
        }
    }

    /** Huawei user is not logged in */
    @ExcludeGenerated
    object HuaweiAccountNotLogged: PLYAlertMessage() {
        /**
         * As an object with no block, this case is a single shared instance and keeps the base
         * no-op onDismiss.
         */
        override val titleKey: Int
            get() = R.string.ply_modal_huawei_not_logged_title

        override val contentKey: Int
            get() = R.string.ply_modal_huawei_not_logged_description

        override val buttonKey: Int
            get() = R.string.ply_modal_huawei_not_logged_button
    }

    /**
     * The title is resolved from titleKey on every read, with no caching, so it reflects the
     * current safeContext.
     */
    open val titleContent: String?
    get() = PLYManager.safeContext?.plyString(titleKey)

    abstract val titleKey: Int
    /**
     * Each case shown overrides either contentKey or contentMessage, so the base contentMessage is
     * never asked to resolve 0.
     */
    open val contentKey: Int
        get() = 0
    open val contentMessage: String?
        get() = PLYManager.safeContext?.plyString(contentKey)

    abstract val buttonKey: Int
    open val buttonContent: String?
        get() = PLYManager.safeContext?.plyString(buttonKey)

    /**
     * This default does nothing; every class case overrides it to run its optional block.
     */
    open fun onDismiss() {}
}
