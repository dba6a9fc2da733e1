/*
 * Starts an SD format from a dialog button and then polls for its end: onClick shows the
 * processing view, sends a screen event, unregisters the camera-lost receiver, calls sdFormat, and
 * stores a Timer on the fragment whose task runs confirmFinishSdFormat.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface
import java.util.Timer
import java.util.TimerTask
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.gzeye.R

//CallBack定義
internal class FormatClickListener(private val settingFragment: SettingFragment) : DialogInterface.OnClickListener {

    /**
     * The button index i is ignored, so any button wired to this listener starts the format.
     */
    override fun onClick(di: DialogInterface, i: Int) {

        //処理中表示
        settingFragment.showProcessingView(R.string.fmt_formating)

        //GAの送信
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_08) //GA送信

        //CameralostReceiverの解除
        settingFragment.cameraLostReceiver?.unregister(settingFragment.activity)

        // SDフォーマット
        settingFragment.sdFormat()

        // SDフォーマット終了のポーリング間隔を決める
        settingFragment.timer = Timer()
        // The first check runs 250 ms after scheduling and then every 1000 ms; the timer is kept
        // on the fragment so fragment code can cancel it.
        settingFragment.timer!!.schedule(object : TimerTask() {
            override fun run() {
                // SDフォーマット終了確認
                settingFragment.handler.post {
                    // TimerTask.run executes on the Timer's own thread, so the check is posted to
                    // the fragment's handler to run there.
                    settingFragment.confirmFinishSdFormat()
                }
            }
        }, 250, 1000)
    }
}
