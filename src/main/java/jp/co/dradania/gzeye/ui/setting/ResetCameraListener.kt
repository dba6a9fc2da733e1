/*
 * On a click in the camera reset confirmation, this calls the fragment's resetCamera directly,
 * without posting it to a looper.
 */
package jp.co.dradania.gzeye.ui.setting

import android.content.DialogInterface

internal class ResetCameraListener(private val runnable: ResetCameraRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        runnable.fragment.resetCamera()
    }
}
