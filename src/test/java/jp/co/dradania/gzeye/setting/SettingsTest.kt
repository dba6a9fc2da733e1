package jp.co.dradania.gzeye.setting

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 8: the settings screen, on a phone-sized screen (the code reaches its rows' views on screen). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    private val phone = Phone()
    private lateinit var main: MainActivity

    @After
    fun tearDown() = phone.camera.stop()

    /** A phone where the app ran before (terms agreed, walkthrough seen, registration offered), on the camera's Wi-Fi. */
    private fun start(wifi: Boolean = true) {
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        main = phone.launch()
        if (wifi) {
            phone.joinCameraWiFi()
            phone.waitUntil { phone.camera.isConnected }
        }
        phone.idle(1000)
    }

    private fun settings() = main.supportFragmentManager.findFragmentByTag("SettingFragment") as DialogFragment?

    /** The main screen's settings button, then a tab (settingApp, settingCamera, settingWifi). */
    private fun openSettings(tab: Int = R.id.settingApp) {
        val bar = main.findViewById<ViewGroup>(R.id.buttonBar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? Button)?.text == main.getString(R.string.main_settings) }.performClick()
        phone.idle(100)
        settings()!!.dialog!!.findViewById<View>(tab).performClick()
        phone.idle(600)
    }

    private fun list() = settings()!!.dialog!!.findViewById<ListView>(R.id.settingListView)

    private fun item(key: String) = (0 until list().count).map { list().adapter.getItem(it) as SettingItem }.first { it.key == key }

    private fun row(key: String): View = list().getChildAt((0 until list().count).first { (list().adapter.getItem(it) as SettingItem).key == key } - list().firstVisiblePosition)

    private fun picker(key: String) = row(key).findViewById<PickerView>(R.id.picker).selectedTabPosition

    private fun click(key: String, id: Int = R.id.detailButton) {
        row(key).findViewById<View>(id).performClick()
        phone.idle(100)
    }

    private fun button(id: Int) {
        settings()!!.dialog!!.findViewById<View>(id).performClick()
        phone.idle(100)
    }

    /** The alert on top: its message, after pressing one of its buttons. */
    private fun answer(which: Int = DialogInterface.BUTTON_POSITIVE): String {
        var alert: AlertDialog? = null
        phone.waitUntil {
            alert = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it is AlertDialog && it !is ProgressDialog } as AlertDialog?
            alert != null
        }
        val message = shadowOf(alert).message.toString()
        alert!!.getButton(which).performClick()
        phone.idle(100)
        return message
    }

    @Test
    fun cameraTabShowsTheCamerasSettingsAndWritesTheChangedOnes() {
        start()
        openSettings(R.id.settingCamera)
        phone.waitUntil { phone.camera.commands.containsAll(listOf("getSettings", "getCamVersion")) }
        phone.idle(200)
        // The camera's LED is bright, rotation unlocked; its firmware version is shown.
        assertEquals(listOf(1, 0), listOf(picker("KEY_LED"), picker("KEY_ROTATE_LOCK")))
        assertEquals("1.00", row("KEY_CAMERA_VERSION").findViewById<TextView>(R.id.detailText).text)

        click("KEY_LED", R.id.pickerLeftButton)
        click("KEY_ROTATE_LOCK", R.id.pickerRightButton)
        click("KEY_CAMERA_VOLUME", R.id.pickerRightButton)
        button(R.id.okButton)
        phone.waitUntil { phone.camera.getLast("setSettings") != null }

        val sent = phone.camera.getLast("setSettings")!!.json()
        assertEquals(listOf(0, 1, 1, 0, 0, 0), listOf("led", "rotate", "volume", "autoTransferEnabled", "autoTransferSize", "location").map { sent.getInt(it) })
        assertNull(settings())
    }
}
