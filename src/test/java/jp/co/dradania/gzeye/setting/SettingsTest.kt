/*
 * Exercises the settings dialog opened from the main screen, under BleTestRunner with
 * CameraGattShadow for Bluetooth, at a phone-sized configuration. start launches the app past its
 * first run and can join the camera's Wi-Fi, while startWithRegisteredCamera first registers the
 * camera over Bluetooth through the pairing helpers. openSettings opens the dialog and one of its
 * tabs. The row helpers find a SettingItem by its key and the view currently laid out for it, and
 * answer presses a button on the newest alert. Assertions read what the camera received and what
 * the app stored in its preferences.
 */
package jp.co.dradania.gzeye.setting

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.dradania.exilimcore.ble.SavedPeripheralInfoManager
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.pairing.BleTestRunner
import jp.co.dradania.gzeye.pairing.cameraServiceFound
import jp.co.dradania.gzeye.pairing.joinCameraNetwork
import jp.co.dradania.gzeye.pairing.launchAfterTerms
import jp.co.dradania.gzeye.pairing.nameNetworks
import jp.co.dradania.gzeye.pairing.register
import jp.co.dradania.gzeye.pairing.rowNames
import jp.co.dradania.gzeye.pairing.startBleScanService
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem
import jp.co.dradania.gzeye.ui.pairing.CameraRegistrationFragment
import jp.co.dradania.gzeye.ui.setting.LicenseInfoActivity
import jp.co.dradania.gzeye.ui.setting.PrivacyPolicyActivity
import jp.co.dradania.gzeye.ui.setting.SettingFragment
import jp.co.dradania.gzeye.ui.setting.UsePolicyActivity
import jp.co.dradania.standin.CameraGatt
import jp.co.dradania.standin.CameraGattShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

/** The settings screen, on a phone-sized screen (the test reaches its rows' views on screen). */
@RunWith(BleTestRunner::class)
@Config(shadows = [CameraGattShadow::class], qualifiers = "w411dp-h891dp")
class SettingsTest {
    private val phone = Phone()
    /**
     * Set by start or startWithRegisteredCamera, which every test calls first.
     */
    private lateinit var main: MainActivity

    @After
    fun tearDown() {
        phone.camera.stop()
        CameraListManager.instance()?.clear()
    }

    /** A phone where the app ran before (terms agreed, walkthrough seen, registration offered), on the camera's Wi-Fi. */
    private fun start(wifi: Boolean = true) {
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        main = phone.launch()
        // With Wi-Fi, the test waits until the camera reports a connection, so the Camera and
        // Wi-Fi tabs have a camera to read from.
        if (wifi) {
            phone.joinCameraWiFi()
            phone.waitUntil { phone.camera.isConnected }
        }
        // Lets the main screen settle after connecting, before any settings are opened.
        phone.idle(1000)
    }

    /** A first run: the camera is registered over Bluetooth from the registration prompt, then the phone joins its Wi-Fi (with Android's broadcast naming it). */
    private fun startWithRegisteredCamera(wifi: Boolean = true) {
        // A Bluetooth peripheral that advertises under the camera's name.
        val gatt = CameraGatt("AA:BB:CC:DD:EE:01", phone.camera.camName, phone.camera.camName, "pass1234")
        main = phone.launchAfterTerms()
        phone.startBleScanService()
        gatt.advertise()
        // The registration list must show exactly one row, the camera's name, before registering
        // with it.
        phone.waitUntil { rowNames(main) == listOf(phone.camera.camName) }
        phone.register(main, gatt)
        if (wifi) {
            // The network steps follow registration in this order: networks named, the camera's
            // network joined, its service found. Then the test waits for the connection.
            phone.nameNetworks()
            phone.joinCameraNetwork()
            phone.cameraServiceFound()
            phone.waitUntil { phone.camera.isConnected }
        }
        phone.idle(1000)
    }

    /**
     * Null once the dialog is dismissed, which tests use as the sign that it has closed.
     */
    private fun settings() = main.supportFragmentManager.findFragmentByTag("SettingFragment") as DialogFragment?

    /** The main screen's settings button, then a tab; the Camera and Wi-Fi tabs wait for the camera's settings. */
    private fun openSettings(tab: Int = R.id.settingApp) {
        val bar = main.findViewById<ViewGroup>(R.id.buttonBar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? Button)?.text == main.getString(R.string.main_settings) }.performClick()
        phone.idle(100)
        // Counted before the tab is clicked, so the wait only passes on a getSettings sent for
        // this tab.
        val asked = phone.camera.commands.count { it == "getSettings" }
        settings()!!.dialog!!.findViewById<View>(tab).performClick()
        if (tab != R.id.settingApp) {
            phone.waitUntil { phone.camera.commands.count { it == "getSettings" } > asked }
        }
        // Gives the tab's rows time to be laid out, because row reads views that are currently on
        // screen.
        phone.idle(600)
    }

    private fun list() = settings()!!.dialog!!.findViewById<ListView>(R.id.settingListView)

    /**
     * The index in the adapter, which can differ from the row's child index when the list is
     * scrolled.
     */
    private fun position(key: String) = (0 until list().count).first { (list().adapter.getItem(it) as SettingItem).key == key }

    private fun item(key: String) = list().adapter.getItem(position(key)) as SettingItem

    /**
     * ListView children cover only the rows laid out on screen, so the adapter position is shifted
     * by firstVisiblePosition.
     */
    private fun row(key: String): View = list().getChildAt(position(key) - list().firstVisiblePosition)

    private fun picker(key: String) = row(key).findViewById<PickerView>(R.id.picker).selectedTabPosition

    private fun click(key: String, id: Int = R.id.detailButton) {
        row(key).findViewById<View>(id).performClick()
        phone.idle(100)
    }

    private fun button(id: Int) {
        settings()!!.dialog!!.findViewById<View>(id).performClick()
        phone.idle(100)
    }

    /** Waits for an alert, presses one of its buttons and returns its message. */
    private fun answer(which: Int = DialogInterface.BUTTON_POSITIVE): String {
        var alert: AlertDialog? = null
        phone.waitUntil {
            // The newest dialog that is showing and is an AlertDialog but not a ProgressDialog.
            // ProgressDialog extends AlertDialog, and a spinner must not be answered.
            alert = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it is AlertDialog && it !is ProgressDialog } as AlertDialog?
            alert != null
        }
        // The message is read before the button press dismisses the alert.
        val message = shadowOf(alert).message.toString()
        alert!!.getButton(which).performClick()
        phone.idle(100)
        return message
    }

    @Test
    fun cameraTabShowsTheCamerasSettingsAndWritesTheChangedOnes() {
        start()
        openSettings(R.id.settingCamera)
        // LED bright, rotation unlocked, volume high; the firmware version.
        assertEquals(listOf(1, 0, 1), listOf(picker("KEY_LED"), picker("KEY_ROTATE_LOCK"), picker("KEY_CAMERA_VOLUME")))
        phone.waitUntil { item("KEY_CAMERA_VERSION").detailText == "1.00" }
        assertEquals("1.00", row("KEY_CAMERA_VERSION").findViewById<TextView>(R.id.detailText).text)

        // One step each: LED and volume go left to 0, rotation lock goes right to 1.
        click("KEY_LED", R.id.pickerLeftButton)
        click("KEY_ROTATE_LOCK", R.id.pickerRightButton)
        click("KEY_CAMERA_VOLUME", R.id.pickerLeftButton)
        button(R.id.okButton)
        phone.waitUntil { phone.camera.getLast("setSettings") != null }

        val sent = phone.camera.getLast("setSettings")!!.json()
        // setSettings carries all six keys. The ones not touched are sent as 0.
        assertEquals(listOf(0, 1, 0, 0, 0, 0), listOf("led", "rotate", "volume", "autoTransferEnabled", "autoTransferSize", "location").map { sent.getInt(it) })
        // OK writes the settings and closes the dialog.
        assertNull(settings())
    }

    @Test
    fun cancelLeavesTheCameraAsItWas() {
        start()
        openSettings(R.id.settingCamera)
        click("KEY_LED", R.id.pickerLeftButton)
        button(R.id.cancelButton)
        phone.idle(600)
        assertNull(settings())
        // Cancel closes the dialog without sending setSettings.
        assertNull(phone.camera.getLast("setSettings"))
    }

    @Test
    fun wifiTabWritesTheResizeAndKeepsLocationOffWithoutARegisteredCamera() {
        start()
        openSettings(R.id.settingWifi)
        // Auto transfer and location need the registered camera on Bluetooth: their pickers stay put.
        assertFalse(item("KEY_LOCATION").enable)
        click("KEY_LOCATION", R.id.pickerRightButton)
        assertEquals(0, picker("KEY_LOCATION"))
        click("KEY_RESIZE_SENDING", R.id.pickerRightButton)
        button(R.id.okButton)
        phone.waitUntil { phone.camera.getLast("setSettings") != null }

        val sent = phone.camera.getLast("setSettings")!!.json()
        // The resize step is sent as autoTransferSize 3, while location and auto transfer go out
        // as 0.
        assertEquals(listOf(3, 0, 0), listOf("autoTransferSize", "location", "autoTransferEnabled").map { sent.getInt(it) })
        // The default true is passed, so false shows the app stored EMBED_GEOTAG as off.
        assertFalse(SharedPreferencesUtil.instance().getBoolean(Pref.EMBED_GEOTAG, true))
    }

    @Test
    fun dateSyncOffIsConfirmedAndOnSendsThePhonesClockToTheCamera() {
        start()
        openSettings()
        // Date sync starts on, at index 1.
        assertEquals(1, picker("KEY_DATE_SYNC"))
        // Turning sync off warns; Cancel turns it back on.
        click("KEY_DATE_SYNC", R.id.pickerLeftButton)
        assertEquals(main.getString(R.string.camera_date_and_time_settings_are_not_synchronized_while_this_feature_is_turned_off_camera_date_and_time_settings_must_be_correct_to_enable_correct_recorded_image_storage_by_date_and_time),
                answer(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(1, picker("KEY_DATE_SYNC"))
        click("KEY_DATE_SYNC", R.id.pickerLeftButton)
        answer()
        // Counted before OK, so a later setDateTime must come from turning sync back on.
        val sentBefore = phone.camera.commands.count { it == "setDateTime" }
        button(R.id.okButton)
        // Turning sync off is stored at once on OK, without waiting on the camera.
        assertFalse(AppPreferences.DATE_SYNC.get())
        assertNull(settings())

        openSettings()
        assertEquals(0, picker("KEY_DATE_SYNC"))
        click("KEY_DATE_SYNC", R.id.pickerRightButton)
        button(R.id.okButton)
        phone.waitUntil { phone.camera.commands.count { it == "setDateTime" } > sentBefore }
        assertTrue(AppPreferences.DATE_SYNC.get())
        val sent = phone.camera.getLast("setDateTime")!!.json()
        // The timestamp has the shape yyyy:MM:dd HH:mm:ss.
        assertTrue(sent.getString("TimeStamp").matches(Regex("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // The time zone is sent in seconds from the raw offset, which excludes daylight saving;
        // for UTC+9 that is 32400.
        assertEquals(TimeZone.getDefault().rawOffset / 1000, sent.getInt("TimeZone"))
    }

    @Test
    fun formatAndResetAreConfirmedThenPolledUntilTheCameraIsDone() {
        start()
        // An image on the camera, so that the emptied file list shows the format did run.
        phone.camera.addImage()
        openSettings(R.id.settingCamera)
        // A change not yet saved is applied first when asked.
        click("KEY_LED", R.id.pickerLeftButton)
        click("KEY_FORMAT")
        // Three alerts in order: apply or discard the pending change (OK applies it, sending led
        // 0), the format confirmation, then the second format message.
        assertEquals(main.getString(R.string.do_you_want_to_apply_or_discard_setting_changes_you_have_made_up_to_this_point), answer())
        assertEquals(main.getString(R.string.format_sd_card_message), answer())
        assertEquals(0, phone.camera.getLast("setSettings")!!.json().getInt("led"))
        assertEquals(main.getString(R.string.format_sd_card_message_2), answer())
        phone.waitUntil { settings() == null }
        assertTrue(phone.camera.fileNames.isEmpty())
        // One sdFormat, then three getSdFormat polls until the camera reports the job done.
        assertEquals(listOf("sdFormat", "getSdFormat", "getSdFormat", "getSdFormat"),
                phone.camera.commands.filter { it.contains("SdFormat", true) })

        openSettings(R.id.settingCamera)
        click("KEY_RESET")
        assertEquals(main.getString(R.string.reset_camera_message), answer())
        phone.waitUntil { settings() == null }
        // Reset follows the same pattern: one paramReset and three polls.
        assertEquals(listOf("paramReset", "getParamReset", "getParamReset", "getParamReset"),
                phone.camera.commands.filter { it.contains("ParamReset", true) })
    }

    @Test
    fun formatAndResetFailuresAreReported() {
        start()
        // With the camera's job end response set to -12, both format and reset end in their error
        // messages.
        phone.camera.setJobEndResp(-12)
        openSettings(R.id.settingCamera)
        // A change not yet saved can be discarded.
        click("KEY_CAMERA_VOLUME", R.id.pickerLeftButton)
        click("KEY_FORMAT")
        // Discarding the pending volume change means setSettings is never sent.
        answer(DialogInterface.BUTTON_NEGATIVE)
        answer()
        answer()
        assertEquals(main.getString(R.string.format_error_message), answer())
        phone.waitUntil { settings() == null }
        assertNull(phone.camera.getLast("setSettings"))

        openSettings(R.id.settingCamera)
        click("KEY_RESET")
        answer()
        assertEquals(main.getString(R.string.reset_error_message), answer())
        phone.waitUntil { settings() == null }
    }

    @Test
    fun aFailureCodeTheAppDoesNotListIsReportedAsAFailure() {
        start()
        // The same format flow with -30 also ends in the format error message.
        phone.camera.setJobEndResp(-30)
        openSettings(R.id.settingCamera)
        click("KEY_FORMAT")
        answer()
        answer()
        assertEquals(main.getString(R.string.format_error_message), answer())
    }

    /** On a small screen the volume row is below the list's end: the camera's value still reaches it and is written back. */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    fun rowsOffScreenTakeTheCamerasSettings() {
        start()
        openSettings(R.id.settingCamera)
        // The volume row sits past the last visible position, so no view was ever laid out for it.
        assertTrue(position("KEY_CAMERA_VOLUME") > list().lastVisiblePosition)
        // The item still holds the camera's volume, 1, and it goes out in setSettings with the LED
        // change.
        assertEquals(1, item("KEY_CAMERA_VOLUME").selectItem)
        click("KEY_LED", R.id.pickerLeftButton)
        button(R.id.okButton)
        phone.waitUntil { phone.camera.getLast("setSettings") != null }
        assertEquals(listOf(0, 1), listOf("led", "volume").map { phone.camera.getLast("setSettings")!!.json().getInt(it) })
    }

    @Test
    fun shortPasswordIsRefusedAndAGoodOneIsSetOnTheCamera() {
        start()
        openSettings(R.id.settingWifi)
        // The password entry replaces the settings dialog with a dialog fragment under the tag
        // "test".
        click("KEY_CHANGE_PASSWORD")
        assertNull(settings())
        val password = main.supportFragmentManager.findFragmentByTag("test") as DialogFragment
        val edit = password.dialog!!.findViewById<EditText>(R.id.password_edit)

        // Seven characters are refused with the password policy alert, and nothing is sent to the
        // camera.
        edit.setText("1234567")
        password.dialog!!.findViewById<View>(R.id.okButton).performClick()
        assertEquals(main.getString(R.string.password_policy), answer())
        assertNull(phone.camera.getLast("setWiFiPassword"))

        // Eight characters reach the camera's Wi-Fi password, and the dialog then closes.
        edit.setText("12345678")
        password.dialog!!.findViewById<View>(R.id.okButton).performClick()
        phone.waitUntil { phone.camera.wiFiPassword == "12345678" }
        phone.waitUntil { !password.isAdded }
    }

    @Test
    fun appTabEntriesOpenThePolicyPagesAndCameraRegistration() {
        // Without Wi-Fi the App tab still works, but the Camera tab stays disabled.
        start(wifi = false)
        openSettings()
        assertEquals("1.0", item("KEY_APP_VERSION").detailText)
        // The Camera and Wi-Fi tabs wait for a camera on Wi-Fi.
        assertFalse(settings()!!.dialog!!.findViewById<View>(R.id.settingCamera).isEnabled)
        // Each page is started for a result with exactly CLEAR_TOP and NEW_TASK, and the settings
        // dialog stays open.
        mapOf("KEY_USE_POLICY" to UsePolicyActivity::class.java, "KEY_PRIVACY_POLICY" to PrivacyPolicyActivity::class.java,
                "KEY_LICENSE_INFO" to LicenseInfoActivity::class.java).forEach { (key, page) ->
            click(key)
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(page.name, started.intent.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, started.intent.flags)
        }
        assertNotNull(settings())

        // The registration dialog is found under its class's simple name.
        click("KEY_CAMERA_REGISTER")
        phone.idle(100)
        assertNotNull(main.supportFragmentManager.findFragmentByTag(CameraRegistrationFragment::class.java.simpleName))
    }

    @Test
    fun unpairingIsConfirmedThenForgetsTheRegisteredCamera() {
        startWithRegisteredCamera(wifi = false)
        openSettings()
        // The Bluetooth row names the registered camera as connected.
        assertEquals(main.getString(R.string.xx__connected_, phone.camera.camName), item("KEY_BLUETOOTH").detailText)
        // Cancel keeps the camera.
        click("KEY_CAMERA_CANCEL")
        // The negative button keeps the pairing and leaves the dialog open.
        assertEquals(main.getString(R.string.the_camera_will_be_unregistered_after_unregistering_delete_camera_wi_fi_settings_from_the_smartphone),
                answer(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(phone.app.hasPairingCamera())
        assertNotNull(settings())

        click("KEY_CAMERA_CANCEL")
        // Confirming brings a second alert saying the camera was unregistered. Its OK closes the
        // settings dialog.
        answer()
        assertEquals(main.getString(R.string.the_camera_was_unregistered), answer())
        phone.waitUntil { settings() == null }
        assertFalse(phone.app.hasPairingCamera())
        assertTrue(SavedPeripheralInfoManager.getBleDeviceInfos().isEmpty())
        // Unpairing forgets the saved Bluetooth devices and returns the main screen's Wi-Fi button
        // to wifi_btn.
        assertEquals(R.drawable.wifi_btn, shadowOf(main.findViewById<ImageButton>(R.id.wifiStatus).drawable).createdFromResId)
        openSettings()
        assertEquals(main.getString(R.string.setting_detail_not_regist), item("KEY_BLUETOOTH").detailText)
        // Once reopened, only the register entry is listed; the unregister row is gone.
        assertEquals(listOf("KEY_CAMERA_REGISTER"), listOf("KEY_CAMERA_REGISTER", "KEY_CAMERA_CANCEL").filter { key ->
            (0 until list().count).any { (list().adapter.getItem(it) as SettingItem).key == key } })
    }

    @Test
    fun autoTransferAndLocationOnWithTheRegisteredCameraAreSentAndStartThePhonesPositions() {
        startWithRegisteredCamera()
        openSettings(R.id.settingWifi)
        // With a registered camera, the location row is enabled.
        assertTrue(item("KEY_LOCATION").enable)
        click("KEY_CHANGE_AUTO_TRANSFER", R.id.pickerRightButton)
        click("KEY_LOCATION", R.id.pickerRightButton)
        assertEquals(listOf(1, 1), listOf(picker("KEY_CHANGE_AUTO_TRANSFER"), picker("KEY_LOCATION")))
        val locationManager = phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // No location listener exists before OK; one is registered only after the settings are
        // sent.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        button(R.id.okButton)
        phone.waitUntil { phone.camera.getLast("setSettings") != null }

        val sent = phone.camera.getLast("setSettings")!!.json()
        assertEquals(listOf(1, 1), listOf("autoTransferEnabled", "location").map { sent.getInt(it) })
        // The default false is passed, so true shows that EMBED_GEOTAG was stored as on.
        assertTrue(SharedPreferencesUtil.instance().getBoolean(Pref.EMBED_GEOTAG, false))
        phone.waitUntil { shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty() }
    }

    @Test
    fun locationRefusedForGoodTurnsAutoTransferAndLocationOffAndOffersTheAppsSettings() {
        startWithRegisteredCamera()
        openSettings(R.id.settingWifi)
        click("KEY_CHANGE_AUTO_TRANSFER", R.id.pickerRightButton)
        // The permission is denied before the location picker is pressed, so the press triggers a
        // request.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        click("KEY_LOCATION", R.id.pickerRightButton)
        // The recorded request is answered as denied by calling the activity's handler directly.
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        phone.idle(100)

        // Pressing OK on the alert opens the application details settings, and both pickers fall
        // back to 0.
        assertEquals(main.getString(R.string.this_app_is_not_allowed_to_use_location_services_enable_location_services), answer())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        assertEquals(listOf(0, 0), listOf(picker("KEY_CHANGE_AUTO_TRANSFER"), picker("KEY_LOCATION")))
    }
}
