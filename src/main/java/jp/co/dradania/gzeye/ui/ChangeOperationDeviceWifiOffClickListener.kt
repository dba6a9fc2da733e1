/*
 * Alert button listener that ends the device change by reaching back through the task to the
 * dismiss handler's completionHandler.
 */
package jp.co.dradania.gzeye.ui

import android.content.DialogInterface

internal class ChangeOperationDeviceWifiOffClickListener(private val owner: ChangeOperationDeviceWifiOffHandler) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.task.owner.completionHandler()
    }
}
