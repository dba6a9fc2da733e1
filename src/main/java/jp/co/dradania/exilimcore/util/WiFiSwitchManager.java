/*
 * Keeps process-wide Wi-Fi state: it scans for a requested access point and connects to it, tracks
 * the SSID of the current Wi-Fi link, and binds the process to a network reported by a network
 * callback. create() makes the single instance. onCreate() registers the network state receiver
 * and, from Lollipop on, requests a network whose callbacks call onAvailableNetwork and
 * onLostNetwork. onTerminate() unregisters the receivers and drops the instance. switchToAp
 * registers the scan receiver and starts a scan. Each updated result either connects and sends a
 * local ACTION_WIFI_AP_SCANNED broadcast, or starts another scan. mConnectedSSID is guarded by a
 * read-write lock and mNetwork by the instance monitor, because receivers and network callbacks
 * update them.
 */
package jp.co.dradania.exilimcore.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wi-Fi接続の切り替え
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.AvoidSynchronizedAtMethodLevel"})
public class WiFiSwitchManager {

    // Sent locally after a connect attempt. EXTRA_SSID holds the requested SSID and EXTRA_ERROR
    // holds the int result of connectAp.
    public static final String ACTION_WIFI_AP_SCANNED = "WIFI_AP_SCANNED";
    public static final String EXTRA_SSID = "SSID";
    public static final String EXTRA_ERROR = "ERROR";

    // connectedSSID() turns a connected SSID exactly equal to this string into null.
    private static final String UNDECODED_SSID = "0x";
    private static final String TAG = WiFiSwitchManager.class.getSimpleName();

    // create() makes an instance only when this is null, and onTerminate() resets it to null, so a
    // later create() builds a fresh instance.
    private static WiFiSwitchManager sInstance = null;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private final BroadcastReceiverWithFilter mWiFiScanReceiver;
    private final BroadcastReceiverWithFilter mNetworkStateChangedReceiver;
    // Set only when binding the process to a network succeeds and cleared on any loss; read
    // through the synchronized getter.
    private Network mNetwork;
    private ReentrantReadWriteLock mConnectedSSIDLock;
    private String mSSID;
    private String mPassword;
    // True while the scan receiver is registered. It keeps registering and unregistering paired
    // across switchToAp, scan results and onTerminate.
    private boolean mIsWiFiScanning;

    // An empty string means no Wi-Fi link is known. It is written only under the write lock, by
    // setWifiSSID and clrWifiSSID.
    private String mConnectedSSID = "";

    /**
     * シングルトンのインスタンスを未作成なら作成する
     * @param context システムサービスの取得に使うcontext
     */
    public static void create(Context context) {
        if (sInstance == null) {
            sInstance = new WiFiSwitchManager(context);
        }
    }

    public static WiFiSwitchManager instance() {
        return sInstance;
    }

    private Context getContext() {
        return mContext;
    }

    public synchronized Network getNetwork() {
        return mNetwork;
    }

    private synchronized void setNetwork(Network network) {
        mNetwork = network;
    }

    private WiFiSwitchManager(Context context) {
        mContext = context;
        mConnectedSSIDLock = new ReentrantReadWriteLock();
        // System services come from the application context rather than the passed context.
        mWifiManager =  (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWiFiScanReceiver = new WiFiScanReceiver();
        mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();
    }

    public void onCreate() {
        // Needs create() to have run first; instance() returns null before create() and after
        // onTerminate().
        mNetworkStateChangedReceiver.registerFormal(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkUtil.requestNetwork(getContext(), new RequestNetworkCallback());
        }
    }

    public void onTerminate() {
        mNetworkStateChangedReceiver.unregisterFormal(getContext());
        // The scan receiver is unregistered only while a scan is still running, so it is never
        // unregistered twice.
        if (mIsWiFiScanning) {
            mWiFiScanReceiver.unregisterFormal(getContext());
            mIsWiFiScanning = false;
        }
        sInstance = null;
    }

    /**
     * APへのWi-Fi接続切り替え指示
     * 指定のSSIDのAPをスキャンし、見つかれば接続する
     * @param SSID 接続先SSID
     * @param password 接続先パスワード
     */
    public void switchToAp(String SSID, String password) {
        // The stored SSID and password are replaced even while a scan runs, so the running scan
        // matches the newest SSID.
        mSSID = SSID;
        mPassword = password;

        if (!mIsWiFiScanning) {
            mIsWiFiScanning = true;
            Log.v(TAG, "Will start scan for SSID: \"" + SSID + "\"");
            WiFiUtil.waitWifiEnabled(mWifiManager);
            mWiFiScanReceiver.registerFormal(getContext());
            // If the scan is refused, the receiver is unregistered and the flag is reset so a
            // later call can try again.
            if (!mWifiManager.startScan()) {
                Log.w(TAG, "Failed to startScan (switchToAp)");
                mWiFiScanReceiver.unregisterFormal(getContext());
                mIsWiFiScanning = false;
            }
        } else {
            Log.w(TAG, "Scan started for SSID: \"" + SSID + "\"");
        }
    }

    public boolean deleteAp(String SSID) {
        return WiFiUtil.deleteAp(mWifiManager, SSID);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public String connectedSSID() {
        String SSID = getConnectedSSID();
        // A connected SSID of exactly "0x" is reported as null.
        if (SSID != null && SSID.equals(UNDECODED_SSID)) {
            SSID = null;
        }
        return SSID;
    }

    private String getConnectedSSID() {
        return WiFiUtil.getConnectedSSID(mConnectivityManager, mWifiManager);
    }

    private void onSupplicantStateChnaged(SupplicantState supplicantState) {
        // COMPLETED records the SSID and DISCONNECTED clears it; every other state leaves it
        // unchanged.
        if (supplicantState == SupplicantState.COMPLETED) {
            Log.v(TAG, "SUPPLICANT_STATE_CHANGED ---> Connected");
            setWifiSSID();
        } else if (supplicantState == SupplicantState.DISCONNECTED) {
            Log.v(TAG, "SUPPLICANT_STATE_CHANGED ---> Disconnected");
            clrWifiSSID();
        }
    }

    private void onNetworkStateChnaged(NetworkInfo networkInfo) {
        // Only Wi-Fi network info is handled. On connect, a new network callback is requested from
        // Lollipop on and the SSID is recorded.
        if (networkInfo.getTypeName().equals("WIFI")) {
            Log.v(TAG, "NETWORK_STATE_CHANGED: " + networkInfo.getDetailedState() + ", \"" + networkInfo.getExtraInfo() + "\"");
            if (networkInfo.isConnected()) {
                Log.d(TAG, "NETWORK_STATE_CHANGED --> Connected " + networkInfo );
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NetworkUtil.requestIfNetwork(getContext(), new RequestNetworkCallback());
                }
                setWifiSSID();
            }
        }
    }

    private void onScanResultsAvailable() {
        String scannedBSSID = null;
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        // The first result whose SSID equals the requested one supplies the BSSID. mSSID is set in
        // switchToAp before the receiver is registered.
        for (ScanResult scanResult : scanResults) {
            if (mSSID.equals(scanResult.SSID)) {
                scannedBSSID = scanResult.BSSID;
                break;
            }
        }

        if (scannedBSSID != null) {
            // Scanning stops only once the requested AP is found. The int result of connectAp goes
            // to listeners unchanged as EXTRA_ERROR.
            int ret = (new WiFiUtil(mWifiManager)).connectAp(scannedBSSID, mSSID, mPassword, 2, getContext());
            mWiFiScanReceiver.unregisterFormal(getContext());
            mIsWiFiScanning = false;

            Intent intent = new Intent(ACTION_WIFI_AP_SCANNED);
            intent.putExtra(EXTRA_SSID, mSSID);
            intent.putExtra(EXTRA_ERROR, ret);
            sendLocalBroadcast(intent);
        } else {
            // When the AP is not found, the receiver stays registered and another scan starts. If
            // that scan is refused, the receiver and flag stay set.
            if (!mWifiManager.startScan()) {
                Log.w(TAG, "Failed to startScan (onScanResultsAvailable)");
            }
        }
    }

    private void onAvailableNetwork(Network network) {
        Log.v(TAG, "onAvailableNetwork(" + network + ")");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The process is bound only when it is not already on this network: M and later use
            // bindProcessToNetwork, and Lollipop up to M uses the static setProcessDefaultNetwork.
            // mNetwork changes only on success, and stays unchanged when the process is already
            // bound to this network.
            Network defNwk = ConnectivityManager.getProcessDefaultNetwork();
            if (defNwk == null || !defNwk.equals(network)) {
                boolean succeeded = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    succeeded = mConnectivityManager.bindProcessToNetwork(network);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    succeeded = ConnectivityManager.setProcessDefaultNetwork(network);
                }
                if (succeeded) {
                    setNetwork(network);
                    Log.d(TAG, "Success setProcessDefaultNetwork(" + network + ")");
                } else {
                    Log.w(TAG, "Fail setProcessDefaultNetwork(" + network + ")");
                }
            }
        }
    }

    private void onLostNetwork(Network network) {
        Log.v(TAG, "onLostNetwork(" + network + ")");
        // Any lost network clears mNetwork, even one that differs from the stored network.
        setNetwork(null);
    }

    private void clrWifiSSID() {
        ReentrantReadWriteLock.WriteLock writeLock = mConnectedSSIDLock.writeLock();
        try {
            writeLock.lock();
            mConnectedSSID = "";
            Log.i(TAG, "[SSID] Clear");
        } finally {
            writeLock.unlock();
        }
    }

    private void setWifiSSID() {
        // The SSID is fetched outside the lock; a null result keeps the previous value instead of
        // clearing it.
        String ssid = getConnectedSSID();
        if (ssid != null) {
            ReentrantReadWriteLock.WriteLock writeLock = mConnectedSSIDLock.writeLock();
            try {
                writeLock.lock();
                mConnectedSSID = ssid;
                Log.i(TAG, "[SSID] Set=\"" + ssid + "\"");
            } finally {
                writeLock.unlock();
            }
        } else {
            Log.v(TAG, "[SSID] sill null..");
        }
    }

    // Returns the cached SSID, or "" when none is known. connectedSSID() instead asks WiFiUtil
    // each time.
    public String getWifiSSID() {
        String ssid;
        ReentrantReadWriteLock.ReadLock readLock = mConnectedSSIDLock.readLock();
        try {
            readLock.lock();
            ssid = mConnectedSSID;
        } finally {
            readLock.unlock();
        }
        return ssid;
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * ネットワーク接続状態変化の受信機
     */
    private class NetworkStateChangedReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The action string is mapped to a char, and the second switch dispatches on it;
            // anything else falls to the logged default.
            char actionType = 'X';
            //noinspection EnhancedSwitchMigration
            switch (action) {
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    actionType = 'S';
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    actionType = 'N';
                    break;
            }

            switch (actionType) {
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;

                case 'S':
                    // Intents missing the extra are ignored.
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    if (supplicantState != null) {
                        onSupplicantStateChnaged(supplicantState);
                    }
                    break;

                case 'N':
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        onNetworkStateChnaged(networkInfo);
                    }
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            // The filter covers both actions that onReceive dispatches.
            return filterWithActions(
                    WifiManager.SUPPLICANT_STATE_CHANGED_ACTION,
                    WifiManager.NETWORK_STATE_CHANGED_ACTION
            );
        }
    }

    /**
     * WiFiスキャンの結果受信機
     */
    private class WiFiScanReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                boolean ok = true;
                // From M on, only scans that report updated results go on. A scan without updated
                // results starts no new scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ok = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                }
                if (ok) {
                    onScanResultsAvailable();
                }
            }
        }

        @Override
        public IntentFilter filter() {
            return new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }
    }

    /**
     * リクエストネットワーク通知受信機
     */
    private class RequestNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            onAvailableNetwork(network);
        }

        @Override
        public void onLost(Network network) {
            onLostNetwork(network);
            super.onLost(network);
        }
    }
}
