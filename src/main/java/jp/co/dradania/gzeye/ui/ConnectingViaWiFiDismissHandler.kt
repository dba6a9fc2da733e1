/*
 * Handles the result of ConnectingToCameraViaWiFiFragment once a Wi-Fi connection attempt ends,
 * logging every result. Success may start a camera connection in the given appMode, and cancel
 * only logs. Timeout posts ShowWiFiGuidanceRunnable to the main looper, which opens the Wi-Fi
 * guidance with the same appMode.
 */
package jp.co.dradania.gzeye.ui

import android.util.Log
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.ui.pairing.ConnectingToCameraViaWiFiFragment

class ConnectingViaWiFiDismissHandler(
        val activity: MainActivity,
        val appMode: AppMode
) : ConnectingToCameraViaWiFiFragment.DismissHandler {

    override fun onDismiss(result: ConnectingToCameraViaWiFiFragment.Result) {
        Log.d(MainActivity.TAG, "ConnectingToCameraViaWiFiFragment result: $result")
        when (result) {

            // Nothing beyond the log happens when appMode is not valid or when there is no first
            // camera manager.
            ConnectingToCameraViaWiFiFragment.Result.SUCCEED -> {
                // Camera に接続を開始するか
                if (appMode.isValid()) {
                    // Wi-Fi 接続したら Camera に接続開始する
                    CameraListManager.instance().firstCameraManager()
                            ?.startConnect(appMode)
                }
            }
            ConnectingToCameraViaWiFiFragment.Result.CANCEL -> {
                Log.d(MainActivity.TAG, "ConnectingToCameraViaWiFiFragment canceled")
            }
            // The guidance is posted rather than shown at once, so it opens in a later main-looper
            // message.
            ConnectingToCameraViaWiFiFragment.Result.TIME_OUT -> {
                // 接続タイムアウト
                // ConnectingToCameraViaWiFiFragment の表示でボタンタップを受けているが
                // タイムアウトのタイミングでも同じ動作であるのでそこから呼び出す
                HandlerUtil.postOnMainLooper(ShowWiFiGuidanceRunnable(this))
            }
        }
    }

}
