/*
 * Completion callback that, once a camera request returns an OK response with a JSON body, asks
 * the camera manager to switch to web-server mode and chains to ChangeAppModeWebServerHandler.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import org.json.JSONObject

/**
 * ライブ終了後にモード変更を行う
 */
internal class ChangeAppModeAfterEndLiveHandler(val activity: RemoteCaptureActivity) :
        CameraManager.CompletionHandler {

    /**
     * レスポンスハンドラ
     */
    override fun onCompletion(cameraManager: CameraManager, response: HttpURLConnectionResponse?, output: JSONObject?, exception: Exception?) {
        // A failed response, missing body or exception ends the chain here and leaves the mode
        // unchanged.
        if (HttpURLConnectionResponse.isOK(response) && output != null) {
            // AppMode遷移(WebServer)
            cameraManager.changeAppMode(AppMode.WEBSERVER, ChangeAppModeWebServerHandler(this))
        }
    }
}
