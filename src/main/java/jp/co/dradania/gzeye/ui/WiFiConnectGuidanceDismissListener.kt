/*
 * Reacts to the WiFi-connect guidance fragment being dismissed by logging its result. Only on
 * SUCCEED does it post to the main looper a call that shows the connecting-via-WiFi view for the
 * stored app mode; any other result is only logged.
 */
package jp.co.dradania.gzeye.ui

import android.util.Log
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.ui.pairing.WiFiConnectGuidanceFragment

internal class WiFiConnectGuidanceDismissListener(
        private val activity: MainActivity,
        private val appMode: AppMode
) : WiFiConnectGuidanceFragment.DismissHandler {
    override fun onDismiss(result: WiFiConnectGuidanceFragment.Result) {
        Log.d(MainActivity.TAG, "WiFiConnectGuidanceFragment result: $result")
        when (result) {
            WiFiConnectGuidanceFragment.Result.SUCCEED ->
                HandlerUtil.postOnMainLooper(Runnable { activity.showConnectingToCameraViaWiFiViewController(appMode) })

            else -> { }
        }
    }
}
