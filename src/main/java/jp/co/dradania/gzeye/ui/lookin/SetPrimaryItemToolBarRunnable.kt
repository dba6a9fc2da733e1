/*
 * Posted when the pager's primary page changes, so the toolbar icons and enabled state follow the
 * new row.
 */
package jp.co.dradania.gzeye.ui.lookin

/** アダプタAdapterのsetPrimaryItem()用のRunnable : ToolBar更新 */
class SetPrimaryItemToolBarRunnable internal constructor(private val adapter: SingleViewActivity.MyPagerAdapter) : Runnable {
    override fun run() {
        adapter.activity.updateToolBarButtons()
    }
}
