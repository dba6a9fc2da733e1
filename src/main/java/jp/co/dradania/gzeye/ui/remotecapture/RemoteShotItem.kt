/*
 * Holds one remote-shot entry: still or movie camera mode, recording mode, a mode name string, a
 * title resource id and a vibration pattern.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.RecMode

/**
 * リモートショットの情報を保持するクラス
 */
class RemoteShotItem (inCamMode: CamMode, inRecMode: RecMode, inRecModeName: String, inDisplayName: Int, inVibrate: LongArray) {

    /**
     * 撮影モード（静止画/動画）
     */
    var camMode: CamMode
    /**
     * 撮影モードID
     */
    var recMode: RecMode

    /**
     * 他機撮影モードID(APP順)
     */
    var recModeName: String
    /**
     * 振動デバイスにてメーカーが定義するバイブレーションpatternの配列
     */
    var vibrate: LongArray

    /**
     * リモートショットタイトルのリソースID
     */
    var displayName = 0

    /**
     * Every property is copied from the constructor arguments, so displayName's 0 initializer is
     * always replaced.
     */
    init {
        this.camMode = inCamMode
        this.recMode = inRecMode
        this.recModeName = inRecModeName
        this.displayName = inDisplayName
        this.vibrate = inVibrate
    }
}
