/*
 * On any button of this error alert, sets needDisconnect and finishes the activity when
 * isFinishActivity is true; otherwise nothing happens.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface

class ShowOperationErrorAlertClickListener(private val runnable: ShowOperationErrorAlertRunnable) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (runnable.isFinishActivity) {
            runnable.activity.apply {
                needDisconnect = true
                finish()
            }
        }
    }
}
