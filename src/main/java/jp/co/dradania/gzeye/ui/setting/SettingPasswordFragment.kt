/*
 * Shows a full-screen dialog for entering a new camera Wi-Fi password and sending it to the first
 * connected camera. While the dialog lives, a camera-lost receiver is registered; it is created in
 * onCreateDialog and unregistered in onDetach. Passwords shorter than 8 characters are rejected
 * locally. Accepted ones go to the camera asynchronously, and on success the password is also
 * stored in App. show() installs a listener that dismisses the fragment, so both cancel and a
 * successful save close the dialog through that one callback.
 */
package jp.co.dradania.gzeye.ui.setting

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiverForFragment
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

/**
 * パスワード設定ダイアログ.
 *
 */
class SettingPasswordFragment : ModalDialogFragment() {

    private var editText: EditText? = null
    var okButton: ImageView? = null
    var cancelButton: ImageView? = null
    private var buttonClicked: OnClickedListener? = null
    private var app: App? = null
    /** Camera lost receiver.  */
    private var cameraLostReceiver: CameraLostReceiverForFragment? = null

    /** Camera manager.  */
    var cameraManager: CameraManager? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_f01_13)
        val ret = Dialog(activity as Context)
        // Opens the soft keyboard as soon as the dialog appears.
        ret.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the content line below.
        ret.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        ret.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ret.setContentView(R.layout.fragment_setting_password)
        ret.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        editText = ret.findViewById<View>(R.id.password_edit) as EditText
        okButton = ret.findViewById<View>(R.id.okButton) as ImageView
        cancelButton = ret.findViewById<View>(R.id.cancelButton) as ImageView

        // The camera is looked up once, when the dialog is built; if there is none, OK falls
        // through to the last branch.
        cameraManager = CameraListManager.instance().firstCameraManager()
        // The receiver exists only while an activity is attached; its registration here is paired
        // with unregister in onDetach.
        cameraLostReceiver = if (activity != null) {
            CameraLostReceiverForFragment(this, activity!!)
        } else {
            null
        }
        if (cameraLostReceiver != null) {
            cameraLostReceiver!!.register(activity as Context)
        }

        cameraLostReceiver?.isDismiss = true
        cameraLostReceiver?.setMessage("", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated))
        app = if (activity != null) {
            App.instance(activity!!)
        } else {
            null
        }
        // Cancel calls buttonClicked directly, so setCancellClickedListener must have been called
        // before any tap; show() does this.
        cancelButton!!.setOnClickListener { buttonClicked!!.onButtonClicked() }

        okButton!!.setOnClickListener {
            val password = editText!!.text.toString()
            // The only local check is length: "abc12345" (8 chars) is sent, while "abc1234" (7)
            // shows the policy alert and leaves the dialog open.
            if (password.length < 8) {
                val builder = AlertDialog.Builder(activity as Context)
                builder.setTitle(R.string.alert)
                builder.setMessage(R.string.password_policy)
                builder.setPositiveButton(R.string.ok, null)
                builder.show()
            } else if (cameraManager != null) {
                // The call runs asynchronously. Success needs both an OK HTTP response and a
                // non-null JSON body. The listener runs first, which closes the dialog when opened
                // through show(), and then the new password is stored in App.
                cameraManager!!.api.setWiFiPassword(password, JsonHttpURLConnectionTask.CompletionHandler { response, json, _ ->
                    if (HttpURLConnectionResponse.isOK(response) && json != null) {
                        buttonClicked!!.onButtonClicked()
                        app!!.updatePeripheralPassword(password)
                    } else {
                        // A failed request shows the connection-terminated alert, and its OK
                        // button closes the dialog through the same listener as cancel.
                        val builder = AlertDialog.Builder(activity as Context)
                        builder.setTitle("")
                        builder.setMessage(R.string.the_wireless_lan_connection_with_the_camera_was_terminated)
                        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                            buttonClicked!!.onButtonClicked()
                        })
                        builder.show()
                    }
                })
            } else {
                // With no camera, the alert's OK calls dismiss() directly and does not go through
                // the listener.
                val builder = AlertDialog.Builder(activity as Context)
                builder.setTitle("")
                builder.setMessage(R.string.the_wireless_lan_connection_with_the_camera_was_terminated)
                builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    dismiss()
                })
                builder.show()
            }
        }

        return ret
    }

    /**
     * ボタンタップ通知のリスナ定義
     */
    interface OnClickedListener {
        fun onButtonClicked()
    }

    /**
     * ボタンタップのリスナをセットする
     */
    fun setCancellClickedListener(inListener: OnClickedListener) {
        buttonClicked = inListener
    }

    override fun onDetach() {
        super.onDetach()

        // The null check matches the creation step, where no receiver is built or registered
        // without an activity.
        if (cameraLostReceiver != null) {
            cameraLostReceiver!!.unregister(activity as Context)
        }
    }

    companion object {
        /** The constant TAG.  */
        private val TAG = SettingPasswordFragment::class.java.simpleName

        /**
         * Show password fragment.
         *
         * @param activity The fragment activity.
         */
        fun show(activity: FragmentActivity) {
            // The listener captures this same instance, so both cancel and a successful save
            // dismiss it; it is added to the fragment manager under TAG.
            val fragment = SettingPasswordFragment()
            fragment.setCancellClickedListener(object : OnClickedListener {
                override fun onButtonClicked() {
                    fragment.dismiss()
                }
            })
            fragment.show(activity.supportFragmentManager, TAG)
        }
    }
}
