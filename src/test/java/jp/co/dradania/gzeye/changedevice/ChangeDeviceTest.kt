package jp.co.dradania.gzeye.changedevice

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.co.dradania.exilimcore.ble.BleDevice
import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.gzeye.pairing.BleTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.pairing.alertMessage
import jp.co.dradania.gzeye.pairing.cameraServiceFound
import jp.co.dradania.gzeye.pairing.clickAlertOk
import jp.co.dradania.gzeye.pairing.dialog
import jp.co.dradania.gzeye.pairing.endProcess
import jp.co.dradania.gzeye.pairing.joinCameraNetwork
import jp.co.dradania.gzeye.pairing.openConnected
import jp.co.dradania.gzeye.pairing.openMain
import jp.co.dradania.gzeye.pairing.remoteCaptureStarted
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.changedevice.ChangeDeviceFragment
import jp.co.dradania.standin.CameraGatt
import jp.co.dradania.standin.CameraGattShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hand control of the camera to the camera and back to the app. */
@RunWith(BleTestRunner::class)
@Config(shadows = [CameraGattShadow::class])
class ChangeDeviceTest {
    private val phone = Phone()
    private val camera = phone.camera

    @After
    fun tearDown() {
        camera.stop()
        phone.endProcess()
    }

    @Test
    fun controlGoesToCameraWhichTurnsItsWiFiOff() {
        val main = phone.openConnected()
        // After openConnected, the label must show that the app holds control.
        assertEquals(app(), cameraLabel(main))

        main.findViewById<View>(R.id.cameraButton).performClick()
        okInChangeDevice(main)
        phone.waitUntil { camera.commands.contains("wifiOff") }
        // Filtering on CHANGE keeps only these commands, in the order received. A stray disconnect
        // or a repeated command would make the lists unequal.
        assertEquals(listOf("changeOperationDevice", "wifiOff"), camera.commands.filter { it in CHANGE })
        phone.waitUntil { alertMessage() == phone.app.getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated) }
        phone.clickAlertOk()
        assertEquals(phone.app.getString(R.string.top_title_camera_remote_camera_), cameraLabel(main))
        // createdFromResId shows which drawable the camera button was given, here the loading
        // animation.
        assertEquals(R.drawable.loadingtop_animation, shadowOf(main.findViewById<ImageView>(R.id.cameraButton).drawable).createdFromResId)
    }

    @Test
    fun controlComesBackWhenCameraAsksOverBluetooth() {
        val (main, gatt) = openUnderCameraControl()
        main.findViewById<View>(R.id.cameraButton).performClick()
        okInChangeDevice(main)
        // The camera, woken over Bluetooth, leaves its menu and asks the phone to connect.
        phone.waitUntil { gatt.getWrites(CameraGatt.CONNECTION_REQUEST_BY_CLIENT).isNotEmpty() }
        // The camera switches to live view before it requests the connection, so the app
        // reconnects to a camera that is already out of its menu.
        camera.setAppMode("LIVEVIEW")
        assertTrue(gatt.requestConnection())
        // The change dialog is gone once the app has taken control back.
        phone.waitUntil { main.supportFragmentManager.fragments.none { it is ChangeDeviceFragment } }
        assertEquals(app(), cameraLabel(main))
        phone.waitUntil { remoteCaptureStarted(main) }
        assertTrue(camera.isConnected)
        // The phone answers the camera's request over Bluetooth too.
        phone.waitUntil { gatt.getWrites(CameraGatt.CONNECTION_REQUEST_BY_CLIENT).size == 2 }
    }

    @Test
    fun pairedCameraKeepsItsWiFiAndAnUnansweredWakeUpTimesOut() {
        // Pairing has to happen between opening the main screen and joining the network, so
        // openConnected is not used here.
        val main = phone.openMain()
        val gatt = pairCamera()
        phone.joinCameraNetwork()
        phone.cameraServiceFound()
        phone.waitUntil { remoteCaptureStarted(main) }

        main.findViewById<View>(R.id.cameraButton).performClick()
        okInChangeDevice(main)
        // A paired camera keeps its Wi-Fi on. The app instead tells the user to hold the camera's
        // WLAN button.
        phone.waitUntil { alertMessage() == phone.app.getString(R.string.to_terminate_the_wireless_lan_connection_with_the_camera_hold_down_the_camera_wlan_button) }
        phone.clickAlertOk()
        assertEquals(phone.app.getString(R.string.top_title_camera_remote_camera_), cameraLabel(main))
        // Only the change request reaches the camera, and no wifiOff follows.
        assertEquals(listOf("changeOperationDevice"), camera.commands.filter { it in CHANGE })

        // Back to the app: the camera gets the wake-up but does not answer within 3 s.
        main.findViewById<View>(R.id.cameraButton).performClick()
        okInChangeDevice(main)
        // The wake-up goes out as a Bluetooth write. The camera is never told to answer it, so the
        // failure alert follows.
        phone.waitUntil { gatt.getWrites(CameraGatt.CONNECTION_REQUEST_BY_CLIENT).isNotEmpty() }
        phone.waitUntil { alertMessage() == phone.app.getString(R.string.could_not_change_the_controlling_device_confirm_that_the_desired_controlling_device_is_turned_on_and_connected) }
        phone.clickAlertOk()
        assertEquals(phone.app.getString(R.string.top_title_camera_remote_camera_), cameraLabel(main))
    }

    @Test
    fun cameraRefusingTheChangeIsReported() {
        // Set before connecting, so the camera answers changeOperationDevice with -1.
        camera.setChangeOperationDeviceResp(-1)
        val main = phone.openConnected()
        main.findViewById<View>(R.id.cameraButton).performClick()
        okInChangeDevice(main)
        phone.waitUntil { alertMessage() == phone.app.getString(R.string.could_not_change_the_controlling_device_confirm_that_the_desired_controlling_device_is_turned_on_and_connected) }
        phone.clickAlertOk()
        assertEquals(app(), cameraLabel(main))
        // After a refused change, the app must not tell the camera to turn its Wi-Fi off.
        assertFalse(camera.commands.contains("wifiOff"))
    }

    @Test
    fun changeOpenWhenTheScreenTurnsKeepsItsDirection() {
        val (main, _) = openUnderCameraControl()
        main.findViewById<View>(R.id.cameraButton).performClick()
        phone.idle(10)
        // recreate rebuilds the activity as a configuration change does. The dialog is then looked
        // up on the new instance.
        val turned = phone.mainScreen.recreate().get()
        phone.idle(10)
        val change = turned.dialog<ChangeDeviceFragment>().dialog!!
        // The camera had control, so the reopened dialog must still offer to move control to the
        // app.
        assertEquals(phone.app.getString(R.string.app_operation), change.findViewById<TextView>(R.id.title).text.toString())
    }

    /** The main screen on a paired camera whose own menu is in use, so the camera has control. */
    private fun openUnderCameraControl(): Pair<MainActivity, CameraGatt> {
        // In FREE mode the camera reports its own menu in use, so after connecting the label must
        // show the camera.
        camera.setAppMode("FREE")
        val main = phone.openMain()
        val gatt = pairCamera()
        phone.joinCameraNetwork()
        phone.cameraServiceFound()
        phone.waitUntil { cameraLabel(main) == phone.app.getString(R.string.top_title_camera_remote_camera_) }
        return main to gatt
    }

    /** The camera paired with the phone over Bluetooth, as the registration screen does it. */
    private fun pairCamera(): CameraGatt {
        val gatt = CameraGatt("00:11:22:33:44:55", camera.camName, camera.camName, "password")
        phone.app.connectToBleDevice(BleDevice.fromScanRecord(gatt.device, ByteArray(0), -50), null, true)
        phone.waitUntil { phone.app.hasPairingCamera() }
        gatt.setPaired(true)
        // The helper returns only once the app reports the GATT connection as CONNECTED for this
        // address.
        phone.waitUntil { phone.app.getConnectionState(gatt.device.address) == BluetoothLeClient.ConnectionState.CONNECTED }
        return gatt
    }

    private fun okInChangeDevice(main: MainActivity) {
        // Idling lets the dialog fragment show; dialog!! fails the test if it has not.
        phone.idle(10)
        main.dialog<ChangeDeviceFragment>().dialog!!.findViewById<View>(R.id.okButton).performClick()
    }

    private fun cameraLabel(main: MainActivity) = main.findViewById<TextView>(R.id.cameraText).text.toString()

    private fun app() = phone.app.getString(R.string.top_title_camera_remote_app_)

    companion object {
        // The change-related commands that the assertions compare. All other commands the camera
        // records are ignored.
        private val CHANGE = setOf("disconnect", "changeOperationDevice", "wifiOff")
    }
}

