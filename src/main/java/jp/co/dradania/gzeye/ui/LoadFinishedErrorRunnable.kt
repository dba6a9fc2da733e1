package jp.co.dradania.gzeye.ui

import android.content.Loader
import android.database.Cursor
import androidx.fragment.app.FragmentActivity
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.gzeye.R

internal class LoadFinishedErrorRunnable(
        private val error: ImagePushManager.Error,
        private val loader: Loader<Cursor>,
        private val activity: MainActivity,
        private val inCursor: Cursor
) : Runnable {
    /**
     * The title is the error string, and the body is fmt_web_api_error with the error's string
     * form filled in.
     */
    override fun run() {
        val activity2 = activity as FragmentActivity
        val string = activity.getString(R.string.error)
        val string1 = activity.getString(R.string.fmt_web_api_error)
        val s = String.format(string1, error)
        AlertUtil.errorAlert(activity2, string, s)
    }
}
