/*
 * Waits in the background for any video transcoding to finish, then reports on the main thread
 * that the image push phase ended. isWaitingImagePushCompleted is true during the wait and is
 * cleared in onPostExecute just before onImagePushCompleted is called.
 */
package jp.co.dradania.gzeye.ui

import android.os.AsyncTask

import jp.co.dradania.exilimcore.util.ThreadUtil

internal class ImagePushCompletionTask(private val callback: ImagePushPhaseChangedRunnable): AsyncTask<Void, Int?, Void?>() {
    override fun doInBackground(vararg inParams: Void?): Void? {
        val cause = callback.theCause
        // A canceled cause skips the wait, but onPostExecute still runs and reports completion.
        if (cause.isCanceled()) {
            return null
        }
        callback.activity!!.isWaitingImagePushCompleted = true
        if (callback.activity!!.isVideo) {
            // wait until transcoding has started, ended or failed
            while (!callback.activity!!.isTranscoding && !callback.activity!!.isTranscodingEndOrFail) {
                ThreadUtil.sleep(250)
            }
        }
        // Polls once a second until transcoding clears, with no time limit.
        while (callback.activity!!.isTranscoding) {
            ThreadUtil.sleep(1000)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        callback.activity!!.isWaitingImagePushCompleted = false
        callback.activity!!.onImagePushCompleted(
            callback.theTransferType!!,
            callback.theCause,
            callback.isExistsFilesGeoTagSaved
        )
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // nop
    }
}
