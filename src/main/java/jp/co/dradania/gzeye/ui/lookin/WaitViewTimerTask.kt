/*
 * Each run posts a WaitViewTimeoutRunnable to the activity's handler.
 */
package jp.co.dradania.gzeye.ui.lookin

import java.util.TimerTask

class WaitViewTimerTask(val activity: LookInActivity, val startTime: Long) : TimerTask() {

    override fun run() {
        activity.handler.post(WaitViewTimeoutRunnable(this))
    }
}
