/*
 * Handles the button of the camera-lost alert: Finish returns to MainActivity through the
 * receiver's activity.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface

/**
 * カメラ切断時の終了通知のクリックリスナ
 */
class MyCameraLostFinishClickListener(private val receiver: SingleViewActivity.MyCameraLostReceiver) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Finishボタン押下時
        receiver.activity.backToHome()
    }

}
