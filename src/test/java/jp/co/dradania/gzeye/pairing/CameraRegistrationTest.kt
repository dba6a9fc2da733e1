package jp.co.dradania.gzeye.pairing

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.dradania.exilimcore.ble.BleDevice
import jp.co.dradania.exilimcore.ble.SavedPeripheralInfoManager
import jp.co.dradania.exilimcore.ble.service.BleScanService
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.SettingItem
import jp.co.dradania.gzeye.ui.pairing.CameraRegistrationFragment
import jp.co.dradania.standin.CameraGatt
import jp.co.dradania.standin.CameraGattShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone

/** Registering a camera over Bluetooth LE, against the stand-in camera's BLE side. */
@RunWith(BleTestRunner::class)
@Config(shadows = [CameraGattShadow::class], qualifiers = "w480dp-h2000dp")
class CameraRegistrationTest {
    private val phone = Phone()

    @After
    fun tearDown() {
        phone.camera.stop()
    }

    @Test
    fun firstRunRegistersTheCameraPickedFromTheList() {
        val first = CameraGatt("00:11:22:33:70:01", "GZE-0001", "GZE-0001_A", "pass-0001")
        val second = CameraGatt("00:11:22:33:70:02", "GZE-0002", "GZE-0002_B", "pass-0002")
        val main = phone.launchAfterTerms()
        phone.startBleScanService()
        first.advertise()
        second.advertise()
        phone.waitUntil { rowNames(main) == listOf("GZE-0001", "GZE-0002") }

        val messages = phone.register(main, second)

        assertEquals(listOf(main.getString(R.string.fmt_message_bluetooth_connection_successful_short, "GZE-0002_B"),
                main.getString(R.string.registration_is_complete)), messages)
        assertFalse(registrationShown(main))
        val saved = SavedPeripheralInfoManager.getBleDeviceInfos().single()
        assertEquals(listOf("00:11:22:33:70:02", "GZE-0002", "GZE-0002_B", "pass-0002"),
                listOf(saved.deviceAddress, saved.name, saved.ssid, saved.password))
        // The camera got the phone's clock: year (LE), month, day, hour, minute, second, UTC offset in minutes (LE).
        val time = second.getWrites(CameraGatt.TIME_INFORMATION).single()
        val now = Calendar.getInstance()
        assertEquals(listOf(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                listOf((time[0].toInt() and 0xff) or (time[1].toInt() and 0xff shl 8), time[2].toInt(), time[3].toInt()))
        assertEquals(TimeZone.getDefault().rawOffset / 60000, ((time[7].toInt() and 0xff) or (time[8].toInt() shl 8)).toShort().toInt())
        // The other camera was left alone.
        assertTrue(first.getWrites(CameraGatt.TIME_INFORMATION).isEmpty())
        // The main screen shows the paired camera on Bluetooth (no camera on Wi-Fi yet).
        assertTrue(phone.app.hasPairingCamera())
        assertEquals(R.drawable.wifi_off_blt_on_btn,
                shadowOf(main.findViewById<ImageButton>(R.id.wifiStatus).drawable).createdFromResId)
    }

    /** A camera switched on after the first scan window is offered: the service's alarms end the window and start the next one. */
    @Test
    fun cameraSwitchedOnInALaterScanWindowIsOffered() {
        val late = CameraGatt("00:11:22:33:70:06", "GZE-0006", "GZE-0006_F", "pass-0006")
        val main = phone.launchAfterTerms()
        val scanner = (phone.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // The OS hands the window's end to the running service, and the next start to the service created again.
        phone.startBleScanService().withIntent(phone.scanAlarm(ending = true)).startCommand(0, 2)
        phone.waitUntil { shadowOf(scanner).scanCallbacks.isEmpty() }
        Robolectric.buildService(BleScanService::class.java, phone.scanAlarm(ending = false)).create().startCommand(0, 3)
        phone.waitUntil { shadowOf(scanner).scanCallbacks.isNotEmpty() }
        late.advertise()
        phone.waitUntil { rowNames(main) == listOf("GZE-0006") }
    }

    @Test
    fun cameraPairedElsewhereIsNotOfferedAndSettingsOpenTheRegistrationAgain() {
        val paired = CameraGatt("00:11:22:33:70:03", "GZE-0003", "GZE-0003_C", "pass-0003").apply { setPaired(true) }
        val speaker = CameraGatt("00:11:22:33:70:04", "Speaker", "x", "x")
        val main = phone.launchAfterTerms()
        phone.startBleScanService()
        paired.advertise()
        speaker.advertise()
        // The scan reports both devices, the list offers neither; the user cancels.
        phone.waitUntil { shadowOf(phone.app).broadcastIntents.any { it.getParcelableArrayExtra(BleScanService.EXTRA_ARRAY_BLEDEVICES)?.size == 2 } }
        phone.idle(100)
        assertEquals(emptyList<String>(), rowNames(main))
        dialogView<Button>(main, R.id.cancelButton).performClick()
        phone.idle(100)
        assertFalse(registrationShown(main))
        assertTrue(AppPreferences.CAMERA_REGISTRATION_COMPLETED.get())
        assertFalse(phone.app.hasPairingCamera())

        // Settings' camera registration offers a camera in pairing mode.
        val camera = CameraGatt("00:11:22:33:70:06", "GZE-0006", "GZE-0006_F", "pass-0006")
        phone.openRegistrationFromSettings(main)
        phone.startBleScanService()
        camera.advertise()
        phone.waitUntil { rowNames(main) == listOf("GZE-0006") }
        phone.register(main, camera)
        assertEquals("00:11:22:33:70:06", SavedPeripheralInfoManager.getBleDeviceInfos().single().deviceAddress)
    }

    @Test
    fun lostLinkDuringRegistrationEndsInAnErrorAndSavesNothing() {
        val camera = CameraGatt("00:11:22:33:70:05", "GZE-0005", "GZE-0005_E", "pass-0005")
        val main = phone.launchAfterTerms()
        phone.startBleScanService()
        camera.advertise()
        phone.waitUntil { rowNames(main) == listOf("GZE-0005") }
        // The link fails with the stack's error 133 right after connecting.
        camera.getDevice().let { device ->
            shadowOf(device).setGattConnectionInterceptor { gatt ->
                android.os.Handler(android.os.Looper.getMainLooper()).post { shadowOf(device).simulateGattConnectionChange(133, 0) }
            }
        }
        clickRow(main, 0)
        assertEquals(main.getString(R.string.failed_to_connect_via_bluetooth_restart_bluetooth_and_try_pairing_again), phone.answerAlert())
        phone.idle(100)
        assertFalse(registrationShown(main))
        assertFalse(phone.app.hasPairingCamera())
    }
}

/** AppTestRunner's phone with Bluetooth LE hardware. */
class BleTestRunner(testClass: Class<*>) : AppTestRunner(testClass, bluetoothLe = true)

/** The main screen of a phone whose user already accepted the terms and the introduction. */
internal fun Phone.launchAfterTerms(): MainActivity {
    AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
    AppPreferences.INTRODUCTION_ACCEPTED.set(true)
    return launch(returningUser = false)
}

/** Runs BleScanService as the OS would for the startService the app made (Robolectric only records it). */
internal fun Phone.startBleScanService(): ServiceController<BleScanService> {
    var started: android.content.Intent? = null
    waitUntil {
        started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == BleScanService::class.java.name && it.hasExtra(BleScanService.EXTRA_APPLICATION_ID) }
        started != null
    }
    val service = Robolectric.buildService(BleScanService::class.java, started).create().startCommand(0, 1)
    val scanner = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
    waitUntil { shadowOf(scanner).scanCallbacks.isNotEmpty() }
    return service
}

/** The intent of the BLE scan service's latest alarm once it is set: the end of a scan window, or the start of the next. */
private fun Phone.scanAlarm(ending: Boolean): Intent {
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    var intent: Intent? = null
    waitUntil {
        intent = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }.lastOrNull { it.component?.className == BleScanService::class.java.name }
        intent?.getBooleanExtra("BleScanService.extra.isScanning", !ending) == ending
    }
    return intent!!
}

/** Picks the camera in the registration list and answers both alerts; returns their messages. */
internal fun Phone.register(main: MainActivity, camera: CameraGatt): List<String> {
    val list = registrationList(main)
    clickRow(main, (0 until list.count).first { (list.adapter.getItem(it) as BleDevice).deviceAddress == camera.getDevice().address })
    val messages = listOf(answerAlert(), answerAlert())
    waitUntil { indicationChainEnded(camera) }
    return messages
}

/** The camera's side: the app enabled the chain's last indication (capture time) on its link. */
internal fun indicationChainEnded(camera: CameraGatt) = shadowOf(camera.getDevice()).bluetoothGatts.last()
        .getService(CameraGatt.SERVICE_NOTIFY_GET_LOCATION).getCharacteristic(CameraGatt.IMAGE_CAPTURE_TIME)
        .getDescriptor(CameraGatt.CCCD).value?.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) == true

/** Waits for an alert, presses its OK button and returns its message. */
internal fun Phone.answerAlert(): String {
    var alert: AlertDialog? = null
    waitUntil {
        alert = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it is AlertDialog && it !is ProgressDialog } as AlertDialog?
        alert != null
    }
    val message = shadowOf(alert).message.toString()
    alert!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle(100)
    return message
}

private fun registrationFragment(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag(CameraRegistrationFragment::class.java.simpleName) as CameraRegistrationFragment?

internal fun registrationShown(main: MainActivity) = registrationFragment(main)?.dialog?.isShowing == true

private fun <T : android.view.View> dialogView(main: MainActivity, id: Int): T = registrationFragment(main)!!.dialog!!.findViewById(id)

private fun registrationList(main: MainActivity): ListView = dialogView(main, R.id.listView)

/** The names the registration list shows (none while it is not up). */
internal fun rowNames(main: MainActivity): List<String> {
    if (!registrationShown(main)) return listOf("-")
    val list = registrationList(main)
    return (0 until list.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.name).text.toString() }
}

/** Settings, then the camera registration entry's button. */
private fun Phone.openRegistrationFromSettings(main: MainActivity) {
    val bar = main.findViewById<ViewGroup>(R.id.buttonBar)
    (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? Button)?.text == main.getString(R.string.main_settings) }.performClick()
    idle(100)
    val list = (main.supportFragmentManager.findFragmentByTag("SettingFragment") as DialogFragment).dialog!!.findViewById<ListView>(R.id.settingListView)
    val row = (0 until list.count).first { (list.adapter.getItem(it) as SettingItem).key == "KEY_CAMERA_REGISTER" }
    list.adapter.getView(row, null, list).findViewById<Button>(R.id.detailButton).performClick()
    waitUntil { registrationShown(main) }
}

private fun clickRow(main: MainActivity, row: Int) {
    val list = registrationList(main)
    list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
}
