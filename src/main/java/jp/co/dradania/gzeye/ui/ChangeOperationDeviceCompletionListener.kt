/*
 * Dialog button listener that runs the dismiss handler's completionHandler, whichever button was
 * pressed.
 */
package jp.co.dradania.gzeye.ui

import android.content.DialogInterface

internal class ChangeOperationDeviceCompletionListener(private val owner: ChangeOperationDeviceDismissHandler) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.completionHandler()
    }

}
