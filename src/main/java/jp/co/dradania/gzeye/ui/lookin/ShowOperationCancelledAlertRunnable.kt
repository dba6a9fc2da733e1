/*
 * Shows an error warning alert saying the operation was cancelled; its click listener reads
 * isFinishActivity from this runnable.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

class ShowOperationCancelledAlertRunnable(val activity: LookInActivity, val isFinishActivity: Boolean) : Runnable {

    override fun run() {
        AlertUtil.warningAlert(activity, R.string.error, R.string.operation_cancelled, ShowOperationCancelledAlertClickListener(this))
    }
}
