/*
 * Drives the remote capture screen under Robolectric against the camera held by Phone, whose
 * recorded commands and requests the assertions read. Each test opens the screen through
 * openRemoteCapture, which goes from the splash screen through the main screen and its Remote
 * button, then gives the live view its surface. Tests then press views and block on
 * phone.waitUntil conditions over the camera's command log or the screen's state. The
 * ActivityController in screen is shared between that helper and the tests, which drive its
 * lifecycle by hand whenever another screen takes over. tearDown stops the camera and empties
 * CameraListManager so one test's app threads do not run on into the next.
 */
package jp.co.dradania.gzeye.remotecapture

import androidx.appcompat.widget.ActionMenuView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.StateListDrawable
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.receivephoto.LegacyMediaStore
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.SplashActivity
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.TitleBar
import jp.co.dradania.gzeye.ui.remotecapture.RemoteCaptureActivity
import jp.co.dradania.gzeye.ui.remotecapture.RemoteCapturePastSettingFragment
import jp.co.dradania.gzeye.ui.remotecapture.RemoteCaptureSettingFragment
import jp.co.dradania.gzeye.ui.remotecapture.RemoteShotActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaStore

/** Remote capture over the camera's live view. */
@RunWith(AppTestRunner::class)
class RemoteCaptureTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Phone and
     * its own camera state and command log.
     */
    private val phone = Phone()
    /**
     * Set by openRemoteCapture. Tests that open a second screen pause, stop and restart it
     * themselves, in the order Android uses for a hand-over.
     */
    private lateinit var screen: ActivityController<RemoteCaptureActivity>
    /**
     * A getter, not a stored value: it reads the list's current first manager on every access, and
     * endProcess clears that list between tests.
     */
    private val manager: CameraManager get() = CameraListManager.instance().firstCameraManager()
    /**
     * Registers LegacyMediaStore for the MediaStore authority, so the auto-copy test can search
     * the rows it inserts.
     */
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)

    init {
        // the media provider's thumbnails (Robolectric can't decode them at SDK 35)
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun tearDown() {
        phone.camera.stop()
        endProcess()
    }

    @Test
    fun shootsStillsOverLiveViewAndEndsLiveViewOnLeaving() {
        val rc = openRemoteCapture()
        // Two distinct timestamps show that frames keep arriving, not only that a single frame was
        // drawn.
        phone.waitUntil { manager.liveViewTimestamp > 0 }
        val drawn = manager.liveViewTimestamp
        phone.waitUntil { manager.liveViewTimestamp > drawn }

        // A shot counts as done once the camera has served that many getThumbnail requests, so the
        // second press waits for the first shot's thumbnail.
        for (shot in 1..2) {
            phone.waitUntil { rc.shutter().isEnabled }
            rc.shutter().performClick()
            phone.waitUntil { phone.camera.commands.count { it == "getThumbnail" } == shot }
        }
        // The test takes the icon's drawable becoming a StateListDrawable as the sign that the
        // latest thumbnail was set on it.
        phone.waitUntil { rc.findViewById<ImageView>(R.id.beforeImageIcon).drawable is StateListDrawable }
        assertEquals(2, phone.camera.fileNames.size)
        assertEquals("latest.jpg", phone.camera.getLast("getThumbnail")!!.query["file"])
        assertFalse(phone.camera.commands.contains("getImage")) // the camera's auto transfer is off

        // Back, then the lifecycle of a finishing activity. The disconnect is then awaited rather
        // than asserted at once.
        rc.onBackPressed()
        screen.pause().stop().destroy()
        phone.waitUntil { phone.camera.commands.contains("disconnect") }
        val commands = phone.camera.commands
        // indexOf gives -1 when endLive was never sent, and 0 until lastIndexOf("disconnect")
        // rejects -1, so this checks both that endLive was sent and that it came before the last
        // disconnect.
        assertTrue(commands.indexOf("endLive") in 0 until commands.lastIndexOf("disconnect"))
        assertFalse(phone.camera.isConnected)
    }

    @Test
    fun recordsMovieChosenInPicker() {
        val rc = openRemoteCapture()
        phone.waitUntil { rc.shutter().isEnabled }
        // Tab 2 of the mode picker, which the trailing comment marks as the movie mode. The waits
        // below need both recMode and camMode to have been sent.
        rc.picker!!.getTabAt(2)!!.view.performClick() // MOVIE
        phone.waitUntil { phone.camera.commands.contains("recMode") && phone.camera.commands.contains("camMode") }
        assertEquals("PAP", phone.camera.getLast("recMode")!!.json().getString("mode"))
        assertEquals(1, phone.camera.getLast("camMode")!!.json().getInt("mode"))

        phone.waitUntil { rc.shutter().isEnabled }
        rc.shutter().performClick()
        phone.waitUntil { phone.camera.commands.contains("startRecMovie") }
        val title = rc.findViewById<TitleBar>(R.id.titlebar)
        // While recording, the title bar shows the elapsed time; 00:00:01 means at least one
        // second has been counted.
        phone.waitUntil { title.title == "00:00:01" }

        // The second press ends the recording: the app sends endRecMovie, and the title returns to
        // the app's shooting label only after the camera's own stop.
        rc.shutter().performClick()
        phone.waitUntil { phone.camera.commands.contains("endRecMovie") }
        // the camera ends the recording with its stopRecMovie
        phone.waitUntil { title.title == rc.getString(R.string.shooting_with_the_app) && rc.shutter().isEnabled }
        assertFalse(manager.remoteCaptureManager.isInRecMovie)
        assertTrue(phone.camera.fileNames.single().endsWith(".MOV"))
    }

    @Test
    fun zoomAndSelfTimerWithItsCountdownCancelled() {
        val rc = openRemoteCapture()
        phone.waitUntil { rc.shutter().isEnabled }
        val tele = rc.findViewById<View>(R.id.zoomTButton)
        // A touch down and a touch up on the tele button give two zoom requests. The filter over
        // requests checks their speeds in order, 1 then 0.
        tele.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        tele.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        phone.waitUntil { phone.camera.commands.count { it == "zoom" } == 2 }
        assertEquals(listOf(1, 0), phone.camera.requests.filter { it.command == "zoom" }.map { it.json().getInt("speed") })

        // The first press of the self-timer button sends a timer command with a 10-second delay.
        rc.findViewById<View>(R.id.selfTimerButton).performClick()
        phone.waitUntil { phone.camera.commands.contains("timer") }
        assertEquals(10, phone.camera.getLast("timer")!!.json().getInt("delay"))
        rc.shutter().performClick()
        val countdown = rc.findViewById<TextView>(R.id.countdown)
        // The countdown view shows "10" first and then follows the camera's count, so "9" shows
        // that updates arrive after the shutter.
        phone.waitUntil { countdown.visibility == View.VISIBLE && countdown.text == "10" }
        phone.waitUntil { countdown.text == "9" } // the camera counts down
        rc.findViewById<View>(R.id.countdownCancelButton).performClick()
        phone.waitUntil { rc.findViewById<View>(R.id.countdownView).visibility == View.GONE }
        // Exactly two shutter requests, the press and the cancel, carrying actions 1 and 0 in that
        // order.
        assertEquals(listOf(1, 0), phone.camera.requests.filter { it.command == "shutter" }.map { it.json().getInt("action") })
    }

    @Test
    fun noLookScreenShootsAndComesBackResendingTheSettings() {
        val rc = openRemoteCapture()
        // The no-look menu item is enabled later than the shutter, so the test waits for both.
        phone.waitUntil { rc.shutter().isEnabled && rc.menu().findItem(R.id.nolook).isEnabled }
        rc.menu().performIdentifierAction(R.id.nolook, 0)
        // The started intent is taken from the application's queue. The capture screen is paused,
        // the shot screen is built and set up, and only then is the capture screen stopped,
        // matching Android's order when one activity starts another.
        val request = next(RemoteShotActivity::class.java)
        screen.pause()
        val shotScreen = Robolectric.buildActivity(RemoteShotActivity::class.java, request).setup()
        screen.stop()
        val shot = shotScreen.get()
        assertEquals(rc.getString(R.string.photo), shot.findViewById<TextView>(R.id.recModeName).text)
        // Gives the shot screen's pager time to settle before its current fragment is read.
        phone.idle(200)
        val page = (shot.viewPager!!.adapter as RemoteShotActivity.RemoteShotPagerAdapter).currentFragment!!
        page.shutterButton!!.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        page.shutterButton!!.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        phone.waitUntil { phone.camera.commands.contains("getThumbnail") }
        assertEquals(1, phone.camera.fileNames.size)

        // Only requests made after this index count as the settings sent again on return.
        val before = phone.camera.requests.size
        // swipe up (the screen stays until the camera is done with the shot)
        phone.waitUntil {
            // Every poll replays a whole upward drag from y 700 to 100 in 20 ms steps that share
            // one down time. The drag is repeated until the activity finishes, since the screen
            // ignores it while the shot is still pending.
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 700f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 100f)
                    .forEachIndexed { i, (action, y) -> shot.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, 150f, y, 0)) }
            shot.isFinishing
        }
        // The return mirrors the opening: the shot screen pauses, the capture screen restarts,
        // receives the shot screen's result code and intent, and resumes, and then the shot screen
        // stops and is destroyed.
        shotScreen.pause()
        screen.restart()
        shadowOf(rc).receiveResult(request, shadowOf(shot).resultCode, shadowOf(shot).resultIntent)
        screen.resume()
        shotScreen.stop().destroy()
        // the live view went on, and the capture settings are sent again
        phone.waitUntil { phone.camera.requests.drop(before).map { it.command }.containsAll(listOf("recMode", "camMode", "timer", "flash")) }
        // No endLive after the hand-over shows that the live view was kept running through the
        // round trip.
        assertFalse(phone.camera.requests.drop(before).any { it.command == "endLive" })
        val drawn = manager.liveViewTimestamp
        phone.waitUntil { manager.liveViewTimestamp > drawn }
    }

    @Test
    fun settingDialogsReadAndWriteTheCameraParams() {
        phone.camera.setParam(9, 10) // EV shift +1.0
        phone.camera.setParam(2, 2) // max CS shots 10
        phone.camera.setParam(3, 5) // prerecord CS shots 15, more than 10 allow
        val rc = openRemoteCapture()
        phone.waitUntil { rc.shutter().isEnabled }
        var rows = openSettings(rc)
        // rows[0] is the EV shift row, and its picker shows the camera's value as "+1.0".
        assertEquals("+1.0", rows[0].picked())
        // One step right, then OK: param 9 goes from 10 to 11 on the camera through setParams.
        rows[0].findViewById<View>(R.id.pickerRightButton).performClick()
        ok(rc)
        phone.waitUntil { phone.camera.commands.contains("setParams") }
        assertEquals(11, phone.camera.getParam(9))

        // Tab 6, the prerecord mode according to the trailing comment.
        rc.picker!!.getTabAt(6)!!.view.performClick() // PRERECORD
        // the camera's prerecord count is lowered to what its max allows
        phone.waitUntil { phone.camera.commands.contains("setParam") }
        // The app writes param 3 on its own with setParam, lowering it from 5 to 3 on the camera.
        assertEquals(3, phone.camera.getLast("setParam")!!.json().getInt("param_id"))
        assertEquals(3, phone.camera.getParam(3))
        rows = openSettings(rc)
        // In prerecord mode the dialog under the same tag is the past-setting one. openSettings
        // casts it to RemoteCaptureSettingFragment, and the past-setting dialog passes that cast
        // too.
        assertTrue(rc.supportFragmentManager.findFragmentByTag("remotecapture") is RemoteCapturePastSettingFragment)
        assertEquals(listOf("10", "5"), listOf(rows[1].picked(), rows[2].picked()))
        rows[1].findViewById<View>(R.id.pickerLeftButton).performClick() // max 5: prerecord 3 at most
        // Lowering the max takes effect after a delay: the prerecord picker is then trimmed to a
        // single choice, "3".
        phone.idle(600)
        assertEquals("3", rows[2].picked())
        assertEquals(1, rows[2].findViewById<PickerView>(R.id.picker).tabCount)
        // Counted before OK, so the wait only passes on a setParams sent by this OK. Afterwards
        // the camera holds 1 for param 2 and 2 for param 3.
        val sets = phone.camera.commands.count { it == "setParams" }
        ok(rc)
        phone.waitUntil { phone.camera.commands.count { it == "setParams" } > sets }
        assertEquals(listOf(1, 2), listOf(phone.camera.getParam(2), phone.camera.getParam(3)))
    }

    @Test
    fun prerecordSettingsClosedAtOnceLeaveTheScreenWorking() {
        phone.camera.setParam(2, 2) // max CS shots 10: the dialog trims the prerecord choices after opening
        val rc = openRemoteCapture()
        phone.waitUntil { rc.shutter().isEnabled }
        rc.picker!!.getTabAt(6)!!.view.performClick() // PRERECORD
        phone.waitUntil { rc.menu().findItem(R.id.recmenu).isEnabled }
        // Cancels the dialog right after it opens, while it may still be trimming its choices. The
        // dialog must be gone and the rec menu usable again.
        rc.menu().performIdentifierAction(R.id.recmenu, 0)
        phone.idle(100)
        val dialog = rc.supportFragmentManager.findFragmentByTag("remotecapture") as RemoteCapturePastSettingFragment
        dialog.dialog!!.findViewById<View>(R.id.cancelButton).performClick()
        phone.idle(600)
        assertFalse(dialog.isAdded)
        assertTrue(rc.menu().findItem(R.id.recmenu).isEnabled)
    }

    @Test
    fun autoCopiesTheLatestImageWhenTheCameraSaysSo() {
        // With the camera's auto transfer on, a shot is followed by getImage, which the still test
        // shows is not sent when the setting is off.
        phone.camera.setSetting("autoTransferEnabled", 1)
        val rc = openRemoteCapture()
        phone.waitUntil { rc.shutter().isEnabled }
        rc.shutter().performClick()
        // saved in the album and registered in MediaStore
        val saved = File(Environment.getExternalStorageDirectory(), "G‘z EYE/latest.jpg")
        // The provider's rows are matched on the DATA column against the exact path of the saved
        // file.
        phone.waitUntil { mediaStore.rows.values.any { it.getAsString(MediaStore.MediaColumns.DATA) == saved.path } }
        assertEquals("latest.jpg", phone.camera.getLast("getImage")!!.query["file"])
        // the live view comes back after the copy (the row is inserted before the file is written)
        phone.waitUntil { phone.camera.commands.lastIndexOf("startLive") > phone.camera.commands.indexOf("getImage") }
        assertTrue(saved.length() > 0)
    }

    /** The harmless mistake: the camera's memory is full. */
    @Test
    fun memoryFullShowsTheMessageAndFreesTheShutter() {
        val rc = openRemoteCapture()
        phone.waitUntil { rc.shutter().isEnabled }
        // From here on the camera is set to report a full memory.
        phone.camera.setMemoryFull(true)
        rc.shutter().performClick()
        // the camera stores nothing and answers with stopShutter (MEMORY_FULL)
        phone.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(rc.getString(R.string.memory_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(phone.camera.fileNames.isEmpty())
        // the app stops waiting for the shot (no more status polls, which would keep the shutter off)
        val polls = phone.camera.commands.count { it == "camStatus" }
        // Wall-clock time: the test lets 2.5 s pass after the alert, then allows at most one more
        // camStatus than were counted when it appeared.
        val alerted = System.currentTimeMillis()
        phone.waitUntil { System.currentTimeMillis() - alerted > 2500 }
        assertTrue(rc.shutter().isEnabled)
        assertTrue(phone.camera.commands.count { it == "camStatus" } <= polls + 1)

        // now the app knows from camStatus and refuses the shutter itself
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Once the alert is dismissed, the app's own capture flag turns false. The second press
        // must show the alert without sending a second shutter command, so the count stays at 1.
        phone.waitUntil { !manager.remoteCaptureManager.isEnableCapture }
        ShadowAlertDialog.reset()
        rc.shutter().performClick()
        phone.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(rc.getString(R.string.memory_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(1, phone.camera.commands.count { it == "shutter" })
    }

    /** Main screen → Remote while the camera waits for the phone to pick a mode → the remote capture screen, its surface up. */
    private fun openRemoteCapture(): RemoteCaptureActivity {
        // The camera's app mode is set before launch, so that the app finds it when it first asks
        // with getAppMode.
        phone.camera.setAppMode("REQUEST")
        // a phone on which the terms were accepted, the walkthrough seen and the registration dismissed in an earlier run
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        // as Phone.launch, keeping the main screen's controller for its part in the lifecycle
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The time spent idling lets the splash screen start the main screen. That screen's intent
        // is then taken from the application's started activities.
        phone.idle(1100)
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(phone.app).nextStartedActivity).setup()
        val main = mainScreen.get()
        // Reads LocalBroadcastManager's private mReceivers map by reflection and waits until
        // main's connectionOkReceiver is registered, so that joining the Wi-Fi is not announced
        // before the main screen is listening.
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
        phone.waitUntil { (receivers.get(LocalBroadcastManager.getInstance(phone.app)) as Map<*, *>).containsKey(main.connectionOkReceiver) }
        phone.joinCameraWiFi()
        // getAppMode shows the app has reached the camera before Remote is pressed.
        phone.waitUntil { phone.camera.commands.contains("getAppMode") }
        main.findViewById<View>(R.id.remoteButton).performClick()
        val intent = next(RemoteCaptureActivity::class.java)
        // The same hand-over order as the no-look screen: main pauses, the capture screen is set
        // up, then main stops.
        mainScreen.pause()
        screen = Robolectric.buildActivity(RemoteCaptureActivity::class.java, intent).setup()
        mainScreen.stop()
        val view = screen.get().findViewById<SurfaceView>(R.id.liveView)
        // the OS gives the live view its surface
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach {
            it.surfaceCreated(view.holder)
            it.surfaceChanged(view.holder, PixelFormat.RGBA_8888, 640, 480)
        }
        return screen.get()
    }

    private fun next(activity: Class<out Activity>): Intent {
        var intent: Intent? = null
        // Each poll takes the next started activity off the queue, so intents for other activities
        // are thrown away until one for the asked class shows up.
        phone.waitUntil { intent = shadowOf(phone.app).nextStartedActivity; intent?.component?.className == activity.name }
        return intent!!
    }

    /**
     * The shutter view. Its isEnabled is the readiness signal that the tests wait on.
     */
    private fun RemoteCaptureActivity.shutter() = findViewById<View>(R.id.shutterIcon)

    /**
     * The action menu's items are both checked for enabled state and fired with
     * performIdentifierAction.
     */
    private fun RemoteCaptureActivity.menu() = findViewById<ActionMenuView>(R.id.action_menu_view).menu

    /** The rec menu's setting dialog, its rows laid out. */
    private fun openSettings(rc: RemoteCaptureActivity): List<View> {
        // The rec menu item is enabled later than the screen appears, so the test waits for it
        // before firing it.
        phone.waitUntil { rc.menu().findItem(R.id.recmenu).isEnabled }
        rc.menu().performIdentifierAction(R.id.recmenu, 0)
        // 600 ms lets the dialog lay out its rows. Only rows that are laid out are list children,
        // so only those are returned.
        phone.idle(600)
        val list = (rc.supportFragmentManager.findFragmentByTag("remotecapture") as RemoteCaptureSettingFragment).listView!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Presses OK on the dialog found under the remotecapture tag.
     */
    private fun ok(rc: RemoteCaptureActivity) =
            (rc.supportFragmentManager.findFragmentByTag("remotecapture") as RemoteCaptureSettingFragment).dialog!!.findViewById<View>(R.id.okButton).performClick()

    /**
     * The text of the selected tab of a row's picker, for example "+1.0".
     */
    private fun View.picked() = findViewById<PickerView>(R.id.picker).let { it.getTabAt(it.selectedTabPosition)!!.text.toString() }

    /**
     * A zero-length event at (10, 10) stamped now. Tests send ACTION_DOWN and ACTION_UP pairs to
     * views that react to touches rather than clicks.
     */
    private fun touch(action: Int): MotionEvent = SystemClock.uptimeMillis().let { MotionEvent.obtain(it, it, action, 10f, 10f, 0) }

    /** The app's process ends between tests: its threads, which outlive the test's sandbox, stop. */
    private fun endProcess() {
        // When there is no list, there is nothing to stop.
        val list = CameraListManager.instance() ?: return
        // Remote capture is stopped and the manager cleaned up before the list is emptied.
        list.firstCameraManager()?.let { it.remoteCaptureManager?.stop(); it.cleanup() }
        list.clear()
    }
}
