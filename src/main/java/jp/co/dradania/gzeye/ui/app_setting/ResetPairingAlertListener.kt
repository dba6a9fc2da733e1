/*
 * Stateless singleton click listener that takes no action, for alerts needing no response.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface

/// ペアリング解除アラートのリスナ
internal object ResetPairingAlertListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing.
    }
}
