/*
 * Carries one PHASE broadcast onto the main looper and hands its message number and intent to the
 * receiver's activity.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.Intent

class ConnectionSeqenceMessageRunnable internal constructor(private val message: Int, private val receiver: SingleViewActivity.ConnectionSeqenceReceiver, private val inIntent: Intent?) : Runnable {

    override fun run() {
        receiver.activity.onReceiveConnectionSeqenceMessage(message, inIntent)
    }

}
