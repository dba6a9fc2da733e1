/*
 * Opens the operations manual in a WebView with JavaScript on, using an address taken from a
 * string resource. onCreate attaches the WebViewClient before calling loadUrl, so the client's
 * callbacks see the first page. When a page starts loading, the window's indeterminate progress is
 * shown below Android N. When it finishes, the layout's progress bar is hidden and the window
 * title becomes the page title. Load errors are only logged. The action bar's Up arrow closes the
 * activity through onOptionsItemSelected.
 */
package jp.co.dradania.gzeye.ui.setting

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App

/**
 * This class takes care of handling About Operations Guide screen.
 *
 */
class OperationsGuideActivity : AppCompatActivity() {

    /**
     * Both views are nullable and are filled from the layout in onCreate. The client callbacks
     * read progressBar later, after loading finishes.
     */
    private var progressBar: View? = null
    private var webView: WebView? = null
    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate:")

        setContentView(R.layout.activity_operations_guide)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        app = App.instance(this)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        webView?.webViewClient = object : WebViewClient() {

            override fun onPageStarted(inWebView: WebView?, inUrl: String?, inFavicon: Bitmap?) {
                Log.d(TAG, "onPageStarted($inUrl)")
                // On N and later, only the layout's progress bar is changed, and only when the
                // page finishes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    setProgressBarIndeterminateVisibility(true)
                }
            }

            override fun onPageFinished(inWebView: WebView?, inUrl: String?) {
                Log.d(TAG, "onPageFinished($inUrl)")
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    setProgressBarIndeterminateVisibility(false)
                }
                val title = inWebView?.title
                // A null or empty page title falls back to the fixed operations guide string, so
                // the window always has a title.
                if (title != null && title.isNotEmpty()) {
                    setTitle(inWebView?.title)
                } else {
                    setTitle(R.string.operations_guide)
                }
            }

            override fun onReceivedError(inWebView: WebView?, inErrorCode: Int, inDescription: String?, inFailingUrl: String?) {
                Log.w(TAG, "onReceivedError($inErrorCode, "
                        + "$inDescription, $inFailingUrl)")
            }
        }

        val url = getString(R.string.manual_url)
        // Clearing the cache, including disk files, and the history before loading makes each
        // opening of the screen fetch the page again with no back stack.
        webView?.clearCache(true)
        webView?.clearHistory()
        // The !! throws if the layout provides no WebView, so the code stops here rather than
        // loading into nothing.
        val settings = webView?.settings!!
        settings.javaScriptEnabled = true
        webView?.loadUrl(url)
    }

    override fun onOptionsItemSelected(inItem: MenuItem): Boolean {
        val result: Boolean
        when (inItem.itemId) {
            // This ID comes from the Up arrow enabled earlier in onCreate. Returning true marks
            // the event as handled.
            android.R.id.home -> {
                finish()
                result = true
            }
            else                        -> result = super.onOptionsItemSelected(inItem)
        }
        return result
    }

    companion object {
        private val TAG = OperationsGuideActivity::class.java.simpleName
    }
}
