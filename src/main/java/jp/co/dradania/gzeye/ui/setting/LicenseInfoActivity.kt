/*
 * Shows the bundled license text, read from a raw resource as UTF-16, in a text view below a title
 * bar. onCreate calls setContentView before setupTitlebar and the text view lookup, because
 * findViewById only finds views once the layout is inflated.
 */
package jp.co.dradania.gzeye.ui.setting

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import jp.co.dradania.exilimcore.util.TextUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.TitleBar

/**
 * This class takes care of handling LicenseInfoActivity screen.
 */
class LicenseInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_info)
        setupTitlebar()
        (findViewById(R.id.licenseInfoTextView) as TextView).text = TextUtil.readRawTextResource(R.raw.license, "UTF-16", this@LicenseInfoActivity)
    }

    /**
     * Tapping the title bar's navigation button ends the activity, so the user returns to the
     * previous screen.
     */
    private fun setupTitlebar() {
        val titleBar = findViewById(R.id.titlebar) as TitleBar
        titleBar.setNavigationOnClickListener {
            finish()
        }
    }
}
