package jp.co.dradania.exilimcore.util;

import android.util.Log;

public class ThreadUtil {
    private static final String TAG = ThreadUtil.class.getSimpleName();

    /**
     * 実質 Thread.sleep() の置き換え
     * 例外を捕捉し，sleep() 失敗時にはログを出し，戻り値で失敗を返す
     * @param millis ミリ秒でのsleep時間
     * @return false で失敗
     */
    @SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
    public static boolean sleep(long millis) {
        try {
            // An interrupt or a negative duration ends here and is reported only as false.
            Thread.sleep(millis);
        } catch (Exception e) {
            Log.e(TAG, "Thread.sleep() failed. " + e);
            return false;
        }
        return true;
    }

    /**
     * 実質 Thread.join() の置き換え
     * 例外を捕捉し，join() 失敗時にはログを出し，戻り値で失敗を返す
     * @param thread ジョイン対象のスレッド
     * @return false で失敗
     */
    @SuppressWarnings({"PMD.AvoidInstanceofChecksInCatchClause"})
    public static boolean join(Thread thread) {
        try {
            // A null thread or an interrupt while waiting is reported as false.
            thread.join();
        } catch (Exception e) {
            Log.e(TAG, "Thread.join() failed. " + e);
            return false;
        }
        return true;
    }

    /**
     * 渡されたThreadを開始し、終了するまで待つ
     * @param thread 実行してjoinするだけのスレッド
     * @return join結果
     */
    public static boolean startAndjoin(Thread thread) {
        // start() is outside the try, so a thread that was already started throws to the caller.
        thread.start();

        return join(thread);
    }
}
