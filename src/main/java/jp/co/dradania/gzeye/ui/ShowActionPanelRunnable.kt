package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil

internal class ShowActionPanelRunnable(
        val activity: MainActivity,
        private val inImages: List<PostReceiveActionPanel.Image>,
        private val isExistsFilesGeoTagSaved: Boolean

) : Runnable {
    /**
     * IS_LAUNCH_SCENE_APP is cleared before the panel is shown. The new panel replaces any earlier
     * activity.actionPanel.
     */
    override fun run() {
        SharedPreferencesUtil.instance().set(Pref.IS_LAUNCH_SCENE_APP, false)
        activity.actionPanel = PostReceiveActionPanel(inImages, activity, true)
        activity.actionPanel!!.show(isExistsFilesGeoTagSaved, ActionPanelSelectionListener(this))
    }
}
