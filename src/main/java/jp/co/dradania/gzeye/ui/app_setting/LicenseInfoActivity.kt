/*
 * Shows the bundled license text in a screen whose title bar navigation button closes the
 * activity. The text is read from a raw resource once, when the activity is created.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import jp.co.dradania.exilimcore.util.TextUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.TitleBar

/**
 * ライセンス情報
 */
class LicenseInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_info)

        setupTitlebar()

        // ライセンス文を表示
        val licenseInfoTextView: TextView = findViewById(R.id.licenseInfoTextView)
        // The raw license resource is decoded as UTF-16, unlike the privacy policy screen, which
        // reads its text as UTF-8.
        licenseInfoTextView.text = TextUtil.readRawTextResource(R.raw.license, "UTF-16", this)
    }

    private fun setupTitlebar() {
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setNavigationOnClickListener { finish() }
    }

}
