/*
 * On click, unpairs the first BLE address the app holds, posts a warning alert saying the camera
 * was unregistered, and records a GA screen.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

internal class UnpairingListener(private val fragment: SettingFragment, private val key: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // ペアリング無効化
        val addresses = fragment.app!!.bleAddressList
        if (addresses != null && !addresses.isEmpty()) {
            // Only index 0 is unpaired, and a null or empty list skips unpairing.
            val adr = addresses[0]
            // BLEのペアリングを解除
            fragment.app!!.unpairg(adr)
        }

        // デバイス解除完了確認
        HandlerUtil.postOnMainLooper(Runnable {
            AlertUtil.warningAlert(
                fragment.activity,
                "",
                fragment.getString(R.string.the_camera_was_unregistered),
                DialogInterface.OnClickListener { _, _ ->
                    if (fragment.listener != null) {
                        fragment.listener!!.onResultStartActivity(key)
                        fragment.dismiss()
                    }
                })
        })

        // ga
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_f01_16)
    }
}
