/*
 * Shows an OK/cancel alert about formatting the SD card. Its OK listener posts
 * fragment.formatSDCard() to the main looper rather than calling it inside the click callback.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

internal class FormatSdCardRunnable(private val fragment: SettingFragment) : Runnable {
    override fun run() {
        AlertUtil.okCancelAlert(
            fragment.activity,
            R.string.format_sd_card_title,
            R.string.format_sd_card_message,
            R.string.ok,
            DialogInterface.OnClickListener { _, _ ->
                HandlerUtil.postOnMainLooper(Runnable {
                    fragment.formatSDCard()
                })
            })
    }
}
