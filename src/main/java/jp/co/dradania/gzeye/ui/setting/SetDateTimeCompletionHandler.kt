/*
 * Logs the result of a date and time request, with the sent date string in the message. A success
 * is logged at info level and anything else as a warning.
 */
package jp.co.dradania.gzeye.ui.setting

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 地域・日付設定
 */
internal class SetDateTimeCompletionHandler(private val offset: Ref.IntRef, private val date: String) : JsonHttpURLConnectionTask.CompletionHandler {
    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
        // A failure is logged only as a warning, so a failed date and time request triggers no
        // retry or alert here.
        if (HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(json)) {
            Log.i(SettingFragment.TAG, "setDateTime ok: $date")
        } else {
            Log.w(SettingFragment.TAG, "setDateTime fail: $date")
        }
    }
}
