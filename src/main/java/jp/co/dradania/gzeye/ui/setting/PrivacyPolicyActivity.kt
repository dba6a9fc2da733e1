/*
 * Shows the privacy policy, read from a raw resource as UTF-8, below a title bar whose navigation
 * button closes the screen. Before the text is displayed, each occurrence of a fixed product name
 * is replaced with this app's name from its package info.
 */
package jp.co.dradania.gzeye.ui.setting

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import jp.co.dradania.exilimcore.util.PackageInfoUtil
import jp.co.dradania.exilimcore.util.TextUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.TitleBar

/**
 * This class takes care of Privacy Policy screen.
 *
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setupTitlebar()
        val textView = findViewById(R.id.textView) as TextView
        val text = TextUtil.readRawTextResource(R.raw.privacy_policy, "UTF-8", this@PrivacyPolicyActivity)
        val applicationName = PackageInfoUtil.getApplicationName(this@PrivacyPolicyActivity)
        // replace is case-sensitive and swaps every match. If the name never appears, the text is
        // shown unchanged.
        textView.text = text!!.replace("EXILIM Connect", applicationName)
    }

    private fun setupTitlebar() {
        val titleBar = findViewById(R.id.titlebar) as TitleBar
        titleBar.setNavigationOnClickListener {
            finish()
        }
    }

}
