/*
 * Broadcast receiver base that carries its own IntentFilter, supplied by the subclass through
 * filter(). It registers itself either with the app-local LocalBroadcastManager or with the
 * Context for system-wide broadcasts.
 */
package jp.co.dradania.exilimcore.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BroadcastReceiverWithFilter extends BroadcastReceiver {

    public abstract IntentFilter filter();

    /**
     * Helper for filter() implementations that builds a filter matching any of the given actions.
     */
    public IntentFilter filterWithActions(String... strings) {
        IntentFilter f = new IntentFilter();
        for (String string:strings) {
            f.addAction(string);
        }
        return f;
    }

    /**
     * register this receiver.
     */
    public void register(Context c) {
        LocalBroadcastManager.getInstance(c).registerReceiver(this, filter());
    }

    /**
     * unregister this receiver.
     */
    public void unregister(Context c) {
        // Must pair with register. A receiver registered through registerFormal is removed with
        // unregisterFormal instead.
        LocalBroadcastManager.getInstance(c).unregisterReceiver(this);
    }


    /**
     * register this receiver. SystemReceiver
     */
    public void registerFormal(Context c) {
        c.registerReceiver(this, filter());
    }

    /**
     * unregister this receiver. SystemReceiver
     */
    public void unregisterFormal(Context c) {
        c.unregisterReceiver(this);
    }
}
