/*
 * Shows nearby Wi-Fi access points from a scan as text rows in a list. onCreate builds the
 * adapter, the WifiManager and a filter for scan-result broadcasts; onResume registers a receiver
 * and starts a scan, and onPause unregisters it, so results arrive only while the screen is in the
 * foreground. On each result the receiver checks coarse location permission first, then rebuilds
 * the list, shows a settings dialog or closes the activity.
 */
package jp.co.dradania.gzeye.ui.demo

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import jp.co.dradania.exilimcore.runtimepermission.AppCompatActivityWithPermissionUtil
import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil
import jp.co.dradania.gzeye.R

class ApListActivity : AppCompatActivityWithPermissionUtil() {

    companion object {
        /**
         * Log tag
         */
        private val TAG: String = ApListActivity::class.java.simpleName
    }

    /**
     * These fields are set in onCreate or onResume and later dereferenced with !!, so none may be
     * used before onCreate has run.
     */
    private var mApListAdapter: ArrayAdapter<String>? = null
    private var mWifiManager: WifiManager? = null
    private var mIntentFilter: IntentFilter? = null
    private var mWifiReceiver: WifiReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo_runtime_permission)
        val apList = findViewById<View>(R.id.apList) as ListView

        // Setting adapter to list view.
        mApListAdapter = ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1)
        // With notify-on-change on, each add and clear in updateScanResult refreshes the list view
        // immediately.
        mApListAdapter!!.setNotifyOnChange(true)
        apList.adapter = mApListAdapter

        // Setting WifiManager to get a scan result.
        mWifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Only scan-result broadcasts match this filter; the same filter is reused by every
        // registration in onResume.
        mIntentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    }

    override fun onResume() {
        super.onResume()

        // Register WifiReceiver to catch scan result.
        mWifiReceiver = WifiReceiver()
        // A new receiver is made on each resume, and onPause must unregister this same instance,
        // so the two calls stay paired.
        registerReceiver(mWifiReceiver, mIntentFilter)

        // Start Wi-Fi access point scan if Wi-Fi function is enabled.
        val wifiManager = mWifiManager!!
        // No scan is started when Wi-Fi is off or changing state, and the list then keeps whatever
        // it showed last.
        if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
            Log.i(TAG, "WiFi is enabled.")
            // A false result is only logged; the list changes only if a scan-result broadcast
            // still arrives.
            val scanStart = wifiManager.startScan()
            if (!scanStart) {
                Log.i(TAG, "WiFi scan start was failed.")
            }
        } else {
            Log.i(TAG, "WiFi is disabled.")
        }
    }

    /**
     * Update AP list from scan result.
     */
    private fun updateScanResult() {
        // Clearing first makes each broadcast replace the rows instead of appending duplicates of
        // earlier access points.
        mApListAdapter!!.clear()
        val wifiManager = mWifiManager!!
        val results = wifiManager.scanResults
        for (scanResult in results) {
            val ssid = scanResult.SSID
            val bssid = scanResult.BSSID
            val capabilities = scanResult.capabilities
            val level = scanResult.level
            val frequency = scanResult.frequency
            // Each row spans five lines; for example level -60 and frequency 2412 appear as level:
            // -60dBm and frequency: 2412MHz.
            val item =
                    "SSID: " + ssid + "\n" +
                            "BSSID: " + bssid + "\n" +
                            "capabilities: " + capabilities + "\n" +
                            "level: " + level + "dBm\n" +
                            "frequency: " + frequency + "MHz"
            mApListAdapter!!.add(item)
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mWifiReceiver)
    }

    /**
     * BroadcastReceiver to catch scan result.
     */
    internal inner class WifiReceiver : BroadcastReceiver() {
        /**
         * Any other action is logged and ignored; only a scan-result broadcast triggers the
         * permission check and list refresh.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i(TAG, "WifiReceiver receives the action : $action")
            if (action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                requestPermissionAndRun(Manifest.permission.ACCESS_COARSE_LOCATION,
                        object : PermissionUtil.PermissionRequestListener {
                            override fun onReceiveResult(
                                    results: MutableList<PermissionUtil.RequestedPermission>) {
                                // Success needs every requested permission to be already granted
                                // or granted now; any other outcome falls to the checks below.
                                if (results.all {
                                            it.result == PermissionUtil.RequestPermissionResult.ALREADY_GRANTED
                                                    || it.result == PermissionUtil.RequestPermissionResult.REQUESTED_AND_GRANTED
                                        }) {
                                    // Update user interface if permission is granted.
                                    updateScanResult()
                                } else if (results.any {
                                            // A NOT_REQUESTABLE result leads to the dialog
                                            // pointing at app settings; remaining failed outcomes
                                            // close the activity directly.
                                            it.result == PermissionUtil.RequestPermissionResult.NOT_REQUESTABLE
                                        }) {
                                    // Display dialog to ask permission if permission is not granted.
                                    AlertDialog.Builder(this@ApListActivity)
                                            .setTitle("パーミッションが取得できませんでした")
                                            .setMessage("本機能を利用するにはアプリ情報の「許可」からパーミッションを有効にする必要があります。")
                                            .setPositiveButton("アプリ情報") { _, _ ->
                                                Log.i(TAG, "Going to application details settings.")
                                                // The package URI opens this app's own details page
                                                // in system settings, where the permission can be
                                                // switched on.
                                                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.parse("package:$packageName"))
                                                // NEW_TASK starts settings as its own task; this
                                                // activity is not finished, so onResume scans again
                                                // when the user returns.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                startActivity(intent)
                                            }
                                            .setNegativeButton("キャンセル") { _, _ ->
                                                Log.i(TAG, "Cancel was clicked.")
                                                // Cancelling closes the screen, since the list
                                                // cannot be filled without the permission.
                                                finish()
                                            }
                                            .create()
                                            .show()
                                } else {
                                    // Quit this activity.
                                    finish()
                                }
                            }
                        })
            }
        }
    }
}
