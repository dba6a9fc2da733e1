/*
 * Acts as a single shared handler for settings-change requests. It logs the returned JSON at debug
 * level only when the HTTP and camera checks both pass.
 */
package jp.co.dradania.gzeye.ui.setting

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import org.json.JSONObject

/**
 * 設定変更
 */
internal object SetSettingsCompletionHandler : JsonHttpURLConnectionTask.CompletionHandler {

    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?): Unit {
        // A failed request is neither logged nor reported from here.
        if (HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(json)) {
            Log.d(SettingFragment.TAG, "setSettings=" + json.toString())
        }
    }
}
