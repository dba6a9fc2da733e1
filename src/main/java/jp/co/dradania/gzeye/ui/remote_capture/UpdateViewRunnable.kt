/*
 * Sets a view's visibility and enabled state when run as a Runnable; a null view is skipped.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.view.View

/**
 * ビューの表示状態と有効状態を更新するクラス
 *
 */
internal class UpdateViewRunnable (
        private val view: View? ,
        private val visibility: Boolean,
        private val enabled: Boolean
        ): Runnable {
    /**
     * ビューの表示状態と有効状態を更新します。
     *
     */
    override fun run() {
        // False maps to INVISIBLE, not GONE, so the view keeps its layout space.
        view?.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
        view?.isEnabled = enabled
    }
}
