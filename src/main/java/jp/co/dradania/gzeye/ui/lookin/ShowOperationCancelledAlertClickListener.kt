/*
 * On any alert button, if the runnable's isFinishActivity is true, sets needDisconnect on the
 * activity and finishes it; otherwise the click does nothing.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface

class ShowOperationCancelledAlertClickListener(private val runnable: ShowOperationCancelledAlertRunnable) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (runnable.isFinishActivity) {
            runnable.activity.apply {
                needDisconnect = true
                finish()
            }
        }
    }
}
