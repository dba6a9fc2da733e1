/*
 * Disables a view and re-enables it through the view's own delayed post, blocking rapid repeat
 * clicks.
 */
package jp.co.dradania.gzeye.ui.common.extensions

import android.view.View

/**
 * View用のnotPressTwice
 *
 * @param delayMillis 最初に選択された後にボタン選択を無効にする時間
 */
fun View.notPressTwice(delayMillis: Long = 500) {
    this.isEnabled = false
    this.postDelayed({ this.isEnabled = true }, delayMillis)
}
