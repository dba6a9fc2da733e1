/*
 * Handles the button of the operation-cancelled alert. The activity closes through
 * changeAppModeIfNeedAndFinish only when the runnable carries isFinishActivity.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface

class OperationCancelledClickListener(private val runnable: ShowOperationCancelledRunnable) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (runnable.isFinishActivity) {
            runnable.activity.changeAppModeIfNeedAndFinish()
        }
    }
}
