/*
 * Runs on a handler and passes the connection-sequence message and its optional intent to the
 * activity that owns the given receiver.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.content.Intent
import jp.co.dradania.gzeye.ui.remote_capture.RemoteCaptureActivity.ConnectionSeqenceReceiver

/**
 * @see ConnectionSeqenceReceiver
 */
internal class ConnectionSeqenceMessageRunnable(private val receiver: ConnectionSeqenceReceiver, private val message: Int, private val inIntent: Intent?) : Runnable {
    override fun run() {
        receiver.activity.onReceiveConnectionSeqenceMessage(message, inIntent)
    }
}
