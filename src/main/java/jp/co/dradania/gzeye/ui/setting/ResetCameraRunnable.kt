/*
 * Shows an OK/Cancel alert for resetting the camera. A ResetCameraListener is attached so the
 * click can reach this runnable's fragment.
 */
package jp.co.dradania.gzeye.ui.setting

import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

/**
 * カメラリセットの確認ダイアログを表示するためのRunnable
 */
internal class ResetCameraRunnable(val fragment: SettingFragment) : Runnable {

    override fun run() {
        AlertUtil.okCancelAlert(fragment.activity, R.string.reset_camera_title, R.string.reset_camera_message, R.string.ok, ResetCameraListener(this))
    }
}
