/*
 * Waits off the main thread until no transcode is pending or running. It then clears the waiting
 * flag on the main thread and calls onImagePushCompleted with the phase values the runnable
 * captured.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.os.AsyncTask

import jp.co.dradania.exilimcore.media.TranscodeStatus
import jp.co.dradania.exilimcore.util.ThreadUtil

/** 画像PUSH完了待ちタスク */
class ImagePushWaitTask internal constructor(private val runnable: ImagePushPhaseRunnable) : AsyncTask<Void, Int, Void>() {
    override fun doInBackground(vararg inParams: Void?): Void? {
        val cause = runnable.theCause
        // A cancelled push skips both waits, but onPostExecute still runs and reports the cancel.
        if (cause.isCanceled) {
            return null
        }

        runnable.activity.mIsWaitingImagePushCompleted = true
        // トランスコード予定の場合は開始または終了を待つ
        if (runnable.activity.mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE) {
            while (!runnable.activity.mTranscodeStatus.isTranscoding && !runnable.activity.mTranscodeStatus.isEnd) {
                ThreadUtil.sleep(250)
            }
        }

        // トランスコード完了を待つ
        while (runnable.activity.mTranscodeStatus.isTranscoding) {
            ThreadUtil.sleep(1000)
        }
        return null
    }

    override fun onPostExecute(inParam: Void?) {
        runnable.activity.mIsWaitingImagePushCompleted = false
        runnable.activity.onImagePushCompleted(runnable.theTransferType!!, runnable.theCause, runnable.isExistsFilesGeoTagSaved)
    }

    override fun onProgressUpdate(vararg values: Int?) {}
}
