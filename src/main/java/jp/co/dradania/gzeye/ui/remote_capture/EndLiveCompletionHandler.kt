/*
 * Chains two camera requests after live view ends. If the end-live response is OK with a JSON
 * body, it asks the manager to switch to web server app mode. When that switch answers OK with
 * JSON, or answers forbidden, it registers the connection sequence receiver and starts connecting
 * again. Any other outcome ends the chain without further action.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import org.json.JSONObject

/**
 * @see RemoteCaptureActivity.changeAppModeAfterEndLive
 */
internal class EndLiveCompletionHandler(private val activity: RemoteCaptureActivity) : CameraManager.CompletionHandler {
    override fun onCompletion(manager: CameraManager, response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
        if (HttpURLConnectionResponse.isOK(response) && json != null) {
            manager.changeAppMode(AppMode.WEBSERVER, object : CameraManager.CompletionHandler {
                override fun onCompletion(manager: CameraManager, response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
                    // Forbidden counts as success here, so the reconnect still runs when the mode
                    // change is refused.
                    if (HttpURLConnectionResponse.isOK(response) && json != null || HttpURLConnectionResponse.isForbidden(response)) {
                        val receiver = activity.connectionSeqenceReceiver
                        receiver.register(manager.context)
                        val cameraManager = activity.cameraManager
                        if (cameraManager != null) {
                            cameraManager.startConnect(AppMode.NONE)
                        }
                    }
                }
            })
        }
    }
}
