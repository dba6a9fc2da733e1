package jp.co.dradania.exilimcore.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * enableNetwork(id, true) disables every other saved AP. This one-shot receiver enables them all
 * again (WiFiUtil.enableAllAp) once the next network state change reports a connection. The
 * sticky state replayed at registration is the connection being left, so it is passed over.
 */
public class ReenableAllApsWhenNetworkStateChanged extends BroadcastReceiver {

    public static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new ReenableAllApsWhenNetworkStateChanged(),
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (isInitialStickyBroadcast() || info == null || !info.isConnected()) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(this);
        WiFiUtil.enableAllAp((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }
}
