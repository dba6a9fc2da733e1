/*
 * Posted by the pager adapter after it fills a page. It shows the play button only for movie rows
 * and turns the button to the orientation listener's current angle.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.view.View
import android.widget.ImageButton

/** アダプタAdapterのpopulateToView()で使用するRunnable */
class PopulateToViewRunnable internal constructor(private val adapter: SingleViewActivity.MyPagerAdapter, private val playButton: ImageButton, private val isMovie: Boolean) : Runnable {
    override fun run() {
        // 再生ボタンの表示/非表示
        playButton.visibility = if (isMovie) View.VISIBLE else View.GONE

        // 端末の向きに合わせて再生ボタンを回転させる
        playButton.rotation = adapter.activity.orientationListener.degree()
    }
}
