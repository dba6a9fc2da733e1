/*
 * Keeps the page dots and the activity's recording mode in step with a ViewPager. The selection
 * and scroll callbacks do nothing, so all work happens on scroll state changes. Settling on a new
 * page swaps the active dot, disables the fragment's controls, counts a pending change and posts a
 * delayed PageDotRunnable. Going idle shows the current page's mode name.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.TextView
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

/**
 * ページングドットの変化を監視するリスナー。
 *
 */
internal class PageDotListener(
    val activity: RemoteShotActivity,
    private val viewPager: ViewPager,
    private val dotViewList: List<*>,
    private val currentPage: Int
) : ViewPager.OnPageChangeListener {
    /**
     * Index of the dot drawn active, starting at currentPage.
     */
    private var settedPage: Int = currentPage

    /**
     * ページの選択状態に変化があった時に呼び出される。何も処理しない。
     *
     * @param position 新しく選択されたページ
     *
     */
    override fun onPageSelected(position: Int) {

    }

    /**
     * スクロール中に呼び出される
     *
     * @param position             現在のページ、または次のページの位置
     * @param positionOffset       0から1の間のページ位置に対する現在ページが占める割合
     * @param positionOffsetPixels ピクセル単位による前位置オフセット
     *
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    /**
     * ページが切り替わった時に撮影モードの変更をrunnableで遅延実行し、停止時に撮影モード名を表示する
     *
     * @param state ViewPager.SCROLL_STATE_SETTLING、ViewPager.SCROLL_STATE_IDLEの時に処理実行。
     *
     */
    override fun onPageScrollStateChanged(state: Int) {
        val p = viewPager.currentItem

        if (state == ViewPager.SCROLL_STATE_SETTLING) {

            activity.scrollStateSetting = false;

            // Settling back onto the same page repaints nothing and queues no mode change.
            if (settedPage != p) {
                (dotViewList[settedPage] as ImageView).setImageResource(R.drawable.page_dot_nonactive)
                (dotViewList[p] as ImageView).setImageResource(R.drawable.page_dot_active)
                settedPage = p

                // 撮影モード変更中は操作を無効にし、ischangeRecModeで未処理の変更数を数える
                var fragment2 = activity.getFragment()
                fragment2?.controllEnabled(false)
                HandlerUtil.postOnMainLooper(PageDotRunnable(this, p, fragment2), activity.changeRecMode_delay_msec)
                // PageDotRunnable decrements this counter. After two quick swipes it reaches 2,
                // and the shutter is re-enabled only after both runs bring it back to 0.
                activity.pendingRecModeChanges++
                activity.findViewById<TextView>(R.id.recModeName).text = activity.recModeItem[p].displayName
            }
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            // PREMIUM_AUTO_PROはカメラモードも含めて撮影モード名を引く
            var fragment4 = activity.getFragment()
            // For PREMIUM_AUTO_PRO the name key is the recMode name plus the camMode name;
            // otherwise it is the recMode name alone. A missing key throws at !!.
            if (activity.recModeItem[p].recMode === RecMode.PREMIUM_AUTO_PRO) {
                if (fragment4 != null) {
                    fragment4.actionRecModeName(activity.recModeName[activity.recModeItem[p].recMode.name + activity.recModeItem[p].camMode.name]!!)
                }
            } else {
                if (fragment4 != null) {
                    fragment4.actionRecModeName(activity.recModeName[activity.recModeItem[p].recMode.name]!!)
                }
            }

        }
    }
}
