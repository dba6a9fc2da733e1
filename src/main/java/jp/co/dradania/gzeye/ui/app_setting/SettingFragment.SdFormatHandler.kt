/*
 * Interprets the camera's JSON reply about an SD format. Success closes the screen, IN_PROGRESS is
 * ignored so a later reply can decide, and any other result or an HTTP failure shows the format
 * error alert.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.camera.params.Resp
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.util.HandlerUtil
import org.json.JSONObject

internal class SdFormatHandler(private val fragment: SettingFragment) : JsonHttpURLConnectionTask.CompletionHandler {
    /**
     * レスポンスを受信した際の処理
     *
     * @param response    EXILIM通信の結果を表すオブジェクト
     * @param json        レスポンス内容
     * @param exception   通信中に発生した例外
     */
    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, exception: Exception?) {
        // A failed HTTP exchange skips getResp and goes straight to the error branch.
        if (HttpURLConnectionResponse.isOK(response)) {
            val resp = CameraServiceApi.getResp(json)
            // IN_PROGRESS matches neither branch, so the timer and processing view stay active.
            if (resp.isSuccess) {
                // フォーマット終了
                fragment.cancelTimerAndDismissHud()

                // 画面を閉じる
                HandlerUtil.postOnMainLooper(Runnable { fragment.dismiss() })
            } else if (resp != Resp.IN_PROGRESS) {
                //不明なresp
                Log.w(SettingFragment.TAG, "getSdFormat: unknown resp=" + resp)
                //NG
                fragment.showSdFormatErrorAlert()
                // Both error paths show the alert first and then call cancelTimerAndDismissHud.
                fragment.cancelTimerAndDismissHud()
            }
        } else {
            //NG
            Log.e(SettingFragment.TAG, "getSdFormat fail")
            fragment.showSdFormatErrorAlert()
            fragment.cancelTimerAndDismissHud()
        }
    }
}
