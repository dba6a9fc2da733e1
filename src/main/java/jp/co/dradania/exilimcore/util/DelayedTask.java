/*
 * Runs a Runnable once after a delay on a java.util.Timer thread. A non-null mTimer marks a
 * pending run, so start is ignored until that run finishes or cancelStart clears it.
 */
package jp.co.dradania.exilimcore.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 遅延処理を行うヘルパ
 */
public class DelayedTask {

    private Timer mTimer;

    /**
     * 遅延処理が開始されているかを返す
     * @return 開始されている場合true
     */
    public boolean wasStarted() {
        return mTimer != null;
    }

    /**
     * タイマを開始する
     * @param delayTime ms
     */
    public void start(final Runnable runnable, int delayTime) {
        if (wasStarted()) {
            return;
        }

        final Timer timer = new Timer();
        mTimer = timer;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runnable.run();
                // Cancelling after the run ends the timer's background thread, and clearing mTimer
                // lets start schedule again.
                timer.cancel();
                mTimer = null;
            }
        }, delayTime);
    }

    /**
     * 開始をキャンセルする
     */
    public void cancelStart() {
        Timer timer = mTimer;
        if (timer == null) {
            return;
        }

        timer.cancel();
        mTimer = null;
    }

}
