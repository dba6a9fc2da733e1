/*
 * Walks the app's information pages under Robolectric at a phone-sized configuration: the
 * first-run terms and walkthrough, the policy and licence pages opened from settings, the manual's
 * web page, and the Wi-Fi access-point list. launch builds the splash screen, waits past it and
 * builds MainActivity from the intent the splash screen started, keeping its controller in
 * controller. page takes the next activity that main started for a result, runs a test's actions
 * on it, checks that it finished and hands its result code back to main, so that main can go on to
 * the next page. tearDown stops the camera and empties the camera list between tests.
 */
package jp.co.dradania.gzeye.setting

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.SplashActivity
import jp.co.dradania.gzeye.ui.common.SettingItem
import jp.co.dradania.gzeye.ui.common.TitleBar
import jp.co.dradania.gzeye.ui.demo.ApListActivity
import jp.co.dradania.gzeye.ui.setting.LicenseInfoActivity
import jp.co.dradania.gzeye.ui.setting.OperationsGuideActivity
import jp.co.dradania.gzeye.ui.setting.PrivacyPolicyActivity
import jp.co.dradania.gzeye.ui.setting.SettingFragment
import jp.co.dradania.gzeye.ui.setting.UsePolicyActivity
import jp.co.dradania.gzeye.ui.setting.WalkthroughActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult

/** The terms, walkthrough, policy, licence and manual pages, and the Wi-Fi AP list (phone-sized screen). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InfoPagesTest {
    private val phone = Phone()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always reads the activity from the current controller, which launch
     * replaces.
     */
    private val main get() = controller.get()

    @After
    fun tearDown() {
        phone.camera.stop()
        CameraListManager.instance()?.clear()
    }

    /** Splash, then the main screen it hands over to (kept as a controller: pages opened from it pause it). */
    private fun launch() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        phone.idle(1100)
        // The main screen is built from the intent the splash screen left in the application's
        // started-activity queue.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(phone.app).nextStartedActivity).setup()
    }

    /** The page main started for a result, run until it finishes by inAction; its result goes back to main. */
    private fun <T : Activity> page(type: Class<T>, inAction: (T) -> Unit): T {
        // Takes the oldest activity main has started for a result. The class check catches main
        // opening a different page first.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        // The page is built from the very intent main sent, so any extras main put in it reach the
        // page.
        val page = Robolectric.buildActivity(type, started.intent).setup().get()
        inAction(page)
        assertTrue(page.isFinishing)
        // Main is paused while the result comes in and resumed afterwards, as Android delivers
        // onActivityResult before onResume. Only the result code is passed, with null data.
        controller.pause()
        shadowOf(main).receiveResult(started.intent, shadowOf(page).resultCode, null)
        controller.resume()
        // Gives main time to act on the result, such as starting its next page, before the caller
        // continues.
        phone.idle(100)
        return page
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun back(activity: Activity) {
        // The title bar's first ImageButton child is taken to be its navigation button.
        val bar = activity.findViewById<TitleBar>(R.id.titlebar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    private fun mainButton(text: Int) {
        // The main screen's button is found by its label, so callers name it through the string
        // resource.
        val bar = main.findViewById<ViewGroup>(R.id.buttonBar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? Button)?.text == main.getString(text) }.performClick()
        phone.idle(100)
    }

    @Test
    fun firstRunAsksForTheTermsThenWalksThroughFourPagesBeforeTheMainScreen() {
        launch()
        page(UsePolicyActivity::class.java) {
            // Shown on first run, the terms ask the user to tap Agree and have no navigation icon,
            // so only the two buttons can leave the page.
            assertTrue(text(it, R.id.usePolicyTextView).startsWith("Terms of Use"))
            assertTrue(text(it, R.id.usePolicyTextView).contains("Tap Agree"))
            assertNull(it.findViewById<TitleBar>(R.id.titlebar).navigationIcon)
            it.findViewById<View>(R.id.agreeButton).performClick()
        }
        assertTrue(AppPreferences.TERMS_OF_USE_ACCEPTED.get())

        page(WalkthroughActivity::class.java) { walkthrough ->
            val pager = walkthrough.findViewById<ViewPager>(R.id.viewPager)
            // The page dots are the ImageViews placed directly in the walkthrough layout, in
            // layout order.
            val dots = walkthrough.findViewById<ConstraintLayout>(R.id.walkthrough).let { layout ->
                (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<ImageView>()
            }
            // For each dot, whether its drawable came from page_dot_active. One active dot per
            // page gives a single true that moves along with the pager.
            val active = { dots.map { shadowOf(it.drawable).createdFromResId == R.drawable.page_dot_active } }
            assertEquals(4, pager.adapter!!.count)
            assertEquals(listOf(true, false, false, false), active())
            // Smooth scroll to a page, idle, then two computeScroll calls to finish the scroll,
            // which Robolectric does not draw.
            val swipe = { to: Int ->
                pager.setCurrentItem(to, true)
                phone.idle(1000)
                // the frames Robolectric does not draw end the scroll
                repeat(2) { pager.computeScroll() }
                phone.idle(100)
            }
            swipe(1)
            assertEquals(listOf(false, true, false, false), active())
            // The second page's subDescription2 is the two mode descriptions joined by a newline.
            assertEquals(walkthrough.getString(R.string.standard_shoot_while_composing_images_on_the_screen) + "\n" +
                    walkthrough.getString(R.string.no_look_shoot_images_without_viewing_the_screen),
                    text(walkthrough, R.id.subDescription2))
            swipe(3)
            assertEquals(listOf(false, false, false, true), active())
            // The last page is found by the layout_resource_id argument its fragment was made
            // with. Its only Button ends the walkthrough.
            val lastPage = walkthrough.supportFragmentManager.fragments.single { it.arguments?.getInt("layout_resource_id") == R.layout.item_walkthrough4 }
            (lastPage.view as ViewGroup).let { page -> (0 until page.childCount).map { page.getChildAt(it) }.single { it is Button } }.performClick()
        }
        assertTrue(AppPreferences.INTRODUCTION_ACCEPTED.get())
        // After the walkthrough, the application reports that the main screen was shown.
        assertTrue(phone.app.didShowMainActivity())
    }

    @Test
    fun disagreeingWithTheTermsClosesTheApp() {
        launch()
        // Disagreeing finishes the terms page, and through its result it also finishes main,
        // without storing acceptance.
        page(UsePolicyActivity::class.java) { it.findViewById<View>(R.id.disagreeButton).performClick() }
        assertFalse(AppPreferences.TERMS_OF_USE_ACCEPTED.get())
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsOpensTheTermsPrivacyAndLicencePagesWhichCloseFromTheirTitleBar() {
        // All three first-run flags are set, so no terms or walkthrough page is waiting in main's
        // queue.
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        launch()
        phone.idle(1000)
        mainButton(R.string.main_settings)
        // The settings dialog is looked up by its fragment tag, and its list view is taken from
        // the dialog.
        val list = (main.supportFragmentManager.findFragmentByTag("SettingFragment") as DialogFragment).dialog!!.findViewById<ListView>(R.id.settingListView)
        // Finds the row index by the SettingItem key, asks the adapter for a new view of that row
        // and clicks its detail button. The row does not have to be on screen.
        val open = { key: String ->
            val row = (0 until list.count).first { (list.adapter.getItem(it) as SettingItem).key == key }
            list.adapter.getView(row, null, list).findViewById<View>(R.id.detailButton).performClick()
        }

        open("KEY_USE_POLICY")
        val terms = page(UsePolicyActivity::class.java) {
            // Opened from settings, the terms page has no "Tap Agree" text and hides its underbar.
            // Leaving through the title bar still returns RESULT_OK.
            assertFalse(text(it, R.id.usePolicyTextView).contains("Tap Agree"))
            assertEquals(View.GONE, it.findViewById<View>(R.id.underbar).visibility)
            back(it)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(terms).resultCode)
        open("KEY_PRIVACY_POLICY")
        page(PrivacyPolicyActivity::class.java) {
            assertTrue(text(it, R.id.textView).startsWith("Privacy Policy"))
            back(it)
        }
        open("KEY_LICENSE_INFO")
        page(LicenseInfoActivity::class.java) {
            assertTrue(text(it, R.id.licenseInfoTextView).contains("Apache License"))
            back(it)
        }
        // The policy and licence pages close without taking main down with them.
        assertFalse(main.isFinishing)
    }

    @Test
    fun usageButtonLoadsTheManualAndUpClosesIt() {
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        launch()
        mainButton(R.string.main_usage)
        // The manual is started without asking for a result, so it comes from the plain
        // started-activity queue.
        val started = shadowOf(main).nextStartedActivity
        val guide = Robolectric.buildActivity(OperationsGuideActivity::class.java, started).setup().get()
        val web = guide.findViewById<WebView>(R.id.webView)
        // The web view loads the manual_url resource with JavaScript enabled.
        assertEquals(guide.getString(R.string.manual_url), shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // The page loads (Robolectric's web engine fetches nothing: played here): the spinner goes, the page's title shows.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, guide.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(web.title, guide.title)
        // The home (up) item finishes the guide.
        shadowOf(guide).clickMenuItem(android.R.id.home)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun apListShowsTheScanResultsAndClosesWhenLocationIsRefused() {
        val wifi = phone.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi is turned on and two scan results are stored before the list screen is created.
        wifi.isWifiEnabled = true
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("GZE-0001", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("Home", "66:77:88:99:aa:bb", "[ESS]", -70, 5180)))
        val list = Robolectric.buildActivity(ApListActivity::class.java, Intent(phone.app, ApListActivity::class.java)).setup().get()
        // The scan-results broadcast is what makes the list read the stored results.
        phone.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        phone.idle(100)
        val items = list.findViewById<ListView>(R.id.apList).adapter
        // The first item is the full five-line text for its result. For the second, only the first
        // line is compared.
        assertEquals(listOf("SSID: GZE-0001\nBSSID: 00:11:22:33:44:55\ncapabilities: [WPA2-PSK-CCMP]\nlevel: -40dBm\nfrequency: 2412MHz", "SSID: Home"),
                listOf(items.getItem(0), (items.getItem(1) as String).lineSequence().first()))

        // Location refused for good when asked: the list offers the app's settings, and closes on Cancel.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        phone.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        phone.idle(100)
        // Robolectric records the permission request, and the test answers it as denied by calling
        // the activity's handler itself.
        val asked = shadowOf(list).lastRequestedPermission
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        phone.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        phone.idle(100)
        assertTrue(list.isFinishing)
    }
}
