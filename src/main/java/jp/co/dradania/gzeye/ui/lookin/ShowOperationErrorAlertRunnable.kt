/*
 * Shows an error warning alert with the cannot_regist_image message; its click listener uses
 * isFinishActivity to decide on finishing.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

class ShowOperationErrorAlertRunnable(val activity: LookInActivity, val isFinishActivity: Boolean) : Runnable {

    override fun run() {
        AlertUtil.warningAlert(activity, R.string.error, R.string.cannot_regist_image, ShowOperationErrorAlertClickListener(this))
    }
}
