/*
 * Builds a PostReceiveActionPanel for the given images, stores it in the activity's actionPanel,
 * then shows it with the geotag flag and a ShowActionPanelListener.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.gzeye.ui.PostReceiveActionPanel

class ShowActionPanelRunnable(val activity: LookInActivity, private val inImages: List<PostReceiveActionPanel.Image>, private val isExistsFilesGeoTagSaved: Boolean) : Runnable {
    override fun run() {
        activity.actionPanel = PostReceiveActionPanel(inImages, activity, true)
        activity.actionPanel?.show(isExistsFilesGeoTagSaved, ShowActionPanelListener(this))
    }
}
