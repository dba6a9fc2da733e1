/*
 * Runs on the main looper for each phase row the activity loads. Before COMPLETE it shows the
 * progress HUD; at COMPLETE it starts ImagePushWaitTask, which waits out any transcoding and then
 * reports completion to the activity.
 */
package jp.co.dradania.gzeye.ui.lookin

import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.gzeye.R

/** 画像PUSH進捗処理Runnable */
class ImagePushPhaseRunnable internal constructor(val activity: SingleViewActivity, private val inPhase: ImagePushManager.Phase, val theTransferType: ImagePushTransferType?, val theCause: Cause, val isExistsFilesGeoTagSaved: Boolean) : Runnable {
    override fun run() {
        if (inPhase != ImagePushManager.Phase.COMPLETE) {
            // 転送種別に応じた進捗メッセージを選ぶ
            var messageId = R.string.receiving_images
            if (theTransferType != null) {
                when (theTransferType) {
                    ImagePushTransferType.DELETE -> messageId = R.string.image_deletion_in_progress
                    ImagePushTransferType.PROTECT -> messageId = R.string.image_protection_in_progress
                    ImagePushTransferType.FAVORITE -> messageId = R.string.image_favorite_operation_in_progress
                    ImagePushTransferType.ROTATE -> messageId = R.string.image_rotate_operation_in_progress
                    else -> {
                    }
                }
            }
            // showCopyingHud ignores the call while a HUD is already shown, so later phases do not
            // change its title or its "1/1" text.
            activity.showCopyingHud(messageId, "1/1", theTransferType == ImagePushTransferType.COPY)
        } else {
            ImagePushWaitTask(this).execute()
        }
    }
}
