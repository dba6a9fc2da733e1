/*
 * Dismisses a dialog fragment when the camera link ends, reacting to the same three broadcasts as
 * CameraLostReceiver. By default, dismiss closes any tagged alert and then closes the fragment at
 * once. After setMessage, it shows a warning first and closes the fragment only when the user taps
 * it. Clearing isDismiss turns every trigger into a no-op.
 */
package jp.co.dradania.gzeye.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.gzeye.R

open class CameraLostReceiverForFragment(private var mDialogFragment: DialogFragment, private val mActivity: FragmentActivity) : BroadcastReceiverWithFilter() {
    /**
     * Only setMessage sets this to true; it picks the warning path in dismiss.
     */
    private var isMessage: Boolean = false
    var message: String? = null
    var title: String? = null
    /**
     * When false, dismiss does nothing, so callers can keep the dialog open through a lost
     * connection.
     */
    var isDismiss: Boolean = true

    override fun onReceive(inContext: Context, inIntent: Intent) {

        when (inIntent.action) {
            "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED" -> {
                if (!inIntent.getBooleanExtra("IS_CONNECTED", false)) {
                    dismiss(false)
                }
            }
            "CAMERA_LOST" -> dismiss(false)
            "COMMAND_FROM_CAMERA" -> {
                val command = inIntent.getSerializableExtra("COMMAND") as CameraManager.Command
                if (command == CameraManager.Command.TERMINATE) {
                    dismiss(true)
                }
            }
        }
    }

    override fun filter(): IntentFilter {
        return filterWithActions("CAMERA_LOST", "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED", "COMMAND_FROM_CAMERA")
    }

    /**
     * Example: with isDismiss true and setMessage never called, a CAMERA_LOST broadcast dismisses
     * any "TAG_SHOW_ALERT" alert and then the fragment right away. After setMessage, the fragment
     * stays until the user taps the warning.
     */
    open fun dismiss(inTerminatedByCamera: Boolean) {
        if (isDismiss) {
            val tagAlert = mActivity.supportFragmentManager.findFragmentByTag("TAG_SHOW_ALERT")
            if (tagAlert is AlertDialogFragment) {
                tagAlert.dismiss()
            }
            if (isMessage) {
                AlertUtil.warningAlert(mActivity, "", mActivity.getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                        DialogInterface.OnClickListener { _, _ ->

                            mDialogFragment.dismiss()
                        })
            } else {
                mDialogFragment.dismiss()
            }
        }
    }


    /**
     * Once called, every later dismiss goes through the warning alert; nothing here resets
     * isMessage.
     */
    fun setMessage(title: String, message: String) {
        isMessage = true
        this.title = title
        this.message = message
    }

}
