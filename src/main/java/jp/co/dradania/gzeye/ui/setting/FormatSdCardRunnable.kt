/*
 * Shows an OK/Cancel alert for formatting the SD card and hands it a FormatSdCardListener that
 * holds this runnable, so the listener can reach the fragment.
 */
package jp.co.dradania.gzeye.ui.setting

import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

/**
 * SDカードフォーマットの確認ダイアログを表示するためのRunnable
 */
internal class FormatSdCardRunnable(val fragment: SettingFragment) : Runnable {

    override fun run() {
        AlertUtil.okCancelAlert(fragment.activity, R.string.format_sd_card_title, R.string.format_sd_card_message, R.string.ok, FormatSdCardListener(this))
    }
}
