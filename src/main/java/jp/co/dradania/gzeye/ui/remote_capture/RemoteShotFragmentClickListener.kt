/*
 * Click handler whose onClick does nothing, so attached views take clicks without any action.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.view.View

/**
 * RemoteShotFragmentのビューを押下した時に使用するリスナー。<br></br>
 * 押下を受け取るだけで何も処理しない。
 *
 */
internal class RemoteShotFragmentClickListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
