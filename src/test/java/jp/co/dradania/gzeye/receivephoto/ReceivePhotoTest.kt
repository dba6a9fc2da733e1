package jp.co.dradania.gzeye.receivephoto

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.pairing.endProcess
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.CopyingHudFragment
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.receivephoto.ReceivePhotoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaStore
import java.io.File

/**
 * MediaStore as Android keeps it for this app (targetSdk 29, legacy external storage): a row keeps
 * the file's path in _data and opening the row opens that file (Robolectric's own provider refuses
 * _data).
 */
internal open class LegacyMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Uri, ContentValues>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[it] = ContentValues(values) }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val found = rows.filterKeys { it == uri || it.toString().startsWith("$uri/") }.values
        val columns = projection ?: found.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = rows[uri]?.let { it.putAll(values); 1 } ?: 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.remove(uri) != null) 1 else 0
    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[uri]!!
        val path = row.getAsString(MediaStore.MediaColumns.DATA) ?: File(context!!.cacheDir, uri.path!!.replace('/', '_')).path.also { row.put(MediaStore.MediaColumns.DATA, it) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }
}

/** A phone that accepted the terms and registered the camera in an earlier run joins the camera's Wi-Fi. */
internal fun Phone.connectInPushMode(pushType: String): MainActivity {
    AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
    AppPreferences.INTRODUCTION_ACCEPTED.set(true)
    AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
    camera.setAppMode("IMAGEPUSH")
    camera.setPushType(pushType)
    val main = launch()
    joinCameraWiFi()
    // the main screen takes the connection in push mode and waits for the camera's push
    waitUntil { main.mImagePushTransferType != null }
    return main
}

internal fun MainActivity.hud() = supportFragmentManager.findFragmentByTag(CopyingHudFragment::class.java.simpleName) as CopyingHudFragment?

internal fun MainActivity.alert() = (supportFragmentManager.findFragmentByTag(AlertDialogFragment.TAG_SHOW_ALERT) as AlertDialogFragment?)?.dialog as AlertDialog?

/** The rows of the push list (ImagePushProvider), in order. */
internal fun Phone.pushRows(): List<ContentValues> = app.contentResolver.query(ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")!!.use { c ->
    generateSequence { if (c.moveToNext()) ContentValues().also { android.database.DatabaseUtils.cursorRowToContentValues(c, it) } else null }.toList()
}

/** Receive the photos the camera pushes. */
@RunWith(AppTestRunner::class)
class ReceivePhotoTest {
    private val phone = Phone()
    private val camera = phone.camera
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)

    init {
        // the media provider's thumbnails (Robolectric can't decode them at SDK 35)
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
    }

    @After
    fun tearDown() {
        camera.stop()
        phone.endProcess()
    }

    private fun rows() = phone.pushRows()

    private fun sent(command: String) = camera.requests.filter { it.command == command }.map { it.json() }

    private fun connectInPushMode(pushType: String = "usersel") = phone.connectInPushMode(pushType)

    @Test
    fun pushedPhotosLandOnThePhone() {
        val names = listOf(camera.addImage(), camera.addImage())
        val main = connectInPushMode()

        camera.startPush(*names.toTypedArray())
        phone.waitUntil { main.hud() != null }
        val hud = main.hud()!!.dialog!!
        assertEquals(main.getString(R.string.receiving_images), hud.findViewById<TextView>(R.id.title).text.toString())
        phone.waitUntil { main.alert() != null }
        assertEquals("2/2", hud.findViewById<TextView>(R.id.message).text.toString())

        // the camera was told of each step: list, thumbnails, images, end, then the session closes
        assertEquals(listOf(0) + listOf(1, 1) + List(sent("progressPush").size - 3) { 2 }, sent("progressPush").map { it.getInt("type") })
        assertEquals(names, camera.requests.filter { it.command == "getImage" }.map { it.query["file"] })
        assertEquals(0, sent("endPush").single().getInt("cause"))
        assertEquals(7, sent("disconnect").single().getInt("cause"))
        // each photo is a file in the album, a MediaStore row and a row of the push list
        val rows = rows()
        assertEquals(names, rows.map { it.getAsString("name") })
        for (row in rows) {
            val file = File(row.getAsString("file_path"))
            assertEquals(ImagePushPhaseImageClose, row.getAsInteger("phase"))
            assertEquals(file.length(), sent("progressPush").last { it.getString("name") == row.getAsString("name") }.getLong("size"))
            assertEquals(file.path, mediaStore.rows[Uri.parse(row.getAsString("uri"))]!!.getAsString(MediaStore.MediaColumns.DATA))
            assertEquals("image/jpeg", row.getAsString("mime_type"))
            assertTrue(row.getAsByteArray("Thumbnail").isNotEmpty())
        }

        // the panel after the copy: the user sends the photos on
        val panel = main.alert()!!
        assertEquals(main.getString(R.string.transfer_complete), shadowOf(panel).title.toString())
        assertEquals(listOf(main.getString(R.string.send_to_sns), main.getString(R.string.back)),
                (0 until panel.listView.adapter.count).map { panel.listView.adapter.getItem(it).toString() })
        shadowOf(panel).clickOnItem(0)
        phone.idle(200)
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(rows.map { Uri.parse(it.getAsString("uri")) }, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(null, main.hud())
    }

    /**
     * The copy moves on through the main loop (each reply is handled there), so while the test holds
     * the loop for a second the copy waits, and the HUD's timer enables its buttons meanwhile.
     */
    private fun holdCopyForHudButtons() {
        Thread.sleep(1100)
        phone.idle(10)
    }

    @Test
    fun detailsScreenFollowsTheCopy() {
        val names = List(3) { camera.addImage() }
        val main = connectInPushMode()
        camera.startPush(*names.toTypedArray())
        phone.waitUntil { main.hud() != null }
        holdCopyForHudButtons()
        main.hud()!!.dialog!!.findViewById<View>(R.id.showDetailsButton).performClick()
        phone.idle(10)
        assertEquals(null, main.hud())

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ReceivePhotoActivity::class.java.name, intent.component!!.className)
        val details = Robolectric.buildActivity(ReceivePhotoActivity::class.java, intent).setup().get()
        phone.waitUntil { details.supportFragmentManager.findFragmentByTag(AlertDialogFragment.TAG_SHOW_ALERT) != null }
        // every photo has its cell: the thumbnail, and the received mark once its copy closed
        val grid = details.findViewById<GridView>(R.id.imageGridView)
        assertEquals(3, grid.adapter.count)
        for (cell in (0 until grid.childCount).map { grid.getChildAt(it) }) {
            assertTrue(cell.findViewById<ImageView>(R.id.bitmapView).drawable != null)
            assertEquals(R.drawable.dl_ok_icon, shadowOf(cell.findViewById<ImageView>(R.id.progressBar).drawable).createdFromResId)
        }
        // the panel after the copy, on this screen: Back closes it
        val panel = (details.supportFragmentManager.findFragmentByTag(AlertDialogFragment.TAG_SHOW_ALERT) as AlertDialogFragment).dialog as AlertDialog
        shadowOf(panel).clickOnItem(1)
        phone.idle(100)
        assertTrue(details.isFinishing)
    }

    /** The harmless mistake: cancelling in the middle of the copy ends the push; what arrived stays. */
    @Test
    fun cancellingDuringTheCopyKeepsTheReceivedOnes() {
        val names = List(5) { camera.addImage() }
        val main = connectInPushMode()
        camera.startPush(*names.toTypedArray())
        phone.waitUntil { main.hud() != null }
        holdCopyForHudButtons()
        // the user taps cancel as soon as the first photo has arrived: the main loop runs one step at a time
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15000
        while (rows().firstOrNull()?.getAsInteger("phase") != ImagePushPhaseImageClose && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        main.hud()!!.dialog!!.findViewById<View>(R.id.cancelButton).performClick()
        phone.waitUntil { main.alert() != null }

        assertEquals(main.getString(R.string.operation_canceled), shadowOf(main.alert()).message.toString())
        assertEquals(1, sent("endPush").first().getInt("cause"))
        assertEquals(1, sent("disconnect").single().getInt("cause"))
        val fetched = camera.requests.filter { it.command == "getImage" }.size
        assertTrue("fetched $fetched", fetched < names.size)
        val received = rows().filter { it.getAsInteger("phase") == ImagePushPhaseImageClose }
        assertTrue(received.isNotEmpty())
        for (row in received) {
            assertTrue(File(row.getAsString("file_path")).length() > 0)
            assertTrue(mediaStore.rows.containsKey(Uri.parse(row.getAsString("uri"))))
        }
    }

    @Test
    fun autoTransferFetchesOnlyTheImages() {
        val names = List(2) { camera.addImage() }
        val main = connectInPushMode("auto")
        camera.startPush(*names.toTypedArray())
        phone.waitUntil { main.hud() != null }
        // no details screen for an automatic transfer: the HUD offers cancel only
        assertEquals(View.GONE, main.hud()!!.dialog!!.findViewById<View>(R.id.to_copy_list_view_btn).visibility)
        phone.waitUntil { camera.commands.contains("disconnect") }

        assertFalse(camera.commands.contains("getThumbnail"))
        assertEquals(names, camera.requests.filter { it.command == "getImage" }.map { it.query["file"] })
        assertEquals(7, sent("disconnect").single().getInt("cause"))
        assertTrue(rows().all { it.getAsInteger("phase") == ImagePushPhaseImageClose && File(it.getAsString("file_path")).exists() })
        // the phone tells of the photos in the notification area
        phone.waitUntil { notifications().isNotEmpty() }
        assertEquals(String.format(main.getString(R.string.fmt_image_push_complete), 2), shadowOf(notifications().single()).contentText)
    }

    private fun notifications() = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The OS refuses the storage: the push ends at once and the user is told why. */
    @Test
    fun withoutStoragePermissionNothingIsReceived() {
        shadowOf(phone.app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val names = List(2) { camera.addImage() }
        val main = connectInPushMode()
        camera.startPush(*names.toTypedArray())
        phone.waitUntil { main.alert() != null }

        assertEquals(main.getString(R.string.storage_access_is_not_allowed), shadowOf(main.alert()).message.toString())
        assertFalse(camera.commands.contains("getThumbnail") || camera.commands.contains("getImage"))
        assertEquals(1, sent("endPush").single().getInt("cause"))
        assertEquals(1, sent("disconnect").single().getInt("cause"))
        assertTrue(rows().isEmpty() && mediaStore.rows.isEmpty())
        main.alert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        phone.idle(100)
        assertEquals(null, main.hud())
    }

    companion object {
        private val ImagePushPhaseImageClose = jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager.Phase.IMAGE_CLOSE.intValue()
    }
}
