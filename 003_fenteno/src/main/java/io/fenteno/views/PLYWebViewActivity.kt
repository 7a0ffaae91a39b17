/*
 * Hosts a full-screen WebView that loads the url extra with an Accept-Language header taken from
 * PLYManager.language, under a toolbar titled by the title extra. onCreate sets things up in
 * order: layout, toolbar as action bar, inset listeners, WebView settings, the WebViewClient, then
 * the load. The client keeps redirects and non-http schemes inside the WebView and hands other
 * http(s) navigations to an external app. It hides the progress bar once a page finishes.
 */
package io.fenteno.views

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

class PLYWebViewActivity: FragmentActivity() {

    private val webView : WebView by lazy {
        findViewById(R.id.webView)
    }

    private val toolbar: Toolbar by lazy {
        findViewById(R.id.toolbar)
    }

    private val progressBar: ProgressBar by lazy {
        findViewById(R.id.progressBar)
    }

    companion object {
        fun newIntent(context: Context, url: String, title: String?) : Intent {
            return Intent(context, PLYWebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
        }

        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ply_activity_webview)

        setActionBar(toolbar)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        title = intent?.extras?.getString(EXTRA_TITLE)
        // A blank or absent title hides the whole toolbar rather than showing an empty bar.
        if (title.isNullOrBlank()) {
            toolbar.visibility = View.GONE
        }

        // The toolbar's top margin is set to the status bar inset, and below, the WebView's bottom
        // margin is set to the bottom inset, so content is not drawn under the system bars. Both
        // casts require ConstraintLayout parents.
        toolbar.setOnApplyWindowInsetsListener { v, insets ->
            val inset = insets.systemWindowInsetTop
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = inset
            v.layoutParams = params
            insets
        }

        webView.setOnApplyWindowInsetsListener { v, insets ->
            val inset = insets.systemWindowInsetBottom
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin = inset
            v.layoutParams = params
            insets
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The cache is wiped, so each launch fetches fresh content from the network.
        webView.clearCache(true)
        webView.clearHistory()
        // Remote inspection of page contents is switched on only for debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                view?.visibility = View.VISIBLE
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                // URLs with no path or with a scheme not starting with http, such as mailto:,
                // return false and are left to the WebView. https passes this check because it
                // also starts with http.
                if (url.path == null || !url.toString().startsWith("http")) return false

                // isRedirect needs API 24, the same level as this overload.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect) {
                    // Let webkit handle redirects
                    false
                } else {
                    // Any other http(s) navigation opens in an external app via ACTION_VIEW, and
                    // returning true stops the WebView from loading it.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = url
                        startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        PLYLogger.e("No activity found to handle url: $url", e)
                        // If no app can take the link, false lets the WebView load it itself.
                        false
                    } catch (e: SecurityException) {
                        PLYLogger.e("Security exception when opening url: $url", e)
                        false
                    }
                }
            }
        }

        val lang = PLYManager.language.toLanguageTag()
        val headers = mapOf("Accept-Language" to lang)
        PLYLogger.i("Loading URL in WebView: ${intent?.extras?.getString(EXTRA_URL)} in language:$lang")
        // Without a url extra, a fixed fallback page is loaded.
        webView.loadUrl(intent?.extras?.getString(EXTRA_URL) ?: "https://www.vendor.example", headers)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled on the action bar behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
