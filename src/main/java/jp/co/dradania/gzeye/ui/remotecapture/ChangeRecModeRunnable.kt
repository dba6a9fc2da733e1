/*
 * RecModePickerTabListener posts this task after a tab tap. It applies the chosen camera and
 * recording mode, then lowers the activity's pending-change count that the listener raised.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.RecMode

/**
 * 撮影モード変更
 */
class ChangeRecModeRunnable(private val listener: RecModePickerTabListener,
                            private val camMode: CamMode,
                            private val targetRecMode: RecMode) : Runnable {
    override fun run() {
        listener.activity.changeRecModeWithDispInfo(camMode, targetRecMode)

        // 変更中カウントを戻す
        listener.activity.pendingRecModeChanges--
    }
}
