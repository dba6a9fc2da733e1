/*
 * Second step of the mode-change chain: it starts listening for connection-sequence broadcasts and
 * then starts connecting with AppMode.NONE.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import org.json.JSONObject

internal class ChangeAppModeWebServerHandler(private val outer: ChangeAppModeAfterEndLiveHandler) :
        CameraManager.CompletionHandler {

    override fun onCompletion(cameraManager: CameraManager, response: HttpURLConnectionResponse?, output: JSONObject?, exception: Exception?) {

        // A forbidden response is treated like success, so the chain continues even when the
        // web-server switch is refused.
        if ((HttpURLConnectionResponse.isOK(response) && output != null) || HttpURLConnectionResponse.isForbidden(response)) {
            // 接続シーケンスの受信を開始
            val connectionSeqenceReceiver = outer.activity.connectionSeqenceReceiver
            // The receiver is registered with the callback's camera manager context, but the
            // connect below uses the activity's camera manager and is skipped if that is null.
            connectionSeqenceReceiver.register(cameraManager.context)

            // WebServer->None
            outer.activity.cameraManager?.startConnect(AppMode.NONE)
        }
    }
}
