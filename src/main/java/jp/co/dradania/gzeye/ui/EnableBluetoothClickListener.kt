/*
 * Singleton dialog listener that asks the default Bluetooth adapter to enable itself, whichever
 * button was clicked.
 */
package jp.co.dradania.gzeye.ui

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface

/**
 * Bluetoothを有効にするクリックリスナ
 */
internal object EnableBluetoothClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.enable()
    }
}
