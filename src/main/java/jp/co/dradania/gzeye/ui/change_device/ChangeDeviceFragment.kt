/*
 * Shows a modal dialog that confirms moving operation from the app to the camera, or back to the
 * app. The direction comes from the fragment arguments. In the camera direction, OK calls the
 * camera API, and the HTTP and JSON result becomes SUCCEED or ERROR. In the app direction, OK
 * starts a timeout timer and wakes the first BLE device if it is connected. Then a broadcast (a
 * server connection request or phase message 5) gives SUCCEED, or the timer gives TIMEOUT. Every
 * outcome goes through dismissWithResult, and the receiver and timer are active only between
 * onResume and onPause.
 */
package jp.co.dradania.gzeye.ui.change_device

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask
import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.common.AppTheme
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

class ChangeDeviceFragment : ModalDialogFragment() {

    /**
     * SUCCEED comes from an OK camera response, a server connection request or phase 5. ERROR
     * comes from a failed camera response, TIMEOUT from the wake timer, and CANCEL from the cancel
     * button.
     */
    enum class Result {
        SUCCEED,
        ERROR,
        TIMEOUT,
        CANCEL
    }

    interface DismissHandler {
        fun onDismiss(result: Result)
    }

    //----------------------------------------------------------------------------------------------
    companion object {
        private val TAG = "ChangeDeviceFragment"
        /**
         * In milliseconds, so the wait after OK in the app direction is 3 seconds.
         */
        private var WAKEUP_WAIT_TIMER_TIMEOUT_MSEC = 3000L

        private const val KEY_TO_CAMERA = "KEY_TO_CAMERA"

        /**
         * The direction is kept in the arguments and the handler in a plain field. A fragment
         * recreated by the system keeps the direction and has no handler.
         */
        fun show(activity: Activity, toCamera: Boolean, handler: DismissHandler) {
            with (ChangeDeviceFragment()) {
                isOperationDeviceToCamera = toCamera
                dismissBlock = handler

                show(activity.fragmentManager, TAG)
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private lateinit var app: App

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts end the dialog only while
     * it is resumed.
     */
    private inner class EventReceiver : BroadcastReceiverWithFilter() {
        override fun filter(): IntentFilter {
            return filterWithActions(
                    "BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER",
                    "PHASE")
        }

        override fun onReceive(inContext: Context?, inIntent: Intent?) {
            if (inIntent == null) {
                return
            }
            when (inIntent.action) {
            "BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER" -> {
                val address = inIntent.getStringExtra("BluetoothLeClient.ADDRESS")
                val ssid = inIntent.getStringExtra("BluetoothLeClient.SSID")
                val password = inIntent.getStringExtra("BluetoothLeClient.PASSWORD")
                // The address, SSID and password are passed on, but onConnectionRequestByServer
                // only logs and dismisses.
                onConnectionRequestByServer(address, ssid, password)
            }
            "PHASE" -> {
                // A missing MESSAGE extra reads as 0, which leaves the dialog open.
                val message = inIntent.getIntExtra("MESSAGE", 0)
                onConnectionPhaseChanged(message)
            }
            else -> {
                Log.w(TAG, "Unknown action=" + inIntent.action)
            }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private var isOperationDeviceToCamera: Boolean
        get() = arguments?.getBoolean(KEY_TO_CAMERA, true) ?: true
        set(value) { arguments = Bundle().apply { putBoolean(KEY_TO_CAMERA, value) } }
    /**
     * When null, dismissWithResult skips the callback but still dismisses the dialog.
     */
    private var dismissBlock: DismissHandler? = null

    /**
     * One instance is kept for the fragment's life, so register and unregister act on the same
     * receiver.
     */
    private var eventReceiver: BroadcastReceiverWithFilter = EventReceiver()
    /**
     * Non-null only from startTimer until stopTimer cancels it.
     */
    private var wakeupWaitTimer: Timer? = null

    //----------------------------------------------------------------------------------------------
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity).also {
            it.setContentView(R.layout.fragment_change_device)
            super.init(it)

            val layout = it.findViewById<View>(R.id.layout)
            setBottomMargin(layout)
        }

        // Kept for okButtonClicked, which uses it for the BLE address list, connection state and
        // wake in the app direction.
        app = App.instance(activity)

        val title = dialog.findViewById<TextView>(R.id.title)
        val content = dialog.findViewById<TextView>(R.id.content)
        val redLine = dialog.findViewById<View>(R.id.redLine)
        content.setTextColor(AppTheme.getAppThemeColor(activity))
        redLine.setBackgroundColor(AppTheme.getAppThemeColor(activity))



        // With no arguments the getter defaults to true, so the camera-direction texts and
        // analytics screen are shown.
        if (isOperationDeviceToCamera) {
            title.setText(R.string.camera_or_option_shooting)
            content.setText(R.string.this_will_exit_the_app_and_turn_control_over_to_the_camera_or_option_app_operations_are_not_supported_while_shooting_with_another_device)

            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_01)
        } else {
            title.setText(R.string.app_operation)
            content.setText(R.string.this_will_terminate_operation_by_the_other_device_and_switch_to_app_operation_other_device_operations_are_not_supported_while_using_the_app_for_operation)

            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_04)
        }

        val cancelButton = dialog.findViewById<ImageView>(R.id.cancelButton)
        cancelButton.setOnClickListener { cancelButtonClicked() }

        val okButton = dialog.findViewById<ImageView>(R.id.okButton)
        okButton.setOnClickListener { okButtonClicked() }

        return dialog
    }

    override fun onResume() {
        super.onResume()

        eventReceiver.register(activity)
    }

    override fun onPause() {
        eventReceiver.unregister(activity)
        stopTimer()

        super.onPause()
    }

    //----------------------------------------------------------------------------------------------
    private fun okButtonClicked() {
        if (isOperationDeviceToCamera) {
            // With no camera manager nothing is sent and the dialog stays open. Otherwise the
            // result is SUCCEED only when both the HTTP response and the JSON body are OK.
            CameraListManager.instance().firstCameraManager()?.let { manager ->
                manager.api.changeOperationDevice(
                JsonHttpURLConnectionTask.CompletionHandler { response, json, _ ->
                    dismissWithResult(if (HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(json))
                        Result.SUCCEED
                        else
                        Result.ERROR)
                })
            }
        } else {
            // The timer starts before the wake attempt. If there is no address, or the device is
            // not connected, no wake is sent, but TIMEOUT still follows after 3 s unless a
            // broadcast arrives first.
            startTimer()

            // Only the first address in the list is tried.
            app.bleAddressList?.firstOrNull()?.let { address ->
                if (app.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    app.wakeupBleDevice(address)
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun cancelButtonClicked() {
        dismissWithResult(Result.CANCEL)
    }

    //----------------------------------------------------------------------------------------------
    private fun onConnectionRequestByServer(address: String?, ssid: String?, password: String) {
        Log.i(TAG, "onConnectionRequestByServer()")

        // Ends with SUCCEED in either direction, without checking which one was chosen.
        dismissWithResult(Result.SUCCEED)
    }

    private fun onConnectionPhaseChanged(message: Int) {
        Log.i(TAG, "onConnectionPhaseChanged($message)")

        // Only the value 5 ends the dialog, and only in the app direction. Other values are just
        // logged.
        if (message == 5) {
            if (!isOperationDeviceToCamera) {
                dismissWithResult(Result.SUCCEED)
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun onWakeupWaitTimerFired() {
        Log.i(TAG, "onWakeupWaitTimerFired()")

        dismissWithResult(Result.TIMEOUT)
    }

    //----------------------------------------------------------------------------------------------
    private fun startTimer() {
        // Each call cancels any earlier timer before setting a new one. The task runs once, after
        // WAKEUP_WAIT_TIMER_TIMEOUT_MSEC, and is handled on the main thread.
        stopTimer()
        wakeupWaitTimer = Timer()
        wakeupWaitTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread. When the fragment has no activity, the callback
                // is dropped instead of posted.
                activity?.runOnUiThread { onWakeupWaitTimerFired() }
            }
        }, WAKEUP_WAIT_TIMER_TIMEOUT_MSEC)
    }

    private fun stopTimer() {
        // Can be called repeatedly. onPause calls it so that a pause cancels any pending timeout.
        if(wakeupWaitTimer != null) {
            wakeupWaitTimer!!.cancel()
            wakeupWaitTimer = null
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun dismissWithResult(r: ChangeDeviceFragment.Result) {
        // The handler learns the result before the dialog is dismissed.
        dismissBlock?.onDismiss(r)

        dismiss()
    }
}
