/*
 * Handles the camera's JSON reply to a parameter reset. Success calls cancelTimerAndDismissHud and
 * closes the screen, and IN_PROGRESS changes nothing so a later reply can decide.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.camera.params.Resp
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.util.HandlerUtil
import org.json.JSONObject

internal class ParamResetHandler(private val fragment: SettingFragment) : JsonHttpURLConnectionTask.CompletionHandler {
    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, exception: Exception?) {
        // Any other Resp, or a reply whose HTTP status fails isOK, shows the reset error alert and
        // calls cancelTimerAndDismissHud.
        if (HttpURLConnectionResponse.isOK(response)) {
            val resp = CameraServiceApi.getResp(json)
            if (resp.isSuccess) {
                fragment.cancelTimerAndDismissHud()
                // Posting runs dismiss on the main looper, whichever thread delivers the response.
                HandlerUtil.postOnMainLooper(Runnable { fragment.dismiss() })
            } else if (resp != Resp.IN_PROGRESS) {
                Log.w(SettingFragment.TAG, "getParamReset: unknown resp=" + resp)
                fragment.showParamResetErrorAlert()
                fragment.cancelTimerAndDismissHud()
            }
        } else {
            Log.e(SettingFragment.TAG, "getParamReset fail")
            fragment.showParamResetErrorAlert()
            fragment.cancelTimerAndDismissHud()
        }
    }
}
