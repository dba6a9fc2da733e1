/*
 * Builds the post-receive action panel for the copied images and keeps it in the activity's
 * mActionPanel. The panel then shows, and the chosen action goes to
 * ShowActionPanelSelectedListener.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.gzeye.ui.PostReceiveActionPanel

/** アクションパネルを表示するRunnable */
class SingleViewShowActionPanelRunnable internal constructor(val activity: SingleViewActivity, private val inImages: List<PostReceiveActionPanel.Image>, private val isExistsFilesGeoTagSaved: Boolean) : Runnable {
    override fun run() {
        activity.mActionPanel = PostReceiveActionPanel(inImages, activity, true)
        activity.mActionPanel!!.show(isExistsFilesGeoTagSaved, ShowActionPanelSelectedListener(this))
    }
}
