/*
 * Wraps the Android Wi-Fi and connectivity services to read the current SSID, open the Wi-Fi
 * settings screen, and add, update, prioritize, connect to or remove saved access point
 * configurations. Instance methods work through the WifiManager passed to the constructor, while
 * the static helpers take a manager or Context as an argument. connectAp finds a saved
 * configuration by quoted SSID or adds one, raises its priority above all others, saves it and
 * enables it exclusively, then falls back to a plain exclusive enable if any step fails.
 * ReenableAllApsWhenNetworkStateChanged is scheduled before every exclusive enable. SSIDs are
 * compared in quoted form through convertToQuotedString and returned with the quotes stripped.
 */
package jp.co.dradania.exilimcore.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WiFiUtil {
    static final String TAG = WiFiUtil.class.getSimpleName();

    /**
     * Values for the security argument of connectAp, matched in createWifiConfiguration; any other
     * value leaves every allowed set of the new configuration empty.
     */
    private static final int SECURITY_NONE = 0;

    private static final int SECURITY_WEP = 1;

    static final int SECURITY_WPA = 2;

    /**
     * Ceiling for a saved priority: once the highest priority plus one reaches it, connectAp
     * renumbers all saved priorities from 0 instead of going higher.
     */
    private static final int MAX_PRIORITY = 999999;

    private WifiManager mWifiManager;

    /**
     * Every instance method calls this manager directly, and none of them checks it for null.
     */
    WiFiUtil(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    /**
     * Requests Wi-Fi on at most once, then polls the state every 100 ms. It returns once the state
     * reads WIFI_STATE_ENABLED, or at once when the request is refused (apps can't turn Wi-Fi on
     * from Android 10).
     */
    static void waitWifiEnabled( WifiManager manager ) {
        // Records that setWifiEnabled(true) was already accepted, so later passes only poll the
        // state instead of asking again.
        boolean enabled = false;
        while ( true ) {
            int state = manager.getWifiState();
            if( state == WifiManager.WIFI_STATE_ENABLED )
                break;

            if ( ! enabled ) {
                if ( ! manager.setWifiEnabled(true) )
                    break;
                enabled = true;
            }
            ThreadUtil.sleep(100);
        }
    }

    /**
     * Show settings screen for Wi-Fi.
     * @param activity
     * @param requestCode
     * @return true : success, false : failure
     */
    public static boolean showWifiSetting(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The lookup runs first because startActivityForResult throws ActivityNotFoundException
        // when nothing handles the intent; returning false lets the caller choose another path.
        if (PackageInfoUtil.isFoundActivity(activity, intent)) {
            activity.startActivityForResult(intent, requestCode);
            return true;
        }else {
            return false;
        }
    }
    /**
     * Show settings screen for Wi-Fi.
     * @param frag
     * @param requestCode
     * @return true: success, false: failure
     */
    public static boolean showWifiSetting(Fragment frag, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The handler lookup uses the host activity, but the result goes to this fragment's
        // onActivityResult under requestCode.
        if (PackageInfoUtil.isFoundActivity(frag.getActivity(), intent)) {
            frag.startActivityForResult(intent, requestCode);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns the current Wi-Fi SSID without quotes, or null when either manager is null, Wi-Fi is
     * off or there is no connection info. An active network that is missing or disconnected is
     * only logged here and does not stop the lookup, unlike in getNetworkConnected.
     */
    static String getConnectedSSID(ConnectivityManager connectivityManager, WifiManager wifiMgr) {
        if ( connectivityManager == null ) {
            Log.w(TAG, "[SSID] Cannot get ConnectivityManager");
            return null;
        }

        NetworkInfo info = NetworkUtil.getActiveNetworkInfo(connectivityManager);
        if ( info == null || info.isConnected() == false) {
            Log.d(TAG, "[SSID] NetworkInfo is invalid. info=" + info);
        }

        if (wifiMgr == null || ! wifiMgr.isWifiEnabled() ) {
            Log.w(TAG, "[SSID] WifiManager is invalid");
            return null;
        }

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if ( wifiInfo == null ) {
            Log.d(TAG, "[SSID] WifiInfo is invalid");
            return null;
        }

        // All double quotes are removed, including any that are part of the network name itself.
        String ssid = wifiInfo.getSSID();
        if ( ssid == null ) {
            return ssid;
        }else {
            // "\"qalaTest\"" => "qalaTest"
            return ssid.replace("\"", "");
        }
    }

    /**
     * Gets SSID of AP if Wi-Fi or mobile-network/GWN is connected.
     * @param context Context for using a system service.
     * @param wifiOnly true to only wifi, false mobile/gwn is permitted.
     * @return When connected, the SSID of that network. null if not connected.
     */
    public static String getNetworkConnected(Context context, Boolean wifiOnly) {

        // wifiManager may be null, and isWifiEnabled is then false, so a wifiOnly request returns
        // null at once.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnabled = ( wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED );
        // wifiOnly is a boxed Boolean and is unboxed here, so passing null throws a
        // NullPointerException.
        if ( wifiOnly && !isWifiEnabled ) {
            Log.d(TAG , "isWifiEnabled = " + isWifiEnabled);
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( connectivityManager == null ) {
            Log.d(TAG , "connectivityManager is null");
            return null;
        }

        NetworkInfo info = NetworkUtil.getActiveNetworkInfo(connectivityManager);
        if ( info == null ) {
            return null;
        }else if ( ! info.isConnected() ) {
            Log.d(TAG , "NetworkInfo.isConnected is false");
            return null;
        }else if ( wifiOnly && ! info.getTypeName().equals("WIFI") ) {
            if ( Build.VERSION.SDK_INT >= 21 ) {
                // 未接続か、wifi以外でアクティブな場合。
                info = null;
                Network[] networks = connectivityManager.getAllNetworks();
                if ( networks != null ) {
                    for ( Network nw : networks ) {
                        NetworkInfo nwi = connectivityManager.getNetworkInfo(nw);
                        Log.i(TAG, "NetworkInfo: " + nwi);
                        if ( nwi != null && nwi.getTypeName().equals("WIFI") ) {
                            info = nwi;
                            break;
                        }
                    }
                }
                if ( info == null ) {
                    Log.w(TAG , "Not found wifi-NetworkInfo(s)");
                    return null;
                }
                if ( ! info.isConnected() ) {
                    Log.w(TAG , "NetworkInfo(s).isConnected == false");
                    return null;
                }
            }else {
                Log.w(TAG , "Not wifi NetworkInfo: " + info);
                return null;
            }
        }

        // The SSID always comes from WifiManager, whichever network passed the checks above. With
        // wifiOnly false and a connected mobile network, the result is whatever getConnectionInfo
        // reports.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if ( wifiInfo == null ) {
            Log.d(TAG , "WifiInfo is null");
            return null;
        }

        String ssid = wifiInfo.getSSID();
        if ( ssid == null ) {
            return ssid;
        }else {
            // "\"qalaTest\"" => "qalaTest"
            return ssid.replace("\"", "");
        }
    }

    /**
     *  Connect to the specified access point, adding a configuration if none is saved.
     * @param ssid SSID of the access point for connect
     * @return Status code
     *              0: success,
     *              1: configuration not found,
     *              2: fail to enableNetwork(true).
     */
    int connectAp(String bssid, String ssid, String pass, int security, Context context) {
        Log.v(TAG , "Enter connectAp(\"" + ssid + "\")");

        // A configuration whose networkId is INVALID_NETWORK_ID is kept and only logged. It is not
        // added again, and it skips the priority step below.
        WifiConfiguration config = findWifiConfiguration(ssid);

        if ( config == null  ) {
            config = addWifiConfiguration(bssid, ssid, pass, security);
        }else if ( config.networkId != WifiConfiguration.INVALID_NETWORK_ID ) {
            Log.v(TAG , "Did find configuration: " + config.SSID + ", priority=" + config.priority);
        }else {
            Log.w(TAG , "Did find configuration (but description is "
                    + WifiConfiguration.INVALID_NETWORK_ID
                    + "): " + config.SSID + ", priority=" + config.priority);
        }

        // The main path sets codes 3, 4, 6, 7, 8 or 9 on failure. Those codes appear only in the
        // logs, because the fallback below replaces them with 0, 2 or 1 before returning.
        int error = 1; // Unknown

        boolean suc = false;

        if ( config != null && config.networkId != WifiConfiguration.INVALID_NETWORK_ID ) {
            // Example: with a highest saved priority of 41 this gives 42. If the result reaches
            // 999999, shiftPriorityAndSave renumbers n configurations to 0..n-1 and returns n,
            // which is one above the new maximum.
            int priority = getMaxPriority() + 1;

            if ( priority >= MAX_PRIORITY ) {
                priority = shiftPriorityAndSave();
                // The configuration is read again after the renumbering, so the updateNetwork
                // below starts from the newly saved values rather than the old object.
                config = findWifiConfiguration(ssid);
            }
            if ( config != null ) {
                config.priority = priority;
            }

            // updateNetwork returns -1 on failure; otherwise it returns the network id used by the
            // non-exclusive enable.
            int net = mWifiManager.updateNetwork(config);
            if ( net != -1 ) {
                if ( mWifiManager.enableNetwork(net, false) ) {
                    // The save persists the new priority before the exclusive enable below. The
                    // configuration is then looked up again so its saved networkId is the one
                    // enabled.
                    if ( mWifiManager.saveConfiguration() ) {
                        config = findWifiConfiguration(ssid);
                        if ( config != null ) {
                            // This is scheduled before enableNetwork with attemptConnect true,
                            // because that call disables every other saved network.
                            ReenableAllApsWhenNetworkStateChanged.schedule(context);

                            if ( mWifiManager.enableNetwork(config.networkId, true) ) {
                                // reassociate makes the device reconnect even when it is already
                                // associated, so the raised priority and the exclusive enable take
                                // effect at once.
                                if ( mWifiManager.reassociate() ) {
                                    suc = true;
                                    error = 0;
                                }else {
                                    Log.e(TAG , "Fail to WifiManager::reassociate()");
                                    error = 9;
                                }
                            }else {
                                Log.e(TAG , "Fail to WifiManager::enableNetwork(true)");
                                error = 8;
                            }
                        }else {
                            Log.e(TAG , "Fail to find configuration: after enableNetwork,saveConfiguration.");
                            error = 7;
                        }
                    }else {
                        Log.e(TAG , "Fail to WifiManager::saveConfiguration()");
                        error = 6;
                    }
                }else {
                    Log.e(TAG , "Fail to WifiManager::enableNetwork(false)");
                    error = 4;
                }
            }else {
                Log.w(TAG , "Fail to WifiManager::updateNetwork() for set priority");
                error = 3;
            }
        }

        // The fallback runs when the configuration was invalid or any step above failed. It
        // retries only the exclusive enable, without changing priority or calling reassociate.
        if ( ! suc ) {
            config = findWifiConfiguration(ssid);
            if ( config != null ) {
                ReenableAllApsWhenNetworkStateChanged.schedule(context);

                if ( mWifiManager.enableNetwork(config.networkId, true) ) {
                    error = 0;
                    Log.d(TAG , "WifiManager::enableNetwork(true) succeeded (Plan-B)");
                }else {
                    error = 2;
                    Log.e(TAG , "Fail to WifiManager::enableNetwork(true) (Plan-B)");
                }
            }else {
                error = 1;
                Log.e(TAG , "Fail to find configuration: (Plan-B)");
            }
        }

        Log.v(TAG , "Exit connectAp(\"" + ssid + "\"), error=" + error);
        return error;
    }

    /**
     * Replaces the pre-shared key of an already saved configuration. It then reconnects through
     * the same update, save, exclusive enable and reassociate sequence as connectAp. Nothing is
     * added when the SSID is not saved, and every failure is only logged.
     */
    public void updateAp(String ssid, String pass, Context context) {
        Log.v(TAG , "Enter updateAp(\"" + ssid + "\")");
        WifiConfiguration config = findWifiConfiguration(ssid);
        if ( config != null ) {
            if ( config.networkId != WifiConfiguration.INVALID_NETWORK_ID ) {
                // An empty or null pass becomes an empty string, not a pair of quotes.
                config.preSharedKey = convertToQuotedString(pass);
                int net = mWifiManager.updateNetwork(config);
                if ( net != -1 ) {
                    if ( mWifiManager.enableNetwork(net, false) ) {
                        if ( mWifiManager.saveConfiguration() ) {
                            config = findWifiConfiguration(ssid);
                            if ( config != null ) {
                                ReenableAllApsWhenNetworkStateChanged.schedule(context);

                                if ( mWifiManager.enableNetwork(config.networkId, true) ) {
                                    if ( ! mWifiManager.reassociate() ) {
                                        Log.e(TAG , "Fail to WifiManager::reassociate()");
                                    }
                                }else {
                                    Log.e(TAG , "Fail to WifiManager::enableNetwork(true)");
                                }
                            }else {
                                Log.e(TAG , "Fail to find configuration: \"" + ssid + "\" after enableNetwork,saveConfiguration.");
                            }
                        }else {
                            Log.e(TAG , "Fail to WifiManager::saveConfiguration()");
                        }
                    }else {
                        Log.e(TAG , "Fail to WifiManager::enableNetwork(false)");
                    }
                }else {
                    Log.w(TAG , "Fail to WifiManager::updateNetwork() for set preSharedKey");
                }
            }else {
                Log.w(TAG , "Did find configuration (but description is "
                        + WifiConfiguration.INVALID_NETWORK_ID
                        + "): " + config.SSID + ", priority=" + config.priority);
            }
        }else {
            Log.v(TAG , "Configuration not found for \"" + ssid + "\"");
        }

        Log.v(TAG , "Exit updateAp(\"" + ssid + "\")");
    }

    /**
     * Removes the first saved configuration whose SSID matches in quoted form. Returns true only
     * when both the removal and the save succeed.
     */
    public static boolean deleteAp(WifiManager mWifiManager, String ssid) {
        List<WifiConfiguration> netlist = mWifiManager.getConfiguredNetworks();

        if ( netlist == null )
            return false;

        for ( WifiConfiguration config : netlist ) {
            if ( config.SSID != null && config.SSID.equals(convertToQuotedString(ssid)) ) {
                if ( mWifiManager.removeNetwork(config.networkId) ) {
                    if ( mWifiManager.saveConfiguration() ) {
                        return true;
                    }else {
                        Log.e(TAG , "Fail to WifiManager::saveConfiguration() after removeNetwork.");
                    }
                }else {
                    Log.e(TAG , "Fail to removeNetwork");
                }
                // Only the first match is tried, so a failed removal is not retried on a later
                // duplicate entry with the same SSID.
                break;
            }
        }

        return false;
    }

    /**
     * Enables every saved network without the exclusive flag, which lifts the disabling left by
     * enableNetwork with attemptConnect true. It then asks the manager to reconnect even when the
     * list is null.
     */
    public static void enableAllAp(WifiManager mWifiManager) {

        List<WifiConfiguration> netlist = mWifiManager.getConfiguredNetworks();

        if ( netlist != null ) {
            for ( WifiConfiguration config : netlist ) {
                mWifiManager.enableNetwork(config.networkId, false);
            }
        }

        mWifiManager.reconnect();
    }

    /* Implimentation stuffs from here */

    private WifiConfiguration addWifiConfiguration(String bssid, String ssid, String pass, int auth) {
        // On success this returns the configuration read back after saving. If addNetwork or the
        // save fails, it returns the local unsaved object, and connectAp then depends on its
        // networkId check and its own fallback lookup. A failed read-back returns null.
        WifiConfiguration config = createWifiConfiguration(bssid, ssid, pass, auth);

        int net = mWifiManager.addNetwork(config);
        if ( net == WifiConfiguration.INVALID_NETWORK_ID ) {
            Log.e(TAG , "Fail to addNetwork");
        }else {
            Log.d(TAG , "Did addNetwork: " + config.SSID);
            if ( mWifiManager.saveConfiguration() ) {
                config = findWifiConfiguration(ssid);
                if ( config == null ) {
                    Log.e(TAG , "Fail to find configuration: \""
                            + ssid + "\" after saveConfiguration.");
                }
            }else {
                Log.e(TAG , "Fail to WifiManager::saveConfiguration() after addNetwork.");
            }
        }

        return config;
    }

    /**
     * Linear search where the first match wins. Example: "Cam" is quoted to "\"Cam\"" before
     * comparing with the stored SSID. A null list or no match gives null.
     */
    private WifiConfiguration findWifiConfiguration(String ssid) {
        List<WifiConfiguration> netlist = mWifiManager.getConfiguredNetworks();

        if ( netlist != null ) {
            for ( WifiConfiguration config : netlist ) {
                if ( config.SSID != null && config.SSID.equals(convertToQuotedString(ssid)) ) {
                    return config;
                }
            }
        }

        return null;
    }

    /**
     * Starts at 0, so with no saved networks, or only zero or negative priorities, the result is
     * 0.
     */
    private int getMaxPriority() {
        int max = 0;
        List<WifiConfiguration> netlist = mWifiManager.getConfiguredNetworks();
        for ( WifiConfiguration config : netlist ) {
            if ( config.priority > max ) {
                max = config.priority;
            }
        }

        return max;
    }

    /**
     * Sorts by ascending priority and assigns 0..n-1, keeping the relative order. Example:
     * priorities 5, 999999 and 12 become 0, 2 and 1, and 3 is returned. Each configuration is
     * updated one by one and then saved once at the end.
     */
    private int shiftPriorityAndSave() {
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();

        sortByPriority(list);

        int count = list.size();
        for ( int i = 0; i < count; i++ ) {
            WifiConfiguration config = list.get(i);
            config.priority = i;
            mWifiManager.updateNetwork(config);
        }

        mWifiManager.saveConfiguration();

        return count;
    }

    private void sortByPriority(List<WifiConfiguration> configurations) {
        // Ascending by priority, so the lowest priority gets index 0 in shiftPriorityAndSave.
        Collections.sort(configurations, (lhs, rhs) -> lhs.priority - rhs.priority);
    }

    /**
     * BSSID is stored as given and may be null. SSID, WEP key and pre-shared key are quoted, so
     * each is treated as a text value.
     */
    private WifiConfiguration createWifiConfiguration(String bssid, String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();

        config.SSID = convertToQuotedString(ssid);
        config.BSSID = bssid;

        config.status = WifiConfiguration.Status.ENABLED;

        if ( type == SECURITY_NONE ) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ( type == SECURITY_WEP ) {
            // WEP uses key slot 0 for transmit, with no key management, and allows both 40-bit and
            // 104-bit group ciphers.
            config.wepKeys[0] = convertToQuotedString(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else if ( type == SECURITY_WPA ) {
            // WPA accepts both WPA and RSN (WPA2) with TKIP or CCMP pairwise ciphers, so either
            // kind of access point matches.
            config.preSharedKey = convertToQuotedString(password);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }

        return config;
    }

    /**
     * Null or empty input gives an empty string. Otherwise the input is wrapped in double quotes
     * unless it already starts and ends with one. Example: Cam becomes "Cam", and "Cam" stays
     * unchanged.
     */
    private static String convertToQuotedString(String string)  {
        if ( TextUtils.isEmpty(string)  ) {
            return "";
        }

        final int lastPos = string.length() - 1;
        // lastPos > 0 requires at least two characters, so a lone double quote is wrapped,
        // producing three quotes.
        if ( lastPos > 0
                && (string.charAt(0) == '"' && string.charAt(lastPos) == '"')
                ) {
            return string;
        }

        return "\"" + string + "\"";
    }
}
