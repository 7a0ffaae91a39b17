/*
 * Models each alert dialog as a sealed variant that supplies string resource ids for its title,
 * content and button, with an optional block run on dismissal. The base class turns those ids into
 * text through PLYManager.safeContext and plyString, so each text getter returns null when no
 * context is available. Variants carrying an error or a renewal date override getContentMessage to
 * build the body from data instead of a content key.
 */
package io.fenteno.ext

import io.fenteno.R
import io.fenteno.common.ExcludeGenerated
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError

@ExcludeGenerated
sealed class PLYAlertMessage {
    @ExcludeGenerated
    class InAppSuccess(val block: (() -> Unit)?) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_alert_in_app_success_title
        override fun getContentKey(): Int = R.string.ply_modal_alert_in_app_success_content
        override fun getButtonKey(): Int = R.string.ply_modal_alert_in_app_success_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppDeferred(val block: (() -> Unit)?) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_alert_in_app_deferred_title
        override fun getContentKey(): Int = R.string.ply_modal_alert_in_app_deferred_content
        override fun getButtonKey(): Int = R.string.ply_modal_alert_in_app_deferred_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    /**
     * Uses the same three keys as InAppSuccess, so the shown text is identical; only the type
     * differs.
     */
    @ExcludeGenerated
    class InAppSuccessUnauthentified(val block: (() -> Unit)?) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_alert_in_app_success_title
        override fun getContentKey(): Int = R.string.ply_modal_alert_in_app_success_content
        override fun getButtonKey(): Int = R.string.ply_modal_alert_in_app_success_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppRestorationSuccess(val block: (() -> Unit)?) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_alert_in_app_successfull_restore_message_title
        override fun getContentKey(): Int = R.string.ply_modal_alert_in_app_restore_status_success_content
        override fun getButtonKey(): Int = R.string.ply_modal_alert_in_app_success_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppRestorationError(val error: PLYError?, val block: (() -> Unit)?) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_alert_in_app_restoration_error_title
        override fun getContentMessage(): String? = error?.message
        override fun getButtonKey(): Int = R.string.ply_modal_alert_in_app_error_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppError(val error: PLYError?, val block: (() -> Unit)? = null) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_alert_in_app_error_title
        override fun getContentMessage(): String? = error?.message
        override fun getButtonKey(): Int = R.string.ply_modal_alert_in_app_error_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    @ExcludeGenerated
    class InAppOptionChangedSuccess(val renewalDate: String?, val block: (() -> Unit)?) : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_downgrade_title
        /**
         * Joins the description and the date with a space: description D and date R give "D R",
         * and a null date gives "D " with a trailing space.
         */
        override fun getContentMessage(): String? = PLYManager.safeContext?.plyString(R.string.ply_modal_downgrade_description)?.let { "$it ${renewalDate ?: ""}" }
        override fun getButtonKey(): Int = R.string.ply_modal_downgrade_button
        override fun onDismiss() {
            block?.invoke()
        }
    }

    /**
     * A singleton with no block; it keeps the base no-op onDismiss.
     */
    @ExcludeGenerated
    object HuaweiAccountNotLogged : PLYAlertMessage() {
        override fun getTitleKey(): Int = R.string.ply_modal_huawei_not_logged_title
        override fun getContentKey(): Int = R.string.ply_modal_huawei_not_logged_description
        override fun getButtonKey(): Int = R.string.ply_modal_huawei_not_logged_button
    }

    /**
     * Resolves getTitleKey to text; null whenever PLYManager.safeContext is null.
     */
    open fun getTitleContent(): String? = PLYManager.safeContext?.plyString(getTitleKey())

    abstract fun getTitleKey(): Int
    /**
     * 0 is not a valid resource id; every variant here that keeps this default overrides
     * getContentMessage.
     */
    open fun getContentKey(): Int = 0
    open fun getContentMessage(): String? = PLYManager.safeContext?.plyString(getContentKey())
    abstract fun getButtonKey(): Int

    open fun getButtonContent(): String? = PLYManager.safeContext?.plyString(getButtonKey())

    /**
     * Does nothing by default; variants holding a block invoke it only when the block is non-null.
     */
    open fun onDismiss() {}
}
