/*
 * Shows the operation-cancelled warning. isFinishActivity decides whether its button also closes
 * the activity; the HUD cancel path passes false.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

/** 操作キャンセル通知アラートを表示するRunnable */
class ShowOperationCancelledRunnable internal constructor(val activity: SingleViewActivity, val isFinishActivity: Boolean) : Runnable {
    override fun run() {
        AlertUtil.warningAlert(activity, R.string.error, R.string.operation_cancelled, OperationCancelledClickListener(this))
    }
}
