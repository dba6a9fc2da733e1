package jp.co.dradania.gzeye.lookin

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.SplashActivity
import jp.co.dradania.gzeye.ui.lookin.LookInActivity
import jp.co.dradania.gzeye.ui.lookin.SingleViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Job 5: look-in browses the camera's images and acts on them. */
@RunWith(AppTestRunner::class)
class LookInTest {
    private val phone = Phone()
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)
    init { org.robolectric.shadows.ShadowLog.stream = System.out }

    @After
    fun tearDown() = phone.camera.stop()

    /**
     * MediaStore as Android keeps it for this app (targetSdk 29, legacy external storage): a row takes
     * the saved file's path in _data, which Robolectric's FakeMediaProvider (scoped storage) refuses.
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
        override fun getType(uri: Uri): String? = null
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File(rows[uri]!!.getAsString("_data")), ParcelFileDescriptor.parseMode(mode))
    }

    /** The OS brings the activity another one started to the front: the lower one pauses and stops. */
    private fun <T : Activity> front(below: ActivityController<*>, cls: Class<T>): Pair<ActivityController<T>, Intent> {
        var next: Intent? = null
        phone.waitUntil { next = shadowOf(below.get()).nextStartedActivity; next?.component?.className == cls.name }
        below.pause()
        val top = Robolectric.buildActivity(cls, next).setup()
        below.stop()
        return top to next!!
    }

    /** The top activity finished: the one below comes back with its result. */
    private fun back(top: ActivityController<*>, below: ActivityController<*>, request: Intent) {
        top.pause()
        below.restart()
        shadowOf(below.get()).receiveResult(request, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
        below.resume()
        top.stop().destroy()
    }

    private lateinit var main: ActivityController<MainActivity>

    /** Splash → main screen → Look-in button → the camera connects in WEBSERVER mode → LookInActivity. */
    private fun openLookIn(): ActivityController<LookInActivity> {
        phone.camera.setAppMode("REQUEST") // the camera waits for the phone to pick a mode
        // a phone on which the terms were accepted and the walkthrough seen in an earlier run
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        phone.idle(1100)
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(phone.app).nextStartedActivity).setup()
        phone.joinCameraWiFi()
        phone.waitUntil { !CameraListManager.instance().isEmpty }
        main.get().findViewById<View>(R.id.lookinButton).performClick()
        return front(main, LookInActivity::class.java).first
    }

    private fun LookInActivity.cells() = (0 until gridView!!.childCount).map { gridView!!.getChildAt(it) as LookInActivity.GridViewCell }
            .filter { it.cellType != LookInActivity.GridViewCell.CellType.SPACE }

    private fun LookInActivity.thumbnailsShown() = cells().count { it.viewHolder!!.thumbnail.drawable != null }

    private fun LookInActivity.titlebar() = findViewById<View>(R.id.titlebar)

    private fun LookInActivity.toolbarItem(id: Int) = findViewById<View>(R.id.action_menu_view).findViewById<View>(id)

    /** Taps the grid cell at a position, as the grid reports a tap. */
    private fun LookInActivity.tap(position: Int) {
        val grid = gridView!!
        val cell = grid.getChildAt(position - grid.firstVisiblePosition)
        grid.performItemClick(cell, position, grid.adapter.getItemId(position))
        phone.idle(200)
    }

    @Test
    fun browse() {
        phone.camera.addImage(); phone.camera.addImage(); phone.camera.addMovie(2)
        val lookIn = openLookIn().get()
        phone.waitUntil { lookIn.thumbnailsShown() == 3 }
        for (c in lookIn.cells()) println("CELL ${c.cellType} ${c.viewHolder!!.thumbnail.drawable} movie=${c.viewHolder!!.movieIcon.visibility} time=${c.viewHolder!!.timeText.text}")
        lookIn.titlebar().findViewById<View>(R.id.select).performClick()
        phone.idle(500)
        lookIn.tap(3); lookIn.tap(4)
        phone.idle(500)
        println("CHECKED ${lookIn.gridView!!.checkedItemCount}")
        lookIn.toolbarItem(R.id.copy).performClick()
        phone.waitUntil { phone.camera.commands.count { it == "getImage" } == 2 }
        phone.idle(3000)
        println(phone.camera.commands)
        println(mediaStore.rows)
        println(File(Environment.getExternalStorageDirectory(), "G‘z EYE").listFiles()?.toList())
    }

    @Test
    fun single() {
        phone.camera.addImage(); phone.camera.addImage(); phone.camera.addMovie(2)
        val lookInC = openLookIn()
        val lookIn = lookInC.get()
        phone.waitUntil { lookIn.thumbnailsShown() == 3 }
        lookIn.tap(3)
        val (singleC, request) = front(lookInC, SingleViewActivity::class.java)
        val single = singleC.get()
        phone.idle(3000)
        val pager = single.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)
        println("PAGER ${pager.currentItem} ${pager.adapter?.count} children=${pager.childCount}")
        println(phone.camera.commands)
        pager.currentItem = 2
        phone.idle(3000)
        println("PAGER ${pager.currentItem} ${pager.adapter?.count} children=${pager.childCount}")
        println(phone.camera.commands)
        single.findViewById<View>(R.id.action_menu_view).findViewById<View>(R.id.info).performClick()
        phone.idle(3000)
        println(single.supportFragmentManager.fragments)
    }
}
