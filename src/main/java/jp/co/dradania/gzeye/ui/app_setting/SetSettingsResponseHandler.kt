/*
 * Stateless singleton completion handler for settings updates. It logs the camera's JSON reply at
 * debug level only when both the HTTP response and the camera reply are OK, and does nothing else.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import org.json.JSONObject

internal object SetSettingsResponseHandler : JsonHttpURLConnectionTask.CompletionHandler {
    override fun onResponse(
        response: HttpURLConnectionResponse?,
        json: JSONObject,
        exception: Exception?
    ) {
        // 失敗した場合は何もしない
        if (HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(json)) {
            Log.d(SettingFragment.TAG, "setSettings=$json");
        }
    }
}
