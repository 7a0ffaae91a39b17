/*
 * Shows a web page in a WebView under an optional titled toolbar. Callers build the launch intent
 * with newIntent, and onCreate reads the URL and title extras back. It then sets up window insets,
 * settings and the page client, and loads the URL with an Accept-Language header. After that, taps
 * on http(s) links open in an external app, while redirects keep loading inside the WebView.
 */
package io.fenteno.views

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toolbar
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import io.fenteno.R
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager

class PLYWebViewActivity : FragmentActivity() {

    /**
     * These lazy lookups resolve only after setContentView in onCreate, so touching them any
     * earlier finds no view.
     */
    private val webView: WebView by lazy { findViewById(R.id.webView) }
    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        /**
         * The title may be null, in which case onCreate hides the toolbar.
         */
        fun newIntent(context: Context, url: String, title: String?): Intent =
            Intent(context, PLYWebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ply_activity_webview)

        setActionBar(toolbar)

        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Setting the activity title also labels the toolbar installed as action bar; a null,
        // empty or blank value hides the bar instead.
        title = intent?.extras?.getString(EXTRA_TITLE)
        if (title.isNullOrBlank()) {
            toolbar.visibility = View.GONE
        }

        // Shift the toolbar below the status bar by the top inset, so 24 px of inset gives a 24 px
        // top margin; the cast expects a ConstraintLayout parent.
        toolbar.setOnApplyWindowInsetsListener { v, insets ->
            val inset = insets.systemWindowInsetTop
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = inset
            v.layoutParams = params
            insets
        }

        // Likewise keep the page clear of the bottom system bar through its bottom margin.
        webView.setOnApplyWindowInsetsListener { v, insets ->
            val inset = insets.systemWindowInsetBottom
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin = inset
            v.layoutParams = params
            insets
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Each launch starts without cached resources or back history left by earlier pages.
        webView.clearCache(true)
        webView.clearHistory()

        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            // Enable remote debugging on debuggable builds only
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Once a load completes, hide the spinner and show the page.
                progressBar.visibility = View.GONE
                view?.visibility = View.VISIBLE
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the request itself, as it does for URLs
                // without a path and for non-http schemes.
                if (request?.url?.path == null) return false

                // Redirects keep loading inside the WebView,
                // other http(s) links are opened in an external app
                if (request != null && request.url.toString().startsWith("http")) {
                    // isRedirect needs API 24, the same level as this overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect)
                        return false

                    return try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = request.url
                        startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        PLYLogger.e("No activity found to handle url: ${request.url}", e)
                        false
                    }
                }
                return false
            }
        }


        // The tag of PLYManager.language, such as fr-FR for French in France, is sent as the
        // Accept-Language header of this first request.
        val language = PLYManager.language.toLanguageTag()
        val headers = mapOf("Accept-Language" to language)
        PLYLogger.i("Loading URL in WebView: ${intent?.extras?.getString(EXTRA_URL)} in language:$language")
        val url = intent?.extras?.getString(EXTRA_URL) ?: "https://www.sdk-vendor.example"
        webView.loadUrl(url, headers)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the system back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


}
