/*
 * Builds the app-wide helpers once at startup, then turns Wi-Fi, service-discovery and Bluetooth
 * LE events into camera connections. Wi-Fi state reaches NetworkStateCheckerReceiver as a
 * broadcast: ConnectivityMonitor sends it on Lollipop and later, NetworkStateCheckerClient on
 * older systems. A connect report starts camera discovery, and a disconnect report stops it and
 * empties CameraListManager. A resolved service is added to CameraListManager, rebroadcast locally
 * and connected with the reserved appMode, and then discovery stops; a lost service is removed and
 * discovery restarts. A BLE connection request wakes the device and then, after a delay, either
 * switches Wi-Fi to the camera's network or connects to a known camera.
 */
package jp.co.dradania.gzeye.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import java.util.Date
import jp.co.dradania.exilimcore.ble.BleDevice
import jp.co.dradania.exilimcore.ble.BleScanClient
import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.ble.SavedPeripheralInfoManager
import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraConnectionManager
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.camera.params.CameraApiVersion
import jp.co.dradania.exilimcore.camera.params.CameraSeriesType
import jp.co.dradania.exilimcore.camera.params.ImagePushDestination
import jp.co.dradania.exilimcore.camera_detctor.CameraDetctor
import jp.co.dradania.exilimcore.externalapp.exilim_album.ExilimAlbum
import jp.co.dradania.exilimcore.externalapp.scene.Scene
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumApi
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumManager
import jp.co.dradania.exilimcore.externalapp.snapstory.SnapStory
import jp.co.dradania.exilimcore.geotag.GeoTagMgr
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.media.TranscodeManager
import jp.co.dradania.exilimcore.networkstate.NetworkStateCheckerClient
import jp.co.dradania.exilimcore.operationhistory.OperationHistoryMgr
import jp.co.dradania.exilimcore.powermanager.WakeLockManager
import jp.co.dradania.exilimcore.preferences.CamPreferences
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BleUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.LocationMonitor
import jp.co.dradania.exilimcore.util.LocationUpdater
import jp.co.dradania.exilimcore.util.NotificationUtil
import jp.co.dradania.exilimcore.util.ToastUtil
import jp.co.dradania.exilimcore.util.WiFiSwitchManager
import jp.co.dradania.exilimcore.util.WiFiUtil
import jp.co.dradania.gzeye.R

/**
 * onCreate registers this class with CameraConnectionManager, which asks it whether a camera is
 * accepted and whether that camera's date must be synced.
 */
class App : MultiDexApplication(), CameraConnectionManager.CameraConnectivity {

    /**
     * Stays null when the OS version or the hardware lacks BLE, and every BLE method below then
     * falls back to null, false or NOT_PAIRING.
     */
    private var mBluetoothLeClient: BluetoothLeClient? = null
    /**
     * Built only before Lollipop, while connectivityMonitor is built only on Lollipop and later,
     * so after onCreate exactly one of the two is non-null.
     */
    private var mNetworkStateCheckerClient: NetworkStateCheckerClient? = null
    private var connectivityMonitor: ConnectivityMonitor? = null
    /**
     * The last Wi-Fi state reported to NetworkStateCheckerReceiver; it starts false, so
     * delayedResumeOnMainActivity starts no discovery until a connected report has arrived.
     */
    private var mIsConnected = false
    private val isWiFiConnected: Boolean
        get() = mIsConnected
    /**
     * Goes from false to true on the first main-activity resume, and only willTerminate sets it
     * back to false.
     */
    private var mDidShowMainActivity = false
    /**
     * Registered once in onCreate and unregistered in willTerminate.
     */
    private var bleEventReceiver = BleEventReceiver()
    /**
     * Registered only while discovery runs, through startDetectCamera and stopDetectCamera.
     */
    private var cameraDetctorReceiver = CameraDetctorReceiver()

    /**
     * willTerminate resets this to false.
     */
    var didCheckPermissionForStorageAccessJustAfterStarting = false

    /**
     * The mode reserved for the next connection; startToConnect(CameraManager) uses it and resets
     * it to NONE, so a reservation covers only one connection.
     */
    private var appMode = AppMode.NONE

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, " ")
        Log.i(TAG, " ")
        Log.i(TAG, "onCreate")
        SharedPreferencesUtil.create(this)
        GoogleAnalyticsSender.initialize(this, R.xml.app_tracker)
        WiFiSwitchManager.create(this)
        // Both the OS version and the hardware must support BLE; otherwise no scan client or BLE
        // client is created.
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
            BleScanClient.create(this, "jp.co.dradania.gzeye")
            mBluetoothLeClient = BluetoothLeClient(this, "jp.co.dradania.gzeye", false)
        }
        NotificationUtil.create(this, R.mipmap.launcher_app, R.drawable.app_status_bar)
        // Set on every launch, whatever value was stored before.
        CamPreferences.IMAGE_PUSH_DESTINATION.set(ImagePushDestination.CAMERA_ROLL)
        CameraListManager.create(this)
        CameraConnectionManager.setConnectivity(this)
        // On Lollipop and later, the monitor starts here. Before Lollipop the client is only built
        // here and is started in delayedResumeOnMainActivity. Both send
        // ACTION_NETWORK_STATE_CHANGED to a NetworkStateCheckerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityMonitor = ConnectivityMonitor(this, ACTION_NETWORK_STATE_CHANGED, NetworkStateCheckerReceiver())
            connectivityMonitor?.start()
        } else {
            mNetworkStateCheckerClient = NetworkStateCheckerClient(this, ACTION_NETWORK_STATE_CHANGED,
                    NetworkStateCheckerReceiver())
        }
        // Discovery is set up for CAMERA_SERVICE_TYPE but does not run until a Wi-Fi connection is
        // reported.
        CameraDetctor.create(this, CAMERA_SERVICE_TYPE, "jp.co.dradania.gzeye", USE_BONJOUR)
        LocationMonitor.create(this)
        LocationUpdater.create(this)
        WakeLockManager.create(this)
        TranscodeManager.create(this, "jp.co.dradania.gzeye")
        // Passes GEO_TAG_LIST_COUNT_MAX, 10000, as the geo-tag list's maximum count.
        GeoTagMgr.create(this, GEO_TAG_LIST_COUNT_MAX)
        if (SceneAlbumApi.isAvailable())
            SceneAlbumManager.create(this)
        OperationHistoryMgr.create(this, 10)

        // Runs only after every helper above exists; the BLE call does nothing when BLE is
        // unsupported.
        mBluetoothLeClient?.onCreate()
        WiFiSwitchManager.instance()?.onCreate()
        ImagePushManager.configure(false, true)
        ImagePushManager.removeAll(this)

        // From here on, the BLE actions listed in BleEventReceiver.filter reach the handlers
        // below.
        bleEventReceiver.register(this)
        GoogleAnalyticsSender.logNotificationStatus(false)
    }

    /**
     * Android does not call onTerminate on production devices, so this teardown path depends on
     * willTerminate being called elsewhere.
     */
    override fun onTerminate() {
        Log.d(TAG, "onTerminate")
        willTerminate()
        super.onTerminate()
    }

    /**
     * The result depends only on the manager: a null manager gives false, and otherwise its
     * isGzCamera flag decides.
     */
    override fun check(inApiVersion: CameraApiVersion?,
                       inTYP: CameraSeriesType?,
                       inMDL: String?,
                       inCO: Int,
                       inCameraManager: CameraManager?): Boolean {
        return inCameraManager?.isGzCamera ?: false
    }

    /**
     * Every camera gets the same answer, taken from the DATE_SYNC app preference.
     */
    override fun needSyncDate(inApiVersion: CameraApiVersion?,
                              inTYP: CameraSeriesType?,
                              inMDL: String?,
                              inCO: Int,
                              inCameraManager: CameraManager?): Boolean {
        return AppPreferences.DATE_SYNC.get()
    }

    fun didShowMainActivity(): Boolean {
        return mDidShowMainActivity
    }

    fun onResumeOnMainActivity() {
        Log.d(TAG, "onResumeOnMainActivity: mDidShowMainActivity = $mDidShowMainActivity")
        if (!mDidShowMainActivity) {
            mDidShowMainActivity = true
        }
    }

    /**
     * The start call does nothing on Lollipop and later because the client is null there.
     * Discovery starts only if a connected state was already reported.
     */
    fun delayedResumeOnMainActivity() {
        mNetworkStateCheckerClient?.start()
        if (isWiFiConnected) {
            startDetectCamera()
        }
    }

    /**
     * Reverses the state that onCreate and the main activity set up: it ends discovery, stops
     * whichever network watcher exists and unregisters the BLE receiver.
     */
    fun willTerminate() {
        mDidShowMainActivity = false
        CameraDetctor.instance().onTerminate()
        mNetworkStateCheckerClient?.stop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityMonitor?.stop()
        }
        bleEventReceiver.unregister(this)
        didCheckPermissionForStorageAccessJustAfterStarting = false
    }

    /**
     * Records a "Paring" entry in the operation history whenever BLE delivers network credentials.
     */
    private fun onDidReceiveSsidAndPassword(ssid: String?, password: String) {
        OperationHistoryMgr.getInstance().addOperationHistory("Paring")
    }

    /**
     * Wakes the BLE device with a delay of 250. After 1000 ms on the main looper it holds a wake
     * lock and then either switches network or looks for a camera.
     */
    private fun onConnectionRequestByServer(address: String?, ssid: String?, password: String) {
        wakeupBleDevice(address, 250)
        HandlerUtil.postOnMainLooper(Runnable {
            WakeLockManager.getInstance().acquire()
            switchToApOrSearchCamera(ssid, password)
        }, 1000)
    }

    /**
     * On connect, discovery starts. On disconnect, any running connection sequence is cancelled,
     * the known cameras are dropped and discovery stops. Each change is then rebroadcast and
     * location updates restart on the main looper.
     */
    private fun onNetworkStateChange(isConnected: Boolean) {
        mIsConnected = isConnected

        Log.i(TAG, "Did change NetworkState: isWiFiConnected=$isWiFiConnected")
        if (isWiFiConnected) {
            startDetectCamera()
        } else {
            CameraListManager.instance().cancelCameraConnectionSequence()
            CameraListManager.instance().clear()
            stopDetectCamera()
        }
        broadcastNetworkStateChangd(isConnected)

        HandlerUtil.postOnMainLooper(Runnable {
           LocationUpdater.getInstance().reStart()
        })
    }

    /**
     * When the info cannot be built, nothing is broadcast or connected. In both cases discovery
     * stops, so one resolved camera ends the search until a service is lost or the network
     * changes.
     */
    private fun onServiceResolved(inServiceInfo: NsdServiceInfo, inAttributes: Map<String, String>) {
        val cameraAddressInfo = CameraAddressInfo.createFromNsdServiceInfo(inServiceInfo, inAttributes)
        Log.d(TAG, "Resolved: $cameraAddressInfo")
        if (cameraAddressInfo != null) {
            broadcastCameraAddressInfo(ACTION_CAMERA_RESOLVED, cameraAddressInfo)
            // The manager is added only if needed, and the lookup that follows returns the entry
            // for this address, whether it is new or already present.
            CameraListManager.instance().addCameraManagerIfNeed(cameraAddressInfo,
                    WiFiSwitchManager.instance().network,
                    ALBUM_NAME)
            startToConnect(CameraListManager.instance().findWithCameraAddressInfo(cameraAddressInfo))
        }
        stopDetectCamera()
    }

    /**
     * A broadcast goes out only if a manager with this service name was removed, but discovery
     * restarts every time.
     */
    private fun onServiceLost(inServiceInfo: NsdServiceInfo) {
        val cameraAddressInfo = CameraListManager.instance().removeCameraManagerIfNeed(inServiceInfo.serviceName)
        if (cameraAddressInfo != null)
            broadcastCameraAddressInfo(ACTION_CAMERA_LOST, cameraAddressInfo)
        startDetectCamera()
    }

    /**
     * Wraps the address in a one-item list and returns the first match, or null when the result is
     * null or empty.
     */
    fun cameraManagerFromAddress(inAddress: CameraAddressInfo): CameraManager? {
        return CameraListManager.instance().cameraManagerListFromCameraAddressList(listOf(inAddress))?.let {
            if (!it.isEmpty()) it[0] else null
        }
    }

    fun hasPairingCamera(): Boolean {
        mBluetoothLeClient?.let {
            if (it.hasPairingCamera())
                return true
        }
        return false
    }

    /**
     * Only the first BLE entries count. The first address must be CONNECTED, the camera list must
     * be non-empty, and the first display name must equal the current Wi-Fi SSID. For example,
     * with addresses [A, B] where only B is connected, the result is false.
     */
    fun isPairedCameraExists(): Boolean {
        getBleAddressList()?.let {
            it.firstOrNull()?.let { address ->
                if (getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED && !CameraListManager.instance().isEmpty) {
                    getBleDisplayNameList()?.let { nameList ->
                        nameList.firstOrNull()?.let { name ->
                            if (name == WiFiSwitchManager.instance().wifiSSID) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    fun getBleAddressList(): List<String>? {
        mBluetoothLeClient?.let {
            return it.addressList
        }
        return null
    }

    fun getBleDisplayNameList(): List<String>? {
        mBluetoothLeClient?.let {
            return it.displayNameList
        }
        return null
    }

    fun getBleDisplayPasswordFirst(): String? {
        mBluetoothLeClient?.let {
            return it.displayPasswordFirst
        }
        return null
    }

    /**
     * Updates the password of the first saved peripheral whose display name equals the current
     * SSID. Nothing changes when no name matches or WiFiSwitchManager is null.
     */
    fun updatePeripheralPassword(inPassword: String) {
        Log.i(TAG, "updatePassword()")
        WiFiSwitchManager.instance()?.let {
            var currentSSID = it.getWifiSSID()
            Log.v(TAG, "CurrentSSID=\"$currentSSID\"")
            val infos = SavedPeripheralInfoManager.getBleDeviceInfos()
            infos?.let {
                for (info in it) {
                    if (info.displayName == currentSSID) {
                        mBluetoothLeClient!!.updatePeripheralPassword(info.deviceAddress, inPassword)
                        break
                    }
                }
            }
        }
    }

    /**
     * Without BLE support, every address reports NOT_PAIRING.
     */
    fun getConnectionState(inAddress: String): BluetoothLeClient.ConnectionState {
        mBluetoothLeClient?.let {
            return it.getConnectionState(inAddress)
        }
        return BluetoothLeClient.ConnectionState.NOT_PAIRING
    }

    fun connectToBleDevice(inBleDevice: BleDevice?, inAddressForReplace: String?, inPairingMode: Boolean) {
        inBleDevice ?: return
        mBluetoothLeClient?.let {
            it.connectToBleDevice(inBleDevice, inAddressForReplace, inPairingMode)
        }
    }

    fun stopConnectToPeripheral(inAddress: String, inDeleteInfo: Boolean) {
        mBluetoothLeClient?.let {
            it.stopConnectToPeripheral(inAddress, inDeleteInfo)
        }
    }

    /**
     * Stops the connection and deletes the stored info. If no paired camera remains, it turns off
     * auto-sorting into the album and, when geo-tag embedding is on, stops location updates.
     */
    fun unpairg(inAddress:String?) {
        Log.i(TAG, "unpairWithCamera($inAddress)")
        inAddress?.let {
            stopConnectToPeripheral(it, true)
            if (!hasPairingCamera()) {
                SceneAlbumManager.Prefs.setAutoSortingToAlbum(false)
                if (AppPreferences.embedGeoTag)
                    LocationUpdater.getInstance().stop()
            }
        }
    }

    /**
     * The delay defaults to 100; onConnectionRequestByServer passes 250.
     */
    fun wakeupBleDevice(inAddress: String?, inDelay: Int = 100) {
        mBluetoothLeClient?.let {
            it.wakeupBleDevice(inAddress, inDelay)
        }
    }

    /**
     * The date defaults to the time of the call.
     */
    fun writeTimeInformation(inAddress: String?, inDate: Date = Date(), inDelay: Int = 100) {
        mBluetoothLeClient?.let {
            it.writeTimeInformation(inAddress, inDate, inDelay)
        }
    }

    private fun startDetectCamera() {
        CameraDetctor.instance().start();
        cameraDetctorReceiver.register(this)
    }

    private fun stopDetectCamera() {
        CameraDetctor.instance().stop()
        cameraDetctorReceiver.unregister(this)
    }

    /**
     * Unlike the two-argument startToConnect, this stores any mode without checking isValid.
     */
    fun reserverAppMode(mode: AppMode) {
        Log.v(TAG, "reserverAppMode(" + mode + ")")
        appMode = mode
    }

    /**
     * An invalid mode does nothing: no connection starts and the earlier reservation stays.
     */
    fun startToConnect(cameraManager: CameraManager?, appMode: AppMode) {
        Log.d(TAG, "startConnect($cameraManager, $appMode)")
        if (appMode.isValid) {
            this.appMode = appMode
            startToConnect(cameraManager)
        }
    }

    /**
     * Uses isInteractive from API 20 (KITKAT_WATCH) onward and isScreenOn on older versions.
     */
    fun isScreenOff(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            !powerManager.isInteractive
        } else {
            !powerManager.isScreenOn
        }
    }

    /**
     * When the requested SSID is the current one, the mode check is skipped. Otherwise a first
     * camera in LIVEVIEW or WEBSERVER makes the request be ignored with a debug toast.
     */
    private fun switchToApOrSearchCamera(ssid: String?, password: String?) {
        Log.d(TAG, "switchToApOrSearchCamera(" + ssid + ")")
        if (ssid != WiFiSwitchManager.instance().wifiSSID) {
            // A camera busy in live view or web server mode keeps the current network.
            val firstCameraManager = CameraListManager.instance().firstCameraManager()
            if (firstCameraManager != null && (firstCameraManager.appMode == AppMode.LIVEVIEW
                    || firstCameraManager.appMode == AppMode.WEBSERVER)) {
                ToastUtil.debug(this, "wakeup通知を無視しました。")
                return
            }
        }
        // Known cameras are dropped once a switch starts; when the new network reports connected,
        // onNetworkStateChange starts discovery again.
        if (switchToAp(ssid, password)) {
            CameraListManager.instance().clear()
        } else {
            // On the same network, discovery runs when no camera is known; otherwise the first
            // camera is connected unless it is already connected.
            if (CameraListManager.instance().isEmpty) {
                startDetectCamera()
            } else {
                val cameraManager = CameraListManager.instance().firstCameraManager()
                if (cameraManager != null) {
                    if (!cameraManager.isConnected) {
                        startToConnect(cameraManager)
                    } else {
                        Log.w(TAG, "CameraManager already exixst " + cameraManager)
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a switch was requested because the SSIDs differ. It returns false
     * when the SSID already matches or WiFiSwitchManager is null.
     */
    private fun switchToAp(inSSID: String?, inPassword: String?): Boolean {
        Log.d(TAG, "switchToAp: $inSSID")
        WiFiSwitchManager.instance()?.let {
            var currentSSID = it.wifiSSID
            Log.v(TAG, "CurrentSSID=\"$currentSSID\"")
            if (inSSID != currentSSID) {
                val wifiSwitchManager = WiFiSwitchManager.instance()
                wifiSwitchManager.switchToAp(inSSID, inPassword)
                return true
            } else
                Log.d(TAG, "Already in \"$currentSSID\"")
        }
        return false
    }

    /**
     * A null manager leaves the reservation in place; otherwise the reserved mode is used once and
     * reset to NONE.
     */
    private fun startToConnect(cameraManager: CameraManager?) {
        Log.d(TAG, "startConnect($cameraManager), appMode: $appMode")
        if (cameraManager != null) {
            cameraManager.startConnect(appMode)
            appMode = AppMode.NONE
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this process.
     */
    private fun broadcastCameraAddressInfo(inAction: String, inAddressInfo: CameraAddressInfo) {
        val intent = Intent(inAction)
        intent.putExtra(EXTRA_CAMERA_ADDRESS_INFO, inAddressInfo)
        sendLocalBroadcast(intent)
    }

    private fun broadcastNetworkStateChangd(isWiFiConnected: Boolean) {
        val intent = Intent(ACTION_NETWORK_STATE_CHANGED)
        intent.putExtra(EXTRA_IS_CONNECTED, isWiFiConnected)
        sendLocalBroadcast(intent)
    }

    private fun sendLocalBroadcast(inIntent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(inIntent)
    }

    /**
     * Sends each of the three BLE actions to its handler; any other action is only logged.
     */
    private inner class BleEventReceiver : BroadcastReceiverWithFilter() {
        override fun onReceive(inContext: Context, inIntent: Intent) {
            var action: String? = inIntent.action
            if (action == BluetoothLeClient.ACTION_DID_RECEIVE_SSID_AND_PASSWORD) {
                var ssid = inIntent.getStringExtra(BluetoothLeClient.EXTRA_SSID)
                var password = inIntent.getStringExtra(BluetoothLeClient.EXTRA_PASSWORD)
                onDidReceiveSsidAndPassword(ssid, password)
            } else {
                if (action == BluetoothLeClient.ACTION_CONNECTION_REQUEST_BY_SERVER) {
                    var address = inIntent.getStringExtra(BluetoothLeClient.EXTRA_ADDRESS)
                    var ssid = inIntent.getStringExtra(BluetoothLeClient.EXTRA_SSID)
                    var password = inIntent.getStringExtra(BluetoothLeClient.EXTRA_PASSWORD)
                    onConnectionRequestByServer(address, ssid, password)
                } else {
                    if (action == BluetoothLeClient.ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME) {
                        // When the extra is missing, the capture time is 0.
                        val value: Long = inIntent.getLongExtra(BluetoothLeClient.EXTRA_IMAGE_CAPTURE_TIME, 0)
                        didReceiveImageCaptureTime(value)
                    } else {
                        Log.w(TAG, "Unknown action=$action")
                    }
                }
            }
        }

        override fun filter() =
                filterWithActions(
                        BluetoothLeClient.ACTION_DID_RECEIVE_SSID_AND_PASSWORD,
                        BluetoothLeClient.ACTION_CONNECTION_REQUEST_BY_SERVER,
                        BluetoothLeClient.ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME)
    }

    /**
     * The network watchers get this receiver directly, with no filter; a missing extra counts as
     * disconnected.
     */
    private inner class NetworkStateCheckerReceiver : BroadcastReceiver() {
        override fun onReceive(inContext: Context, inIntent: Intent) {
            var action: String? = inIntent.action
            if (action == ACTION_NETWORK_STATE_CHANGED) {
                onNetworkStateChange(inIntent.getBooleanExtra(EXTRA_IS_CONNECTED, false))
            } else
                Log.w(TAG, "Unknown action=" + action)
        }
    }

    private inner class CameraDetctorReceiver : BroadcastReceiverWithFilter() {
        override fun onReceive(inContext: Context, inIntent: Intent) {
            var action: String? = inIntent.action
            var serviceInfo = inIntent.getParcelableExtra<NsdServiceInfo>(CameraDetctor.EXTRA_SERVICE_INFO)
            // When the detector sends no attribute extra, an empty map is used.
            var attributes: HashMap<String, String> = if (inIntent.hasExtra(CameraDetctor.EXTRA_ATTRIBUTE)) inIntent.getSerializableExtra(CameraDetctor.EXTRA_ATTRIBUTE) as HashMap<String, String>
            else HashMap<String, String>()
            when (action) {
                CameraDetctor.ACTION_SERVICE_RESOLVED -> {
                    this@App.onServiceResolved(serviceInfo, attributes)
                }
                CameraDetctor.ACTION_SERVICE_LOST -> {
                    this@App.onServiceLost(serviceInfo)
                }
                else -> Log.w(TAG, "Unknown action=" + action)
            }
        }

        override fun filter() =
                filterWithActions(
                        CameraDetctor.ACTION_SERVICE_RESOLVED,
                        CameraDetctor.ACTION_SERVICE_LOST)
    }

    /**
     * Sends one installed or not-installed event for each of three companion apps.
     */
    fun logOtherAppInstallStatus() {
        GoogleAnalyticsSender.sendGAAppInstalledEvent(getString(R.string.ga_event_action_exilim_album), ExilimAlbum.getInstance().isInstalled(this))
        GoogleAnalyticsSender.sendGAAppInstalledEvent(getString(R.string.ga_event_action_snap_story), SnapStory.getInstance().isInstalled(this))
        GoogleAnalyticsSender.sendGAAppInstalledEvent("Scene", Scene.getInstance().isInstalled(this))
    }

    /**
     * Shows an error alert when the Wi-Fi settings panel cannot be opened.
     */
    fun showWifiSetting(inActivity: FragmentActivity, inRequestCode: Int) {
        if (!WiFiUtil.showWifiSetting(inActivity, inRequestCode))
            AlertUtil.errorAlert(inActivity, R.string.can_not_show_wi_fi_setting_panel_from_this_application)
    }

    /**
     * Same as the activity version, but the alert appears on the fragment's activity.
     */
    fun showWifiSetting(inFragment: Fragment, inRequestCode: Int) {
        if (!WiFiUtil.showWifiSetting(inFragment, inRequestCode))
            AlertUtil.errorAlert(inFragment.activity, R.string.can_not_show_wi_fi_setting_panel_from_this_application)
    }

    /**
     * Pairs the capture time with the location known when the notification arrives. Nothing is
     * inserted when the location is invalid or GeoTagMgr has no instance.
     */
    private fun didReceiveImageCaptureTime(inValue: Long) {
        if(GeoTagMgr.getInstance() != null) {
            if(LocationUpdater.getInstance().isLocationValid)
                GeoTagMgr.getInstance().insert(inValue, LocationUpdater.getInstance().getLocation())
            else
                Log.w(TAG, "didReceiveImageCaptureTime($inValue): location is not valid.")
        }
    }

    companion object {
        private val TAG = App::class.java.simpleName
        const val USE_BONJOUR = true
        private const val CAMERA_SERVICE_TYPE = "_remote-view._tcp"
        /**
         * Passed to every camera manager added after a service resolves.
         */
        private const val ALBUM_NAME = "G‘z EYE"
        const val ACTION_CAMERA_RESOLVED = "CAMERA_RESOLVED"
        const val ACTION_CAMERA_LOST = "CAMERA_LOST"
        const val EXTRA_CAMERA_ADDRESS_INFO = "CAMERA_ADDRESS_INFO"
        private val GEO_TAG_LIST_COUNT_MAX = 10000
        /**
         * Used both for the reports from the network watchers and for the local rebroadcast to
         * other components.
         */
        const val ACTION_NETWORK_STATE_CHANGED = "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED"
        const val EXTRA_IS_CONNECTED = "IS_CONNECTED"

        /**
         * Throws ClassCastException if the application context is not an App.
         */
        fun instance(inContext: Context): App {
            return inContext.applicationContext as App
        }

        /**
         * Logs the screen event before the transcode manager shows the alert.
         */
        fun showConversionErrorAlert(inActivity: FragmentActivity, inPath: String, inError: Int) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_b01_10)
            TranscodeManager.showConversionErrorAlert(inActivity, inPath, inError)
        }
    }

}
