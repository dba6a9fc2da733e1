/*
 * Disables a menu item, then re-enables it on the main looper after the delay, so a quick second
 * selection is ignored.
 */
package jp.co.dradania.gzeye.ui.common.extensions

import android.view.MenuItem
import jp.co.dradania.exilimcore.util.HandlerUtil

/**
 * MenuItem用のnotPressTwice
 *
 * @param delayMillis 最初に選択された後にメニュー選択を無効にする時間
 */
fun MenuItem.notPressTwice(delayMillis: Long = 500) {
    this.isEnabled = false
    HandlerUtil.postOnMainLooper(Runnable {
        this.isEnabled = true
    }, delayMillis)
}
