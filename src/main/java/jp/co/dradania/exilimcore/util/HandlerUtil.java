/*
 * Posts runnables to the main thread's looper. A delay of zero or less posts at once; a positive
 * delay posts after that many milliseconds. The two public signatures differ only in argument
 * order, and each call creates a fresh Handler.
 */
package jp.co.dradania.exilimcore.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

    public static void postOnMainLooper(Runnable r) {
        postOnMainLooper(r, 0);
    }

    public static void postOnMainLooper(Runnable r, long delayInMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (delayInMillis > 0) {
            handler.postDelayed(r, delayInMillis);
        } else {
            handler.post(r);
        }
    }

    public static void postToMainLooper(long delayInMillis, Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (delayInMillis > 0) {
            handler.postDelayed(r, delayInMillis);
        } else {
            handler.post(r);
        }
    }
}
