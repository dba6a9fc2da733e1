package jp.co.dradania.gzeye.receivephoto

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.app.AlertDialog
import android.graphics.Bitmap
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.CopyingHudFragment
import jp.co.dradania.gzeye.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaStore
import java.io.File

/** Job 6 (issue 11): receive the photos the camera pushes. */
@RunWith(AppTestRunner::class)
class ReceivePhotoTest {
    private val phone = Phone()
    private val camera = phone.camera
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)

    init {
        org.robolectric.shadows.ShadowLog.stream = System.out
        // the media provider's thumbnails (Robolectric can't decode them at SDK 35)
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
    }

    @After
    fun tearDown() = camera.stop()

    /**
     * MediaStore as Android keeps it for this app (targetSdk 29, legacy external storage): a row keeps
     * the file's path in _data and opening the row opens that file (Robolectric's own provider refuses
     * _data).
     */
    class LegacyMediaStore : ContentProvider() {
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
    private fun connectInPushMode(pushType: String = "usersel"): MainActivity {
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        camera.setAppMode("IMAGEPUSH")
        camera.setPushType(pushType)
        val main = phone.launch()
        phone.joinCameraWiFi()
        // the main screen takes the connection: its buttons make way, then it waits for the push
        phone.waitUntil { main.findViewById<View>(R.id.remoteButton).visibility == View.INVISIBLE }
        phone.idle(150)
        return main
    }

    private fun MainActivity.hud() = supportFragmentManager.findFragmentByTag(CopyingHudFragment::class.java.simpleName) as CopyingHudFragment?

    private fun MainActivity.alert() = (supportFragmentManager.findFragmentByTag(AlertDialogFragment.TAG_SHOW_ALERT) as AlertDialogFragment?)?.dialog as AlertDialog?

    private fun rows(): List<ContentValues> = phone.app.contentResolver.query(ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")!!.use { c ->
        generateSequence { if (c.moveToNext()) ContentValues().also { android.database.DatabaseUtils.cursorRowToContentValues(c, it) } else null }.toList()
    }

    private fun sent(command: String) = camera.requests.filter { it.command == command }.map { it.json() }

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
        println(camera.requests.joinToString("\n"))
    }

    companion object {
        private val ImagePushPhaseImageClose = jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager.Phase.IMAGE_CLOSE.intValue()
    }
}
