/*
 * Shows a modal waiting dialog while the phone joins the camera over Wi-Fi, and reports exactly
 * one Result to the DismissHandler passed to show. While resumed, the fragment listens for "PHASE"
 * broadcasts and runs a 30-second timer; onResume starts both and onPause stops both, so the wait
 * starts over each time the dialog returns to the foreground. A PHASE message of 5 or 6 stops the
 * timer and ends with SUCCEED, and the cancel button ends with CANCEL. If the timer fires without
 * such a message, a failure alert appears, and its button ends with TIME_OUT.
 */
package jp.co.dradania.gzeye.ui.pairing

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.FragmentActivity

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.DelayedTask
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

/**
 * カメラと Wi-Fi 接続中の待機画面を表示します。
 */
class ConnectingToCameraViaWiFiFragment
    : ModalDialogFragment()
    , View.OnClickListener {

    private var app: App? = null

    interface DismissHandler {
        fun onDismiss(result: Result)
    }

    enum class Result {
        SUCCEED,
        CANCEL,
        TIME_OUT
    }

    private var delayedTask: DelayedTask? = null
    // Set when a PHASE message 5 or 6 arrives and never reset, so the timer callback and the
    // failure alert's button can see that success came first.
    private var didRcvStartFunction = false
    // Assigned in show; when null, dismissWithResult still dismisses but reports no result.
    private var dismissBlock: DismissHandler? = null

    // Created with the fragment and reused, registered in onResume and unregistered in onPause.
    private val connectionSeqenceReceiver = ConnectionSeqenceReceiver()

    //////////////////////////////////////////////////////////////////////
    // Life cycle

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.fragment_connecting_to_camera_via_wifi)
        init(dialog)

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_04)
        this.app = App.instance(this.activity!!)

        dialog.findViewById<View>(R.id.cancelButton).setOnClickListener(this)

        return dialog
    }

    override fun onResume() {
        super.onResume()

        Log.i(TAG, "onResume")

        // Broadcasts are handled only between here and onPause, so messages sent while the dialog
        // is paused are not seen.
        this.connectionSeqenceReceiver.register(this.activity)

        // startWifiWaitTimer cancels any pending task first, so each resume gives a fresh full
        // 30-second wait.
        this.startWifiWaitTimer()
    }

    override fun onPause() {
        Log.i(TAG, "onPause")

        // Cancelling here keeps the timeout alert from being raised while the fragment is not in
        // the foreground.
        this.stopWifiWaitTimer()

        this.connectionSeqenceReceiver.unregister(this.activity)

        super.onPause()
    }

    //////////////////////////////////////////////////////////////////////
    // View.OnClickListener

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelButton -> {
                this.dismissWithResult(Result.CANCEL)
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Inner classes

    inner class ConnectionSeqenceReceiver : BroadcastReceiverWithFilter() {

        override fun filter(): IntentFilter {
            return IntentFilter("PHASE")
        }

        override fun onReceive(inContext: Context, inIntent: Intent) {
            when (inIntent.action) {
                "PHASE" -> {
                    // A missing MESSAGE extra reads as 0, which matches neither case in
                    // onReceiveConnectionSeqenceMessage and is ignored.
                    val msg = inIntent.getIntExtra("MESSAGE", 0)
                    // Posting to the main looper runs the timer and dismiss calls on the UI
                    // thread, whatever thread delivered the broadcast.
                    HandlerUtil.postOnMainLooper(Runnable {
                        this@ConnectingToCameraViaWiFiFragment.onReceiveConnectionSeqenceMessage(msg, inIntent)
                    })
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Callbacks

    fun onReceiveConnectionSeqenceMessage(inMessage: Int, inIntent: Intent) {
        // Any other value leaves the timer running and the dialog open.
        if (inMessage == 5 || inMessage == 6) {
            this.didRcvStartFunction = true

            // Stopping the timer before dismissing keeps wifiWaitTimerFired from also showing the
            // failure alert.
            this.stopWifiWaitTimer()

            this.dismissWithResult(Result.SUCCEED)
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Private methods

    private fun wifiWaitTimerFired() {
        if (this.didRcvStartFunction) {
            // 接続シーケンスの開始を受信済み
            this.dismissWithResult(Result.SUCCEED)
        } else {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_05)

            // The alert does not close this dialog by itself; only its button does, and the flag
            // check there stops a success that arrived while the alert was up from being followed
            // by TIME_OUT.
            AlertUtil.warningAlert(this.activity,
                    R.string.connection_failed,
                    R.string.could_not_establish_a_wireless_lan_connection_with_the_camera_check_the_camera_and_smartphone_wireless_settings,
                    DialogInterface.OnClickListener { di, i ->
                        if (!this@ConnectingToCameraViaWiFiFragment.didRcvStartFunction) {
                            this@ConnectingToCameraViaWiFiFragment.dismissWithResult(Result.TIME_OUT)
                        }
             })
        }
    }

    private fun startWifiWaitTimer() {
        // Without this cancel, a second call would leave the earlier task pending and the timeout
        // could fire twice.
        this.stopWifiWaitTimer()

        this.delayedTask = DelayedTask()
        this.delayedTask?.start(Runnable {
            wifiWaitTimerFired()
        }, WIFI_WAIT_TIMEOUT_MSEC)
    }

    private fun stopWifiWaitTimer() {
        this.delayedTask?.let {
            delayedTask!!.cancelStart()
            this.delayedTask = null
        }
    }

    private fun dismissWithResult(r: Result) {
        // The handler is told the result before dismiss is called.
        this.dismissBlock?.onDismiss(r)

        this.dismiss()
    }

    //////////////////////////////////////////////////////////////////////
    // Companion object

    companion object {

        private val TAG = ConnectingToCameraViaWiFiFragment::class.java.simpleName

        /**
         * 30 * 1000 = 30000 milliseconds to wait for a start message before showing the failure
         * alert.
         */
        private val WIFI_WAIT_TIMEOUT_MSEC = 30 * 1000

        //////////////////////////////////////////////////////////////////
        // Public methods

        fun show(activity: FragmentActivity, handler: DismissHandler) {
            ConnectingToCameraViaWiFiFragment().apply {
                // The handler is set before show so it is in place before any lifecycle callback
                // can report a result.
                dismissBlock = handler
                show(activity.supportFragmentManager, TAG)
            }
        }
    }
}
