/*
 * Completion handler for a date-time set request that only logs the outcome, tagged with the date
 * string it was built with.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SetDateTimeResponseHandler(
    private val theOffset: Ref.IntRef,
    private val theDate: String
) : JsonHttpURLConnectionTask.CompletionHandler {
    override fun onResponse(
        response: HttpURLConnectionResponse?,
        json: JSONObject,
        exception: Exception?
    ) {
        // ログだけ出して何もしない
        if (HttpURLConnectionResponse.isOK(response)
            && CameraServiceApi.isRespOK(json)
        ) {
            // Success needs both an OK HTTP response and an OK camera reply. If either check
            // fails, a warning is logged instead.
            Log.i(SettingFragment.TAG, "setDateTime ok: $theDate");
        } else {
            Log.w(SettingFragment.TAG, "setDateTime fail: $theDate");
        }
    }
}
