/*
 * Posted when the pager's primary page changes, so the bottom status bar follows the newly shown
 * row.
 */
package jp.co.dradania.gzeye.ui.lookin

/** アダプタAdapterのsetPrimaryItem()用のRunnable : StatusBar更新 */
class SetPrimaryItemStatusBarRunnable internal constructor(private val adapter: SingleViewActivity.MyPagerAdapter) : Runnable {
    override fun run() {
        adapter.activity.updateUnderStatusBar()
    }
}
