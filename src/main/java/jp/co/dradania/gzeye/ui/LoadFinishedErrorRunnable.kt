/*
 * Shows an image-push load error as an alert titled with the error string, with the error
 * formatted into the fmt_web_api_error message.
 */
package jp.co.dradania.gzeye.ui

import android.content.Loader
import android.database.Cursor
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

internal class LoadFinishedErrorRunnable(
        private val error: ImagePushManager.Error,
        private val loader: Loader<Cursor>,
        private val activity: MainActivity,
        private val inCursor: Cursor
) : Runnable {
    override fun run() {
        val title = activity.getString(R.string.error)
        val messageFormat = activity.getString(R.string.fmt_web_api_error)
        // String.format fills the format with the error's string form, using the default locale.
        val message = String.format(messageFormat, error)
        AlertUtil.errorAlert(activity, title, message)
    }
}
