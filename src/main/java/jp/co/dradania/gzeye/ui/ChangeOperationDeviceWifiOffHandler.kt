/*
 * Completion handler for the camera Wi-Fi-off request, which shows a "device was changed" warning
 * and records a screen event.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R
import org.json.JSONObject

internal class ChangeOperationDeviceWifiOffHandler(
        val task: ChangeOperationDeviceDismissTask)
    : JsonHttpURLConnectionTask.CompletionHandler {
    /**
     * response, json and e are not inspected, so every outcome shows the same alert, and its
     * button runs completionHandler.
     */
    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
        AlertUtil.warningAlert(task.owner.activity, R.string.controlling_device_was_changed, R.string.the_wireless_lan_connection_with_the_camera_was_terminated, ChangeOperationDeviceWifiOffClickListener(this))
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_11)
    }

}
