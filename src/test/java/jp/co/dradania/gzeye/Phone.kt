package jp.co.dradania.gzeye

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.standin.StandInCamera
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration

/**
 * Plays the OS's part of a run through Robolectric's shadows (permissions, storage, Bluetooth on,
 * Wi-Fi joined, NSD resolving the camera's service to the stand-in on 127.0.0.1) and starts the app
 * from its launcher activity.
 */
class Phone(val camera: StandInCamera = StandInCamera().start()) {
    val app = RuntimeEnvironment.getApplication() as App

    /** The main screen launch opened, to turn it as the OS does (a configuration change). */
    lateinit var mainScreen: ActivityController<MainActivity>

    init {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    }

    /**
     * The manifest's launcher activity (the splash), then the main screen it hands over to. A
     * returning user has accepted the terms, seen the walkthrough and registered a camera before;
     * on a first run the main screen first opens those screens.
     */
    fun launch(returningUser: Boolean = true): MainActivity {
        if (returningUser) {
            AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
            AppPreferences.INTRODUCTION_ACCEPTED.set(true)
            AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<out Activity>, launcher).setup()
        idle(1100)
        mainScreen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val main = mainScreen.get()
        // MainActivity finishes resuming on a 1 s real-time timer (DelayedTask)
        val resumed = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > resumed }
        return main
    }

    /** The phone joins the camera's Wi-Fi (SSID = the camera's name) and NSD finds the camera. */
    fun joinCameraWiFi(ssid: String = camera.camName) {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).addNetwork(network, info)
        shadowOf(connectivity).setActiveNetworkInfo(info)
        // Only ConnectivityMonitor hears of it: WiFiSwitchManager's requested network would route the
        // app's HTTP through Network.openConnection, which needs Android's DNS (not on a JVM).
        shadowOf(connectivity).networkCallbacks.filter { it.javaClass.name.contains("ConnectivityMonitor") }.forEach { it.onAvailable(network) }
        waitUntil { resolveCamera() }
    }

    /** Answers the app's NSD discovery and resolve with the stand-in camera; false until it asks. */
    private fun resolveCamera(): Boolean {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = camera.camName; serviceType = SERVICE_TYPE }
        val discovery = nsd.getDiscoveryListeners(SERVICE_TYPE)?.firstOrNull() ?: return false
        discovery.onServiceFound(found)
        idle(10)
        val resolve = nsd.getResolveListeners(found)?.firstOrNull() ?: return false
        resolve.onServiceResolved(NsdServiceInfo().apply {
            serviceName = camera.camName; serviceType = SERVICE_TYPE
            host = InetAddress.getByName(StandInCamera.ADDRESS); port = camera.port
        })
        return true
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(50)
            Thread.sleep(20)
        }
    }

    companion object {
        /** The camera's NSD service type (App's CAMERA_SERVICE_TYPE). */
        const val SERVICE_TYPE = "_remote-view._tcp"
    }
}
