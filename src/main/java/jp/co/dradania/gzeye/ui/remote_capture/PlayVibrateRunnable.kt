/*
 * Plays a vibration pattern once, since repeat index -1 means no repeat; a null vibrator makes it
 * a no-op.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.os.Vibrator

/**
 *
 * 指定パターンでバイブレーションを再生するクラス。
 *
 */
internal class PlayVibrateRunnable(private val vibrator: Vibrator? , private val ptn: LongArray): Runnable {
    /**
     * 指定パターンでバイブレーションを1回再生します。
     *
     */
    override fun run() {
       vibrator?.vibrate(ptn , -1)
    }
}
