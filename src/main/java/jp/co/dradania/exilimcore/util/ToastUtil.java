package jp.co.dradania.exilimcore.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread: they are shown on the main looper.
 */
public class ToastUtil {

    /** Shows a string resource as a normal toast. */
    public static void show(final Context context, final int resId) {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows a developer-facing message, only in a debuggable build. */
    public static void debug(final Context context, final String message) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
