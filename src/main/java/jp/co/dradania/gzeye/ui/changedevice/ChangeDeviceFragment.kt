/*
 * Runs a modal dialog that confirms handing control to the camera or option device, or back to the
 * app, and reports one Result through DismissHandler before closing. The direction is kept in the
 * fragment arguments. Toward the camera, OK sends changeOperationDevice, and success needs both an
 * HTTP OK and an OK response body. Toward the app, OK starts a 3000 ms timer and wakes the first
 * BLE device if it is connected. A server connection request broadcast or PHASE message 5 then
 * ends the dialog with SUCCEED, and otherwise the timer ends it with TIMEOUT. The receiver is
 * registered only between onResume and onPause, and onPause also stops the timer.
 */
package jp.co.dradania.gzeye.ui.changedevice

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.util.Timer
import java.util.TimerTask
import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.common.AppTheme
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

/**
 * 操作デバイス切り替えを行うためのダイアログ
 */
class ChangeDeviceFragment: ModalDialogFragment() {

    companion object {

        private val TAG = ChangeDeviceFragment::class.java.simpleName

        /**
         * How long OK in the app direction waits for a broadcast before reporting TIMEOUT.
         */
        private var WAKEUP_WAIT_TIMER_TIMEOUT_MSEC = 3000.toLong()

        private const val KEY_TO_CAMERA = "KEY_TO_CAMERA"

        /**
         * The handler is set on the instance, not in the arguments. A system-recreated dialog
         * therefore has no handler, and its results only close it.
         */
        fun show(activity: FragmentActivity, toCamera: Boolean, handler: DismissHandler) {
            val fragment = ChangeDeviceFragment()
            fragment.isOperationDeviceToCamera = toCamera
            fragment.dismissBlock = handler
            fragment.show(activity.supportFragmentManager, TAG)
        }
    }

    interface DismissHandler {
        fun onDismiss(result:Result)
    }

    enum class Result {
        SUCCEED, ERROR, TIMEOUT, CANCEL
    }

    private var app:App? = null
    /**
     * Null-checked before each use. When it is null, a result only dismisses the dialog.
     */
    private var dismissBlock: DismissHandler? = null
    /**
     * Holds the one pending wake-up timer. Timer tasks compare against it by identity to tell
     * whether they are still current.
     */
    private var wakeupWaitTimer: Timer? = null

    // Kept in the arguments, so a dialog the system recreates keeps its direction.
    private var isOperationDeviceToCamera: Boolean
        get() = arguments?.getBoolean(KEY_TO_CAMERA, true) ?: true
        set(value) { arguments = Bundle().apply { putBoolean(KEY_TO_CAMERA, value) } }

    /**
     * The title, message and analytics screen depend on the direction. The message text and the
     * red line take the app theme color.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.fragment_change_device)
        init(dialog)
        setBottomMargin(dialog.findViewById(R.id.layout))
        // okButtonClicked uses app with !!, so it relies on this dialog having been created first.
        app = App.instance(activity!!)

        val titleView = dialog.findViewById<TextView>(R.id.title)
        val contentView = dialog.findViewById<TextView>(R.id.content)

        val red_line = dialog.findViewById<View>(R.id.redLine)

        contentView.setTextColor(AppTheme.getAppThemeColor(activity!!))
        red_line.setBackgroundColor(AppTheme.getAppThemeColor(activity!!))

        if (isOperationDeviceToCamera) {
            titleView.setText(R.string.camera_or_option_shooting)
            contentView.setText(R.string.this_will_exit_the_app_and_turn_control_over_to_the_camera_or_option_app_operations_are_not_supported_while_shooting_with_another_device)
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_c01_01)
        } else {
            titleView.setText(R.string.app_operation)
            contentView.setText(R.string.this_will_terminate_operation_by_the_other_device_and_switch_to_app_operation_other_device_operations_are_not_supported_while_using_the_app_for_operation)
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

        // Broadcasts sent while the dialog is paused are not received, because registration lasts
        // only from resume to pause.
        eventReceiver.register(activity)
    }

    override fun onPause() {
        eventReceiver.unregister(activity)

        // Cancelling here means no TIMEOUT can fire while paused. A later resume does not restart
        // the timer.
        stopTimer()

        super.onPause()
    }

    private fun okButtonClicked() {
        if (isOperationDeviceToCamera) {
            val cameraManager = CameraListManager.instance().firstCameraManager()
            // With no camera manager, the tap does nothing and the dialog stays open.
            cameraManager?.let {
                it.api.changeOperationDevice { response, jsonObject, e ->
                    val result =
                        if(HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(jsonObject))
                            Result.SUCCEED
                        else
                            Result.ERROR
                    dismissWithResult(result)
                }
            }
        } else {
            // The timer starts even when no BLE address exists or the device is not connected. In
            // that case only the timer or Cancel ends the dialog.
            startTimer()

            val address = app!!.getBleAddressList()?.firstOrNull()
            address?.let { if (app!!.getConnectionState(it) == BluetoothLeClient.ConnectionState.CONNECTED) {
                app!!.wakeupBleDevice(it)
            } }
        }
    }

    private fun cancelButtonClicked() {
        dismissWithResult(Result.CANCEL)
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Operations (Receiver)
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // ---------------------------------------- Receiver ----------------------------------------

    private var eventReceiver: BroadcastReceiverWithFilter = EventReceiver()

    // --------------------------------------- EventReceiver --------------------------------------

    private inner class EventReceiver: BroadcastReceiverWithFilter() {

        // Only these two actions reach onReceive. The else branch logs anything else that arrives.
        override fun filter(): IntentFilter {
            return filterWithActions(
                "BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER",
                "PHASE"
            )
        }

        override fun onReceive(inContext: Context?, inIntent: Intent?) {
            inIntent ?: return
            val action:String? = inIntent.action
            when (action) {
                "BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER" -> {
                    val address = inIntent.getStringExtra("BluetoothLeClient.ADDRESS")
                    val ssid = inIntent.getStringExtra("BluetoothLeClient.SSID")
                    val password = inIntent.getStringExtra("BluetoothLeClient.PASSWORD")
                    // The password extra is required, and a missing one throws here.
                    onConnectionRequestByServer(address, ssid, password!!)
                }
                "PHASE" -> {
                    val message = inIntent.getIntExtra("MESSAGE", 0)
                    onConnectionPhaseChanged(message)
                }
                else -> Log.w(TAG, "Unknown action=$action")
            }
        }
    }

    private fun onConnectionRequestByServer(address: String?, ssid: String?, password:String) {
        Log.i(TAG, "onConnectionRequestByServer()")
        // Any server connection request counts as success in either direction. The address, SSID
        // and password are not used.
        dismissWithResult(Result.SUCCEED)
    }

    private fun onConnectionPhaseChanged(message:Int) {
        Log.i(TAG, "onConnectionPhaseChanged($message)")
        when(message) {
            // Only message 5 in the app direction ends the dialog. Other messages are just logged.
            5 -> {
                if (!isOperationDeviceToCamera) {
                    dismissWithResult(Result.SUCCEED)
                }
            }
        }
    }

    private fun onWakeupWaitTimerFired() {
        Log.i(TAG, "onWakeupWaitTimerFired()")
        dismissWithResult(Result.TIMEOUT)
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // INTERNAL
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun startTimer() {
        // Stopping first means repeated OK taps leave a single pending timer, so each tap restarts
        // the 3000 ms wait.
        stopTimer()
        val timer = Timer()
        wakeupWaitTimer = timer
        val task = object: TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the result is moved to the UI
                // thread. If the activity is gone, nothing runs.
                activity?.runOnUiThread {
                    // This drops a firing whose timer was stopped or replaced between run() and
                    // the UI runnable, because stopTimer nulls the field first.
                    if (wakeupWaitTimer === timer) {
                        this@ChangeDeviceFragment.onWakeupWaitTimerFired()
                    }
                }
            }
        }
        if (timer != null) {
            timer.schedule(task, WAKEUP_WAIT_TIMER_TIMEOUT_MSEC)
        }
    }

    /**
     * Timer.cancel discards the scheduled task and ends the timer thread. Nulling the field makes
     * any already-queued UI runnable fail its identity check.
     */
    private fun stopTimer() {
        if (wakeupWaitTimer != null) {
            wakeupWaitTimer!!.cancel()
            wakeupWaitTimer = null
        }
    }

    /**
     * The handler sees the result before the dialog is dismissed.
     */
    private fun dismissWithResult(r:Result) {
        if (dismissBlock != null) {
            dismissBlock!!.onDismiss(r)
        }
        dismiss()
    }

}
