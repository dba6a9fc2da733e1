/*
 * Handles the result of ChangeDeviceFragment. On success the activity's operation device becomes
 * the camera, and completionHandler is reached by one of two routes. If a paired camera exists and
 * Wi-Fi is on, a warning alert's button runs it. Otherwise a delayed task asks the camera to turn
 * Wi-Fi off, and its response's alert runs it. Cancel does nothing, and any other result shows an
 * error alert with no completion.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.changedevice.ChangeDeviceFragment

/**
 * ChangeDeviceFragment のリスナ
 */
class ChangeOperationDeviceDismissHandler(
        val activity: MainActivity,
        val completionHandler: () -> Unit
) : ChangeDeviceFragment.DismissHandler {

    override fun onDismiss(result: ChangeDeviceFragment.Result) {

        when (result) {
            ChangeDeviceFragment.Result.SUCCEED -> {
                activity.operationDevice = MainActivity.OperationDevice.CAMERA
                // On this branch completionHandler runs only once the user clicks the alert's
                // button.
                if (activity.pairedCameraExists() && activity.isWiFiOn) {
                    AlertUtil.warningAlert(activity, R.string.controlling_device_was_changed, R.string.to_terminate_the_wireless_lan_connection_with_the_camera_hold_down_the_camera_wlan_button, ChangeOperationDeviceCompletionListener(this))
                    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_03)
                } else {
                    // The task waits 500 ms before sending the Wi-Fi-off request.
                    ChangeOperationDeviceDismissTask(this).execute()
                }
            }
            ChangeDeviceFragment.Result.CANCEL -> {
                // do nothing
            }
            else -> {
                // 通信に失敗
                AlertUtil.errorAlert(activity, R.string.could_not_change_the_controlling_device_confirm_that_the_desired_controlling_device_is_turned_on_and_connected)
                GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_02)
            }
        }
    }
}
