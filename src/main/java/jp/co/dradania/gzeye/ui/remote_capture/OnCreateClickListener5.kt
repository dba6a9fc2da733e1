/*
 * Click listener that ignores every click, since its handler has an empty body.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.view.View

/**
 * @see RemoteCaptureActivity.onCreate
 */
internal class OnCreateClickListener5 : View.OnClickListener {
    override fun onClick(v: View?) {
        // クリックは無視する
    }
}
