/*
 * Run on the fragment's handler, this asks the fragment whether the parameter reset has finished.
 */
package jp.co.dradania.gzeye.ui.setting

/**
 * パラメータリセット完了を確認するRunnable
 */
internal class ConfirmFinishParamResetRunnable(private val task: ResetCameraTimerTask) : Runnable {
    override fun run() {
        task.fragment.confirmFinishParamReset()
    }
}
