/*
 * Timer task that hands its work to the fragment's handler, so confirmFinishParamReset runs on
 * that handler's thread.
 */
package jp.co.dradania.gzeye.ui.app_setting

import java.util.TimerTask

class ResetCameraTimerTask(private val fragment: SettingFragment) : TimerTask() {
    override fun run() {
        // post to the fragment's handler
        fragment.handler.post(Runnable {
            fragment.confirmFinishParamReset()
        })
    }
}
