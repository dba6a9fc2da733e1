/*
 * Asks for confirmation with an OK/cancel alert before a camera reset. The OK listener calls
 * fragment.resetCamera() directly in the click callback, without posting to the main looper.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

internal class ResetCameraConfirmRunnable(private val fragment: SettingFragment) : Runnable {
    override fun run() {
        AlertUtil.okCancelAlert(
            fragment.activity,
            R.string.reset_camera_title,
            R.string.reset_camera_message,
            R.string.ok,
            DialogInterface.OnClickListener { _, _ ->
                fragment.resetCamera()
            })
    }
}
