/*
 * Dialog button handler that starts the main screen through the receiver's activity, then finishes
 * the receiver's mActivity; the dialog and button arguments are ignored.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.content.DialogInterface

/**
 * MyCameraLostReceiverダイアログ用リスナー
 *
 * 終了ボタン押下時
 *
 */
internal class MyCameraLostReceiverFinishListener(private val receiver: RemoteShotActivity.MyCameraLostReceiver) : DialogInterface.OnClickListener {

    /**
     * メイン画面を起動して、現在の画面を終了します。
     *
     * @param di  ダイアログ
     * @param which 押下されたボタン
     */
    override fun onClick(di: DialogInterface?, which: Int) {
        receiver.activity.startMainActivity()
        receiver.mActivity.finish()
    }

}
