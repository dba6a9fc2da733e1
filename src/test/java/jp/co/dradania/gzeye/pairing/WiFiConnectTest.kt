/*
 * Drives the main screen through Robolectric against the camera object that `phone` carries, which
 * records each command the app sends, and covers the Wi-Fi pairing flow. That flow runs from the
 * guidance dialog to the OS's Wi-Fi settings, then through joining, NSD discovery and the
 * handshake, on to heartbeats, the battery level, termination from either side, refusal of another
 * camera type, and retry while another phone holds the camera. The top-level Phone extensions play
 * the OS. The usual order is openMain (preferences set, network records named, screen settled),
 * then joinCameraNetwork, then cameraServiceFound, which waits for the app's NSD listeners before
 * calling them. endProcess runs after every test so that this test's connection threads stop
 * before the next sandbox starts.
 */
package jp.co.dradania.gzeye.pairing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.net.InetAddress
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.util.DelayedTask
import jp.co.dradania.exilimcore.util.WiFiSwitchManager
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.pairing.ConnectingToCameraViaWiFiFragment
import jp.co.dradania.gzeye.ui.pairing.WiFiConnectGuidanceFragment
import jp.co.dradania.gzeye.ui.remotecapture.RemoteCaptureActivity
import jp.co.dradania.standin.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Connect to the camera over Wi-Fi from the main screen, keep it alive, end it. */
@RunWith(AppTestRunner::class)
class WiFiConnectTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Phone and camera.
     */
    private val phone = Phone()
    private val camera = phone.camera

    /**
     * The camera is stopped first, then the app's camera list and Wi-Fi switch manager are torn
     * down.
     */
    @After
    fun tearDown() {
        camera.stop()
        phone.endProcess()
    }

    @Test
    fun guidanceLeadsToConnectionWithHeartbeatAndBattery() {
        // With no camera connected, tapping the Wi-Fi status opens the guidance dialog, whose OK
        // button must start the OS's Wi-Fi settings for a result.
        val main = phone.openMain()
        main.findViewById<View>(R.id.wifiStatus).performClick()
        phone.idle(10)
        main.dialog<WiFiConnectGuidanceFragment>().dialog!!.findViewById<View>(R.id.okButton).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.action)

        // In the OS's Wi-Fi settings the user joins the camera's network, then comes back.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "performPause")
        // The network is joined between pause and resume, as it would be while the user is in the
        // settings screen.
        phone.joinCameraNetwork()
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null)
        // The reflective call gives the parameter types explicitly (a primitive boolean and a
        // String), because the method is looked up by them.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "performResume",
                ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "back from settings"))
        // After the delayed resume has run, exactly one connecting dialog must be shown, because
        // dialog() uses single().
        phone.settled(main)
        main.dialog<ConnectingToCameraViaWiFiFragment>()

        phone.cameraServiceFound()
        phone.waitUntil { remoteCaptureStarted(main) }
        phone.waitUntil { main.supportFragmentManager.fragments.none { it is ConnectingToCameraViaWiFiFragment } }
        // Order comes from camera.commands; setAppMode is in HANDSHAKE but missing here, so this
        // assertion also checks that it was never sent.
        assertEquals(listOf("getApiVersion", "getCamName", "setDateTime", "getAppMode", "connect"),
                camera.commands.filter { it in HANDSHAKE })
        assertEquals(R.drawable.wifi_active_btn, shadowOf((main.findViewById<ImageView>(R.id.wifiStatus)).drawable).createdFromResId)

        // Kept alive by heartbeats; the camera's battery level shows on the status bar.
        phone.waitUntil { camera.commands.count { it == "heartBeat" } >= 2 }
        val battery = main.findViewById<View>(R.id.battery)
        phone.waitUntil { battery.visibility == View.VISIBLE }
        assertEquals(R.drawable.battery_full, shadowOf(battery.background).createdFromResId)
    }

    @Test
    fun remoteButtonTurnsCameraWaitingForAppToLiveView() {
        // In this mode the app keeps asking for the app mode (the wait is for at least two
        // getAppMode calls) until the remote button makes it send setAppMode with LIVEVIEW.
        camera.setAppMode("REQUEST")
        val main = phone.openMain()
        phone.joinCameraNetwork()
        phone.cameraServiceFound()
        phone.waitUntil { camera.commands.count { it == "getAppMode" } >= 2 }

        main.findViewById<View>(R.id.remoteButton).performClick()
        phone.waitUntil { remoteCaptureStarted(main) }
        assertEquals("LIVEVIEW", camera.getLast("setAppMode").json().getString("app_mode"))
        assertTrue(camera.isConnected)
    }

    @Test
    fun cameraTerminateBringsAppBackToMainScreen() {
        val main = phone.openConnected()
        // remoteCaptureStarted only peeks, so the remote capture intent is still queued here and
        // can be built into an activity that the termination must finish.
        val remote = Robolectric.buildActivity(RemoteCaptureActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        assertEquals(200, camera.terminate(3))
        phone.waitUntil { CameraListManager.instance().isEmpty }
        phone.idle(100)
        assertEquals(phone.app.getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated), alertMessage())
        phone.clickAlertOk()
        assertTrue(remote.isFinishing)
        assertEquals(R.drawable.wifi_btn, shadowOf((main.findViewById<ImageView>(R.id.wifiStatus)).drawable).createdFromResId)
    }

    @Test
    fun wifiStatusWithWiFiOnTurnsCameraWiFiOff() {
        val main = phone.openConnected()
        main.findViewById<View>(R.id.wifiStatus).performClick()
        phone.idle(100)
        assertEquals(phone.app.getString(R.string.was_the_wireless_lan_connection_with_the_camera_terminated), alertMessage())
        phone.clickAlertOk()

        phone.waitUntil { camera.commands.contains("wifiOff") }
        val commands = camera.commands
        // This passes only if changeOperationDevice was sent and came before wifiOff: at indices 4
        // and 6 it is 4 in 0..5; if it is absent, indexOf gives -1 and the check fails.
        assertTrue(commands.indexOf("changeOperationDevice") in 0 until commands.indexOf("wifiOff"))
        phone.waitUntil { alertMessage() == phone.app.getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated) }
        assertFalse(camera.isConnected)
    }

    @Test
    fun cameraOfAnotherTypeIsRefused() {
        camera.setType("EX")
        phone.openMain()
        phone.joinCameraNetwork()
        phone.cameraServiceFound()
        phone.waitUntil { alertMessage() == phone.app.getString(R.string.can_t_support_this_camera) }
        // The safe call gives null while no manager exists, and null is not false, so this waits
        // for a manager that has stopped connecting.
        phone.waitUntil { CameraListManager.instance().firstCameraManager()?.isConnecting == false }
        // A camera of another type is refused right after getApiVersion, with no further handshake
        // command.
        assertEquals(listOf("getApiVersion"), camera.commands.filter { it in HANDSHAKE })
    }

    @Test
    fun cameraHeldByAnotherPhoneIsReportedAndRetried() {
        camera.setHeldBy("Other phone")
        val main = phone.openMain()
        phone.joinCameraNetwork()
        phone.cameraServiceFound()
        val label = main.findViewById<TextView>(R.id.usingCameraLabel)
        phone.waitUntil { label.text.toString() == "Other phone is using the camera" }
        assertFalse(main.findViewById<View>(R.id.remoteButton).isEnabled)
        assertFalse(main.findViewById<View>(R.id.wifiStatus).isEnabled)
        // At least two connect calls show that the app retries while the camera is held.
        phone.waitUntil { camera.commands.count { it == "connect" } >= 2 }

        // Once the holder is cleared, a later retry succeeds without any user action.
        camera.setHeldBy(null)
        phone.waitUntil { remoteCaptureStarted(main) }
        assertTrue(camera.isConnected)
        assertTrue(main.findViewById<View>(R.id.remoteButton).isEnabled)
    }

    companion object {
        /**
         * Only membership is used; the order checked comes from the recorded commands.
         */
        private val HANDSHAKE = setOf("getApiVersion", "getCamName", "setDateTime", "getAppMode", "setAppMode", "connect")
    }
}

// The phone's side of a run on the camera's Wi-Fi, shared with ChangeDeviceTest, which starts from it.

/**
 * Android ends the app's process after a run; here the next test's sandbox starts its App afresh, but
 * this one's threads (the server on 8081, heartbeats, connection retries) run on in the JVM until stopped.
 */
internal fun Phone.endProcess() {
    // instance() may be null when no list was created, and then nothing is done.
    CameraListManager.instance()?.let { list ->
        list.cancelCameraConnectionSequence()
        // The private list is read by reflection and copied with toList, so clearing the list
        // afterwards does not touch the loop over the managers.
        ReflectionHelpers.getField<List<CameraManager>>(list, "mCameraManagerList").toList().forEach { it.cleanup() }
        list.clear()
    }
    WiFiSwitchManager.instance()?.onTerminate()
}

/** The phone as used before (terms and walkthrough accepted, registration offered): the main screen, settled. */
internal fun Phone.openMain(): MainActivity {
    // These three flags skip the first-run screens, so the launch lands on the main screen.
    AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
    AppPreferences.INTRODUCTION_ACCEPTED.set(true)
    AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
    // The OS: a Wi-Fi settings screen, and network records named by type as Android names them.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_WIFI_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "WifiSettings" } })
    // Named before launch, so the screen's first look at the networks already sees type names.
    nameNetworks()
    return launch().also { settled(it) }
}

/** Network records named by type, as Android names them (Robolectric leaves the names out). */
internal fun Phone.nameNetworks() = connectivity.allNetworks.forEach { connectivity.getNetworkInfo(it)?.let(::nameByType) }

/** The main screen, on the camera's Wi-Fi and connected (live view): the remote capture screen asked for. */
internal fun Phone.openConnected(): MainActivity {
    val main = openMain()
    joinCameraNetwork()
    cameraServiceFound()
    waitUntil { remoteCaptureStarted(main) }
    return main
}

/** The main screen's delayed resume (a 1 s timer) has run: it listens to connection phases. */
internal fun Phone.settled(main: MainActivity) {
    // Waits until the private delayed-resume task no longer reports itself started, then gives the
    // main loop 10 more units to run what it posted.
    waitUntil { !ReflectionHelpers.getField<DelayedTask>(main, "mDelayedResume").wasStarted() }
    idle(10)
}

/** The OS joins the camera's Wi-Fi (as Phone.joinCameraWiFi, with the network named "WIFI" and Android's broadcast). */
internal fun Phone.joinCameraNetwork() {
    val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // The SSID is the camera's name, as a joined camera network reports it.
    shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(camera.camName) })
    val info = wifiConnected()
    val network = ShadowNetwork.newInstance(1)
    shadowOf(connectivity).addNetwork(network, info)
    shadowOf(connectivity).setActiveNetworkInfo(info)
    // Only callbacks whose class name contains ConnectivityMonitor are told the network is
    // available; any others registered are left alone.
    shadowOf(connectivity).networkCallbacks.filter { it.javaClass.name.contains("ConnectivityMonitor") }.forEach { it.onAvailable(network) }
    // The old-style broadcast is sent too, carrying the same NetworkInfo as the active network.
    app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
    idle(10)
}

/** NSD finds and resolves the camera's service on the joined network (as Phone does). */
internal fun Phone.cameraServiceFound() {
    val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    val found = NsdServiceInfo().apply { serviceName = camera.camName; serviceType = Phone.SERVICE_TYPE }
    // The discovery listener is registered by the app, so this waits for it before reporting the
    // service.
    waitUntil { nsd.getDiscoveryListeners(Phone.SERVICE_TYPE)?.isNotEmpty() == true }
    nsd.getDiscoveryListeners(Phone.SERVICE_TYPE)!!.first().onServiceFound(found)
    // The resolve listener is keyed by the found service info, so the same object is used to look
    // it up.
    waitUntil { nsd.getResolveListeners(found)?.isNotEmpty() == true }
    // The resolved info adds the host address and the camera's port, which the app uses to reach
    // the camera.
    nsd.getResolveListeners(found)!!.first().onServiceResolved(NsdServiceInfo().apply {
        serviceName = camera.camName; serviceType = Phone.SERVICE_TYPE
        host = InetAddress.getByName(StandInCamera.ADDRESS); port = camera.port
    })
}

private val Phone.connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/** A connected Wi-Fi network's state, named as Android names it. */
internal fun wifiConnected() = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        .also(::nameByType)

/**
 * Robolectric leaves mTypeName empty, so it is set by reflection: TYPE_WIFI gives "WIFI", and
 * every other type gives "MOBILE".
 */
private fun nameByType(info: NetworkInfo) =
        ReflectionHelpers.setField(info, "mTypeName", if (info.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")

/**
 * Peeks rather than pops the started-activity queue, so a test can still take the intent
 * afterwards with nextStartedActivity.
 */
internal fun remoteCaptureStarted(main: MainActivity) =
        shadowOf(main).peekNextStartedActivity()?.component?.className == RemoteCaptureActivity::class.java.name

/**
 * Gives null when no alert has been shown or the latest one has no message.
 */
internal fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

/**
 * Fails with a null dereference if no alert dialog has been shown; the idle lets the click's
 * follow-up work run.
 */
internal fun Phone.clickAlertOk() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle(100)
}

/**
 * single() throws when there is no dialog of type T or more than one, so each call also asserts
 * that exactly one is shown.
 */
internal inline fun <reified T : DialogFragment> MainActivity.dialog(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()
