/*
 * Stateless click listener for a cancel button that should only close its dialog.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface

/**
 * ダイアログのキャンセルボタン押下リスナ
 */
object DialogCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // 何もしない
    }
}
