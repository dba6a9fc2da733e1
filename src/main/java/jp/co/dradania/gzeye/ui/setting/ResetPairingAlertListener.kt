/*
 * A single shared click listener for the pairing-reset notice that does nothing on click.
 */
package jp.co.dradania.gzeye.ui.setting

import android.content.DialogInterface

/**
 * ペアリングリセット通知のOKボタン押下時のリスナ（何もしない）
 */
internal object ResetPairingAlertListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
