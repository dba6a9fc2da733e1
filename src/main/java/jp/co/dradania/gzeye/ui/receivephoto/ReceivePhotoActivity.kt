/*
 * Shows a camera pushing images to the phone as a grid with one cell per image, holding a
 * thumbnail, a loading or done icon and a spinner. Two cursor loaders feed it: per-image rows go
 * through the adapter to setViewValue, and the overall phase row goes to onImagePushStatusChanged.
 * That handler updates the status, scrolls to the image being copied and, on COMPLETE, waits in a
 * background task for any video transcoding before picking an exit. Transcode broadcasts, received
 * between onResume and onPause, fill transcodeStatusDict, which both the cells and the wait loop
 * read.
 */
package jp.co.dradania.gzeye.ui.receivephoto

import android.app.LoaderManager
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushPhaseProvider
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumManager
import jp.co.dradania.exilimcore.media.TranscodeStatus
import jp.co.dradania.exilimcore.media.TranscodeWatchReceiver
import jp.co.dradania.exilimcore.media.TranscodeWatcher
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.MediaStoreUtil
import jp.co.dradania.exilimcore.util.ThreadUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiver
import jp.co.dradania.gzeye.ui.PostReceiveActionPanel
import jp.co.dradania.gzeye.ui.common.UnderStatusBar

/**
 * Serves as its own view binder, loader callbacks, transcode watcher and click listener, so every
 * callback works on the fields below.
 */
class ReceivePhotoActivity : AppCompatActivity(), SimpleCursorAdapter.ViewBinder, LoaderManager.LoaderCallbacks<Cursor>, TranscodeWatcher, ActionMenuView.OnMenuItemClickListener, View.OnClickListener {

    private var activityIndicator: ProgressBar? = null

    private var gridView: GridView? = null
    /**
     * Cleared the first time the window gains focus, so the grid padding is set once, after the
     * toolbar and status bar have real heights.
     */
    private var hasNotSetPaddingOfGridViewYet = true

    /**
     * Set from the mime_type of the first image row each time the image cursor loads; the
     * completion task reads it to decide whether to wait for a transcode to start.
     */
    private var isVido = false

    private var actionMenuView: ActionMenuView? = null

    private var toolbar: Toolbar? = null

    private var mUnderStatusBar: UnderStatusBar? = null

    /**
     * Set on the main looper by showActionPanel.
     */
    internal var actionPanel: PostReceiveActionPanel? = null
    private var cameraLostReceiver: BroadcastReceiverWithFilter? = null
    private var transcodeWatchReceiver: BroadcastReceiverWithFilter? = null
    /**
     * Recorded from the completion cause in onImagePushComplete.
     */
    private var isCanceled: Boolean = false

    private var app: App? = null
    private var cameraManager: CameraManager? = null

    /**
     * Maps each transcode source path to its latest status; a concurrent map because the
     * completion task polls it from a background thread while the transcode callbacks update it.
     */
    private val transcodeStatusDict = ConcurrentHashMap<String, TranscodeStatus>()

    private var mProcessingProgressBar: ProgressBar? = null
    private var mProcessingLabel: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate")
        setContentView(R.layout.activity_receive_photo)
        app = App.instance(this)
        cameraLostReceiver = MyCameraLostReceiver(this)
        gridView = findViewById<View>(R.id.imageGridView) as GridView
        gridView!!.setEmptyView(findViewById(android.R.id.empty))
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        actionMenuView = findViewById<View>(R.id.action_menu_view) as ActionMenuView
        activityIndicator = findViewById<View>(R.id.activityIndicator) as ProgressBar
        mUnderStatusBar = findViewById<View>(R.id.underStatusBar) as UnderStatusBar

        mProcessingProgressBar = findViewById<View>(R.id.processingProgressbar) as ProgressBar
        mProcessingLabel = findViewById<View>(R.id.processingLabel) as TextView

        // Hands the processing bar and label to the status bar view, so setViewValue can drive
        // them through it.
        mUnderStatusBar?.mProcessingProgressBar = mProcessingProgressBar
        mUnderStatusBar?.mProcessingLabel = mProcessingLabel

        setupToolBar()

        val intent = intent
        if (intent != null) {
            // Without this extra cameraManager stays null and the transferType read below throws,
            // so the extra is required.
            val address = intent.getParcelableExtra<CameraAddressInfo>(EXTRA_ADDRESS)
            if (address != null) {
                cameraManager = app?.cameraManagerFromAddress(address)
            }
        }

        // Columns are paired with view ids by position; setViewValue handles the bound columns
        // itself.
        val from = arrayOf("ui_index", "Thumbnail", "length", "phase", "name")
        val to = intArrayOf(R.id.imageView, R.id.bitmapView, R.id.progressBar, R.id.activityIndicator)

        val cursorAdapter = SimpleCursorAdapter(
                this, R.layout.item_receive_photo, null, from, to, 0)
        // With the activity as view binder, a true return from setViewValue skips the adapter's
        // default text or image binding for that view.
        cursorAdapter.viewBinder = this
        gridView!!.adapter = cursorAdapter

        // One loader reads the per-image rows sorted by ui_index for the grid, the other reads the
        // overall push phase.
        loaderManager.initLoader(LOADER_ID_IMAGES, null, this)
        loaderManager.initLoader(LOADER_ID_PHASE, null, this)

        // DIFF transfers start with the in-camera processing message; every other type starts with
        // the waiting-for-images message.
        val isDiff = cameraManager!!.transferType === ImagePushTransferType.DIFF

        var strId = if (isDiff)
            R.string.please_wait_a_moment_processing_image_in_camera
        else
            R.string.wait_for_send_images_from_camera
        setMessageText(strId)

        if (isDiff) {
            setVisibilityActivityIndicator(true)
        } else {
            setVisibilityActivityIndicator(false)
        }

        strId = R.string.status_xx
        val statusText = String.format(getString(strId), getString(R.string.wait_for_images))
        setStatusText(statusText)
    }

    private fun setVisibilityActivityIndicator(isShow: Boolean) {
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && hasNotSetPaddingOfGridViewYet) {
            hasNotSetPaddingOfGridViewYet = false
            setGridViewPadding(true)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        // The camera-lost receiver and the transcode watcher are active only while the activity is
        // in the foreground, and the screen is kept on for the same span.
        cameraLostReceiver!!.register(this)
        startWatchTranscode()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        Log.i(TAG, "onPause")
        cameraLostReceiver!!.unregister(this)
        stopWatchTranscode()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed")
        // Cancels any running push first; the super call then closes the activity whether or not a
        // push was running.
        touchedCancel()
        super.onBackPressed()
    }

    /**
     * Bottom padding is toolbar height plus status bar height, e.g. 56 + 48 gives 104 pixels, so
     * the last row can scroll clear of both bars. It must run after layout, which is why
     * onWindowFocusChanged calls it.
     */
    private fun setGridViewPadding(isScrollTop: Boolean) {
        val toolbarHeight = toolbar!!.height
        val underStatusBarHeight = mUnderStatusBar!!.height
        val bottomPadding = toolbarHeight + underStatusBarHeight
        val top = 0
        gridView!!.setPadding(0, top, 0, bottomPadding)
    }

    /**
     * The adapter calls this for each bound column of each row. The row's phase is read first so
     * every branch can depend on it. True marks the view as bound; false, reached only for columns
     * not handled below, lets the adapter bind it by default.
     */
    override fun setViewValue(inView: View, inCursor: Cursor, inColumnIndex: Int): Boolean {
        val phaseInt = inCursor.getInt(inCursor.getColumnIndex("phase"))
        val phase = ImagePushManager.Phase.fromInt(phaseInt)

        val name = inCursor.getColumnName(inColumnIndex)
        if (name != null) {
            when (name) {
                "length" -> {
                    // The length column picks the status icon from the row's phase: animated
                    // loading while the file is opened or copied, a done icon after close, and
                    // hidden for every other phase or an unknown phase code.
                    var iv: ImageView
                    var ad: AnimationDrawable
                    if (phase != null) {
                        when (phase) {

                            ImagePushManager.Phase.IMAGE_OPEN -> {
                                iv = inView as ImageView
                                iv.visibility = View.VISIBLE
                                // A reused cell may still show the received icon.
                                if (iv.drawable !is AnimationDrawable) iv.setImageResource(R.drawable.loading_animation)
                                ad = iv.drawable as AnimationDrawable
                                if (mUnderStatusBar != null) {
                                    // Opening a file resets the shared processing bar and shows
                                    // the fixed receiving label.
                                    mUnderStatusBar!!.initProcessingProgressBar()
                                    mUnderStatusBar!!.updateProcessingLabel("受信中", true)
                                }
                                ad.start()
                                return true
                            }

                            ImagePushManager.Phase.IMAGE_PROGRESS -> {
                                iv = inView as ImageView
                                if (iv.visibility != View.VISIBLE) {
                                    iv.visibility = View.VISIBLE
                                }
                                // A reused cell may still show the received icon.
                                if (iv.drawable !is AnimationDrawable) iv.setImageResource(R.drawable.loading_animation)
                                ad = iv.drawable as AnimationDrawable
                                if (!ad.isRunning) {
                                    ad.start()
                                }
                                // Progress is the copied bytes as a percentage of total_length,
                                // e.g. 512 of 2048 gives 25, which matches the bar maximum of 100
                                // set just below.
                                val progressLength = inCursor.getLong(inColumnIndex)
                                val endLength = inCursor.getLong(inCursor.getColumnIndex("total_length"))
                                val progress = progressLength.toFloat() / endLength.toFloat() * 100f
                                if (mUnderStatusBar != null) {
                                    mUnderStatusBar!!.setProcessingProgressBar(100)
                                    mUnderStatusBar!!.updateProcessingProgressBar(progress.toInt())
                                }
                                return true
                            }

                            ImagePushManager.Phase.IMAGE_CLOSE -> {
                                iv = inView as ImageView
                                iv.visibility = View.VISIBLE
                                // The static icon stays in the cell until a later bind in the open
                                // or progress phase swaps the animation back in.
                                iv.setImageResource(R.drawable.dl_ok_icon)
                                return true
                            }

                            else -> {
                            }
                        }
                    }
                    // Phases without an icon, and rows whose phase code maps to nothing, hide the
                    // view.
                    iv = inView as ImageView
                    iv.visibility = View.GONE
                    return true
                }

                "Thumbnail" -> {
                    val iv = inView as ImageView
                    // A row without a blob leaves the view as it was; a decode failure is logged
                    // and still reported as handled.
                    val data = inCursor.getBlob(inColumnIndex)
                    if (data != null) {
                        try {
                            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                            iv.setImageBitmap(bmp)
                            // Images not yet started are drawn desaturated to grey at 30% opacity,
                            // and started ones in full colour and opacity. A null phase throws
                            // inside the try and is only logged.
                            iv.colorFilter = if (!phase!!.isStarted) ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) else null
                            iv.alpha = if (phase.isStarted) 1.0f else 0.3f
                            return true
                        } catch (e: Exception) {
                            Log.w(TAG, "Exception caught in setViewValue", e)
                        }

                    }
                    return true
                }

                "name" -> {
                    // Only started rows read the file name, and they match it by its last path
                    // segment against the transcoding sources.
                    if (phase!!.isStarted) {
                        val pathName = inCursor.getString(inColumnIndex)
                        val imageFileName = File(pathName).name
                        isTranscoding(imageFileName)
                    } else {
                        if (phase.isCanceled) {
                        }
                    }
                    return true
                }

                "phase" -> {
                    val pv = inView as ProgressBar
                    // The spinner shows while the image is prepared or its thumbnail opened, and
                    // otherwise while its file name matches a source still transcoding. The
                    // map-wide check runs first, so the row's name is read only while some
                    // transcode is active.
                    var isVisible = phase == ImagePushManager.Phase.PREPARE_START || phase == ImagePushManager.Phase.START || phase == ImagePushManager.Phase.THUMBNAIL_OPEN

                    if (!isVisible && isTranscoding()) {
                        val pathName = inCursor.getString(inCursor.getColumnIndex("name"))
                        val imageFileName = File(pathName).name
                        isVisible = isTranscoding(imageFileName)
                    }

                    pv.visibility = if (isVisible) View.VISIBLE else View.GONE
                    return true
                }

                "ui_index" -> {
                    // 画面幅の1/3から余白を除いた幅で、縦横比4:3のセルにする
                    val dm = resources.displayMetrics
                    // For a 1080-pixel-wide screen with 4-pixel margins on each side, the width is
                    // 360 - 8 = 352 and the height is 352 * 3 / 4 = 264.
                    val listWidth = dm.widthPixels / 3

                    var leftMargin = 0
                    var rightMargin = 0
                    // Margins are subtracted only when the params carry them; otherwise both stay
                    // 0.
                    val layoutParams = inView.layoutParams
                    if (layoutParams is ViewGroup.MarginLayoutParams) {
                        leftMargin = layoutParams.leftMargin
                        rightMargin = layoutParams.rightMargin
                    }
                    layoutParams.width = listWidth - (leftMargin + rightMargin)
                    layoutParams.height = layoutParams.width * 3 / 4
                    inView.requestLayout()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns null for any id other than the two loaders started in onCreate.
     */
    override fun onCreateLoader(inLoaderID: Int, iArgs: Bundle?): Loader<Cursor>? {
        when (inLoaderID) {
            LOADER_ID_IMAGES -> {
                return CursorLoader(this, ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")
            }

            LOADER_ID_PHASE -> {
                return CursorLoader(this, ImagePushPhaseProvider.getContentURI(), null, null, null, null)
            }

            else -> {
                return null
            }
        }
    }

    /**
     * The image cursor replaces the adapter's cursor, and its first row updates the video flag.
     * The first row of the phase cursor carries the overall state and counters.
     */
    override fun onLoadFinished(inLoader: Loader<Cursor>?, inCursor: Cursor?) {
        if (inLoader != null) {
            when (inLoader.id) {
                LOADER_ID_IMAGES -> if (inCursor != null) {
                    val adapter = this.gridView!!.adapter as SimpleCursorAdapter
                    adapter.swapCursor(inCursor)
                    if (inCursor.moveToFirst()) {
                        onImagePushEachImagePhaseChanged(inCursor)
                    }
                }

                LOADER_ID_PHASE -> if (inCursor != null) {
                    if (inCursor.moveToFirst()) {
                        val phaseInt = inCursor.getInt(inCursor.getColumnIndex("phase"))
                        val phase = ImagePushManager.Phase.fromInt(phaseInt)
                        onImagePushStatusChanged(phase, inCursor)
                    } else {
                        // An empty phase cursor leaves the screen unchanged.
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + inLoader.id + ")")
                    }
                }
            }
        }
    }

    override fun onLoaderReset(inLoader: Loader<Cursor>?) {
        when (inLoader?.id) {
            LOADER_ID_IMAGES -> {
                val adapter = this.gridView!!.adapter as SimpleCursorAdapter
                // Dropping the cursor when the image loader resets stops the grid from reading a
                // cursor the loader is releasing.
                adapter.swapCursor(null)
            }

            LOADER_ID_PHASE -> {
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.redCancelButton -> {
                touchedCancel()
            }
        }
    }

    /**
     * Both the cancel item and home cancel a running push. When no push is running, home also
     * finishes the activity, while the cancel item does nothing.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.cancelButton -> {
                touchedCancel()
                return true
            }

            android.R.id.home -> {
                if (!touchedCancel()) {
                    finish()
                }
                return true
            }
        }
        return false
    }

    /**
     * Returns true only when a push was running; it is then cancelled and the activity finishes on
     * the UI thread. Callers use false to decide their own exit.
     */
    private fun touchedCancel(): Boolean {
        Log.i(TAG, "touchedCancel")
        val mgr = cameraManager
        if (mgr != null && mgr.isInImagePush) {
            mgr.cancelImagePush()
            finishOnUiThread()
            return true
        }
        return false
    }

    /**
     * Posts finish to the UI thread, so callers that are not on that thread can use it.
     */
    internal fun finishOnUiThread() {
        runOnUiThread { finish() }
    }

    /**
     * Only the current row is examined, which is the lowest ui_index image when called from
     * onLoadFinished. A cursor without a length column leaves the flag unchanged.
     */
    private fun onImagePushEachImagePhaseChanged(inCursor: Cursor) {
        val len = inCursor.getColumnIndex("length")
        if (len != -1) {
            val mimeType = inCursor.getString(inCursor.getColumnIndex("mime_type"))

            isVido = MediaStoreUtil.isVideoType(mimeType)
        }
    }

    /**
     * IMAGE_OPEN shows "current of total" and scrolls to the current image, turning its 1-based
     * number into a 0-based position: copying the 3rd of 10 scrolls to position 2. COMPLETE starts
     * the completion wait. The cancel button stays visible for every phase except END and
     * COMPLETE.
     */
    private fun onImagePushStatusChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {
        when (inPhase) {
            ImagePushManager.Phase.IMAGE_OPEN -> {
                val current = inCursor.getInt(inCursor.getColumnIndex("num_in_copying"))
                val total = inCursor.getInt(inCursor.getColumnIndex("num_to_receive"))

                var strId = R.string.fmt_image_push_copying
                var statusText = String.format(getString(strId), current, total)
                setStatusText(statusText)

                scrolToVisible(current - 1)
            }

            ImagePushManager.Phase.COMPLETE -> {
                // The values are copied out of the cursor before the task starts, so the task
                // never touches the cursor; the cancelled column holds the cause code.
                val imagePushTransferType = ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")))
                val numOfImagesReceived = inCursor.getInt(inCursor.getColumnIndex("num_in_copying"))
                val cause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")))
                val isExistsFilesGeoTagSaved = inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1

                // doInBackground runs off the main thread and onPostExecute runs back on it, so
                // the polling never blocks the UI and the completion handling runs on the main
                // thread.
                object : AsyncTask<Void, Int, Void>() {
                    override fun onProgressUpdate(vararg values: Int?) {

                    }

                    override fun doInBackground(vararg p0: Void?): Void? {
                        // A cancelled push skips all waiting and goes straight to completion
                        // handling.
                        if (cause.isCanceled) return null

                        // For video, this polls every 250 ms until some entry is marked
                        // transcoding, or until the map holds only ended entries. An empty map
                        // keeps it polling until the first transcode broadcast arrives.
                        if (isVido) {
                            // 変換プロセスが立ち上がり、変換がスタートするまで少し待つ（エラーなどで変換スタートしなかったときは抜ける）
                            while (!isTranscoding() && !isTranscodingEndOrFail()) {
                                ThreadUtil.sleep(250)
                            }
                        }

                        // 変換が終わるまで待つ
                        while (isTranscoding()) {
                            // Polls once a second until no entry is TRANSCODING; when nothing is
                            // transcoding it returns at once.
                            ThreadUtil.sleep(1000)
                        }
                        return null
                    }

                    override fun onPostExecute(result: Void?) {
                        onImagePushComplete(imagePushTransferType, numOfImagesReceived, cause, isExistsFilesGeoTagSaved)
                    }
                }.execute()
            }

            else -> {
            }
        }

        val cancelBtnVisible = inPhase != ImagePushManager.Phase.END && inPhase != ImagePushManager.Phase.COMPLETE
        setIsVisibleCancelButton(cancelBtnVisible)
    }

    /**
     * The exit depends on transfer type. AUTO, DIFF and ONE_TIME_SHARE close at once, and SILENT
     * shows a timed alert. USER_SELECT closes when auto-sorting to album is on, and otherwise
     * prepares the received images for the action panel. Other types stay open. A cancelled push
     * shows an alert only when the camera stopped it.
     */
    private fun onImagePushComplete(inTransferType: ImagePushTransferType, inNumOfImagesReceived: Int, inCause: Cause, isExistsFilesGeoTagSaved: Boolean) {
        Log.d(TAG, "onImagePushComplete($inTransferType, $inNumOfImagesReceived, $inCause, $isExistsFilesGeoTagSaved)")

        val statusText = String.format(getString(R.string.fmt_image_push_complete), inNumOfImagesReceived)
        setStatusText(statusText)

        isCanceled = inCause.isCanceled
        if (!inCause.isCanceled) {
            when (inTransferType) {
                ImagePushTransferType.AUTO, ImagePushTransferType.DIFF, ImagePushTransferType.ONE_TIME_SHARE -> finishOnUiThread()
                // IMAGE_PUSH_WITA_ALERT_MILLIS is 2 * 1000, so the alert stays up for two seconds.
                ImagePushTransferType.SILENT -> showWaitingAlert(IMAGE_PUSH_WITA_ALERT_MILLIS)
                ImagePushTransferType.USER_SELECT -> {
                    if (SceneAlbumManager.Prefs.getAutoSortingToAlbum()) {
                        finishOnUiThread()
                    } else {
                        PostReceiveActionPanel.Helper.prepareItems(contentResolver, this, object : PostReceiveActionPanel.ItemsPreparedHandler { override fun onItemsPrepared(inImages: List<PostReceiveActionPanel.Image>) {
                            showActionPanel(inImages, isExistsFilesGeoTagSaved)
                        } })
                    }
                }
                else -> {
                }
            }
        } else {
            if (inCause.isStopByCamera) {
                showOperationCancelledAlert(true)
            }
        }
    }

    /**
     * On the main looper, this clears the scene-app launch preference and shows the panel. Once
     * the user picks an action it finishes, first turning camera Wi-Fi off for the SNS and scene
     * share or preview actions.
     */
    private fun showActionPanel(inImages: List<PostReceiveActionPanel.Image>, isExistsFilesGeoTagSaved: Boolean) {
        HandlerUtil.postOnMainLooper {
            SharedPreferencesUtil.instance().set(Pref.IS_LAUNCH_SCENE_APP, false)
            actionPanel = PostReceiveActionPanel(inImages, this@ReceivePhotoActivity, true)
            actionPanel!!.show(isExistsFilesGeoTagSaved, object : PostReceiveActionPanel.ActionSelectedListener { override fun onActionSelected(inActionType: PostReceiveActionPanel.ActionType) {
                when (inActionType) {
                    PostReceiveActionPanel.ActionType.SEND_TO_SNS, PostReceiveActionPanel.ActionType.SHARE_BY_SCENE, PostReceiveActionPanel.ActionType.PREVIEW_BY_SCENE, PostReceiveActionPanel.ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND -> wifiOff()
                    else -> {
                    }
                }

                finish()
            } })
        }
    }

    internal fun wifiOff() {
        if (cameraManager != null) {
            // The completion handler ignores its arguments, so the outcome of the Wi-Fi change is
            // not acted on here.
            cameraManager!!.changeOperationDeviceAndWifiOff(CameraManager.CompletionHandler { manager, response, jsonObject, e -> })
        }
    }

    /**
     * Shows the warning on the main looper; when inIsFinishActivity is true, tapping its button
     * closes the activity.
     */
    private fun showOperationCancelledAlert(inIsFinishActivity: Boolean) {
        HandlerUtil.postOnMainLooper { AlertUtil.warningAlert(this@ReceivePhotoActivity, R.string.error, R.string.operation_cancelled, DialogInterface.OnClickListener { inDialog, inWhich ->
            if (inIsFinishActivity) {
                finishOnUiThread()
            }
        }) }
    }

    /**
     * Shows a non-cancelable transfer-complete alert, then dismisses it and finishes after
     * inDelayMillis. The Handler binds to the calling thread's looper, so the caller needs one;
     * here it is called from onPostExecute on the main thread.
     */
    private fun showWaitingAlert(inDelayMillis: Int) {
        val handler = Handler()
        val fragment = AlertDialogFragment.newInstance()
        fragment.setTitle(R.string.receive_photo)
        fragment.setMessage(R.string.transfer_complete)
        fragment.setCancelable(false)
        fragment.showAlert(this)

        handler.postDelayed({
            fragment.dismiss()
            finish()
        }, inDelayMillis.toLong())
    }

    /**
     * Each transcode callback records the new status for the source path and rebinds the grid, so
     * spinners follow the transcode.
     */
    override fun onTranscodeStart(inPath: String) {
        transcodeStatusDict[inPath] = TranscodeStatus.TRANSCODING
        forceNotifyDataSetChanged()
    }

    override fun onTranscodeProgress(inPath: String, inProgress: Double) {
    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inMovDurationMsec: Long) {
        transcodeStatusDict[inPath] = TranscodeStatus.DID_TRANSCODE
        forceNotifyDataSetChanged()
    }

    override fun onTranscodeError(inPath: String, inError: Int) {
        transcodeStatusDict[inPath] = TranscodeStatus.DID_FAIL
        forceNotifyDataSetChanged()
        // Also shows the conversion error alert with the failing path and error code.
        App.showConversionErrorAlert(this, inPath, inError)
    }

    private fun forceNotifyDataSetChanged() {
        val adapter = this.gridView!!.adapter as SimpleCursorAdapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Suffix match against the recorded source paths that are still transcoding.
     */
    private fun isTranscoding(inFileName: String): Boolean {
        // Example: "IMG1.MOV" matches a recorded "/x/IMG1.MOV" only while that entry's status is
        // TRANSCODING.
        for ((path, status) in transcodeStatusDict) {
            if (status == TranscodeStatus.TRANSCODING && path.endsWith(inFileName)) {
                return true
            }
        }
        return false
    }

    private fun isTranscoding(): Boolean {
        // True while any recorded source is still transcoding; false on an empty map.
        return transcodeStatusDict.containsValue(TranscodeStatus.TRANSCODING)
    }

    private fun isTranscodingEndOrFail(): Boolean {
        // True only when the map is non-empty and every status reports isEnd; one unfinished entry
        // or an empty map gives false.
        var isTranscoingCount = !transcodeStatusDict.isEmpty()
        for (status in transcodeStatusDict.values) {
            if (!status.isEnd) {
                isTranscoingCount = false
                break
            }
        }
        return isTranscoingCount
    }

    private fun startWatchTranscode() {
        // A new receiver is created and registered with the application object on each resume,
        // then released and cleared in stopWatchTranscode; the status map itself persists across
        // pauses.
        transcodeWatchReceiver = TranscodeWatchReceiver(this, "jp.co.dradania.gzeye")
        transcodeWatchReceiver!!.registerFormal(app)

    }

    private fun stopWatchTranscode() {
        // A repeated call does nothing because the field is cleared after unregistering.
        if (transcodeWatchReceiver != null) {
            transcodeWatchReceiver!!.unregisterFormal(app)
            transcodeWatchReceiver = null
        }
    }

    /**
     * The call does nothing if the layout has no such view. INVISIBLE keeps the view's space in
     * the layout, and disabling it also blocks taps.
     */
    private fun setIsVisibleCancelButton(inIsVisible: Boolean) {
        val cacnelView = findViewById<View>(R.id.cancelButton)
        if (cacnelView != null) {
            cacnelView.isEnabled = inIsVisible
            cacnelView.visibility = if (inIsVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setStatusText(inText: String?) {
        // Status text is only logged, not shown on screen.
        Log.d(TAG, "StatusText: $inText")
    }

    private fun setMessageText(inResID: Int) {
        val text = getString(inResID)
        Log.d(TAG, "MessageText: $text")
    }

    private fun scrolToVisible(inPosition: Int) {
        // Posted to the main looper so it can be called from any thread; the position is 0-based.
        HandlerUtil.postOnMainLooper { gridView!!.smoothScrollToPosition(inPosition) }

    }

    private fun setupToolBar() {
        val redCancelButton = findViewById<View>(R.id.redCancelButton)
        redCancelButton.setOnClickListener(this)
    }

    /**
     * Listens for camera-lost and network-state-changed broadcasts; the response to them is
     * decided by CameraLostReceiver.
     */
    private class MyCameraLostReceiver(inActivity: FragmentActivity) : CameraLostReceiver(inActivity) {
        override fun filter(): IntentFilter {
            return filterWithActions("CAMERA_LOST", "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED")
        }
    }

    companion object {
        /**
         * Intent extra key for the camera address, which onCreate requires.
         */
        const val EXTRA_ADDRESS = "ADDRESS"

        private val TAG = ReceivePhotoActivity::class.java.simpleName
        private const val IMAGE_PUSH_WITA_ALERT_MILLIS = 2 * 1000
        /**
         * Loader ids, also used to tell the two cursors apart in onLoadFinished and onLoaderReset.
         */
        private const val LOADER_ID_IMAGES = 0
        private const val LOADER_ID_PHASE = 1
    }
}
