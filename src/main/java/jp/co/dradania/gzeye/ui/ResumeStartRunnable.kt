/*
 * First resume step. It resumes the app's delayed work, clears flashingStarted, starts transcode
 * watching, registers the connection receiver and sends a screen event. It then posts
 * ResumeAfterStartRunnable, so the UI refresh runs in a later main-looper message.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

internal class ResumeStartRunnable(
        val activity: MainActivity,
        val willRequestPermission: Boolean
) : Runnable {
    override fun run() {
        val app = activity.app
        app?.delayedResumeOnMainActivity()
        activity.flashingStarted = false
        activity.startWatchTranscode()
        activity.connectionOkReceiver.register(activity)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_01)
        HandlerUtil.postOnMainLooper(ResumeAfterStartRunnable(this))
    }
}
