/*
 * Polls the current Wi-Fi connection on a Timer thread and broadcasts an intent whenever the
 * connected network changes. onStartCommand reads the action string and the interval from the
 * intent, then starts the timer. The timer calls check with no initial delay and then once per
 * interval. check compares the current network name with the one it saw last and sends the action
 * with an EXTRA_IS_CONNECTED flag; the first check always sends. onDestroy cancels the timer and
 * clears the remembered name.
 */
package jp.co.dradania.exilimcore.networkstate.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimcore.util.WiFiUtil;

public class NetworkStateCheckerService extends Service {

    private static final String TAG = NetworkStateCheckerService.class.getSimpleName();

    public static final String EXTRA_ACTION_STRING = "ACTION_STRING";
    public static final String EXTRA_INTERVAL_MSECS = "INTERVAL_MSECS";
    public static final String EXTRA_IS_CONNECTED = "IS_CONNECTED";

    /**
     * Non-null while polling; start and stop use it to ignore repeated calls.
     */
    private Timer mTimer;
    /**
     * Last network name seen by check, or null when not connected.
     */
    private String mSSID;

    private String mAction;
    private long mInterval;
    /**
     * Forces a broadcast on the first check, so the receiver learns the initial state even when
     * nothing is connected.
     */
    private boolean mIsFirst = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mAction = intent.getStringExtra(EXTRA_ACTION_STRING);
        // Defaults to 1000 ms when the extra is missing.
        mInterval = intent.getLongExtra(EXTRA_INTERVAL_MSECS, 1000);
        Log.v(TAG, "Action: " + mAction + ", Interval: " + mInterval);

        // A second start command replaces mAction, which check reads on each run, but the running
        // timer keeps its old interval.
        start();

        return START_NOT_STICKY;
    }

    private void start() {

        if (mTimer == null) {
            Log.v(TAG, "start");
            try {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        check();
                    }
                }, 0, mInterval);
            } catch (Exception e) {
                Log.e(TAG, "Timer.schedule failed. " + e);
            }
        } else {
            Log.w(TAG, "Already started.");
        }
    }

    private void stop() {
        if (mTimer != null) {
            Log.v(TAG, "stop");
            mTimer.cancel();
            mTimer = null;
        } else {
            Log.w(TAG, "Already stopped.");
        }
        mSSID = null;
    }

    private void check() {
        String ssid = WiFiUtil.getNetworkConnected(getApplicationContext(), true);
        // Null-aware inequality: a change counts when one side is null and the other is not, or
        // when both are set and differ. For example, going from "a" to null broadcasts
        // IS_CONNECTED false.
        if ((ssid != null ? !ssid.equals(mSSID) : mSSID != null) || mIsFirst) {
            Log.v(TAG, "SSID changed from \"" + mSSID + "\" to \"" + ssid + "\"");
            mSSID = ssid;
            final Intent intent = new Intent(mAction);
            // True whenever a network name was returned.
            intent.putExtra(EXTRA_IS_CONNECTED, mSSID == null ? false : true);
            sendBroadcast(intent);
        }
        mIsFirst = false;
    }

}
