/*
 * Reacts to the action chosen in the post-receive panel after a copy.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.gzeye.ui.PostReceiveActionPanel

class ShowActionPanelSelectedListener internal constructor(private val runnable: SingleViewShowActionPanelRunnable) : PostReceiveActionPanel.ActionSelectedListener {
    override fun onActionSelected(inActionType: PostReceiveActionPanel.ActionType) {
        when (inActionType) {
            // These four actions clear fromRemoteCapture, so closing skips the live-view switch,
            // and they turn the camera's Wi-Fi off, which ends in RESULT_WIFI_OFF. Other actions
            // do nothing here.
            PostReceiveActionPanel.ActionType.SHARE_BY_SCENE, PostReceiveActionPanel.ActionType.PREVIEW_BY_SCENE, PostReceiveActionPanel.ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND, PostReceiveActionPanel.ActionType.SEND_TO_SNS -> {
                runnable.activity.fromRemoteCapture = false
                runnable.activity.wifiOff()
            }
            else -> {
            }
        }
    }
}
