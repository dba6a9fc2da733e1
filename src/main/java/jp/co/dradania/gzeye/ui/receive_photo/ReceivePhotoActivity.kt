/*
 * Shows the photos and videos a camera pushes to the phone in a three-column grid, and follows the
 * transfer until it ends. Two CursorLoaders feed the screen. One reads the per-image rows of
 * ImagePushProvider and drives the grid through SimpleCursorAdapter and setViewValue. The other
 * reads ImagePushPhaseProvider and passes the overall phase to onImagePushStatusChanged. Transcode
 * broadcasts, listened to only between onResume and onPause, fill transcodeStatusDict, which both
 * the grid's spinners and the completion wait read. On COMPLETE, a background task waits for
 * transcoding to settle, then onImagePushComplete finishes, shows the post-receive panel or shows
 * an alert, by transfer type and cause.
 */
package jp.co.dradania.gzeye.ui.receive_photo

import android.app.Activity
import android.app.LoaderManager
import android.content.CursorLoader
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
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ActionMenuView
import android.support.v7.widget.Toolbar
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
import android.content.DialogInterface

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager.Phase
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

class ReceivePhotoActivity : AppCompatActivity(), SimpleCursorAdapter.ViewBinder, LoaderManager.LoaderCallbacks<Cursor>, TranscodeWatcher, ActionMenuView.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Copies the cause's cancel state of the last completed push; it is written in
     * onImagePushComplete.
     */
    private var isCanceled: Boolean = false
    private var app: App? = null
    private var cameraManager: CameraManager? = null
    private var toolbar: Toolbar? = null
    private var actionMenuView: ActionMenuView? = null
    private var gridView: GridView? = null
    private var activityIndicator: ProgressBar? = null
    private var mUnderStatusBar: UnderStatusBar? = null
    private var mProcessingProgressBar: ProgressBar? = null
    private var mProcessingLabel: TextView? = null
    /**
     * Set from the mime type of the first image row each time the images loader delivers. When
     * true, the completion task first waits for a transcode to start or for all recorded ones to
     * end.
     */
    private var isVido = false
    internal var actionPanel: PostReceiveActionPanel? = null

    /**
     * Keyed by the source path given in transcode callbacks. The completion task reads it from its
     * background thread while the callbacks write it, hence a concurrent map. Entries are only
     * added or overwritten, never removed, so statuses of earlier files stay in it.
     */
    private val transcodeStatusDict = ConcurrentHashMap<String, TranscodeStatus>()
    private var transcodeWatchReceiver: BroadcastReceiverWithFilter? = null

    /**
     * View heights are zero until layout has run, so padding is applied at the first window focus,
     * and this flag keeps it to that first time.
     */
    var hasNotSetPaddingOfGridViewYet = true
    private var cameraLostReceiver: BroadcastReceiverWithFilter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        setContentView(R.layout.activity_receive_photo)

        app = App.instance(this)

        // Created here but only registered between onResume and onPause.
        cameraLostReceiver = MyCameraLostReceiver(this)

        gridView = findViewById<View>(R.id.imageGridView) as GridView
        // The empty view is shown while the adapter has no rows, that is until the first image row
        // arrives.
        gridView!!.setEmptyView(findViewById(android.R.id.empty))

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        actionMenuView = findViewById<View>(R.id.action_menu_view) as ActionMenuView
        activityIndicator = findViewById<View>(R.id.activityIndicator) as ProgressBar
        mUnderStatusBar = findViewById(R.id.underStatusBar) as UnderStatusBar
        mProcessingProgressBar = findViewById(R.id.processingProgressbar) as ProgressBar
        mProcessingLabel = findViewById(R.id.processingLabel) as TextView

        // UnderStatusBar takes over these two views; setViewValue later drives them through its
        // init and update calls.
        mUnderStatusBar?.setMProcessingProgressBar(mProcessingProgressBar)
        mUnderStatusBar?.setMProcessingLabel(mProcessingLabel)

        setupToolBar()


        val intent = intent
        if (intent != null) {
            val address = intent.getParcelableExtra<CameraAddressInfo>(EXTRA_ADDRESS)
            if (address != null) {
                // The activity needs EXTRA_ADDRESS resolving to a camera manager, because onCreate
                // dereferences cameraManager with !! a few lines below.
                cameraManager = app?.cameraManagerFromAddress(address)
            }
        }

        // Columns pair with view ids by position: ui_index with imageView, Thumbnail with
        // bitmapView, length with progressBar and phase with activityIndicator. setViewValue
        // receives each pair.
        val from = arrayOf("ui_index", "Thumbnail", "length", "phase", "name")
        val to = intArrayOf(R.id.imageView, R.id.bitmapView, R.id.progressBar, R.id.activityIndicator)

        // Starts with no cursor and flag 0; onLoadFinished swaps the loaded cursor in, and each
        // reload swaps again.
        val adapter = SimpleCursorAdapter(this, R.layout.item_receive_photo, null, from, to, 0)
        adapter.viewBinder = this
        gridView!!.adapter = adapter

        // Both loaders report back to this activity; their ids decide which branch of
        // onLoadFinished runs.
        loaderManager.initLoader(LOADER_ID_IMAGES, null, this)
        loaderManager.initLoader(LOADER_ID_PHASE, null, this)

        // DIFF transfers get the in-camera processing message and the indicator; every other type
        // gets the wait-for-send message.
        val isDiff = cameraManager!!.transferType === ImagePushTransferType.DIFF
        setMessageText(if (isDiff)
            R.string.please_wait_a_moment_processing_image_in_camera
        else
            R.string.wait_for_send_images_from_camera)
        setVisibilityActivityIndicator(isDiff)

        // status_xx is used as a format string, filled here with wait_for_images.
        var status = getString(R.string.status_xx)
        status = String.format(status, getString(R.string.wait_for_images))
        setStatusText(status)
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

        // Receivers live only while resumed, so transcode events that arrive while paused are not
        // recorded in transcodeStatusDict.
        cameraLostReceiver!!.register(this)
        startWatchTranscode()

        // Keeps the display awake only while the screen is in the foreground.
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

        // Runs before the default back handling. If a push is running, it cancels it and posts a
        // finish; super.onBackPressed then finishes as well.
        touchedCancel()

        super.onBackPressed()
    }

    // Keeps the grid's last row clear of the toolbar and the status bar below it
    fun setGridViewPadding(scrollToTop: Boolean) {
        // Reads measured heights, which is why the first call waits for window focus.
        val paddingBottom = toolbar!!.height + mUnderStatusBar!!.height
        gridView!!.setPadding(0, 0, 0, paddingBottom)
    }

    /**
     * Called by the adapter for each mapped column of each row. Returning true means the view was
     * bound here; false leaves the default binding to SimpleCursorAdapter. The row's phase is read
     * first so every branch can use it.
     */
    override fun setViewValue(inView: View, inCursor: Cursor, inColumnIndex: Int): Boolean {
        val phase = Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex("phase")))

        val columnName = inCursor.getColumnName(inColumnIndex) ?: return false
        when (columnName) {
            "ui_index" -> {
                val resources = resources
                val screenWidth = resources.displayMetrics.widthPixels
                // Three columns across the screen, each cell a 4:3 box. Example: a 1080 px wide
                // screen with 4 px left and right margins gives 360 − 8 = 352 px wide and 352 × 3
                // / 4 = 264 px high.
                val bmpWidth = screenWidth / 3

                val lp = inView.layoutParams
                var sidePadding = 0
                if (lp is ViewGroup.MarginLayoutParams) {
                    val mlp = lp
                    sidePadding = mlp.leftMargin + mlp.rightMargin
                }

                lp.width = bmpWidth - sidePadding
                lp.height = lp.width * 3 / 4

                inView.requestLayout()
            }
            "Thumbnail" -> {
                val imageView = inView as ImageView
                val data = inCursor.getBlob(inColumnIndex)
                if (data != null) {
                    try {
                        // A blob that fails to decode is logged, and the view keeps whatever it
                        // showed before.
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.size))

                        var f: ColorMatrixColorFilter? = null
                        // Rows whose phase has not started are drawn in grayscale at 30% alpha.
                        // Started rows have the filter reset to null and full opacity, which
                        // matters because grid views are recycled between rows.
                        if (!phase.isStarted) {
                            val matrix = ColorMatrix()
                            matrix.setSaturation(0f)
                            f = ColorMatrixColorFilter(matrix)
                        }
                        imageView.colorFilter = f

                        val alpha = if (phase.isStarted) 1f else 0.3f
                        imageView.alpha = alpha

                    } catch (e: Exception) {
                        Log.w(TAG, "Exception caught in setViewValue", e)
                    }

                }
            }
            "phase" -> {
                val pb = inView as ProgressBar
                // The spinner shows while the image is preparing, started or opening its
                // thumbnail. Otherwise, only when some transcode is running, it shows if this
                // row's file name matches a path still being transcoded.
                var visible = (phase === Phase.PREPARE_START
                        || phase === Phase.START
                        || phase === Phase.THUMBNAIL_OPEN)
                if (!visible) {
                    if (isTranscoding) {
                        val path = inCursor.getString(inCursor.getColumnIndex("name"))
                        val f = File(path)
                        // File.name drops the directory, so the suffix match in
                        // isTranscoding(String) can compare it against full paths.
                        visible = visible or isTranscoding(f.name)
                    }
                }
                pb.visibility = if (visible) View.VISIBLE else View.GONE
            }
            "name" -> if (phase.isStarted) {
                val path = inCursor.getString(inColumnIndex)
                val f = File(path)
                isTranscoding(f.name)
            } else if (phase.isCanceled) {
            }
            "length" -> if (phase === Phase.IMAGE_OPEN) {
                // IMAGE_OPEN shows the indicator and starts its animation. A recycled view may
                // hold the done icon from IMAGE_CLOSE, so the AnimationDrawable stashed in its tag
                // is put back first.
                val iv = inView as ImageView
                iv.visibility = View.VISIBLE
                val ad = (iv.drawable as? AnimationDrawable)
                        ?: (iv.tag as? AnimationDrawable)?.also { iv.setImageDrawable(it) }
                // Resets the bar under the status area and sets its label for a new file.
                mUnderStatusBar?.initProcessingProgressBar()
                mUnderStatusBar?.updateProcessingLabel("受信中", true)
                ad?.start()
            } else if (phase === Phase.IMAGE_PROGRESS) {
                val iv = inView as ImageView
                if (iv.visibility != View.VISIBLE) {
                    iv.visibility = View.VISIBLE
                }
                val ad = (iv.drawable as? AnimationDrawable)
                        ?: (iv.tag as? AnimationDrawable)?.also { iv.setImageDrawable(it) }
                if (ad != null && !ad.isRunning) {
                    ad.start()
                }

                // Example: 512000 of 2048000 bytes copied gives 25.0, passed as 25; toInt
                // truncates, so 33.9 becomes 33.
                val copyed = inCursor.getLong(inColumnIndex)
                val length = inCursor.getLong(inCursor.getColumnIndex("total_length"))
                val percent = 100.0f * copyed / length

                mUnderStatusBar?.setProcessingProgressBar(100)
                mUnderStatusBar?.updateProcessingProgressBar(percent.toInt())
            } else if (phase === Phase.IMAGE_CLOSE) {
                val iv = inView as ImageView
                iv.visibility = View.VISIBLE
                (iv.drawable as? AnimationDrawable)?.let { iv.tag = it }
                iv.setImageResource(R.drawable.dl_ok_icon)
            } else {
                // Any other phase hides the indicator.
                val iv = inView as ImageView
                iv.visibility = View.GONE
            }
            else -> return false
        }
        return true
    }


    //============================================================
    // ImagePush Transfer
    //============================================================

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        var cursor: CursorLoader? = null
        if (id == LOADER_ID_IMAGES) {
            // Rows are ordered by ui_index, so grid position follows that order; the scroll in
            // IMAGE_OPEN uses numInCopying − 1 as a position in it.
            cursor = CursorLoader(this, ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")
        } else if (id == LOADER_ID_PHASE) {
            cursor = CursorLoader(this, ImagePushPhaseProvider.getContentURI(), null, null, null, null)
        }
        // An unknown id yields no loader.
        return cursor
    }

    override fun onLoadFinished(inLoader: Loader<Cursor>?, inCursor: Cursor?) {
        if (inLoader == null) return
        when (inLoader.getId()) {
            LOADER_ID_IMAGES -> {
                if (inCursor != null) {
                    val adapter = gridView!!.adapter as SimpleCursorAdapter
                    // swapCursor leaves the old cursor open; the loader owns and closes its
                    // cursors.
                    adapter.swapCursor(inCursor)

                    // Only the first row, the lowest ui_index, is passed on, so isVido reflects
                    // that row's mime type.
                    if (inCursor.moveToFirst()) {
                        onImagePushEachImagePhaseChanged(inCursor)
                    }
                }
            }
            LOADER_ID_PHASE -> {
                if (inCursor != null) {
                    if (inCursor.moveToFirst()) {
                        val phase = Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex("phase")))
                        onImagePushStatusChanged(phase, inCursor)
                    } else {
                        // An empty phase cursor is only logged; the cancel button state is left
                        // unchanged.
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + inLoader.getId() + ")")
                    }
                }
            }
        }
    }

    override fun onLoaderReset(inLoader: Loader<Cursor>?) {
        if (inLoader == null) return
        when (inLoader.getId()) {
            LOADER_ID_IMAGES -> {
                val adapter = gridView!!.adapter as SimpleCursorAdapter
                // Drops the cursor on reset so the adapter holds no cursor the loader is about to
                // close.
                adapter.swapCursor(null)
            }
            LOADER_ID_PHASE -> {
            }
        }
    }

    override fun onClick(v: View?) {
        if (null != v) {
            if (v.id == R.id.redCancelButton) {
                touchedCancel()
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val id = item?.itemId
        when (id) {
            R.id.cancelButton -> {
                touchedCancel()
                return true
            }
            android.R.id.home -> {
                // With no push running, touchedCancel does nothing and returns false, so home
                // finishes here instead.
                if (!touchedCancel()) {
                    finish()
                }
                return true
            }
        }
        return false
    }

    //================================================================================================
    // Cancel Control
    //================================================================================================

    private fun touchedCancel(): Boolean {
        // Returns true only when a push was running: it requests the cancel and posts finish to
        // the UI thread. Otherwise it returns false and does nothing else.
        Log.i(TAG, "touchedCancel")
        val cameraManager = cameraManager
        if (cameraManager != null) {
            if (cameraManager.isInImagePush) {
                cameraManager.cancelImagePush()
                finishOnUiThread()
                return true
            }
        }
        return false
    }

    //================================================================================================
    // ImagePush Transfer 状態変化
    //================================================================================================

    /**
     * ImagePushのデータ送信状況の各イメージ毎の通知を処理
     **/
    private fun onImagePushEachImagePhaseChanged(inCursor: Cursor) {
        // getColumnIndex returns −1 for a missing column, so the mime type is read only from
        // cursors that carry a length column.
        if (inCursor.getColumnIndex("length") != -1) {
            isVido = MediaStoreUtil.isVideoType(inCursor.getString(inCursor.getColumnIndex("mime_type")))
        }
    }

    /**
     * ImagePushのデータ送信状況通知を処理
     **/
    private fun onImagePushStatusChanged(inPhase: Phase, inCursor: Cursor) {
        when (inPhase) {
            Phase.IMAGE_OPEN -> {
                // Example: numInCopying 3 and numToReceive 10 fill the copying format, and the
                // grid scrolls to position 2, the zero-based place of the third row.
                val numInCopying = inCursor.getInt(inCursor.getColumnIndex("num_in_copying"))
                val numToReceive = inCursor.getInt(inCursor.getColumnIndex("num_to_receive"))
                var status = getString(R.string.fmt_image_push_copying)
                status = String.format(status, numInCopying, numToReceive)
                setStatusText(status)
                scrolToVisible(numInCopying - 1)
            }
            Phase.COMPLETE -> {
                val transferType = ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")))
                val numOfImagesReceived = inCursor.getInt(inCursor.getColumnIndex("num_in_copying"))
                val cause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")))
                val isExistsFilesGeoTagSaved = inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1

                // Waits for any pending transcoding before reporting completion
                val task = object : AsyncTask<Void, Int, Void>() {

                    override fun doInBackground(vararg inParams: Void?): Void? {
                        // Cancelled pushes skip all waiting.
                        if (cause.isCanceled) return null

                        if (isVido) {
                            // Polls every 250 ms until a transcode starts or all recorded ones
                            // have ended. With an empty map, isTranscodingEndOrFail is false, so
                            // this keeps waiting until a start event arrives.
                            while (!isTranscoding && !isTranscodingEndOrFail) {
                                ThreadUtil.sleep(250)
                            }
                        }

                        // Then polls once a second until no entry is TRANSCODING.
                        while (isTranscoding) {
                            ThreadUtil.sleep(1000)
                        }
                        return null
                    }

                    override fun onPostExecute(inParam: Void?) {
                        // onPostExecute runs on the main thread, so the completion handling and
                        // its Handler run there.
                        onImagePushComplete(transferType, numOfImagesReceived, cause,
                                isExistsFilesGeoTagSaved)
                    }

                    override fun onProgressUpdate(vararg values: Int?) {
                    }
                }
                // Each COMPLETE delivery from the phase loader starts its own task.
                task.execute()
            }
            else -> {
            }
        }

        // The cancel button is shown and enabled in every phase except END and COMPLETE.
        setIsVisibleCancelButton(inPhase !== Phase.END && inPhase !== Phase.COMPLETE)
    }

    private fun onImagePushComplete(inTransferType: ImagePushTransferType,
                                    inNumOfImagesReceived: Int,
                                    inCause: Cause,
                                    isExistsFilesGeoTagSaved: Boolean) {
        Log.d(TAG, "onImagePushComplete(" + inTransferType + ", " + inNumOfImagesReceived + ", " + inCause
                + ", " + isExistsFilesGeoTagSaved + ")")
        var status = getString(R.string.fmt_image_push_complete)
        status = String.format(status, inNumOfImagesReceived)
        setStatusText(status)

        this.isCanceled = inCause.isCanceled

        if (!inCause.isCanceled) {
            when (inTransferType) {
                ImagePushTransferType.USER_SELECT -> {
                    // With auto-sorting on, the activity simply finishes. Otherwise the images are
                    // prepared and the post-receive panel opens once they are ready.
                    val isAutoSortingAlbum = SceneAlbumManager.Prefs.getAutoSortingToAlbum()

                    if(isAutoSortingAlbum){
                        finishOnUiThread()
                    }else {
                        PostReceiveActionPanel.Helper.prepareItems(contentResolver, this,
                                object : PostReceiveActionPanel.ItemsPreparedHandler {
                                    override fun onItemsPrepared(images: List<PostReceiveActionPanel.Image>) {
                                        showActionPanel(images, isExistsFilesGeoTagSaved)
                                    }
                                })
                    }
                }
                ImagePushTransferType.DIFF, ImagePushTransferType.AUTO, ImagePushTransferType.ONE_TIME_SHARE
                -> finishOnUiThread()
                // SILENT shows a non-cancelable completion alert for IMAGE_PUSH_WITA_ALERT_MILLIS,
                // then finishes.
                ImagePushTransferType.SILENT ->
                    showWaitingAlert(IMAGE_PUSH_WITA_ALERT_MILLIS)
                else -> return
            }
        } else {
            // Only a stop from the camera raises an alert; other cancel causes leave the screen as
            // it is.
            if (inCause.isStopByCamera) {
                showOperationCancelledAlert(true)
            }
        }
    }

    private fun showActionPanel(inImages: List<PostReceiveActionPanel.Image>,
                                isExistsFilesGeoTagSaved: Boolean) {
        // Posted to the main looper so the panel is built on the UI thread, whatever thread the
        // prepared-items callback uses.
        HandlerUtil.postOnMainLooper(Runnable {
            SharedPreferencesUtil.instance().set(Pref.IS_LAUNCH_SCENE_APP, false)
            actionPanel = PostReceiveActionPanel(inImages, this@ReceivePhotoActivity, true)
            actionPanel!!.show(isExistsFilesGeoTagSaved, object : PostReceiveActionPanel.ActionSelectedListener {
                override fun onActionSelected(inActionType: PostReceiveActionPanel.ActionType) {
                    when (inActionType) {
                        // These actions also hand control back and turn off wifi through the
                        // camera manager. Every selection then finishes the activity.
                        PostReceiveActionPanel.ActionType.SHARE_BY_SCENE,
                        PostReceiveActionPanel.ActionType.PREVIEW_BY_SCENE,
                        PostReceiveActionPanel.ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND,
                        PostReceiveActionPanel.ActionType.SEND_TO_SNS -> wifiOff()
                        else -> {
                        }
                    }

                    finish()
                }
            })
        })
    }

    private fun showOperationCancelledAlert(isFinishActivity: Boolean) {
        HandlerUtil.postOnMainLooper(Runnable {
            // Finishing happens only from the dialog's button, and only when isFinishActivity is
            // true.
            AlertUtil.warningAlert(this@ReceivePhotoActivity,
                    R.string.error, R.string.operation_cancelled,
                    DialogInterface.OnClickListener { _, _ ->
                        if (isFinishActivity)
                            finishOnUiThread()
                    })
        })
    }

    private fun showWaitingAlert(inDelayMillis: Int) {
        // Handler() binds to the calling thread's looper; this method is reached from
        // onPostExecute, so the delayed finish runs on the main thread.
        val handler = Handler()

        val alertDialogFragment = AlertDialogFragment.newInstance()
        alertDialogFragment.setTitle(R.string.receive_photo)
        alertDialogFragment.setMessage(R.string.transfer_complete)
        alertDialogFragment.setCancelable(false)
        alertDialogFragment.showAlert(this)
        handler.postDelayed({
            alertDialogFragment.dismiss()
            finish()
        }, inDelayMillis.toLong())
    }

    internal fun wifiOff() {
        // The completion handler ignores every result, so a failure is not reported here.
        cameraManager?.changeOperationDeviceAndWifiOff(
                CameraManager.CompletionHandler { _, _, _, _ ->

                })
    }

    private inner class MyCameraLostReceiver constructor(inActivity: Activity) : CameraLostReceiver(inActivity) {

        override fun filter(): IntentFilter {
            // Also reacts to network state changes, not only to camera loss.
            return filterWithActions(App.ACTION_CAMERA_LOST, App.ACTION_NETWORK_STATE_CHANGED)
        }
    }

    override fun onTranscodeStart(inPath: String) {
        // Marks the path as transcoding and re-binds the grid, so the matching row's spinner
        // appears.
        transcodeStatusDict[inPath] = TranscodeStatus.TRANSCODING
        forceNotifyDataSetChanged()
    }

    override fun onTranscodeProgress(inPath: String, inProgress: Double) {

    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inMovDurationMsec: Long) {
        // Replacing TRANSCODING lets the completion task's one-second loop end.
        transcodeStatusDict[inPath] = TranscodeStatus.DID_TRANSCODE
        forceNotifyDataSetChanged()
    }

    override fun onTranscodeError(inPath: String, inError: Int) {
        // Recorded before the alert, so the completion wait does not stall on a failed file.
        transcodeStatusDict[inPath] = TranscodeStatus.DID_FAIL
        forceNotifyDataSetChanged()

        App.showConversionErrorAlert(this, inPath, inError)
    }

    private fun forceNotifyDataSetChanged() {
        val adapter = gridView!!.adapter as SimpleCursorAdapter
        // Re-binds the visible rows, which reruns setViewValue and its transcode checks.
        adapter.notifyDataSetChanged()
    }

    private fun isTranscoding(inFileName: String): Boolean {
        // A suffix match lets the bare file names taken from the cursor match full paths. It
        // matches only entries whose status is TRANSCODING.
        for ((path, status) in transcodeStatusDict) {
            if (status == TranscodeStatus.TRANSCODING && path.endsWith(inFileName)) return true
        }
        return false
    }

    /**
     * True while any entry, for any file, is TRANSCODING.
     */
    private val isTranscoding: Boolean
        get() = transcodeStatusDict.containsValue(TranscodeStatus.TRANSCODING)

    private val isTranscodingEndOrFail: Boolean
        get() {
            // An empty map gives false. Otherwise the result is true only if every recorded status
            // reports isEnd.
            var res = !transcodeStatusDict.isEmpty()
            for (status in transcodeStatusDict.values) {
                if (!status.isEnd) {
                    res = false
                    break
                }
            }
            return res
        }

    private fun startWatchTranscode() {
        // A new receiver is built on each resume and registered with the application object.
        transcodeWatchReceiver = TranscodeWatchReceiver(this, "jp.co.dradania.gzeye")
        transcodeWatchReceiver!!.registerFormal(app)
    }

    private fun stopWatchTranscode() {
        if (null != transcodeWatchReceiver) {
            transcodeWatchReceiver!!.unregisterFormal(app)
            // Clearing the field after unregistering means a second stop does nothing.
            transcodeWatchReceiver = null
        }
    }

    private fun setIsVisibleCancelButton(isCancelMode: Boolean) {
        val cancelButton = findViewById<View>(R.id.cancelButton)
        if (null != cancelButton) {
            cancelButton.isEnabled = isCancelMode
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            cancelButton.visibility = if (isCancelMode) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setStatusText(inText: String) {
        // Status text only goes to the debug log.
        Log.d(TAG, "StatusText: $inText")
    }

    private fun setMessageText(inResID: Int) {
        val message = getString(inResID)
        Log.d(TAG, "MessageText: $message")
    }

    private fun setVisibilityActivityIndicator(isShow: Boolean) {}

    private fun scrolToVisible(inPosition: Int) {
        // Scrolling is posted to the main looper.
        HandlerUtil.postOnMainLooper(Runnable { gridView!!.smoothScrollToPosition(inPosition) })
    }

    private fun setupToolBar() {
        val mCancelButton = findViewById<View>(R.id.redCancelButton)
        // The red cancel button is routed to onClick, which calls touchedCancel.
        mCancelButton.setOnClickListener(this)
    }

    internal fun finishOnUiThread() {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so callers
        // on any thread can use it.
        runOnUiThread { this@ReceivePhotoActivity.finish() }
    }

    companion object {

        private val TAG = "ReceivePhotoActivity"
        /**
         * Intent extra key for the CameraAddressInfo parcelable read in onCreate.
         */
        val EXTRA_ADDRESS = "ADDRESS"
        private val LOADER_ID_IMAGES = 0
        private val LOADER_ID_PHASE = 1
        /**
         * Delay in milliseconds before the SILENT completion alert closes and the activity
         * finishes.
         */
        private val IMAGE_PUSH_WITA_ALERT_MILLIS = 2000
    }
}
