/*
 * Hosts the TV subscription screens in one container, choosing the fragment from the "type" extra.
 * A type of 0, or no extras at all, shows the detail fragment, and any other value shows the
 * cancellation survey. The fragment is added to the back stack, so popping it leaves zero entries
 * and the listener then finishes the activity.
 */
package io.fenteno.views.subscriptions.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.fenteno.R

internal class PLYSubscriptionsActivity : FragmentActivity() {

    companion object {
        fun newIntent(
            context: Context,
            type: Int
        ) = Intent(context, PLYSubscriptionsActivity::class.java).apply {
            putExtra("type", type)
            putExtra("data", data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ply_activity_subscriptions)

        val type = intent.extras?.getInt("type") ?: 0

        val findFragment =
            if (type == 0)
                PLYSubscriptionDetailTvFragment()
            else
                PLYSubscriptionCancellationTvFragment()

        // After recreation, the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .replace(R.id.fragmentContainer, findFragment ,"SubscriptionsFragment")
            .commitAllowingStateLoss()

        supportFragmentManager.addOnBackStackChangedListener {
            val count = supportFragmentManager.backStackEntryCount
            if (count == 0)
                supportFinishAfterTransition()
        }
    }
}
