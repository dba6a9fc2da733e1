/*
 * Shows a guidance dialog that asks the user to join the camera's Wi-Fi network, and reports
 * SUCCEED or CANCEL to the DismissHandler passed to show. While resumed, a java.util.Timer checks
 * the connected SSID once a second. The OK button opens Wi-Fi settings, and the same check runs
 * when that screen returns through onActivityResult; an SSID starting with "GZE-" counts as
 * connected. The companion flag isShow stops show from adding a second dialog until dismiss or
 * onDismiss clears it. With a paired camera, its name and password are shown; otherwise a
 * camera-registration layout takes their place.
 */
package jp.co.dradania.gzeye.ui.pairing

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import java.util.Timer
import java.util.TimerTask

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.WiFiSwitchManager
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

/**
 * カメラ接続方法をガイド中(Wi-Fi設定)の画面を表示します。
 */
class WiFiConnectGuidanceFragment
    : ModalDialogFragment()
    , View.OnClickListener {

    // Set in onCreateDialog and dereferenced with !!, so the button handlers rely on the dialog
    // having been created first.
    private var app: App? = null
    // Non-null only between startTimer and stopTimer; a cancelled Timer cannot schedule again, so
    // startTimer always creates a new one.
    private var mDismissTimer : Timer? = null
    private var dismissBlock: WiFiConnectGuidanceFragment.DismissHandler? = null

    interface DismissHandler {
        fun onDismiss(result: Result)
    }

    enum class Result {
        SUCCEED,
        CANCEL,
    }

    companion object {
        private val TAG = WiFiConnectGuidanceFragment::class.java.simpleName

        /**
         * Matched in onActivityResult to pick out the return from Wi-Fi settings; other request
         * codes go to super.
         */
        private val REQUEST_CODE_WIFI_SETTINGS = 1101

        /**
         * Polling period in milliseconds for the SSID check, used with an initial delay of 0.
         */
        private val RESUME_DELAY = 1000L

        /**
         * Held in the companion, so it is shared by every instance in the process; set in show and
         * cleared in dismiss and onDismiss.
         */
        private var isShow = false

        //////////////////////////////////////////////////////////////////
        // Public methods

        fun show(activity: FragmentActivity, handler: WiFiConnectGuidanceFragment.DismissHandler) {
            val f = WiFiConnectGuidanceFragment()
            // Returning here skips the handler, so a call made while a dialog is already up
            // neither shows a dialog nor reports to that handler.
            if (isShow) return

            f.dismissBlock = handler
            isShow = true

            f.show(activity.supportFragmentManager, TAG)
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Life cycle

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.fragment_wificonnectguidance)
        val view = dialog.findViewById<View>(R.id.layout)
        setBottomMargin(view)
        init(dialog)

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_03)
        app = App.instance(this.activity!!)

        dialog.findViewById<View>(R.id.cancelButton).setOnClickListener(this)
        dialog.findViewById<View>(R.id.okButton).setOnClickListener(this)

        var name = dialog.findViewById<TextView>(R.id.name)
        var password = dialog.findViewById<TextView>(R.id.password)

        // With a paired camera, the first BLE display name and the first display password fill the
        // fields; a null name list gives a null name.
        if (app!!.hasPairingCamera()) {
            var displayName = app!!.getBleDisplayNameList()?.firstOrNull()
            name.text = displayName
            password.setText(R.string.unknown)
            displayName = app!!.getBleDisplayPasswordFirst()
            password.text = displayName
        } else {
            name.text = ""
            password.text = ""
        }

        // An empty name, including the unpaired case, hides the name and password rows and shows
        // the registration layout instead.
        if(name.text == "") {
            // 未接続状態
            setVisibility(dialog, false)

        } else {
            // ペアリング済み
            setVisibility(dialog, true)
        }

        return dialog
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Polling runs only while resumed; onPause stops it and the next onResume starts a new
        // Timer.
        startTimer()
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        stopTimer()
        super.onPause()
    }

    override fun dismiss() {
        super.dismiss()
        // Both dismiss and onDismiss clear isShow so the next show works whichever path closes the
        // dialog; stopTimer's null check makes the repeated call harmless.
        isShow = false
        stopTimer()
    }

    override fun onDismiss(dialog: DialogInterface) {
        isShow = false
        stopTimer()
        super.onDismiss(dialog)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult($requestCode, $resultCode, $data)")
        when (requestCode) {
            REQUEST_CODE_WIFI_SETTINGS -> {
                // resultCode is not checked; only the SSID read after returning decides success.
                onReturnFromWiFiSettings()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    //////////////////////////////////////////////////////////////////////
    // View.OnClickListener

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelButton -> {
                this.dismissWithResult(Result.CANCEL)
            }

            R.id.okButton -> {
                this.touchedToSettings()
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Private methods

    // カメラ登録：参照用表示切り替え
    private fun setVisibility(inDialog: Dialog, inVisibility: Boolean) {
        inDialog.findViewById<View>(R.id.name).visibility =
            if (inVisibility) View.VISIBLE else View.INVISIBLE
        inDialog.findViewById<View>(R.id.password).visibility =
            if (inVisibility) View.VISIBLE else View.INVISIBLE
        inDialog.findViewById<View>(R.id.name_label).visibility =
            if (inVisibility) View.VISIBLE else View.INVISIBLE
        inDialog.findViewById<View>(R.id.password_label).visibility =
            if (inVisibility) View.VISIBLE else View.INVISIBLE

        inDialog.findViewById<View>(R.id.step2_center_line).visibility =
            if (inVisibility) View.VISIBLE else View.INVISIBLE
        // This layout uses the inverse of the other views and GONE rather than INVISIBLE, so it
        // takes no space when the name and password are shown.
        inDialog.findViewById<View>(R.id.step2_camera_registration_layout).visibility =
            if (inVisibility) View.GONE else View.VISIBLE
    }

    private fun onReturnFromWiFiSettings() {
        val ssid = WiFiSwitchManager.instance().connectedSSID()
        Log.d(TAG, "onReturnFromWiFiSettings current ssid: $ssid")
        // A null SSID or any other name leaves the dialog open, and the polling timer keeps
        // checking after onResume.
        if(ssid?.startsWith("GZE-") == true) {
            // 接続された
            dismissWithResult(Result.SUCCEED)
        }
    }

    private fun touchedToSettings() {
        app!!.showWifiSetting(this, REQUEST_CODE_WIFI_SETTINGS)
    }

    private fun startTimer() {
        mDismissTimer = Timer()
        // Polls immediately and then every RESUME_DELAY (1000 ms) on the Timer's own thread, and a
        // success dismissal is posted to the main thread.
        mDismissTimer!!.schedule(object: TimerTask() {
            override fun run() {
                val ssid = WiFiSwitchManager.instance().connectedSSID()
                Log.d(TAG, "current ssid: $ssid")
                if(ssid?.startsWith("GZE-") == true) {
                    // cancel() stops only this TimerTask from repeating; the Timer itself is
                    // released in stopTimer.
                    cancel()
                    // 接続された
                    activity?.runOnUiThread {
                        // The fragment may have paused before this runs, so isResumed guards the
                        // result; if activity is null at post time, nothing is reported.
                        if (isResumed) dismissWithResult(Result.SUCCEED)
                    }
                }
            }
        }, 0, RESUME_DELAY)
    }

    private fun stopTimer() {
        if (mDismissTimer != null) {
            mDismissTimer!!.cancel()
            mDismissTimer = null
        }
    }

    private fun dismissWithResult(r: WiFiConnectGuidanceFragment.Result) {
        // The handler is notified before dismiss, which then clears isShow and stops the timer.
        dismissBlock?.onDismiss(r)
        this.dismiss()
    }
}
