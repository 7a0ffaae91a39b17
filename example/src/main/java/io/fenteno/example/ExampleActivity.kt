package io.fenteno.example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAPIEnvironment
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.display
import io.fenteno.stub.store.StandInPrice
import io.fenteno.stub.store.UnpaidStore

/**
 * The example app: starts the SDK as an app does, against the backend whose URL it is given, with the
 * stand-in store, and shows a placement's paywall when its button is tapped.
 *
 * Extras: [EXTRA_BACKEND] (the backend base URL), [EXTRA_API_KEY], [EXTRA_PLACEMENT], [EXTRA_USER_ID] (the app's
 * id of its user, if it knows one).
 */
class ExampleActivity : AppCompatActivity() {
    lateinit var status: TextView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { text = "Starting Fenteno…" }
        val show = Button(this).apply {
            text = "Show paywall"
            setOnClickListener { showPaywall() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(show)
        })

        val backend = intent.getStringExtra(EXTRA_BACKEND)
        if (backend != null) Fenteno.environment = PLYAPIEnvironment.Custom(backend, backend, backend.trimEnd('/'))
        Fenteno {
            context(applicationContext)
            apiKey(intent.getStringExtra(EXTRA_API_KEY) ?: "")
            userId(intent.getStringExtra(EXTRA_USER_ID))
            stores(listOf(STORE))
            runningMode(PLYRunningMode.Full)
            logLevel(LogLevel.DEBUG)
            onInitialized {
                status.text = if (this == null) "Fenteno ready" else "Fenteno failed: $message"
            }
        }.start()
    }

    /** Shows the placement's paywall; the status line tells how it ended. */
    fun showPaywall() {
        val placement = intent.getStringExtra(EXTRA_PLACEMENT) ?: "onboarding"
        PLYPresentation { placementId(placement) }.display(this) { outcome ->
            status.text = "Paywall closed: ${outcome.closeReason ?: outcome.error?.message}"
        }
    }

    companion object {
        const val EXTRA_BACKEND = "backend"
        const val EXTRA_API_KEY = "apiKey"
        const val EXTRA_PLACEMENT = "placement"
        const val EXTRA_USER_ID = "userId"

        /** What the stand-in store charges for the products of the sample configuration. */
        val PRICES = mapOf(
            "com.example.monthly" to StandInPrice(4_990_000, "USD", "$4.99", "P1M"),
            "com.example.yearly" to StandInPrice(39_990_000, "USD", "$39.99", "P1Y"),
        )

        /** The app's store: the stand-in that answers unpaid. */
        val STORE = UnpaidStore(PRICES)
    }
}
