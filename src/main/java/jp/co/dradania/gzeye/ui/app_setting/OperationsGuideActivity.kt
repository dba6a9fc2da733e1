/*
 * Displays the operations guide as a web page inside a WebView, loaded from a URL held in a string
 * resource. During onCreate the activity attaches a WebViewClient that shows the progress
 * indicator when a page starts loading and hides it when the page finishes. On finish the client
 * also copies the page title into the activity title. Selecting the home item finishes the
 * activity.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App

/**
 * 操作ガイド表示画面
 */
class OperationsGuideActivity : AppCompatActivity() {
	
	private lateinit var app: App
	
	protected var webView: WebView? = null
	protected var progressBar: View? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Log.i(TAG, "onCreate:")
		setContentView(R.layout.activity_operations_guide)

		@Suppress("DEPRECATION")
		val actionBar = actionBar
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true)
		}
		app = App.instance(this)

		webView = findViewById<View>(R.id.webView) as WebView
		progressBar = findViewById(R.id.progressBar)

		webView?.setWebViewClient(object : WebViewClient() {
			override fun onPageFinished(inWebView: WebView?, inUrl: String?) {
				Log.d(TAG, "onPageFinished($inUrl)")
				progressBar?.visibility = View.GONE
				@Suppress("DEPRECATION")
				setProgressBarIndeterminateVisibility(false)
				// A page with a null or empty title falls back to the fixed guide title string, so
				// the activity title is not left blank after a load.
				if (inWebView?.title != null && (inWebView.title?.isNotEmpty() == true)) {
					title = inWebView.title
				} else {
					setTitle(R.string.operations_guide)
				}
			}
			
			override fun onPageStarted(inWebView: WebView?, inUrl: String?, inFavicon: Bitmap?) {
				Log.d(TAG, "onPageStarted($inUrl)")
				@Suppress("DEPRECATION")
				setProgressBarIndeterminateVisibility(true)
			}
			
			override fun onReceivedError(
				inWebView: WebView?,
				inErrorCode: Int,
				inDescription: String?,
				inFailingUrl: String?
			) {
				Log.w(TAG, "onReceivedError($inErrorCode, $inDescription, $inFailingUrl)")
			}
		})
		val url = getString(R.string.manual_url)
		// Cache and history are cleared before loading, so each opening of the screen fetches the
		// guide again instead of reusing an earlier copy.
		webView?.clearCache(true)
		webView?.clearHistory()
		val settings = webView?.settings
		// JavaScript is enabled before loadUrl so that scripts on the guide page run on the first
		// load.
		settings!!.javaScriptEnabled = true
		webView?.loadUrl(url)
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onOptionsItemSelected(inItem: MenuItem): Boolean {
		return when (inItem.itemId) {
			android.R.id.home -> {
				finish()
				true
			}
			else -> super.onOptionsItemSelected(inItem)
		}
	}
	
	companion object {
		private const val TAG = "OperationsGuideActivity"
	}
}
