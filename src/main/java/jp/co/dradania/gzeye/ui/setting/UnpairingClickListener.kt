/*
 * On a dialog click, this unpairs the first address in the app's BLE address list, if there is
 * one. It then posts the unregistered alert to the main looper and sends an analytics screen
 * event.
 */
package jp.co.dradania.gzeye.ui.setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

internal class UnpairingClickListener(val fragment: SettingFragment, val key: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val addressList = fragment.app!!.getBleAddressList()
        // A null or empty list skips unpairing, but the alert is still posted.
        if (addressList != null && !addressList.isEmpty()) {
            // Only the first address is unpaired. With two addresses in the list, the second one
            // stays paired.
            fragment.app!!.unpairg(addressList[0])
        }

        HandlerUtil.postOnMainLooper(ShowUnpairedAlertRunnable(this))
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_f01_16)
    }
}
