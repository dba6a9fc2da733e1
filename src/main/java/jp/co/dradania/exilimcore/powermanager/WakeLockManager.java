/*
 * Shares one partial wake lock, taken from a ContextWrapper's power service, across the app
 * through a static instance. create must run before getInstance returns anything but null. acquire
 * and release then toggle that one lock, and each checks isHeld first, so a repeated call only
 * logs a warning.
 */
package jp.co.dradania.exilimcore.powermanager;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.PowerManager;
import android.util.Log;

/**
 * スリープロック(WakeLock)を管理。<br>
 * このクラスそのものがシングルトンなわけではなく、
 * 1つのWakeLock(アプリケーションとしては実質的なスリープ状態を1つとして)をアプリとして管理したい。
 *
 */
public class WakeLockManager {

    /**
     * Set only by the first create call and stays null until then.
     */
    private static WakeLockManager sInstance;

    private static final String TAG = WakeLockManager.class.getSimpleName();

    private PowerManager.WakeLock mWakeLock;

    /**
     * インスタンス作成
     * @param context WakeLockの取得に使用するContextWrapper
     */
    public static void create(ContextWrapper context) {
        // Later calls keep the first instance, even when they pass another context.
        if (sInstance == null) {
            sInstance = new WakeLockManager(context);
        }
    }

    /**
     * インスタンスを取得
     * @return WakeLockManagerインスタンス
     */
    public static WakeLockManager getInstance() {
        return sInstance;
    }

    /**
     * WakeLockを生成する。
     */
    public WakeLockManager(ContextWrapper context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName()); // 画面以外をロックする
    }

    /**
     * Wakeロック獲得中かどうか取得
     * @return true:獲得中　false:未獲得状態
     */
    public boolean isHeld() {
        return mWakeLock != null && mWakeLock.isHeld();
    }

    /**
     * Wakeロックを獲得。<br>
     * 既に獲得ずみの場合はなにもしない。
     */
    public void acquire() {
        // This guard keeps the lock's count at one, so a single release balances any number of
        // acquire calls on this instance.
        if (!isHeld()) {
            if (mWakeLock != null) {
                // No timeout is given, so the lock stays held until release runs.
                mWakeLock.acquire();
                Log.i(TAG, "Wakelock did acquire.");
            }
        } else {
            Log.w(TAG, "Wakelock already held.");
        }
    }

    /**
     * Wakeロックを解除。<br>
     * 既にロックが解除されていた場合はなにもしない。
     */
    public void release() {
        // Releasing an unheld wake lock throws on Android, and this check avoids that.
        if (isHeld()) {
            if (mWakeLock != null) {
                mWakeLock.release();
                Log.i(TAG, "Wakelock did release.");
            }
        } else {
            Log.w(TAG, "Wakelock already released.");
        }
    }
}
