package jp.co.dradania.gzeye.ui

import android.content.DialogInterface

/**
 * A [DialogInterface.OnClickListener] for dismissing the alert shown after the user terminated
 * WiFi of the camera.
 */
internal class TerminatedWithCameraListener : DialogInterface.OnClickListener {
    /**
     * Nothing is done on the click beyond the dialog's own handling.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        /* do nothing */
    }
}
