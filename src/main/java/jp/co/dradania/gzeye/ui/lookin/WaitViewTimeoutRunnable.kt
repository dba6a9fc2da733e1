/*
 * Runs on the activity's handler for each timer run to decide whether thumbnail loading is done or
 * has timed out. With enough thumbnails it dismisses the wait view and stops the timer; otherwise,
 * once timeout milliseconds have passed since startTime, it sends an analytics screen, shows a
 * failure dialog unless isNoFile, and stops the timer.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R

class WaitViewTimeoutRunnable(private val timerTask: WaitViewTimerTask) : Runnable {

    override fun run() {
        val time = System.currentTimeMillis() - timerTask.startTime
        val view = timerTask.activity.gridView!!
        // The tail index is one past the last visible item, so for UI indexes 0 to 11 the visible
        // count is 12 - 0 = 12.
        val viewTailIndex = 1 + timerTask.activity.convertViewPositionToUiIndex(view.lastVisiblePosition)
        val viewHeadIndex = timerTask.activity.convertViewPositionToUiIndex(view.firstVisiblePosition)
        if ((timerTask.activity.lookinOffset == 0 || timerTask.activity.isDispNewThumbnail) && (timerTask.activity.thumbnailCount >= timerTask.activity.lookInCount || timerTask.activity.thumbnailCount >= viewTailIndex - viewHeadIndex)) {
            // dismiss thumbnail acquisition wait view
            timerTask.activity.apply {
                dismissWaitView()
                stopTimer()
            }
        } else if (timerTask.activity.timeout <= time) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_02)
            if (!timerTask.activity.isNoFile) {
                timerTask.activity.failedImagesAcquireDialog(R.string.camera_images_could_not_be_acquired_check_the_wireless_connection_between_the_camera_and_smartphone)
            }
            timerTask.activity.stopTimer()
        }
    }
}
