/*
 * Lets a caller follow Wi-Fi connection changes by pairing a broadcast receiver with
 * NetworkStateCheckerService. start registers the receiver for the given action, then starts the
 * service with that action and a 1000 ms polling interval. stop undoes both steps. The action
 * string links the two sides, because the service broadcasts its intents under it.
 */
package jp.co.dradania.exilimcore.networkstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.dradania.exilimcore.networkstate.service.NetworkStateCheckerService;

public class NetworkStateCheckerClient {

    private final Context mContext;
    private final String mAction;
    private final BroadcastReceiver mBroadcastReceiver;

    public NetworkStateCheckerClient(Context context, String filterString,
            BroadcastReceiver broadcastReceiver) {
        mContext = context;
        mAction = filterString;
        mBroadcastReceiver = broadcastReceiver;
    }

    public boolean start() {
        final IntentFilter intentFilter = new IntentFilter(mAction);
        // The receiver is registered before the service starts, so it is already listening when
        // the service's first check sends its broadcast.
        getContext().registerReceiver(mBroadcastReceiver, intentFilter);

        final Intent service = new Intent(getContext().getApplicationContext(),
                NetworkStateCheckerService.class);
        service.putExtra(NetworkStateCheckerService.EXTRA_ACTION_STRING, mAction);
        // Polling period in milliseconds, which the service uses as its Timer interval.
        service.putExtra(NetworkStateCheckerService.EXTRA_INTERVAL_MSECS, 1000L);
        getContext().startService(service);

        // Always true; failures surface as exceptions from the Android calls instead.
        return true;
    }

    public void stop() {
        // Android's unregisterReceiver throws if the receiver is not registered, so stop must
        // follow a start.
        getContext().unregisterReceiver(mBroadcastReceiver);
        getContext().stopService(
                new Intent(getContext().getApplicationContext(), NetworkStateCheckerService.class));
    }

    private Context getContext() {
        return mContext;
    }
}
