/*
 * Shows the terms-of-use text in one of two modes, chosen by the NEED_CONFIRM intent extra. In
 * confirm mode the back button is hidden, the agree/disagree bar is shown, web URLs become links,
 * and the agreement text is loaded. Agreeing saves acceptance and returns RESULT_OK, while
 * disagreeing returns RESULT_CANCELED. In view-only mode the plain text is shown with back
 * navigation, and RESULT_OK is set immediately.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.PackageInfoUtil
import jp.co.dradania.exilimcore.util.TextUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.common.TitleBar

class UsePolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_policy)

        val needConfirm = needConfirm()
        setupTitlebar(!needConfirm)
        setupUnderbar(needConfirm)

        val textView = findViewById<TextView>(R.id.usePolicyTextView)
        val eulBody: String
        if (needConfirm) {
            textView.autoLinkMask = Linkify.WEB_URLS
            // Both raw text resources are decoded as UTF-16.
            eulBody = TextUtil.readRawTextResource(R.raw.eul_agree, "UTF-16", this)
        } else {
            // The result is set in advance, so leaving by back or the title bar in view-only mode
            // still reports OK.
            setResult(Activity.RESULT_OK)
            eulBody = TextUtil.readRawTextResource(R.raw.eul, "UTF-16", this)
        }

        val appName = PackageInfoUtil.getApplicationName(this)
        // Replaces every case-sensitive occurrence of the fixed product name in the text with this
        // app's name.
        textView.text = eulBody.replace("EXILIM Connect", appName, ignoreCase = false)
    }

    override fun onResume() {
        super.onResume()
        if (needConfirm()) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_h01_01)
        }
    }

    /**
     * Acts only on the agree and disagree buttons; any other view id is ignored.
     */
    fun touchedButton(button: View) {
        when (button.id) {
            R.id.agreeButton -> {
                // Acceptance is saved before finishing, so it persists after this screen closes.
                AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
                setResult(Activity.RESULT_OK)
                finish()
            }

            R.id.disagreeButton -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun setupTitlebar(backButtonIsVisible: Boolean) {
        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        if (backButtonIsVisible) {
            titleBar.setNavigationOnClickListener { finish() }
        } else {
            titleBar.navigationIcon = null
        }
    }

    private fun setupUnderbar(isVisible: Boolean) {
        val underbar = findViewById<View>(R.id.underbar)
        underbar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * A missing extra defaults to false, which selects view-only mode.
     */
    private fun needConfirm(): Boolean {
        return intent.getBooleanExtra(EXTRA_NEED_CONFIRM, false)
    }

    companion object {
        const val EXTRA_NEED_CONFIRM = "NEED_CONFIRM"
    }
}
