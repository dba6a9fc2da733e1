/*
 * Reacts to a choice on the post-receive action panel: choosing to send to SNS first calls the
 * activity's wifiOff, and any choice then dismisses the copying HUD.
 */
package jp.co.dradania.gzeye.ui

class ActionPanelSelectionListener internal constructor(private val owner: ShowActionPanelRunnable) : PostReceiveActionPanel.ActionSelectedListener {
    override fun onActionSelected(inActionType: PostReceiveActionPanel.ActionType) {
        when (inActionType) {
            PostReceiveActionPanel.ActionType.SEND_TO_SNS -> owner.activity.wifiOff()
            else -> {
            }
        }
        owner.activity.dismissCopyingHud()
    }

}
