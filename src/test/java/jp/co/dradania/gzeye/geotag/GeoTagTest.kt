package jp.co.dradania.gzeye.geotag

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import jp.co.dradania.exilimcore.ble.service.BleScanService
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.gzeye.pairing.BleTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.standin.CameraGatt
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit

/** Received photos get the position recorded at their capture time written into their EXIF. */
@RunWith(BleTestRunner::class)
class GeoTagTest {
    private val phone = Phone()
    private val camera = phone.camera
    private val gatt = CameraGatt("AA:BB:CC:DD:EE:01", camera.camName, camera.camName, "pass1234")
    private val locationManager = phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)

    /** The phone leaves the camera's Wi-Fi (the app then closes its server on port 8081) and the camera goes off. */
    @After
    fun tearDown() {
        val connectivity = phone.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).removeNetwork(network)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        phone.idle(100)
        camera.stop()
    }

    @Test
    fun receivedPhotosAreTaggedWithThePositionsAtTheirCaptureTimes() {
        connectWithLocation(on = true)
        val tokyo = capture(position(35.6895, 139.6917))
        val osaka = capture(position(34.6937, 135.5023))
        camera.startPush(tokyo, osaka)
        phone.waitUntil { panelTitle() != null }
        assertEquals(phone.app.getString(R.string.transfer_complete) + " (" + phone.app.getString(R.string.with_geo_tag) + ")", panelTitle())
        assertEquals(35.6895, latitude(tokyo)!!, 1e-4)
        assertEquals(34.6937, latitude(osaka)!!, 1e-4)
    }

    @Test
    fun photoTakenBeforeThePhoneHadAPositionIsLeftUntagged() {
        connectWithLocation(on = true)
        val name = capture(null)
        shadowOf(locationManager).simulateLocation(position(35.6895, 139.6917))
        camera.startPush(name)
        phone.waitUntil { panelTitle() != null }
        assertEquals(phone.app.getString(R.string.transfer_complete), panelTitle())
        assertNull(latitude(name))
    }

    @Test
    fun withLocationOffThePhoneRecordsNoPositions() {
        connectWithLocation(on = false)
        phone.waitUntil { camera.getLast("getLocationSetting") != null }
        phone.idle(100)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        val name = capture(position(35.6895, 139.6917))
        camera.startPush(name)
        phone.waitUntil { panelTitle() != null }
        assertNull(latitude(name))
    }

    /** The registered camera, its location setting as given, joins in image-push mode. */
    private fun connectWithLocation(on: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        registerCamera()
        camera.setSetting("location", if (on) 1 else 0)
        camera.setAppMode("IMAGEPUSH")
        phone.joinCameraWiFi()
        if (on) phone.waitUntil { shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty() }
    }

    /** The phone is at inPosition (when given), the camera takes a still and notices its capture time over BLE. */
    private fun capture(inPosition: Location?): String {
        val second = System.currentTimeMillis() / 1000
        phone.waitUntil { System.currentTimeMillis() / 1000 > second } // one capture time per second
        inPosition?.let { shadowOf(locationManager).simulateLocation(it) }
        val name = camera.addImage()
        phone.waitUntil { gatt.notifyCaptureTime(camera.getCaptureTime(name)) }
        phone.idle(100)
        return name
    }

    /** The next GPS fix; fixes come 3 minutes apart, as often as the app asks for them. */
    private fun position(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis()
        elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(3L * fixes++)
    }
    private var fixes = 0

    /** The received-photos panel's title once it shows. */
    private fun panelTitle(): String? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.let { shadowOf(it).title?.toString() }?.takeIf { it.startsWith(phone.app.getString(R.string.transfer_complete)) }

    /** The GPS latitude in the EXIF of the file the app saved for the camera's inName, or null. */
    private fun latitude(inName: String): Double? {
        val path = phone.app.contentResolver.query(ImagePushProvider.getContentURI(), arrayOf("file_path"), "name=?", arrayOf(inName), null)!!
                .use { it.moveToFirst(); it.getString(0) }
        return (Sanselan.getMetadata(File(path)) as JpegImageMetadata).exif.gps?.latitudeAsDegreesNorth
    }

    /** The first start's camera registration over BLE (the terms were accepted before). */
    private fun registerCamera() {
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        val main = phone.launch(returningUser = false)
        phone.waitUntil { main.supportFragmentManager.fragments.isNotEmpty() }
        // the OS runs the scan service the registration screen starts
        val scan = generateSequence { shadowOf(phone.app).nextStartedService }.first { it.component?.className == BleScanService::class.java.name }
        Robolectric.buildService(BleScanService::class.java, scan).create().startCommand(0, 1)
        val list = (main.supportFragmentManager.fragments.single() as DialogFragment).dialog!!.findViewById<ListView>(R.id.listView)
        phone.waitUntil { gatt.advertise(); list.adapter.count > 0 }
        shadowOf(list).performItemClick(0)
        clickOk(String.format(main.getString(R.string.fmt_message_bluetooth_connection_successful_short), camera.camName))
        clickOk(main.getString(R.string.registration_is_complete))
    }

    private fun clickOk(message: String) {
        phone.waitUntil { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && shadowOf(it).message == message } == true }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.idle(10)
    }

    /**
     * ReceivePhotoTest's legacy MediaStore, but it makes no thumbnails (Robolectric can't decode
     * them): MediaStore's getThumbnail then gives null.
     */
    internal class LegacyMediaStore : jp.co.dradania.gzeye.receivephoto.LegacyMediaStore() {
        override fun openTypedAssetFile(uri: Uri, filter: String, opts: Bundle?): AssetFileDescriptor = throw FileNotFoundException(uri.toString())
    }
}
