/*
 * Updates the UI for a change in image-push phase. COMPLETE starts ImagePushCompletionTask with
 * this runnable passed in. Any other phase shows the copying HUD with a progress message read from
 * the cursor's current row.
 */
package jp.co.dradania.gzeye.ui

import android.database.Cursor
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.gzeye.R

internal class ImagePushPhaseChangedRunnable(
        val activity: MainActivity,
        private val inPhase: ImagePushManager.Phase,
        val theCause: Cause,
        val theTransferType: ImagePushTransferType?,
        val isExistsFilesGeoTagSaved: Boolean,
        private val inCursor: Cursor
) : Runnable {
    override fun run() {
        when (inPhase) {
            ImagePushManager.Phase.COMPLETE -> {
                ImagePushCompletionTask(this).execute()
            }

            else -> {
                // The cursor must already sit on a row that has num_in_copying and num_to_receive;
                // for example, 3 and 10 give the message "3/10".
                val numInCopying = inCursor.getInt(inCursor.getColumnIndex("num_in_copying"))
                val numToReceive = inCursor.getInt(inCursor.getColumnIndex("num_to_receive"))
                val message = "$numInCopying/$numToReceive"
                // Throws if the activity's mCameraAddressInfo or mImagePushTransferType is null.
                activity.showCopyingHud(R.string.receiving_images, message, activity.mCameraAddressInfo!!, activity.mImagePushTransferType!!)
                activity.setMessageForCopyingHud(message)
            }
        }
    }
}
