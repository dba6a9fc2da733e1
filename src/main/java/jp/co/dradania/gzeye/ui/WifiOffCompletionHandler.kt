/*
 * A singleton camera-manager completion handler that ignores the manager, response, JSON and
 * exception it receives and does nothing on completion.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import org.json.JSONObject

internal object WifiOffCompletionHandler : CameraManager.CompletionHandler {
    override fun onCompletion(manager: CameraManager?, response: HttpURLConnectionResponse?,
                              json: JSONObject?, e: Exception?) {
        /* do nothing */
    }
}
