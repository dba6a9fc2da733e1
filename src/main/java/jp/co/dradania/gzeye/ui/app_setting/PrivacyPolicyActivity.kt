/*
 * Shows the bundled privacy policy text in a screen whose title bar navigation button closes the
 * activity. A fixed product name inside the text is replaced with this app's name before it is
 * displayed.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import jp.co.dradania.exilimcore.util.PackageInfoUtil
import jp.co.dradania.exilimcore.util.TextUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.TitleBar

/**
 * プライバシー ポリシー
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        setupTitlebar()

        // プライバシーポリシー文を表示
        val privacyPolicyTextView: TextView = findViewById(R.id.textView)
        val fullText: String = TextUtil.readRawTextResource(R.raw.privacy_policy, "UTF-8", this)!!
        val applicationName = PackageInfoUtil.getApplicationName(this)
        // replace swaps every occurrence of the fixed name in the UTF-8 text for the name read
        // from package info, so the shown policy names the installed app.
        privacyPolicyTextView.text = fullText.replace("EXILIM Connect", applicationName)
    }

    private fun setupTitlebar() {
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setNavigationOnClickListener { finish() }
    }

}
