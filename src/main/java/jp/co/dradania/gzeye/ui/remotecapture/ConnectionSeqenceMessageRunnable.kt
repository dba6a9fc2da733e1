/*
 * Runnable that passes a connection-sequence message code and its intent to the receiver's
 * activity for handling.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.content.Intent

internal class ConnectionSeqenceMessageRunnable(private val receiver: RemoteCaptureActivity.ConnectionSeqenceReceiver,
                                                private val theMessage: Int, private val inIntent: Intent)
    : Runnable {
    override fun run() {
        receiver.activity.onReceiveConnectionSeqenceMessage(theMessage, inIntent)
    }
}
