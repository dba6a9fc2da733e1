/*
 * Tests the main screen's edit-app and album-app buttons. Each test launches the main screen as a
 * returning user and clicks a button. Whether the target app is present is set up through the
 * shadow package manager. An installed app must be started with the expected intent. A missing app
 * must bring up an install prompt whose positive button opens the store page. With no active
 * network, that button must show a network-error dialog and start nothing.
 */
package jp.co.dradania.gzeye.externalapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The main screen's edit-app and album-app buttons hand over to those apps, or to their store pages. */
@RunWith(AppTestRunner::class)
class HandOffTest {
    private val phone = Phone()

    @After
    fun tearDown() = phone.camera.stop()

    @Test
    fun editAndAlbumButtonsStartTheInstalledApps() {
        val editApp = ComponentName(ACTION_DIRECTOR, "$ACTION_DIRECTOR.Launcher")
        // The edit app answers MAIN/LAUNCHER, and the album app answers VIEW/DEFAULT intents on
        // the scn-jp scheme.
        install(editApp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        install(ComponentName("jp.scn.android", "jp.scn.android.Launcher"),
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("scn-jp") })
        val main = mainScreen()

        main.findViewById<View>(R.id.editApp).performClick()
        // nextStartedActivity takes the most recent start off the shadow's queue, so each check
        // sees one click's intent.
        assertEquals(editApp, shadowOf(main).nextStartedActivity.component)

        button(main, R.string.main_scene_app).performClick()
        val album = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, album.action)
        assertEquals("scn-jp://open?view=photos&referer=casio_exc_top", album.dataString)
        // Flags are compared exactly, so any extra flag the app adds fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, album.flags)
    }

    @Test
    fun missingAppShowsTheInstallPromptWhoseButtonOpensTheStore() {
        val main = mainScreen()

        main.findViewById<View>(R.id.editApp).performClick()
        // With the edit app absent, nothing starts until the install prompt is accepted.
        assertNull(shadowOf(main).nextStartedActivity)
        install(main, R.string.installation_required)
        assertEquals("market://details?id=$ACTION_DIRECTOR", shadowOf(main).nextStartedActivity.dataString)

        button(main, R.string.main_scene_app).performClick()
        install(main, R.string.scene_app_required)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("http://go.scn.jp/1/app_install?apptype=scene&referer=casio_exc_top", store.dataString)
    }

    @Test
    fun installPromptWithoutANetworkShowsTheNetworkError() {
        val main = mainScreen()
        // The active network is removed only after launch, so just the install button's network
        // check sees it missing.
        shadowOf(phone.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        main.findViewById<View>(R.id.editApp).performClick()
        install(main, R.string.installation_required)
        // The latest dialog is the one the install button opened, not the prompt.
        assertEquals(main.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** The other app is on the phone: the package manager knows its activity and what it answers. */
    private fun install(inActivity: ComponentName, inFilter: IntentFilter) {
        val packages = shadowOf(phone.app.packageManager)
        // The activity must be known to the package manager before an intent filter can be
        // attached to it.
        packages.addActivityIfNotPresent(inActivity)
        packages.addIntentFilterForActivity(inActivity, inFilter)
    }

    /** The install prompt titled inTitle shows; the user presses its install button. */
    private fun install(main: MainActivity, inTitle: Int) {
        // Idling lets the prompt show before the latest dialog is read. The second idle lets the
        // click's result run.
        phone.idle(10)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(inTitle), shadowOf(prompt).title)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.idle(10)
    }

    /** The main screen of a phone that accepted the terms and passed camera registration in an earlier run. */
    private fun mainScreen(): MainActivity {
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        // The extra idle lets the main screen settle after launch before the buttons are clicked.
        return phone.launch().also { phone.idle(10) }
    }

    private fun button(main: MainActivity, inText: Int): Button =
            (main.findViewById<android.view.ViewGroup>(R.id.buttonBar)).let { bar ->
                (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<Button>().single { it.text == main.getString(inText) }
            }

    companion object {
        /**
         * The edit app's package name is used for its component, its launcher class and the
         * expected store link.
         */
        private const val ACTION_DIRECTOR = "com.cyberlink.actiondirector"
    }
}
