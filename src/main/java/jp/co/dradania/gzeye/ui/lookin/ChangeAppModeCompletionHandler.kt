/*
 * Completes SingleViewActivity.changeAppModeIfNeedAndFinish: once the camera has accepted the
 * switch to live view, or refused it as forbidden, it listens for the connection sequence and
 * reconnects.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse

import org.json.JSONObject

/**
 * アプリモード変更 完了コールバック
 */
class ChangeAppModeCompletionHandler internal constructor(private val cameraManager: CameraManager,
                                                          private val activity: SingleViewActivity) : CameraManager.CompletionHandler {

    override fun onCompletion(manager: CameraManager, response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
        // Kotlin's && binds tighter than ||, so this reads as (OK with a JSON body) or forbidden;
        // any other reply, or an exception, does nothing.
        if (HttpURLConnectionResponse.isOK(response) && json != null || HttpURLConnectionResponse.isForbidden(response)) {
            val receiver = activity.connectionSeqenceReceiver
            receiver.register(manager.context)
            cameraManager.startConnect(AppMode.NONE)
        }
    }

}
