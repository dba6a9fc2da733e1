/*
 * Runs a callback when ACTION_CLOSE_SYSTEM_DIALOGS arrives, which the system sends when the Home
 * key is pressed, among other cases.
 */
package jp.co.dradania.gzeye.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter

class HomeKeyReceiver(private val onHomeKey: () -> Unit) : BroadcastReceiverWithFilter() {
    override fun onReceive(inContext: Context?, inIntent: Intent?) {
        // A null intent is ignored, and so is any other action.
        inIntent?.run {
            when (action) {
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> onHomeKey()
            }
        }
    }

    override fun filter(): IntentFilter {
        return filterWithActions(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    }
}
