/*
 * Checks how the app behaves in the background over Bluetooth LE once a camera is registered. Each
 * test starts with registered: it launches past the terms, runs the scan service, registers a
 * CameraGatt from the list and marks it paired. The test then drops the link, sends connection
 * requests, or feeds in Wi-Fi, NSD and location data, and checks what the app does. Wi-Fi state
 * reaches the app only through shadowed system services plus broadcasts. For that reason
 * onCameraNetwork sets the services first, then broadcasts, then waits for WiFiSwitchManager to
 * report the SSID.
 */
package jp.co.dradania.gzeye.pairing

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.platform.app.InstrumentationRegistry
import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.ble.SavedPeripheralInfoManager
import jp.co.dradania.exilimcore.geotag.GeoTagMgr
import jp.co.dradania.exilimcore.util.WiFiSwitchManager
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.standin.CameraGatt
import jp.co.dradania.standin.CameraGattShadow
import jp.co.dradania.standin.StandInCamera
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/** Bluetooth LE in the background with a registered camera (the stand-in's BLE side). */
@RunWith(BleTestRunner::class)
@Config(shadows = [CameraGattShadow::class], qualifiers = "w480dp-h2000dp")
class BleBackgroundTest {
    private val phone = Phone()
    /**
     * The shadow of this manager holds the scan results and the networks the app enabled.
     */
    private val wifi = phone.app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @After
    fun tearDown() {
        phone.camera.stop()
    }

    @Test
    fun connectionRequestWakesTheCameraAndSwitchesTheWiFiToItsSavedNetwork() {
        val (_, camera) = registered("00:11:22:33:18:01")
        // No wake lock is held before the request, so the later assertion shows the switch
        // acquired one.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The phone is on its home Wi-Fi, the network state that Android keeps sticky.
        phone.nameNetworks()
        // The broadcast is sticky, so a receiver registered later still gets the current network
        // state.
        phone.app.sendStickyBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiConnected()))

        assertTrue(camera.requestConnection())
        phone.waitUntil { camera.getWrites(CameraGatt.CONNECTION_REQUEST_BY_CLIENT).isNotEmpty() }
        // The app answers the camera's request by writing the single byte 1.
        assertArrayEquals(byteArrayOf(1), camera.getWrites(CameraGatt.CONNECTION_REQUEST_BY_CLIENT).single())
        // The phone's Wi-Fi scan finds the camera's network; the app joins it with the saved password.
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance(SSID, "02:00:00:00:18:01", "[WPA2-PSK-CCMP]", -40, 2412)))
        phone.waitUntil {
            // The broadcast is sent again on each poll, because the app may register for scan
            // results only after a poll has passed.
            phone.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
            shadowOf(wifi).lastEnabledNetwork != null
        }
        // lastEnabledNetwork pairs a network id with a disable-others flag; the id leads to the
        // configuration the app saved.
        val joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).lastEnabledNetwork.first)
        assertEquals(listOf("\"$SSID\"", "\"$PASSWORD\""), listOf(joined.SSID, joined.preSharedKey))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The other saved networks are enabled again once the phone is on the camera's network.
        assertEquals(true, shadowOf(wifi).lastEnabledNetwork.second)
        phone.onCameraNetwork()
        // Once on the camera's network, the app enables a network again with the flag false.
        phone.waitUntil { shadowOf(wifi).lastEnabledNetwork.second == false }
    }

    @Test
    fun cameraIsFoundAgainAfterTheLinkDropsAndItsRequestOnItsNetworkStartsDetection() {
        val (_, camera) = registered("00:11:22:33:18:02")
        var indicationsEnabled = false
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { indicationsEnabled = true }
        }, IntentFilter(BluetoothLeClient.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC))
        // Drops the first link as a success-status disconnect.
        shadowOf(camera.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // The camera keeps advertising its paired name; the app scans for its address, reconnects
        // on a new link and enables the camera's indications again.
        phone.waitUntil { camera.advertise(); indicationsEnabled }
        // Two GATT objects: the original link plus the one made on reconnect.
        assertEquals(2, shadowOf(camera.getDevice()).bluetoothGatts.size)
        assertTrue(connected(camera))

        // On the camera's network already (no camera found there yet): the request starts camera detection.
        phone.onCameraNetwork()
        assertTrue(camera.requestConnection())
        phone.waitUntil { camera.getWrites(CameraGatt.CONNECTION_REQUEST_BY_CLIENT).isNotEmpty() }
        // Returns false until the app has registered its discovery and resolve listeners, so it is
        // polled.
        phone.waitUntil { phone.answerCameraDiscovery() }
        phone.waitUntil { phone.camera.isConnected }
        // No network switch happens, because the phone is already on the camera's network.
        assertTrue(shadowOf(wifi).lastEnabledNetwork == null)
    }

    @Test
    fun captureTimeIsGeotaggedWithThePhonesLocation() {
        val (main, camera) = registered("00:11:22:33:18:03")
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6812; longitude = 139.7671; time = System.currentTimeMillis() }
        val locations = shadowOf(phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // All three providers get the same fix, so the app finds it whichever one it reads.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER).forEach { locations.setLastKnownLocation(it, here) }
        // The user leaves the app and comes back: with a paired camera the main screen starts location updates.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }

        val captured = 1_765_000_000_000L
        // The capture time is notified again on each poll until GeoTagMgr links a location to that
        // timestamp.
        phone.waitUntil { camera.notifyCaptureTime(captured) && GeoTagMgr.getInstance().getLocationWithImageCaptureTime(captured) != null }
        val tagged = GeoTagMgr.getInstance().getLocationWithImageCaptureTime(captured)
        assertEquals(listOf(35.6812, 139.7671), listOf(tagged.latitude, tagged.longitude))
    }

    @Test
    fun savedCameraWhoseNameNoLongerEndsInASpaceLosesItsPairing() {
        val (_, camera) = registered("00:11:22:33:18:04")
        camera.setPaired(false)
        shadowOf(camera.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // The unpaired camera advertises until the app drops its pairing.
        phone.waitUntil { camera.advertise(); !phone.app.hasPairingCamera() }
        assertTrue(SavedPeripheralInfoManager.getBleDeviceInfos().isEmpty())
        // Only the first link's GATT exists, so no reconnection was attempted.
        assertEquals(1, shadowOf(camera.getDevice()).bluetoothGatts.size)
    }

    /** A camera registered from the first run's list; once registered it marks its name as paired. */
    private fun registered(address: String): Pair<MainActivity, CameraGatt> {
        // Arguments are the address, the advertised name, and the Wi-Fi SSID and password the app
        // should save.
        val camera = CameraGatt(address, "GZE-0010", SSID, PASSWORD)
        val main = phone.launchAfterTerms()
        phone.startBleScanService()
        camera.advertise()
        // rowNames gives "-" while the registration list is not up, so this waits for the list to
        // offer exactly this camera.
        phone.waitUntil { rowNames(main) == listOf("GZE-0010") }
        // This answers both alerts and waits until the app has enabled the capture-time
        // indication.
        phone.register(main, camera)
        // Marked paired only after registration finished, so the list offered the camera first.
        camera.setPaired(true)
        return main to camera
    }

    private fun connected(camera: CameraGatt) =
            phone.app.getConnectionState(camera.getDevice().address) == BluetoothLeClient.ConnectionState.CONNECTED

    /** The phone is on the camera's Wi-Fi as the OS reports it to WiFiSwitchManager. */
    private fun Phone.onCameraNetwork() {
        // The SSID is quoted as Android reports it, while WiFiSwitchManager is expected to hold it
        // unquoted.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"$SSID\"") })
        val info = wifiConnected()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            // Clears earlier networks so the camera's network is the only one and the active one.
            clearAllNetworks()
            addNetwork(ShadowNetwork.newInstance(1), info)
            setActiveNetworkInfo(info)
        }
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
        waitUntil { WiFiSwitchManager.instance().wifiSSID == SSID }
    }

    /** Answers the app's NSD discovery and resolve with the stand-in camera (Phone's idea); false until it asks. */
    private fun Phone.answerCameraDiscovery(): Boolean {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = camera.camName; serviceType = Phone.SERVICE_TYPE }
        // Returns false if the app has not started discovery for SERVICE_TYPE yet.
        nsd.getDiscoveryListeners(Phone.SERVICE_TYPE)?.firstOrNull()?.onServiceFound(found) ?: return false
        // Gives the app time to ask to resolve the service it found.
        idle(10)
        nsd.getResolveListeners(found)?.firstOrNull()?.onServiceResolved(NsdServiceInfo().apply {
            serviceName = camera.camName; serviceType = Phone.SERVICE_TYPE
            // The resolved service points at the camera's address and port, where its server
            // listens.
            host = InetAddress.getByName(StandInCamera.ADDRESS); port = camera.port
        }) ?: return false
        return true
    }

    companion object {
        /**
         * Quoted, it must match the SSID in the configuration the app joins, and the SSID
         * WiFiSwitchManager reports.
         */
        const val SSID = "GZE-0010_W"
        const val PASSWORD = "pass-0010"
    }
}
