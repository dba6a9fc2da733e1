/*
 * Shows a warning alert with an empty title saying that the camera was unregistered. When the
 * alert is clicked, the fragment's listener receives the key and the fragment is dismissed.
 */
package jp.co.dradania.gzeye.ui.setting

import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

internal class ShowUnpairedAlertRunnable(private val listener: UnpairingClickListener) : Runnable {
    override fun run() {
        // The click handler does nothing unless the fragment has a listener, so the fragment stays
        // open in that case.
        AlertUtil.warningAlert(listener.fragment.activity, "", listener.fragment.getString(R.string.the_camera_was_unregistered)) { _, _ ->
            if (listener.fragment.listener != null) {
                val mainActivity = listener.fragment.listener ?: throw NullPointerException()
                // The key is the one passed to the UnpairingClickListener that posted this
                // runnable.
                mainActivity.onResultStartActivity(listener.key)
                listener.fragment.dismiss()
            }
        }
    }
}
