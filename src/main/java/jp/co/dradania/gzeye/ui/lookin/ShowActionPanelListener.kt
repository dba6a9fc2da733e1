/*
 * Handles a choice on the action panel: only SEND_TO_SNS turns Wi-Fi off through the runnable's
 * activity, and every other action is ignored.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.gzeye.ui.PostReceiveActionPanel

class ShowActionPanelListener(private val runnable: ShowActionPanelRunnable) : PostReceiveActionPanel.ActionSelectedListener {

    override fun onActionSelected(inActionType: PostReceiveActionPanel.ActionType) {
        when (inActionType) {
            PostReceiveActionPanel.ActionType.SEND_TO_SNS -> runnable.activity.wifiOff()
            else -> {}
        }
    }
}
