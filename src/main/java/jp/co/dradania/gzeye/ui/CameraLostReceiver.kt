/*
 * Closes an activity once the camera link ends. A broadcast marking the connection as lost, a
 * CAMERA_LOST action or a TERMINATE command from the camera all lead to finishActivity. That
 * method clears any alert already shown and puts up a warning. The activity only finishes when the
 * user taps it. The class is open, so subclasses can override finishActivity.
 */
package jp.co.dradania.gzeye.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.FragmentActivity

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.gzeye.R

open class CameraLostReceiver(var mActivity: FragmentActivity) : BroadcastReceiverWithFilter() {

    override fun onReceive(inContext: Context, inIntent: Intent) {

        when (inIntent.action) {
            "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED" -> {
                // A missing extra reads as false and is treated as a disconnect.
                if (!inIntent.getBooleanExtra("IS_CONNECTED", false)) {
                    finishActivity(false)
                }
            }
            "CAMERA_LOST" -> finishActivity(false)
            "COMMAND_FROM_CAMERA" -> {
                // The cast throws if the COMMAND extra is absent or is not a Command.
                val command = inIntent.getSerializableExtra("COMMAND") as CameraManager.Command
                if (command == CameraManager.Command.TERMINATE) {
                    finishActivity(true)
                }
            }
        }
    }

    override fun filter(): IntentFilter {
        return filterWithActions("CAMERA_LOST", "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED", "COMMAND_FROM_CAMERA")
    }

    open fun finishActivity(inTerminatedByCamera: Boolean) {

        // An alert already shown under this tag is dismissed first, so the two dialogs don't
        // stack.
        val tagAlert = mActivity.supportFragmentManager.findFragmentByTag("TAG_SHOW_ALERT")
        if (tagAlert is AlertDialogFragment) {
            tagAlert.dismiss()
        }
        AlertUtil.warningAlert(mActivity, "", mActivity.getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                DialogInterface.OnClickListener { _, _ ->
                    mActivity.finish()
                })

    }
}
