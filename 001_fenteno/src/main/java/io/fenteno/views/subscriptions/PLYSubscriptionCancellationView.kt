/*
 * Offers the same cancellation survey as a LinearLayout that can be placed in a layout or built in
 * code with a product vendor id. The init block inflates the survey layout into the view and then
 * launches a coroutine on fentenoScope. That coroutine binds PLYSubscriptionsController data if it
 * is present, and otherwise binds the product looked up by productVendorId. Picking a reason
 * publishes an event, then either shows a different-store dialog or opens the store cancellation
 * page. Both the dialog and the cancellation page cast the view's context to an Activity.
 */
package io.fenteno.views.subscriptions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import io.fenteno.views.CoilImageLoader
import kotlinx.coroutines.launch

class PLYSubscriptionCancellationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val productVendorId: String? = null
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var reason1: TextView
    private lateinit var reason2: TextView
    private lateinit var reason3: TextView
    private lateinit var reason4: TextView
    private lateinit var reason5: TextView
    private lateinit var reason6: TextView
    private lateinit var reason7: TextView

    init {
        // attachToRoot is true, so the inflated layout becomes a child of this view and the
        // findViewById calls below can reach the rows.
        LayoutInflater.from(context).inflate(R.layout.ply_fragment_subscription_cancellation, this, true)
        
        reason1 = findViewById(R.id.reason1)
        reason2 = findViewById(R.id.reason2)
        reason3 = findViewById(R.id.reason3)
        reason4 = findViewById(R.id.reason4)
        reason5 = findViewById(R.id.reason5)
        reason6 = findViewById(R.id.reason6)
        reason7 = findViewById(R.id.reason7)

        fentenoScope.launch {
            val data = PLYSubscriptionsController.data
            // The lookup runs before the when, so it is still performed when controller data
            // exists, even though its result is then unused.
            val product: PLYProduct? = productVendorId?.let { Fenteno.product(it) }

            // Current subscription data takes precedence over the product looked up by vendor id
            when {
                // If neither controller data nor a product is available, no branch runs, the icon
                // stays empty and the rows get no click listeners.
                data != null -> displayContent(data.product, data.plan, data.data)
                product != null -> displayContent(product, null, null)
            }
        }
    }

    private fun displayContent(
        product: PLYProduct,
        plan: PLYPlan?,
        sub: PLYSubscription?
    ) {
        val image = findViewById<ImageView>(R.id.image)
        // The loader is taken from the view's context, and the image request is asynchronous.
        CoilImageLoader.get(context).enqueue(
            ImageRequest.Builder(image.context)
                .data(product.icon?.url)
                .target(image)
                .build()
        )

        // These locals shadow the fields of the same names and resolve to the same row views.
        val reason1 = findViewById<TextView>(R.id.reason1)
        val reason2 = findViewById<TextView>(R.id.reason2)
        val reason3 = findViewById<TextView>(R.id.reason3)
        val reason4 = findViewById<TextView>(R.id.reason4)
        val reason5 = findViewById<TextView>(R.id.reason5)
        val reason6 = findViewById<TextView>(R.id.reason6)
        val reason7 = findViewById<TextView>(R.id.reason7)

        // Each row sends its text, read at click time, along with the fixed code that matches its
        // position, from reason_1 to reason_7.
        reason1.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason1.text.toString(),
                "ply_cancel_survey_reason_1"
            )
        }
        reason2.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason2.text.toString(),
                "ply_cancel_survey_reason_2"
            )
        }
        reason3.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason3.text.toString(),
                "ply_cancel_survey_reason_3"
            )
        }
        reason4.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason4.text.toString(),
                "ply_cancel_survey_reason_4"
            )
        }
        reason5.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason5.text.toString(),
                "ply_cancel_survey_reason_5"
            )
        }
        reason6.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason6.text.toString(),
                "ply_cancel_survey_reason_6"
            )
        }
        reason7.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason7.text.toString(),
                "ply_cancel_survey_reason_7"
            )
        }
    }

    private fun cancelSubscription(
        product: PLYProduct,
        plan: PLYPlan?,
        sub: PLYSubscription?,
        text: String,
        code: String,
    ) {
        // The event goes out before the store check, so the reason is recorded on both branches.
        PLYEventManager.newEvent(PLYEvent.CancellationReasonPublished(code, text, plan?.vendorId))
        
        // A subscription with no store type, or a null subscription, skips the warning and opens
        // the cancellation page.
        if (sub?.storeType != null && sub.storeType != PLYStoreManager.storeType) {
            // The view's context must be an Activity; any other context makes this cast throw a
            // ClassCastException before the dialog is built.
            val activity = context as Activity
            AlertDialog.Builder(activity)
                .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
                .setMessage(String.format(
                    context.plyString(R.string.ply_modal_change_plan_different_store_content),
                    sub.storeType
                ))
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        } else {
            // The same Activity cast is needed because openCancellationPage takes an activity.
            val activity = context as Activity
            PLYStoreManager.openCancellationPage(activity, plan)
        }
    }
}
