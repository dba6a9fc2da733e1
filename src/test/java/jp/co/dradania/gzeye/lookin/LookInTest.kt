/*
 * Runs the Look-in feature end to end under Robolectric. Each test adds stills and movies to the
 * phone's camera, then openLookIn walks from the splash screen to LookInActivity. The test then
 * taps grid cells, toolbar items and dialogs, and checks both the screens and the commands the
 * camera recorded. Activity changes are played out by hand: front builds the started activity from
 * the intent the lower one sent, and back hands the result down using that same intent.
 * Phone.waitUntil and idle move time forward until the camera traffic has landed, so each
 * assertion after them relies on that wait.
 */
package jp.co.dradania.gzeye.lookin

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.SplashActivity
import jp.co.dradania.gzeye.ui.lookin.DetailedInformationFragment
import jp.co.dradania.gzeye.ui.lookin.LookInActivity
import jp.co.dradania.gzeye.ui.lookin.SimplePlayMovieActivity
import jp.co.dradania.gzeye.ui.lookin.SingleViewActivity
import jp.co.dradania.standin.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Look-in browses the camera's images and acts on them. */
@RunWith(AppTestRunner::class)
class LookInTest {
    private val phone = Phone()
    /**
     * Registered under MediaStore.AUTHORITY when the test object is built, so the rows the app
     * inserts while copying show up in mediaStore.rows for the copy assertions.
     */
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)
    private val camera = phone.camera
    /**
     * Set only inside openLookIn; it is the activity below LookInActivity when front is called
     * there.
     */
    private lateinit var main: ActivityController<MainActivity>

    /**
     * Runs after every test, whether it passed or failed, so no camera is left running into the
     * next one.
     */
    @After
    fun tearDown() = camera.stop()


    /** ReceivePhotoTest's legacy MediaStore, but it names no MIME type for a row. */
    internal class LegacyMediaStore : jp.co.dradania.gzeye.receivephoto.LegacyMediaStore() {
        override fun getType(uri: Uri): String? = null
    }

    /** The OS brings the activity another one started to the front: the lower one pauses and stops. */
    private fun <T : Activity> front(below: ActivityController<*>, cls: Class<T>): Pair<ActivityController<T>, Intent> {
        var next: Intent? = null
        // Each poll takes the next queued started intent, so intents for other classes are thrown
        // away while waiting; the loop ends on the first intent whose component is cls.
        phone.waitUntil { next = shadowOf(below.get()).nextStartedActivity; next?.component?.className == cls.name }
        // The lower activity pauses before the new one is built and stops after it has resumed,
        // which is the order Android uses.
        below.pause()
        val top = Robolectric.buildActivity(cls, next).setup()
        below.stop()
        // The intent is returned so that back can match the result to the same
        // startActivityForResult request.
        return top to next!!
    }

    /** The top activity finished: the one below comes back with its result. */
    private fun back(top: ActivityController<*>, below: ActivityController<*>, request: Intent) {
        top.pause()
        below.restart()
        // receiveResult finds the request code through the request intent, so it must be the
        // intent front returned for this top activity.
        shadowOf(below.get()).receiveResult(request, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
        below.resume()
        // The top activity is stopped and destroyed only after the one below has resumed.
        top.stop().destroy()
    }

    /** Splash → main screen → Look-in button → the camera connects in WEBSERVER mode → LookInActivity. */
    private fun openLookIn(): ActivityController<LookInActivity> {
        camera.setAppMode("REQUEST") // the camera waits for the phone to pick a mode
        // a phone on which the terms were accepted and the walkthrough seen in an earlier run
        AppPreferences.TERMS_OF_USE_ACCEPTED.set(true)
        AppPreferences.INTRODUCTION_ACCEPTED.set(true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Long enough for the splash screen to start MainActivity; that intent is then taken from
        // the application's queue of started activities.
        phone.idle(1100)
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(phone.app).nextStartedActivity).setup()
        phone.joinCameraWiFi()
        // The camera list fills once the phone has found the camera on Wi-Fi; the Look-in button
        // is only tapped after that.
        phone.waitUntil { !CameraListManager.instance().isEmpty }
        // the main screen shows the camera's Wi-Fi before the user taps Look-in
        val wifi = main.get().findViewById<android.widget.ImageView>(R.id.wifiStatus)
        phone.waitUntil { shadowOf(wifi.drawable).createdFromResId == R.drawable.wifi_active_btn }
        main.get().findViewById<View>(R.id.lookinButton).performClick()
        // The intent is dropped because none of the tests hands a result back to the main screen.
        return front(main, LookInActivity::class.java).first
    }

    /**
     * Only children attached to the grid are read, meaning the rows on screen. SPACER and hidden
     * cells are filtered out, so three images give three cells even though the grid also holds
     * spacers.
     */
    private fun LookInActivity.cells() = (0 until gridView!!.childCount).map { gridView!!.getChildAt(it) as LookInActivity.GridViewCell }
            .filter { it.cellType != LookInActivity.GridViewCell.CellType.SPACE && it.visibility == View.VISIBLE }

    /**
     * Turns an adapter position into a child index by subtracting firstVisiblePosition, so it only
     * works for positions on screen. In these tests the newest item is at position 2 and older
     * items follow at 3 and 4.
     */
    private fun LookInActivity.cell(position: Int) = gridView!!.getChildAt(position - gridView!!.firstVisiblePosition) as LookInActivity.GridViewCell

    /**
     * A cell counts once its thumbnail drawable is set, so waiting for this to equal N means all N
     * thumbnails have been downloaded.
     */
    private fun LookInActivity.thumbnailsShown() = cells().count { it.viewHolder!!.thumbnail.drawable != null }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** A tap on an item of the bottom toolbar. */
    private fun Activity.toolbar(id: Int) {
        phone.waitUntil { toolbarItem(id) != null }
        toolbarItem(id)!!.performClick()
        // Gives the item's click handler time to run before the caller continues.
        phone.idle(300)
    }

    /**
     * Returns null when the item is missing or not shown, which lets callers poll it until the
     * toolbar shows it.
     */
    private fun Activity.toolbarItem(id: Int): View? = findViewById<View>(R.id.action_menu_view).findViewById<View>(id)?.takeIf { it.isShown }

    /** A tap on the grid cell at a position (the grid keeps spacer cells before the newest image). */
    private fun LookInActivity.tap(position: Int) {
        // Passes the cell view, the adapter position and the adapter's item id, the same arguments
        // a real tap gives the item-click listener.
        gridView!!.performItemClick(cell(position), position, gridView!!.adapter.getItemId(position))
        phone.idle(200)
    }

    /** Select (title bar), tap the cells, then the operation in the bottom toolbar. */
    private fun LookInActivity.select(vararg positions: Int, operation: Int) {
        // Selection can only start again once the normal toolbar, marked by to_remote_btn, has
        // come back.
        phone.waitUntil { toolbarItem(R.id.to_remote_btn) != null } // a former selection has ended
        findViewById<View>(R.id.titlebar).findViewById<View>(R.id.select).performClick()
        phone.idle(300)
        // Each tap checks one cell; the order of the taps sets the order of the camera requests,
        // so tapping 3 then 4 fetches second and then first.
        positions.forEach { tap(it) }
        toolbar(operation)
    }

    private fun alert(): AlertDialog {
        // Polls because dialogs appear only after camera replies come back.
        phone.waitUntil { shownAlert() != null }
        return shownAlert()!!
    }

    /**
     * lastOrNull picks the newest dialog still showing when several are stacked.
     */
    private fun shownAlert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    private fun AlertDialog.ok() {
        // The positive button's listener runs synchronously; the idle afterwards lets the work it
        // posts complete.
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.idle(300)
    }

    /** The files the camera was asked for by a command (in the query or the body). */
    private fun StandInCamera.files(command: String) = getRequests().filter { it.command == command }.map { it.query["file"] ?: it.json().getString("file") }

    /**
     * Copies are expected here under the camera's file names, for example CIMG0001.JPG.
     */
    private val album get() = File(Environment.getExternalStorageDirectory(), "G‘z EYE")

    /** The page the pager shows. */
    private fun ViewPager.shown(): View = (0 until childCount).map { getChildAt(it) }.single { it.left == scrollX }

    /**
     * This is null until a BitmapDrawable is set. Width 160 means the thumbnail is still shown and
     * 320 means the preview has replaced it.
     */
    private fun ViewPager.shownBitmapWidth() = ((shown().findViewById<View>(R.id.image) as android.widget.ImageView).drawable as? BitmapDrawable)?.bitmap?.width

    /** A swipe from right to left, dragged the way a finger does. */
    private fun ViewPager.swipeToNext() {
        beginFakeDrag()
        // Ten drags of a tenth of the width each, leftward, with 16 ms between them, so the pager
        // sees a steady finger movement rather than a jump.
        repeat(10) { fakeDragBy(-width / 10f); phone.idle(16) }
        endFakeDrag()
        // Lets the pager settle on the next page before currentItem is read.
        phone.idle(1000)
    }

    @Test
    fun browseCopyAndDeleteSeveral() {
        val first = camera.addImage()
        val second = camera.addImage()
        // The movie is added last, so it is the newest: the movie sits at grid position 2, second
        // at 3 and first at 4.
        val movie = camera.addMovie(2)
        val lookIn = openLookIn().get()

        // newest first: the movie in the large new cell, then the stills
        phone.waitUntil { lookIn.thumbnailsShown() == 3 }
        // openLookIn set the camera to REQUEST; Look-in must have switched it to WEBSERVER and
        // asked for target 0 before listing.
        assertEquals("WEBSERVER", camera.getLast("setAppMode").json().getString("app_mode"))
        assertEquals(0, camera.getLast("setTarget").json().getInt("target"))
        assertTrue(camera.commands.containsAll(listOf("getTotal", "getList")))
        // Thumbnails are requested newest first, in the same order as the grid.
        assertEquals(listOf(movie, second, first), camera.files("getThumbnail"))
        assertEquals(LookInActivity.GridViewCell.CellType.NEW_THUMBNAIL, lookIn.cell(2).cellType)
        assertEquals(View.VISIBLE, lookIn.cell(2).viewHolder!!.movieIcon.visibility)
        // The time text is built from the movie's 2-second length.
        assertEquals("00:02", lookIn.cell(2).viewHolder!!.timeText.text.toString())
        assertEquals(View.GONE, lookIn.cell(3).viewHolder!!.movieIcon.visibility)
        // Selection waits until the loading fragment is gone, because taps made while it is up are
        // not part of the flow under test.
        phone.waitUntil { lookIn.supportFragmentManager.fragments.none { it.javaClass.simpleName == "LookInWaitFragment" } }

        // copy both stills: saved in the album, registered in MediaStore, then the action panel
        lookIn.select(3, 4, operation = R.id.copy)
        phone.waitUntil { lookIn.actionPanel != null }
        // Full images are fetched in tap order: position 3 (second), then 4 (first).
        assertEquals(listOf(second, first), camera.files("getImage"))
        val saved = listOf(File(album, "CIMG0002.JPG"), File(album, "CIMG0001.JPG"))
        // Saved files are the full images at 640 px, wider than thumbnails (160) and previews
        // (320).
        saved.forEach { assertEquals(640, BitmapFactory.decodeFile(it.path).width) }
        assertEquals(saved.map { it.path }, mediaStore.rows.values.map { it.getAsString(MediaStore.MediaColumns.DATA) })
        assertEquals(lookIn.getString(R.string.transfer_complete), shadowOf(alert()).title.toString())
        alert().listView.performItemClick(null, alert().listView.count - 1, 0) // Back
        phone.idle(300)
        // Leaving the panel ends selection, so no cells remain checked.
        assertEquals(0, lookIn.gridView!!.checkedItemCount)

        // delete the older still after confirming: the camera's list shrinks and the grid with it
        lookIn.select(4, operation = R.id.delete)
        assertEquals(lookIn.getString(R.string.delete_image_message), alert().message())
        alert().ok()
        // Both sides must shrink: the camera's file list and the grid's lookInCount.
        phone.waitUntil { camera.fileNames.size == 2 && lookIn.lookInCount == 2 }
        assertEquals(listOf(first), camera.files("deleteImage"))
        // The remaining names are listed oldest first: second, then movie.
        assertEquals(listOf(second, movie), camera.fileNames)
        phone.waitUntil { lookIn.cells().size == 2 }
    }

    @Test
    fun protectFavoriteRotateAndTargetTabs() {
        val first = camera.addImage()
        val second = camera.addImage()
        camera.addMovie(1)
        val lookIn = openLookIn().get()
        phone.waitUntil { lookIn.thumbnailsShown() == 3 }

        lookIn.select(4, operation = R.id.protect)
        // Index 0 of getFileAttrAndOrientation is the attribute byte; after protect, first reads
        // 0x01 and its cell shows the protect icon.
        phone.waitUntil { camera.getFileAttrAndOrientation(first)[0] == 0x01 && lookIn.cell(4).viewHolder!!.protectIcon.visibility == View.VISIBLE }
        assertEquals(View.GONE, lookIn.cell(3).viewHolder!!.protectIcon.visibility)

        // a protected image is left out of favorite and rotate, and the user is told so
        lookIn.select(3, 4, operation = R.id.favorite)
        // Only second, which is not protected, takes the favorite attribute 0x40.
        phone.waitUntil { camera.getFileAttrAndOrientation(second)[0] == 0x40 && lookIn.cell(3).viewHolder!!.favoriteIcon.visibility == View.VISIBLE }
        phone.waitUntil { shownAlert()?.message() == lookIn.getString(R.string.one_or_more_images_could_not_be_processed_because_they_are_protected_unprotect_the_images_and_try_again) }
        alert().ok()
        assertEquals(listOf(second), camera.files("setFavorite"))
        // The protected image keeps its 0x01 attribute, because no setFavorite was sent for it.
        assertEquals(0x01, camera.getFileAttrAndOrientation(first)[0])

        lookIn.select(3, operation = R.id.rotate)
        // Index 1 is the orientation; the rotate command carried 4 and the camera then reports 6.
        phone.waitUntil { camera.getFileAttrAndOrientation(second)[1] == 6 }
        assertEquals(4, camera.getLast("rotateImage").json().getInt("rotate"))

        // the target tabs, once the selection has ended: Favorites
        phone.waitUntil { lookIn.toolbarItem(R.id.to_remote_btn) != null }
        // Tapping the search bar opens the list of target tabs.
        lookIn.click(R.id.searchBar)
        val tabs = lookIn.findViewById<android.widget.ListView>(R.id.searchListView)
        assertEquals(View.VISIBLE, tabs.visibility)
        phone.idle(300)
        // Choosing row 3 sends setTarget 3 and reloads the grid; only the one favorite image
        // remains.
        tabs.performItemClick(tabs.getChildAt(3), 3, 3)
        phone.waitUntil { lookIn.thumbnailsShown() == 1 && lookIn.lookInCount == 1 }
        assertEquals(3, camera.getLast("setTarget").json().getInt("target"))
        assertEquals(lookIn.resources.getStringArray(R.array.search_bar_name)[3], (lookIn.findViewById<View>(R.id.searchBar) as TextView).text.toString())
    }

    @Test
    fun singleViewPagesShowsDetailsAndDeletes() {
        val first = camera.addImage()
        val second = camera.addImage()
        val movie = camera.addMovie(1)
        val lookInC = openLookIn()
        val lookIn = lookInC.get()
        phone.waitUntil { lookIn.thumbnailsShown() == 3 }

        lookIn.tap(3)
        val (singleC, request) = front(lookInC, SingleViewActivity::class.java)
        val single = singleC.get()
        val pager = single.findViewById<ViewPager>(R.id.pager)
        // Grid positions 2, 3 and 4 become pager items 0, 1 and 2, so tapping position 3 opens
        // item 1 out of 3.
        assertEquals(1, pager.currentItem)
        assertEquals(3, pager.adapter!!.count)
        // the preview replaces the thumbnail (160 px wide) once downloaded
        phone.waitUntil { pager.shownBitmapWidth() == 320 }
        assertTrue(second in camera.files("getPreview"))

        pager.swipeToNext()
        // Swiping from second moves to item 2, the oldest still.
        assertEquals(2, pager.currentItem)
        phone.waitUntil { pager.shownBitmapWidth() == 320 }
        assertTrue(first in camera.files("getPreview"))

        single.toolbar(R.id.info)
        phone.waitUntil { single.supportFragmentManager.fragments.any { it is DetailedInformationFragment } }
        val details = (single.supportFragmentManager.fragments.single { it is DetailedInformationFragment } as DetailedInformationFragment).dialog!!
        // The details dialog is filled in once the preview info comes back; the camera name
        // arrives along with it.
        phone.waitUntil { details.findViewById<TextView>(R.id.camera).text == camera.model }
        assertEquals(File(first).name, details.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("100", details.findViewById<TextView>(R.id.iso).text.toString())
        // The details are fetched for the file on the page now shown, first, not the one that was
        // tapped.
        assertEquals(first, camera.getLast("getPreviewInfo").query["file"])
        details.dismiss()
        phone.idle(300)

        single.toolbar(R.id.delete)
        alert().ok()
        // The delete ends with a result intent that tells Look-in which operation ran.
        phone.waitUntil { shadowOf(single).resultIntent != null }
        assertEquals(listOf(second, movie), camera.fileNames)
        assertEquals(first, camera.getLast("deleteImage").json().getString("file"))
        assertEquals(LookInActivity.Operation.Delete, shadowOf(single).resultIntent.getSerializableExtra(LookInActivity.EXTRA_OPERATION))

        // back in look-in, the delete reloads the grid
        val lists = camera.commands.count { it == "getList" }
        // The back press finishes SingleViewActivity with the Delete result that was already set.
        single.onBackPressed()
        assertTrue(single.isFinishing)
        back(singleC, lookInC, request)
        // Handling that result makes Look-in call getList again, so more than `lists` calls must
        // have been made.
        phone.waitUntil { camera.commands.count { it == "getList" } > lists && lookIn.lookInCount == 2 && lookIn.cells().size == 2 }
    }

    @Test
    fun movieFromSingleViewPlaysTheCameraFrames() {
        camera.addImage()
        val movie = camera.addMovie(3)
        val lookInC = openLookIn()
        val lookIn = lookInC.get()
        phone.waitUntil { lookIn.thumbnailsShown() == 2 }
        // Position 2 is the newest item, the movie, so the pager opens on the movie's page.
        lookIn.tap(2)
        val (singleC, _) = front(lookInC, SingleViewActivity::class.java)
        val pager = singleC.get().findViewById<ViewPager>(R.id.pager)
        // Only a movie page makes the play button visible.
        phone.waitUntil { pager.shown().findViewById<View>(R.id.playButton).visibility == View.VISIBLE }
        pager.shown().findViewById<View>(R.id.playButton).performClick()

        val (playC, _) = front(singleC, SimplePlayMovieActivity::class.java)
        val play = playC.get()
        // the window's surface comes up
        shadowOf(play.findViewById<SurfaceView>(R.id.liveView)).fakeSurfaceHolder.callbacks.toList()
                .forEach { it.surfaceCreated(play.findViewById<SurfaceView>(R.id.liveView).holder) }
        // Playback starts only after the surface callbacks have run.
        phone.waitUntil { camera.getLast("startPlayMovie") != null }
        assertEquals(movie, camera.getLast("startPlayMovie").json().getString("file"))
        // the camera's PLAY event hides the loading animation; its frames move the play time
        phone.waitUntil { play.findViewById<View>(R.id.loading_animation).visibility == View.GONE }
        phone.waitUntil { play.findViewById<TextView>(R.id.timeStamp).text.toString() == "00:01" }
        // the length is posted after the stamp of the same timer tick
        phone.waitUntil { play.findViewById<TextView>(R.id.movieTotalTime).text.toString() == "00:03" }
        // at the movie's end the camera's STOP event closes the player
        phone.waitUntil { play.isFinishing }
        // Every live frame the camera sent before STOP must have been streamed.
        assertEquals(90, camera.liveFramesSent)
    }

    @Test
    fun copyInSingleViewThenSendToSnsTurnsWiFiOffAndClosesLookIn() {
        val still = camera.addImage()
        val lookInC = openLookIn()
        val lookIn = lookInC.get()
        phone.waitUntil { lookIn.thumbnailsShown() == 1 }
        // With one still, the grid has only position 2.
        lookIn.tap(2)
        val (singleC, request) = front(lookInC, SingleViewActivity::class.java)
        val single = singleC.get()

        single.toolbar(R.id.copy)
        // mActionPanel is set once the copy has finished.
        phone.waitUntil { single.mActionPanel != null }
        assertEquals(listOf(still), camera.files("getImage"))
        assertTrue(File(album, "CIMG0001.JPG").exists())
        val panel = alert()
        // The first entry of the panel is the SNS share.
        assertEquals(single.getString(R.string.send_to_sns), panel.listView.adapter.getItem(0).toString())
        panel.listView.performItemClick(null, 0, 0)
        // the photo goes to another app, and the camera is released and its Wi-Fi turned off
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(single).nextStartedActivity.action)
        phone.waitUntil { single.isFinishing }
        // RESULT_WIFI_OFF tells Look-in, through back, that the camera was released.
        assertEquals(SingleViewActivity.RESULT_WIFI_OFF, shadowOf(single).resultCode)
        assertTrue(camera.commands.containsAll(listOf("disconnect", "changeOperationDevice", "wifiOff")))
        assertFalse(camera.isConnected)

        back(singleC, lookInC, request)
        // Handling that result finishes Look-in too.
        assertTrue(lookIn.isFinishing)
    }

    @Test
    fun cameraWithNoImagesSaysSoAndLookInCloses() {
        val lookInC = openLookIn()
        val lookIn = lookInC.get()
        phone.waitUntil { camera.getLast("getTotal") != null }
        phone.waitUntil { shownAlert()?.message() == lookIn.getString(R.string.there_are_no_files) }
        // With a total of zero, getList is never sent.
        assertEquals(null, camera.getLast("getList"))
        phone.waitUntil { lookIn.supportFragmentManager.fragments.none { it.javaClass.simpleName == "LookInWaitFragment" } }
        alert().ok()
        assertTrue(lookIn.isFinishing)
        // Pausing the finishing activity is what sends disconnect to the camera.
        lookInC.pause()
        phone.waitUntil { camera.getLast("disconnect") != null }
        assertFalse(camera.isConnected)
    }
}
