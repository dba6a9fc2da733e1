/*
 * Runs on a java.util.Timer thread, so it posts the completion check to the fragment's handler
 * instead of calling the fragment directly.
 */
package jp.co.dradania.gzeye.ui.setting

import java.util.TimerTask

/**
 * パラメータリセット完了を問い合わせるためのタイマータスク。
 */
class ResetCameraTimerTask(val fragment: SettingFragment) : TimerTask() {
    override fun run() {
        fragment.handler.post(ConfirmFinishParamResetRunnable(this))
    }
}
