/*
 * Shows the camera's look-in images one per page in a ViewPager, fed by three CursorLoaders:
 * look-in rows fill the pages, image-push rows give byte progress for the HUD, and push phase rows
 * feed ImagePushPhaseRunnable. Menu actions start copy, delete, protect, favourite and rotate
 * pushes on the CameraManager for the shown row. Completion returns through ImagePushWaitTask to
 * onImagePushCompleted, which sets the result, shows the action panel after a copy, or closes
 * after the last delete. Transcode callbacks write mTranscodeStatus, which the wait task polls
 * from a worker thread. onPause disconnects from the camera when needDisconnect is set.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.app.Activity
import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.LookInManager
import jp.co.dradania.exilimcore.camera.LookInProvider
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushPhaseProvider
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo
import jp.co.dradania.exilimcore.camera.params.ImageOrientation
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.media.TranscodeStatus
import jp.co.dradania.exilimcore.media.TranscodeWatchReceiver
import jp.co.dradania.exilimcore.media.TranscodeWatcher
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiver
import jp.co.dradania.gzeye.ui.CopyingHudFragment
import jp.co.dradania.gzeye.ui.HomeKeyReceiver
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.PostReceiveActionPanel
import jp.co.dradania.gzeye.ui.common.OrientationListener
import jp.co.dradania.gzeye.ui.common.TitleBar
import jp.co.dradania.gzeye.ui.common.UnderStatusBar
import jp.co.dradania.gzeye.ui.common.ZoomableImageView
import jp.co.dradania.gzeye.ui.common.extensions.notPressTwice

import org.json.JSONObject

/**
 * 画像詳細表示.
 */
fun showSingleViewActivity(from: Activity, pos: Int, count: Int, address: CameraAddressInfo, fromRemoteCapture: Boolean, requestCode: Int = -1) {
    // The extra keys must match the ones onCreate reads. The default requestCode of -1 makes
    // startActivityForResult behave like startActivity, so no result comes back.
    val intent = Intent(from, SingleViewActivity::class.java)
    intent.putExtra("SELECTED_ITEM_NO", pos)
    intent.putExtra("COUNT", count)
    intent.putExtra("ADDRESS", address)
    intent.putExtra("ROM_REMOTE_CAPTURE", fromRemoteCapture)
    from.startActivityForResult(intent, requestCode)
}

/**
 * 画像詳細表示: pages through the look-in rows one image at a time and offers the same operations
 * as look-in on the shown image. The result carries LookInActivity.EXTRA_OPERATION after an
 * operation, or RESULT_WIFI_OFF after Wi-Fi was turned off.
 */
class SingleViewActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor>,
        ActionMenuView.OnMenuItemClickListener, TranscodeWatcher {

    companion object {
        private val TAG = SingleViewActivity::class.java.simpleName
        /**
         * The value lies past Activity.RESULT_FIRST_USER, so it cannot be mistaken for RESULT_OK
         * or RESULT_CANCELED.
         */
        const val RESULT_WIFI_OFF = 2
        /**
         * Loader IDs for the look-in, image-push progress and push phase cursors; onCreateLoader
         * and onLoadFinished tell them apart.
         */
        private const val LOADER_ID_LOOKIN = 0
        private const val LOADER_ID_IMAGES = 1
        private const val LOADER_ID_PHASE = 2
    }

    private var app: App? = null
    /**
     * Stays null when the ADDRESS extra is missing or the app maps it to nothing. Each camera call
     * below checks for null, so actions are skipped in that case.
     */
    private var cameraManager: CameraManager? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: MyPagerAdapter? = null
    private var actionMenuView: ActionMenuView? = null
    private var underStatusBar: UnderStatusBar? = null
    private var copyingHud: CopyingHudFragment? = null
    /**
     * Look-in rows in ui_index order, indexed directly by page position. It is null before the
     * first load and after a loader reset.
     */
    private var lookInCursor: Cursor? = null
    /**
     * Page count from the COUNT extra. getCount never shows more pages than this, even when the
     * cursor holds more rows.
     */
    private var count: Int = 0
    /**
     * Bound to the main looper at construction. It posts toolbar, status bar and play button
     * updates to run after the current adapter call returns.
     */
    private val handler = Handler()
    private val cameraLostReceiver = MyCameraLostReceiver(this)
    /**
     * A home key press marks the screen for disconnection in the next onPause.
     */
    private val homeKeyReceiver = HomeKeyReceiver { needDisconnect = true }
    /**
     * Created anew in each onResume and dropped in onPause.
     */
    private var transcodeWatchReceiver: BroadcastReceiverWithFilter? = null

    /**
     * Registered only after an app mode change completes in ChangeAppModeCompletionHandler, and
     * unregistered in onPause.
     */
    internal val connectionSeqenceReceiver = ConnectionSeqenceReceiver()
    internal val orientationListener = OrientationListener()
    // The previous screen keeps the connection, so only the home key, screen off or a wifi off
    // make this screen disconnect.
    internal var needDisconnect: Boolean = false
    internal var fromRemoteCapture: Boolean = false
    internal var mActionPanel: PostReceiveActionPanel? = null
    /**
     * True only while ImagePushWaitTask waits, so transcode progress can show the HUD's activity
     * indicator.
     */
    internal var mIsWaitingImagePushCompleted: Boolean = false
    @Volatile internal var mTranscodeStatus: TranscodeStatus = TranscodeStatus.NO_NEED

    override fun onCreate(inSavedInstanceState: Bundle?) {
        super.onCreate(inSavedInstanceState)
        setContentView(R.layout.activity_single_view)
        app = App.instance(this)

        // Missing extras fall back to zero pages and to not coming from remote capture.
        count = intent.getIntExtra("COUNT", 0)
        fromRemoteCapture = intent.getBooleanExtra("ROM_REMOTE_CAPTURE", false)
        intent.getParcelableExtra<CameraAddressInfo>("ADDRESS")?.let { cameraManager = app?.cameraManagerFromAddress(it) }
        // Look-in is still running when opened from look-in; remote capture has not started it.
        if (fromRemoteCapture) {
            // The completion is ignored; the CursorLoader observes the look-in provider and picks
            // up rows as they arrive.
            cameraManager?.startLookIn(false, LookInManager.InsertCompletionHandler { _, _ -> })
        }

        (findViewById<View>(R.id.titlebar) as TitleBar).setNavigationOnClickListener { changeAppModeIfNeedAndFinish() }
        // The toolbar actions come from menu_single_view, and onMenuItemClick handles them.
        actionMenuView = findViewById<View>(R.id.action_menu_view) as ActionMenuView
        menuInflater.inflate(R.menu.menu_single_view, actionMenuView!!.menu)
        actionMenuView!!.setOnMenuItemClickListener(this)
        underStatusBar = findViewById<View>(R.id.underStatusBar) as UnderStatusBar
        // The status bar is given the progress bar, total time and time stamp views it updates.
        underStatusBar!!.mPlayProgressBar = findViewById<View>(R.id.playProgressbar) as ProgressBar
        underStatusBar!!.movieTotalTime = findViewById<View>(R.id.movieTotalTime) as TextView
        underStatusBar!!.mTimeStamp = findViewById<View>(R.id.timeStamp) as TextView

        pagerAdapter = MyPagerAdapter()
        viewPager = findViewById<View>(R.id.pager) as ViewPager
        viewPager!!.adapter = pagerAdapter
        // Valid before any rows load, because getCount already returns the COUNT extra while the
        // look-in cursor is null.
        viewPager!!.currentItem = intent.getIntExtra("SELECTED_ITEM_NO", 0)

        // initLoader keeps existing loaders across configuration changes and delivers their last
        // cursor again.
        loaderManager.initLoader(LOADER_ID_LOOKIN, null, this)
        loaderManager.initLoader(LOADER_ID_IMAGES, null, this)
        loaderManager.initLoader(LOADER_ID_PHASE, null, this)
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on only while the activity is in the foreground; onPause clears the
        // flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cameraLostReceiver.register(this)
        homeKeyReceiver.registerFormal(this)
        orientationListener.resume(this)
        // This activity is the watcher, so transcode callbacks update mTranscodeStatus only
        // between onResume and onPause.
        transcodeWatchReceiver = TranscodeWatchReceiver(this, "jp.co.dradania.gzeye")
        transcodeWatchReceiver!!.registerFormal(this)
    }

    override fun onPause() {
        // Screen off counts like the home key, so the block below disconnects.
        if (app!!.isScreenOff()) {
            needDisconnect = true
        }
        // Releases the receivers registered in onResume, plus the connection sequence receiver
        // that ChangeAppModeCompletionHandler may have registered.
        connectionSeqenceReceiver.unregister(this)
        cameraLostReceiver.unregister(this)
        homeKeyReceiver.unregisterFormal(this)
        orientationListener.pause()
        transcodeWatchReceiver?.unregisterFormal(this)
        transcodeWatchReceiver = null
        // Disconnecting stops remote capture and look-in on the camera. finish is posted to the
        // main looper, so it runs after onPause returns.
        if (needDisconnect) {
            cameraManager?.stopRemoteCapture()
            cameraManager?.stopLookIn(true)
            HandlerUtil.postOnMainLooper(Runnable { finish() })
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    /**
     * Back takes the same path as the title bar's navigation button.
     */
    override fun onBackPressed() {
        changeAppModeIfNeedAndFinish()
    }

    /**
     * Look-in and push rows sort by ui_index so that cursor positions match pager positions. An
     * unknown ID yields no loader.
     */
    override fun onCreateLoader(inLoaderID: Int, inBundle: Bundle?): Loader<Cursor>? = when (inLoaderID) {
        LOADER_ID_LOOKIN -> CursorLoader(this, LookInProvider.getContentURI(), null, null, null, "ui_index ASC")
        LOADER_ID_IMAGES -> CursorLoader(this, ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")
        LOADER_ID_PHASE -> CursorLoader(this, ImagePushPhaseProvider.getContentURI(), null, null, null, null)
        else -> null
    }

    override fun onLoadFinished(inLoader: Loader<Cursor>?, inCursor: Cursor?) {
        when (inLoader?.id) {
            LOADER_ID_LOOKIN -> {
                // The old count is read before the cursor swap, because getCount depends on
                // lookInCursor.
                val oldCount = pagerAdapter!!.count
                lookInCursor = inCursor
                // Pages are rebuilt when rows came or went, otherwise the shown pages are refreshed.
                if (pagerAdapter!!.count != oldCount) pagerAdapter!!.notifyDataSetChanged() else pagerAdapter!!.populateAll()
                // Refreshes the bars for the current page, whose row may exist only from this load
                // onward.
                updateUnderStatusBar()
                updateToolBarButtons()
            }
            // Copy progress in bytes of the image being received.
            LOADER_ID_IMAGES -> if (inCursor != null && inCursor.moveToFirst() && inCursor.getColumnIndex("length") != -1) {
                // Example: length 512000 of total_length 1024000 gives 50.0 percent. The HUD is
                // updated only while one is shown.
                val totalLength = inCursor.getLong(inCursor.getColumnIndex("total_length"))
                copyingHud?.setProgress(inCursor.getLong(inCursor.getColumnIndex("length")).toFloat() / totalLength * 100.0f)
            }
            // Each change to the phase provider delivers a new cursor, and its first row becomes
            // one posted ImagePushPhaseRunnable.
            LOADER_ID_PHASE -> if (inCursor != null && inCursor.moveToFirst()) {
                val phase = ImagePushManager.Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex("phase")))
                val transferType = ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")))
                val cause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")))
                // Stored as an int, where only 1 counts as true.
                val isExistsFilesGeoTagSaved = inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1
                HandlerUtil.postOnMainLooper(ImagePushPhaseRunnable(this, phase, transferType, cause, isExistsFilesGeoTagSaved))
            }
        }
    }

    override fun onLoaderReset(inLoader: Loader<Cursor>?) {
        // Only the look-in cursor is kept, so only it is dropped on reset.
        if (inLoader?.id == LOADER_ID_LOOKIN) {
            lookInCursor = null
        }
    }

    // The row of a page, or null while it is not loaded.
    private fun rowAt(inPosition: Int): Cursor? = lookInCursor?.takeIf { !it.isClosed && it.moveToPosition(inPosition) }

    /**
     * Maps the row's orientation to the angle passed to ZoomableImageView.rotateTo. Any other
     * value gives 0.
     */
    private fun degreeOf(inOrientation: ImageOrientation): Float = when (inOrientation) {
        ImageOrientation.ROTATE_90 -> 90.0f
        ImageOrientation.ROTATE_180 -> 180.0f
        ImageOrientation.ROTATE_270 -> 270.0f
        else -> 0.0f
    }

    // The operations act on the shown image, the way look-in acts on the checked ones.
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        item?.notPressTwice()
        // No action runs while the shown page's row is not loaded, and returning false leaves the
        // click unhandled.
        val cursor = rowAt(viewPager!!.currentItem) ?: return false
        // ImageFileInfo reads the cursor where rowAt just placed it, on the shown row; moving the
        // cursor first would read another image.
        val fileInfos = listOf(ImageFileInfo(cursor))
        when (item?.itemId) {
            R.id.copy -> {
                SharedPreferencesUtil.instance().set(Pref.IS_LAUNCH_SCENE_APP, false)
                cameraManager?.startCopyImage(ImagePushManager.Client.MULTI_OR_SINGLE_VIEW, fileInfos)
            }
            // Only the OK button deletes; cancel just dismisses the alert.
            R.id.delete -> AlertUtil.showAlert(this, 0, R.string.delete_image_ttile, R.string.delete_image_message,
                    R.string.ok, R.string.cancel, DialogInterface.OnClickListener { _, inWhich ->
                if (inWhich == DialogInterface.BUTTON_POSITIVE) {
                    cameraManager?.startDeleteImage(fileInfos)
                }
            })
            R.id.protect -> cameraManager?.startProtectImage(fileInfos)
            // Favourite and rotate are refused with a warning for a read-only image; protect has
            // no such check.
            R.id.favorite -> if (fileInfos[0].isReadOnly) showReadOnlyCancelledAlert() else cameraManager?.startSetFavoriteImage(fileInfos)
            R.id.rotate -> if (fileInfos[0].isReadOnly) showReadOnlyCancelledAlert() else cameraManager?.startRotateImage(fileInfos)
            // Opened with the shown image's name and the current device orientation.
            R.id.info -> DetailedInformationFragment.show(this, fileInfos[0].name, orientationListener.orientation)
            else -> return false
        }
        return true
    }

    private fun showReadOnlyCancelledAlert() {
        AlertUtil.warningAlert(this, R.string.error,
                R.string.one_or_more_images_could_not_be_processed_because_they_are_protected_unprotect_the_images_and_try_again)
    }

    /**
     * Clears needDisconnect so this screen's onPause keeps the connection while
     * SimplePlayMovieActivity plays the row. The player gets the camera address, name, orientation
     * and movie time.
     */
    private fun playMovie(inPosition: Int) {
        val cursor = rowAt(inPosition) ?: return
        needDisconnect = false
        val intent = Intent(this, SimplePlayMovieActivity::class.java)
        intent.putExtra(SimplePlayMovieActivity.EXTRA_ADDRESS, cameraManager?.cameraAddressInfo as Parcelable?)
        intent.putExtra(SimplePlayMovieActivity.EXTRA_NAME, cursor.getString(cursor.getColumnIndex("name")))
        intent.putExtra(SimplePlayMovieActivity.EXTRA_ORIENTATION, ImageOrientation.fromJson(cursor.getInt(cursor.getColumnIndex("orientation"))))
        intent.putExtra(SimplePlayMovieActivity.EXTRA_MOVIETIME, cursor.getLong(cursor.getColumnIndex("movietime")))
        startActivity(intent)
    }

    // A movie shows its length in the play view.
    internal fun updateUnderStatusBar() {
        val cursor = rowAt(viewPager!!.currentItem)
        // A row whose type column is 2 gets the play view; with no row loaded the play view is
        // hidden.
        val isMovie = cursor != null && cursor.getInt(cursor.getColumnIndex("type")) == 2
        if (cursor != null && isMovie) {
            // movietime is scaled by 1000 before display, so 75 becomes 75000.
            underStatusBar?.setMovietime(cursor.getInt(cursor.getColumnIndex("movietime")) * 1000, true)
        }
        underStatusBar?.setPlayViewVisible(isMovie)
    }

    // The protect and favourite buttons show the state of the shown image.
    internal fun updateToolBarButtons() {
        val cursor = rowAt(viewPager!!.currentItem)
        // A missing row reads as attribute 0, and the loop below then disables every menu item.
        val attr = cursor?.getInt(cursor.getColumnIndex("attr")) ?: 0
        actionMenuView?.menu?.let { menu ->
            menu.findItem(R.id.protect)?.setIcon(if (ImageFileInfo.isReadOnly(attr)) R.drawable.single_protect_on else R.drawable.single_protect_off)
            menu.findItem(R.id.favorite)?.setIcon(if (ImageFileInfo.isFavorite(attr)) R.drawable.single_favorite_on else R.drawable.single_favorite_off)
            for (i in 0 until menu.size()) {
                menu.getItem(i).isEnabled = cursor != null
            }
        }
    }

    internal fun showCopyingHud(inTitleResID: Int, inMessage: String, isCopy: Boolean) {
        // Only one HUD exists at a time; while it is shown, later calls change nothing.
        if (copyingHud == null) {
            // Only a copy can be cancelled.
            copyingHud = CopyingHudFragment.newInstance().setTitle(inTitleResID).setMessage(inMessage).setHasCancelButton(isCopy).show(this)
            copyingHud?.setOnButtonClickListener(object : CopyingHudFragment.OnButtonClickListener {
                override fun onClickButton(id: Int, inSelf: CopyingHudFragment?): Boolean {
                    // Cancel stops the push and forgets the HUD here. onImagePushCompleted's
                    // dismiss and MyCameraLostReceiver's check then no longer see it. The alert is
                    // posted with isFinishActivity false, so the screen stays open.
                    cameraManager?.cancelImagePush()
                    copyingHud = null
                    HandlerUtil.postOnMainLooper(ShowOperationCancelledRunnable(this@SingleViewActivity, false))
                    return true
                }
            })
        }
    }

    private fun dismissCopyingHud() {
        // With no HUD shown, this only leaves the field null.
        copyingHud?.dismiss()
        copyingHud = null
    }

    internal fun onImagePushCompleted(inTransferType: ImagePushTransferType, inCause: Cause, isExistsFilesGeoTagSaved: Boolean) {
        // Reached from ImagePushWaitTask on the main thread, after any transcoding has settled.
        Log.v(TAG, "onImagePushCompleted($inTransferType, $inCause, $isExistsFilesGeoTagSaved)")
        dismissCopyingHud()
        // On a cancel, only a camera stop or a missing storage permission is reported; other
        // causes just close the HUD. Push status is cleared in every cancel case before returning.
        if (inCause.isCanceled) {
            if (inCause.isStopByCamera) {
                AlertUtil.warningAlert(this, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                        ImagePushCompletedClickListener(viewPager!!, this))
            } else if (inCause == Cause.NO_PERMISSION_ERROR) {
                AlertUtil.errorAlert(this, R.string.error, R.string.storage_access_is_not_allowed)
            }
            cameraManager?.clearImagePushStatus()
            return
        }
        // Transfer types other than these five leave the result as it was.
        val operation = when (inTransferType) {
            ImagePushTransferType.COPY -> LookInActivity.Operation.Copy
            ImagePushTransferType.DELETE -> LookInActivity.Operation.Delete
            ImagePushTransferType.PROTECT -> LookInActivity.Operation.Protect
            ImagePushTransferType.FAVORITE -> LookInActivity.Operation.SetFavorite
            ImagePushTransferType.ROTATE -> LookInActivity.Operation.Rotate
            else -> null
        }
        // Each later operation, and wifiOff, overwrites this result; the last one set is what the
        // caller receives.
        operation?.let { setResult(Activity.RESULT_OK, Intent().putExtra(LookInActivity.EXTRA_OPERATION, it)) }
        if (inTransferType == ImagePushTransferType.COPY) {
            // After a copy, push status is cleared only once the panel items are prepared, and the
            // panel is shown on the UI thread.
            PostReceiveActionPanel.Helper.prepareItems(contentResolver, this, object : PostReceiveActionPanel.ItemsPreparedHandler {
                override fun onItemsPrepared(inImages: List<PostReceiveActionPanel.Image>) {
                    runOnUiThread(SingleViewShowActionPanelRunnable(this@SingleViewActivity, inImages, isExistsFilesGeoTagSaved))
                    cameraManager?.clearImagePushStatus()
                }
            })
        } else {
            cameraManager?.clearImagePushStatus()
            // The last image was deleted.
            if (inTransferType == ImagePushTransferType.DELETE && (cameraManager?.lookInManager?.total ?: 0) <= 0) {
                changeAppModeIfNeedAndFinish()
            }
        }
    }

    // From remote capture the camera goes back to live view first; the reconnection reports it.
    internal fun changeAppModeIfNeedAndFinish() {
        val manager = cameraManager
        if (fromRemoteCapture && manager != null) {
            // Look-in stops, then the camera is asked for live view.
            // ChangeAppModeCompletionHandler reconnects, and finish waits for
            // onReceiveConnectionSeqenceMessage.
            manager.stopLookIn(false)
            manager.changeAppMode(AppMode.LIVEVIEW, ChangeAppModeCompletionHandler(manager, this))
        } else {
            // Opened from look-in, the screen just finishes and leaves the connection to the
            // previous screen.
            finish()
        }
    }

    internal fun onReceiveConnectionSeqenceMessage(inMessage: Int, inIntent: Intent?) {
        // Only message 6 with a MODE extra equal to ConnectedCameraAppMode.LIVE finishes; other
        // messages are ignored.
        if (inMessage == 6 && inIntent?.getSerializableExtra("MODE") == ConnectedCameraAppMode.LIVE) {
            finish()
        }
    }

    internal fun backToHome() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the activities
        // above it; this one then finishes too.
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    // The caller disconnects and closes on RESULT_WIFI_OFF, whatever the camera responds.
    internal fun wifiOff() {
        cameraManager?.changeOperationDeviceAndWifiOff(object : CameraManager.CompletionHandler {
            override fun onCompletion(inCameraManager: CameraManager, inResponse: HttpURLConnectionResponse?,
                                      inJSONObject: JSONObject?, inException: Exception?) {
                // Makes onPause stop remote capture and look-in while finish proceeds.
                needDisconnect = true
                setResult(RESULT_WIFI_OFF)
                finish()
            }
        })
    }

    override fun onTranscodeStart(inPath: String) {
        // Moving out of WILL_TRANSCODE ends the first polling loop in ImagePushWaitTask.
        mTranscodeStatus = TranscodeStatus.TRANSCODING
    }

    override fun onTranscodeProgress(inPath: String, inProgress: Double) {
        // Progress shows the HUD's activity indicator only while a push completion is being waited
        // for.
        if (mIsWaitingImagePushCompleted) {
            copyingHud?.setVisibilityForActivityIndicator(true)
        }
    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inMovDurationMsec: Long) {
        // Once the status is no longer transcoding, ImagePushWaitTask finishes and
        // onImagePushCompleted follows.
        mTranscodeStatus = TranscodeStatus.DID_TRANSCODE
    }

    override fun onTranscodeError(inPath: String, inError: Int) {
        // The status is set before the alert, so a waiting ImagePushWaitTask is not held up by the
        // dialog.
        mTranscodeStatus = TranscodeStatus.DID_FAIL
        App.showConversionErrorAlert(this, inPath, inError)
    }

    /**
     * Forwards PHASE broadcasts to the main looper; the MESSAGE extra defaults to 0 when it is
     * absent.
     */
    inner class ConnectionSeqenceReceiver : BroadcastReceiverWithFilter() {
        val activity: SingleViewActivity get() = this@SingleViewActivity

        override fun onReceive(inContext: Context, inIntent: Intent) {
            if (inIntent.action == "PHASE") {
                HandlerUtil.postOnMainLooper(ConnectionSeqenceMessageRunnable(inIntent.getIntExtra("MESSAGE", 0), this, inIntent))
            }
        }

        override fun filter(): IntentFilter = IntentFilter("PHASE")
    }

    // While a push is shown, a stop by the camera is reported by the push completion.
    inner class MyCameraLostReceiver(inActivity: FragmentActivity) : CameraLostReceiver(inActivity) {
        val activity: SingleViewActivity get() = this@SingleViewActivity

        override fun finishActivity(inTerminatedByCamera: Boolean) {
            // Example: a camera stop while the HUD is up shows nothing here, because
            // onImagePushCompleted reports it. Any other loss shows the alert whose Finish button
            // returns home.
            if (!(inTerminatedByCamera && copyingHud != null)) {
                AlertUtil.warningAlert(activity, "", getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                        MyCameraLostFinishClickListener(this))
            }
        }
    }

    // One page per look-in row: the preview once downloaded, the thumbnail until then.
    inner class MyPagerAdapter : PagerAdapter() {
        val activity: SingleViewActivity get() = this@SingleViewActivity
        /**
         * Views of the instantiated pages by position, so populateAll can refresh them in place
         * without rebuilding.
         */
        private val pages = HashMap<Int, View>()
        /**
         * Starts at -1 so the first setPrimaryItem always posts the bar updates.
         */
        private var primaryPosition = -1

        /**
         * Example: COUNT 10 with 7 loaded rows gives 7 pages; with no cursor, the COUNT extra
         * alone decides.
         */
        override fun getCount(): Int = lookInCursor?.let { minOf(this@SingleViewActivity.count, it.count) } ?: this@SingleViewActivity.count

        override fun isViewFromObject(inView: View, inObject: Any): Boolean = inView === inObject

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and re-create every page.
         */
        override fun getItemPosition(inObject: Any): Int = POSITION_NONE

        override fun instantiateItem(inContainer: ViewGroup, inPosition: Int): Any {
            val view = layoutInflater.inflate(R.layout.item_single_view, inContainer, false)
            (view.findViewById<View>(R.id.image) as ZoomableImageView).isParentScrollableHorizontally = true
            // The listener captures this page's position, and playMovie reads that row when
            // tapped.
            view.findViewById<View>(R.id.playButton).setOnClickListener { playMovie(inPosition) }
            inContainer.addView(view)
            pages[inPosition] = view
            populateToView(view, inPosition)
            return view
        }

        override fun destroyItem(inContainer: ViewGroup, inPosition: Int, inObject: Any) {
            inContainer.removeView(inObject as View)
            // A re-created page may already have replaced the entry for this position, so the
            // entry is removed only if it still holds this view.
            if (pages[inPosition] === inObject) pages.remove(inPosition)
        }

        override fun setPrimaryItem(inContainer: ViewGroup, inPosition: Int, inObject: Any) {
            super.setPrimaryItem(inContainer, inPosition, inObject)
            // The pager calls this on many layout passes, so updates are posted only when the
            // position changes, and they run after the pager's call returns.
            if (primaryPosition != inPosition) {
                primaryPosition = inPosition
                handler.post(SetPrimaryItemStatusBarRunnable(this))
                handler.post(SetPrimaryItemToolBarRunnable(this))
            }
        }

        fun populateAll() {
            // Refills only the pages currently instantiated; other positions fill when they are
            // created.
            pages.forEach { (position, view) -> populateToView(view, position) }
        }

        private fun populateToView(inView: View, inPosition: Int) {
            // Pages beyond the loaded rows stay blank until the look-in loader delivers again.
            val cursor = rowAt(inPosition) ?: return
            val name = cursor.getString(cursor.getColumnIndex("name"))
            if (name == null) {
                // The row is still a placeholder.
                cameraManager?.requestGetList(inPosition, 1)
                return
            }
            val path = cursor.getString(cursor.getColumnIndex("_data"))
            val orientation = ImageOrientation.fromJson(cursor.getInt(cursor.getColumnIndex("orientation")))
            val imageView = inView.findViewById<View>(R.id.image) as ZoomableImageView
            // The image is set again only when its source or orientation changed, keeping the zoom.
            val source = "${path ?: "Thumbnail"}/$orientation"
            if (imageView.tag != source) {
                val blob = cursor.getBlob(cursor.getColumnIndex("Thumbnail"))
                // The downloaded file takes precedence over the Thumbnail blob. If decoding fails
                // the tag stays unset, so the next populate tries again.
                val bitmap = if (path != null) BitmapFactory.decodeFile(path) else blob?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (bitmap != null) {
                    imageView.tag = source
                    imageView.setImageBitmap(bitmap)
                    imageView.rotateTo(degreeOf(orientation), null, true)
                }
            }
            if (path == null) {
                // The preview is requested again on each populate until the row has a file path.
                cameraManager?.requestPreview(name)
            }
            // Posted so that the play button's visibility and rotation are set after this pass.
            handler.post(PopulateToViewRunnable(this, inView.findViewById<View>(R.id.playButton) as ImageButton,
                    cursor.getInt(cursor.getColumnIndex("type")) == 2))
        }
    }
}
