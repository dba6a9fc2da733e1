/*
 * Shows a full-screen, title-less modal dialog where the user enters a new Wi-Fi password and
 * sends it to the camera held by the first camera manager in CameraListManager. OK first checks a
 * minimum length of 8 characters, then calls the camera API asynchronously; success hands control
 * to the listener and records the password in App, and failure shows an alert. A camera-lost
 * receiver is registered when the dialog is built, set to close the dialog on disconnect, and
 * unregistered in onDetach. The companion show() installs a listener that dismisses the fragment,
 * so cancel, success and the failure alert all end in dismissal.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiverForFragment
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

/**
 * パスワード設定
 */
class SettingPasswordFragment : ModalDialogFragment() {
    /**
     * Called whenever the dialog should close: on cancel, after a successful send, or on
     * confirming the send-failure alert.
     */
    interface OnClickedListener {
        fun onButtonClicked()
    }

    var editText: EditText? = null
    var okButton: ImageView? = null
    var cancelButton: ImageView? = null
    var cameraManager: CameraManager? = null
    private var app: App? = null

    /** カメラ切断通知受信オブジェクト */
    private var cameraLostReceiver: CameraLostReceiverForFragment? = null

    /**
     * Must be set before any button is tapped, because the click handlers dereference it with !!;
     * show() sets it.
     */
    var buttonClicked: OnClickedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_f01_13)
        val dialog = Dialog(activity)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // requestFeature has to run before setContentView on the following lines, or the window
        // throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setContentView(R.layout.fragment_setting_password)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        editText = dialog.findViewById<View>(R.id.password_edit) as EditText
        okButton = dialog.findViewById<View>(R.id.okButton) as ImageView
        cancelButton = dialog.findViewById<View>(R.id.cancelButton) as ImageView

        // カメラ管理クラスの取得
        cameraManager = CameraListManager.instance().firstCameraManager()
        // カメラ切断受信オブジェクトの作成
        cameraLostReceiver = CameraLostReceiverForFragment(this, activity)
        // カメラ切断受信登録
        cameraLostReceiver?.register(activity)
        // ダイアログ閉じるようにする（カメラ切断通知に対する設定）
        cameraLostReceiver?.setDismiss(true)
        cameraLostReceiver?.setMessage("",
            getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated))
        app = App.instance(activity)

        // Cancel sends nothing to the camera; it only hands control to the listener.
        cancelButton!!.setOnClickListener { buttonClicked!!.onButtonClicked() }
        okButton!!.setOnClickListener {
            val password = editText!!.text.toString()
            // Only a lower bound is checked: "abc12345" (8 characters) goes on to the camera,
            // while "abc1234" (7) shows the policy alert and returns without sending a request.
            if (password.length < 8) {
                val alert = android.app.AlertDialog.Builder(activity)
                alert.setTitle(R.string.alert)
                alert.setMessage(R.string.password_policy)
                alert.setPositiveButton(R.string.ok, null)
                alert.show()
                return@setOnClickListener
            }

            // Wi-Fi パスワードを送信
            if (cameraManager != null) {
                (cameraManager!!.api.setWiFiPassword(password
                ) { inResponse, inResponseData, inException ->
                    if (HttpURLConnectionResponse.isOK(
                            inResponse) && inResponseData != null) {
                        // Reached only when the HTTP status is OK and the response data is
                        // non-null; an OK status with null data still falls through to the failure
                        // alert. This is the only path that stores the new password in App.
                        buttonClicked!!.onButtonClicked()
                        app!!.updatePeripheralPassword(password)
                    } else {
                        // Confirming this alert closes the dialog through the listener rather than
                        // calling dismiss() directly.
                        val alert = android.app.AlertDialog.Builder(activity)
                        alert.setTitle("")
                        alert.setMessage(
                            R.string.the_wireless_lan_connection_with_the_camera_was_terminated)
                        alert.setPositiveButton(R.string.ok
                        ) { _, _ ->
                            buttonClicked!!.onButtonClicked()
                        }
                        alert.show()
                    }
                })
            } else {
                // With no camera manager, no request is made; confirming the alert dismisses this
                // fragment directly and bypasses the listener.
                val alert = android.app.AlertDialog.Builder(activity)
                alert.setTitle("")
                alert.setMessage(R.string.the_wireless_lan_connection_with_the_camera_was_terminated)
                alert.setPositiveButton(R.string.ok
                ) { _, _ ->
                    this@SettingPasswordFragment.dismiss()
                }
                alert.show()
            }
        }
        return dialog
    }

    /**
     * The same listener serves cancel and success, and it replaces any listener set earlier.
     */
    fun setCancellClickedListener(inListener: OnClickedListener) {
        buttonClicked = inListener
    }

    /**
     * Undoes the registration made in onCreateDialog; if the dialog was never created, the
     * receiver is still null and the safe call skips this step.
     */
    override fun onDetach() {
        super.onDetach()
        cameraLostReceiver?.unregister(activity)
    }

    companion object {
        private val TAG = "SettingPasswordFragment"

        /**
         * Creates the dialog, gives it a listener that dismisses it, and shows it under TAG.
         */
        fun show(activity: Activity) {
            val fragment = SettingPasswordFragment()
            fragment.setCancellClickedListener(object : OnClickedListener {
                override fun onButtonClicked() {
                    fragment.dismiss()
                }
            })
            fragment.show(activity.fragmentManager, TAG)
        }
    }
}
