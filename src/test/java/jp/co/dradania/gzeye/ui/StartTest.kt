/*
 * Launches the app on the test phone and checks that the main screen's remote button is visible,
 * then joins the camera's Wi-Fi and waits for two things: the camera to report a connection and
 * the app's camera list to fill. After each test, the camera is stopped.
 */
package jp.co.dradania.gzeye.ui

import android.view.View
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The splash hands over to the main screen, and the app reaches the camera on Wi-Fi. */
@RunWith(AppTestRunner::class)
class StartTest {
    private val phone = Phone()

    @After
    fun tearDown() = phone.camera.stop()

    @Test
    fun splashShowsMainScreenWhichReachesTheCamera() {
        val main = phone.launch()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.remoteButton).visibility)

        phone.joinCameraWiFi()
        phone.waitUntil { phone.camera.isConnected }
        phone.waitUntil { !CameraListManager.instance().isEmpty }
        // containsAll ignores order and extra commands, so this checks only that these four were
        // sent.
        assertTrue(phone.camera.commands.containsAll(listOf("getApiVersion", "getCamName", "getAppMode", "connect")))
    }
}
