/*
 * Shows the look-in thumbnail grid for a connected camera and runs bulk operations on the images
 * selected in it. Three cursor loaders drive the screen. One reads LookInProvider rows into the
 * grid adapter. The other two read the ImagePushProvider and ImagePushPhaseProvider tables, which
 * report progress and completion of copy, delete, protect, favorite and rotate jobs started
 * through CameraManager. The grid can reserve its first numColumns - 1 positions as spacers so
 * that the newest image gets an enlarged cell, and lookinOffset carries that shift into the loader
 * query, the padding and every position conversion. The needDisconnect flag decides whether
 * onPause stops look-in and finishes the activity; it is cleared only before opening the single
 * view or remote capture.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.app.Activity
import android.app.LoaderManager
import android.content.ContentUris
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Checkable
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.util.Timer
import java.util.TimerTask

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
import jp.co.dradania.exilimcore.camera.params.SearchTarget
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.media.TranscodeStatus
import jp.co.dradania.exilimcore.media.TranscodeWatchReceiver
import jp.co.dradania.exilimcore.media.TranscodeWatcher
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.MediaStoreUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiver
import jp.co.dradania.gzeye.ui.CopyingHudFragment
import jp.co.dradania.gzeye.ui.HomeKeyReceiver
import jp.co.dradania.gzeye.ui.PostReceiveActionPanel
import jp.co.dradania.gzeye.ui.common.ScrollableGridView
import jp.co.dradania.gzeye.ui.common.TitleBar
import jp.co.dradania.gzeye.ui.common.extensions.notPressTwice
import jp.co.dradania.gzeye.ui.common.extensions.toHourIfNeededMinSecFormat
import jp.co.dradania.gzeye.ui.remotecapture.RemoteCaptureActivity

import org.json.JSONObject

/**
 * The activity is itself the listener for look-in callbacks, loader callbacks, cursor binding,
 * grid scroll and click, the bottom action menu, transcode events and view clicks, so `this` is
 * passed to each of those registrations.
 */
class LookInActivity : AppCompatActivity(), LookInManager.InsertCompletionHandler,
LookInManager.NoFileExistHandler,
LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder,
AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
ActionMenuView.OnMenuItemClickListener, TranscodeWatcher, View.OnClickListener
{
    // With 3 columns, lookinOffset becomes numColumns - 1 = 2 while the enlarged cell is shown:
    // grid positions 0 and 1 are invisible spacers and position 2 is the new thumbnail cell.
    private val numColumns = 3

    companion object {
        /**
         * Request codes passed to startActivityForResult; onActivityResult only inspects
         * REQUEST_CODE_SINGLE_VIEW.
         */
        private const val REQUEST_CODE_LIVE_VIEW = 2001
        private const val REQUEST_CODE_SINGLE_VIEW = 2002
        private val TAG = LookInActivity::class.java.simpleName
        /**
         * Loader ids must stay distinct; onCreateLoader, onLoadFinished and onLoaderReset switch
         * on them.
         */
        private const val LOADER_ID_LOOKIN : Int = 0
        private const val LOADER_ID_IMAGES : Int = 1
        private const val LOADER_ID_PHASE : Int = 2
        /**
         * Holds the raw grid position, spacers included, and not the ui index.
         */
        private const val KEY_FIRST_VISIBLE_POSITION = "FirstVisiblePosition"

        /**
         * Read in onCreate; startLookIn receives its negation, so a missing extra (false) passes
         * true.
         */
        const val EXTRA_FIRST = "FIRST"

        const val EXTRA_ADDRESS = "ADDRESS"

        /**
         * The single view returns an Operation under this key; only Operation.Delete triggers a
         * reload here.
         */
        const val EXTRA_OPERATION = "OPERATION"

        /**
         * onItemCheckedStateChanged unchecks any item that would push the checked count past this
         * limit.
         */
        private const val ITEM_MAX_SELECT_COUNT = 100

        /**
         * Set to true in the result intent when the acquire-failure dialog closes after the camera
         * was lost.
         */
        const val CAMERALOST = "CAMERALOST"

    }

    // Per-insert progress is not used; the grid updates only when LOADER_ID_LOOKIN delivers a new
    // cursor.
    override fun onInserted(inIndex: Int, inTotal: Int) {
    }

    private var app: App? = null
    // Stays null when the launching intent carries no address, so most calls on it use safe calls.
    private var cameraManager: CameraManager? = null
    private var cameraLostReceiver: BroadcastReceiverWithFilter? = null
    // Set by MyCameraLostReceiver; once true, onLoadFinished skips the no-files check and
    // failedImagesAcquireDialog reports CAMERALOST in its result.
    private var cameraLost: Boolean = false
    private var homeKeyReceiver: BroadcastReceiverWithFilter? = null
    private var lookInWait: LookInWaitFragment? = null
    private var copyingHud: CopyingHudFragment? = null
    private var titlebar: TitleBar? = null
    // True when onCreate has already called startLookIn, so the first onResume does not start it a
    // second time; onResume clears it.
    private var isStartLookIn: Boolean = false

    internal var gridView: ScrollableGridView? = null
    private var gridViewAdapter: LookInSimpleCursorAdapter? = null
    internal var actionPanel: PostReceiveActionPanel? = null
    // Number of real image rows, which is the adapter count minus the spacer and enlarged-cell
    // offset.
    internal var lookInCount: Int = 0

    private var isActionMode: Boolean = false
    private var multiChoiceModeListenerCallback: MultiChoiceModeListenerCallback? = null
    // Blocks a second single-view launch until onResume resets it; it also stops onPause from
    // resetting the search target to ALL.
    private var startedSingleView: Boolean = false

    // Polled by the wait timer; once true, the wait view closes even though no thumbnail arrived.
    internal var isNoFile: Boolean = false

    internal var isDispNewThumbnail = false
    // Prevents stacking more than one over-limit alert; the alert's button clears it.
    private var isMaxOverDialog = false

    // The wait view is created once. A TimerTask then polls every 100 ms on the Timer thread and
    // posts all UI work to the main handler. The task ends in one of two ways: after more than
    // timeout (40000) ms with no result it shows the acquire-failure dialog; as soon as isNoFile
    // is set or thumbnailCount is above 0 it just dismisses the view.
    private fun showWaitView() {
        if (lookInWait == null) {
            lookInWait = LookInWaitFragment().show(this)
            // Cancelling stops polling before dismissing and forces a disconnect, so the following
            // onPause stops look-in.
            lookInWait!!.setOnCancelButtonClickListener(
                    object : LookInWaitFragment.OnCancelButtonClickListener {
                        override fun onCancelClickButton() {
                            stopTimer()
                            dismissWaitView()
                            needDisconnect = true
                            finish()
                        }
                    })
            timer = Timer()
            val currentMillis = System.currentTimeMillis()
            // polls until the first thumbnails arrive or the wait times out
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    // For example, when polling started at t, the check at t + 40100 ms sees an
                    // elapsed 40100 > 40000 and gives up; at t + 39900 it keeps waiting.
                    if (System.currentTimeMillis() - currentMillis > timeout) {
                        stopTimer()
                        handler.post {
                            failedImagesAcquireDialog(R.string.camera_images_could_not_be_acquired_check_the_wireless_connection_between_the_camera_and_smartphone)
                            dismissWaitView()
                        }
                    } else if (isNoFile || thumbnailCount > 0) {
                        stopTimer()
                        handler.post { dismissWaitView() }
                    }
                }
            }, 0, 100)
        }
    }

    // stopTimer is called from the TimerTask thread and from the main thread, and the lock keeps
    // the cancel-then-null pair from interleaving.
    @Synchronized
    internal fun stopTimer() {
        if (timer == null) {
            return
        }
        timer!!.cancel()
        timer = null
    }

    // Safe to call repeatedly; clearing the reference lets showWaitView create a fresh wait view
    // later.
    internal fun dismissWaitView() {
        if (lookInWait == null) {
            return
        }
        lookInWait!!.dismiss()
        lookInWait = null
    }

    // True between the IMAGE_PROGRESS and COMPLETE phases; onTranscodeProgress retitles the
    // copying HUD only in this window.
    internal var isWaitingImagePushCompleted: Boolean = false

    // isNoFile is set before anything is posted, so the polling timer also stops on its next tick.
    // The dialog work goes through the main looper, so this can be called from whatever thread the
    // look-in callback uses.
    private fun errorDialogReturnTop(resId: Int) {
        isNoFile = true
        HandlerUtil.postOnMainLooper(Runnable {
            stopTimer()
            dismissWaitView()
            AlertUtil.warningAlert(this,
                    "",
                    getString(resId),
                    DialogInterface.OnClickListener { inDialog, inWhich ->
                        needDisconnect = true
                        finish()
                    })
        })
    }

    // On confirm the activity always finishes with a disconnect; after camera loss it first sets
    // RESULT_OK with CAMERALOST so the caller can tell this exit apart.
    internal fun failedImagesAcquireDialog(resId: Int) {
        AlertUtil.warningAlert(this,
                getString(R.string.import_failed),
                getString(resId),
                DialogInterface.OnClickListener { inDialog, inWhich ->
                    needDisconnect = true
                    if (cameraLost == true) {
                        val intent = Intent()
                        intent.putExtra(CAMERALOST, true)
                        setResult(Activity.RESULT_OK, intent)
                    }
                    finish()
                })
    }

    // Defaults to true and is set to false only right before starting the single view or remote
    // capture; the back, navigation and cancel paths set it to true again.
    internal var needDisconnect: Boolean = true

    // Registered only after a successful app-mode change in changeAppMode and unregistered in
    // onPause.
    private val connectionSeqenceReceiver = ConnectionSeqenceReceiver()

    // The title-bar menu has one handled item, which enters selection mode with nothing checked.
    private fun setupTitlebar() {
        titlebar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(inView: View) {
                Log.d(TAG, "navigation icon was touched")
                needDisconnect = true
                finish()
            }
        })
        titlebar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {

                var result = false

                when(item.itemId) {
                    R.id.select -> {
                        touchedSelect(false)
                        result = true
                    }
                    else -> {}
                }
                return result
            }
        })
    }

    // Does nothing when action mode is already active. When isCheck is set, the tapped position is
    // checked through a Handler post 100 ms later, not in the same call that starts the mode.
    private fun touchedSelect(isCheck: Boolean = false, position: Int = 0) {
        Log.d(TAG, "touchedSelect")

        if(isActionMode.not()) {
            gridView?.startActionMode(multiChoiceModeListenerCallback)
            if (isCheck){
                Handler().postDelayed(Runnable {
                    gridView?.setItemChecked(position, true)
                }, 100)
            }
        }
    }

    override fun onCreate(inSavedInstanceState: Bundle?) {
        super.onCreate(inSavedInstanceState)
        setContentView(R.layout.activity_look_in)
        Log.i(TAG, "onCreate")

        // Views are looked up before setupToolBar and before the adapter setup, which both
        // dereference toolbar, actionMenuView and gridView.
        titlebar = findViewById<View>(R.id.titlebar) as TitleBar
        setupTitlebar()

        app = App.instance(this)
        gridView = findViewById<ScrollableGridView>(R.id.thumbnails)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        actionMenuView = findViewById<View>(R.id.action_menu_view) as ActionMenuView
        menuInflater.inflate(R.menu.menu_lookin, actionMenuView!!.menu)
        searchListView = findViewById<ListView>(R.id.searchListView)
        searchBar = findViewById<Button>(R.id.searchBar)
        search = findViewById<ImageView>(R.id.search)
        downIcon = findViewById<ImageView>(R.id.downIcon)

        multiChoiceModeListenerCallback = MultiChoiceModeListenerCallback()
        // Receivers are only constructed here; onResume registers them and onPause unregisters
        // them.
        cameraLostReceiver = MyCameraLostReceiver(this)
        homeKeyReceiver = HomeKeyReceiver { needDisconnect = true }

        // isInEditMode starts as true, so this call is not skipped: it animates the toolbar and
        // leaves only to_remote_btn visible.
        setupToolBar(false)

        run {

            val intent = getIntent()
            if(intent != null) {
                val isFirst = intent.getBooleanExtra(EXTRA_FIRST, false)
                val address = intent.getParcelableExtra<CameraAddressInfo>(EXTRA_ADDRESS)

                if(address != null) {
                    cameraManager = app?.cameraManagerFromAddress(address)
                    // The first argument is the negation of EXTRA_FIRST; isStartLookIn tells the
                    // upcoming onResume that look-in is already running.
                    cameraManager?.startLookIn(isFirst == false/* !isFirst */, this, this)
                    isStartLookIn = true
                }
            }
        }

        // froms and tos are parallel arrays. "Thumbnail" feeds three views that setViewValue tells
        // apart by id. "_data" also targets the thumbnail view and is bound after it, so in the
        // enlarged cell the decoded preview file can replace the small blob.
        val froms = arrayOf("Thumbnail", "Thumbnail", "Thumbnail", "attr", "attr", "type", "rectime", "filetype", "_data")
        val tos = intArrayOf(R.id.thumbnail, R.id.activityIndicator, R.id.cellAnimation, R.id.favorite, R.id.protectIcon, R.id.movie, R.id.time, R.id.filetype, R.id.thumbnail)
        // The adapter starts without a cursor; LOADER_ID_LOOKIN supplies one through swapCursor.
        val adapter = LookInSimpleCursorAdapter(null, froms, tos, 0)

        gridViewAdapter = adapter
        gridViewAdapter?.setViewBinder(this)
        gridView?.setAdapter(adapter)

        gridView?.setOnScrollListener(this)
        // In modal multiple-choice mode, a long press or touchedSelect starts action mode through
        // multiChoiceModeListenerCallback.
        gridView?.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
        gridView?.setMultiChoiceModeListener(multiChoiceModeListenerCallback)

        gridView?.setOnItemClickListener(this)

        // On a fresh activity lookinOffset is still 0 here, so setting it to numColumns - 1
        // changes it and the loader is restarted with a query built for the new offset; initLoader
        // only runs when the offset is unchanged.
        val currentOffset = lookinOffset
        lookinOffset = numColumns - 1

        // The restored value is a raw grid position, and the scroll is posted so it runs after the
        // grid has its adapter.
        if (inSavedInstanceState != null && inSavedInstanceState.containsKey(KEY_FIRST_VISIBLE_POSITION)) {
            scrolToVisible(inSavedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION))
        }

        if(lookinOffset != currentOffset) {
            getLoaderManager().restartLoader(LOADER_ID_LOOKIN, null, this)
        } else {
            getLoaderManager().initLoader(LOADER_ID_LOOKIN, null, this)
        }

        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this)
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this)

        // The screen always opens in ALL mode, with the first search_bar_name entry as the bar
        // label.
        isSearchAll = true

        searchBar?.setOnClickListener(this)
        searchBarNames = getResources().getStringArray(R.array.search_bar_name)
        searchBar?.setText(searchBarNames!![0])

        // The search list stays hidden until the search bar is tapped; picking a row logs an
        // analytics screen and applies the matching search target.
        val adapter_search = ArrayAdapter<String>(this, R.layout.item_search_list, searchBarNames)
        searchListView?.setAdapter(adapter_search)
        searchListView?.setTextFilterEnabled(true)
        searchListView?.setVisibility(View.GONE)
        searchListView?.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long){
                GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_11)
                setSearchTarget(position)
            }
        })

        downIcon?.setImageResource(R.drawable.down)

        // Shown last, after look-in has been started, so the timer measures the wait for the first
        // thumbnails.
        showWaitView()

        // Padding depends on the grid's laid-out width, so it is deferred to the first window
        // focus.
        hasNotSetPaddingOfGridViewYet = true
    }


    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart")
    }

    // Keeps the screen on while visible. Each return from another activity restarts look-in,
    // except right after onCreate, which already started it.
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        startedSingleView = false

        // The new-thumbnail animation runs only outside selection mode.
        gridViewAdapter?.setNewThumbnailAnimationVisibility(!isActionMode)

        cameraManager?.let {
            if(isStartLookIn == false) {
                it.startLookIn(true, this, this)
            }
            isStartLookIn = false
        }

        // Re-requests the rows currently on screen so that thumbnails invalidated while away are
        // fetched again.
        reloadVisibleArea()

        cameraLostReceiver?.register(this)
        homeKeyReceiver?.registerFormal(this)

        // A new transcode receiver is created on every resume; onPause unregisters and drops it.
        startWatchTranscode()

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_03)
    }

    // Teardown order: the timer, receivers and transcode watching stop first. The search target
    // resets to ALL unless the single view was opened. Only when needDisconnect is set are remote
    // capture and look-in stopped and finish posted, so finish runs after onPause returns.
    override fun onPause() {
        Log.i(TAG, "onPause")

        // Turning the screen off counts as leaving the screen, so the next resume starts from a
        // fresh look-in.
        if (app!!.isScreenOff()) {
            needDisconnect = true
        }

        stopTimer()

        gridViewAdapter?.setNewThumbnailAnimationVisibility(false)

        connectionSeqenceReceiver.unregister(this)
        cameraLostReceiver?.unregister(this)
        homeKeyReceiver?.unregisterFormal(this)

        stopWatchTranscode()

        if(startedSingleView == false) {
            cameraManager?.lookInManager?.setSearchTarget(SearchTarget.ALL)
        }

        if (needDisconnect) {
            cameraManager?.stopRemoteCapture()
            cameraManager?.stopLookIn(true)
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (needDisconnect) {
            HandlerUtil.postOnMainLooper(Runnable { finish() })
        }

        super.onPause()
    }

    override fun onStop() {
        Log.i(TAG, "onStop")
        super.onStop()
    }

    private var hasNotSetPaddingOfGridViewYet = true
    // Runs once per activity: the first focus gains a measured grid width for the padding and
    // scrolls to the top.
    override fun onWindowFocusChanged(inHasFocus: Boolean) {
        super.onWindowFocusChanged(inHasFocus)
        if(inHasFocus && hasNotSetPaddingOfGridViewYet) {
            hasNotSetPaddingOfGridViewYet = false
            setGridViewPadding(true)
        }
    }

    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed")

        needDisconnect = true
        super.onBackPressed()
    }

    // Stores the raw first visible position; onCreate scrolls back to it after the offset has been
    // reapplied.
    override fun onSaveInstanceState(inOutState: Bundle) {
        super.onSaveInstanceState(inOutState)
        Log.i(TAG, "onSaveInstanceState")

        gridView?.let {
            inOutState.putInt(KEY_FIRST_VISIBLE_POSITION, it.getFirstVisiblePosition())
        }
    }

    // Result code 2 finishes with a disconnect and does not return early, so a Delete result is
    // still evaluated. After a Delete, the whole list from the first visible item is re-requested,
    // unless the look-in total is 0; in that case isThumbnailFile shows the no-files error
    // instead.
    override fun onActivityResult(inRequestCode: Int, inResultCode: Int, inData: Intent?) {
        Log.v(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")")

        if (inResultCode == 2) {
            needDisconnect = true
            finish()
        }

        if (inRequestCode == REQUEST_CODE_SINGLE_VIEW && inData != null) {
            run {
                val operation = inData.getSerializableExtra(EXTRA_OPERATION) as Operation
                Log.d(TAG, "Operation: " + operation)
                when (operation) {
                    Operation.Delete -> {
                        if (isThumbnailFile() == false) {
                            return
                        }
                        reloadAll()
                    }
                    else -> {
                    }
                }
            }
        }

        return
    }

    // In selection mode a tap flips the item using the cell's own Checkable state; otherwise it
    // opens the single view for that position.
    override fun onItemClick(inParent: AdapterView<*>, inView: View, inPosition: Int, inId: Long) {
        Log.v(TAG, "onItemClick(pos:" + inPosition + ", id:" + inId + ")")

        when (isActionMode) {
            true -> {
                if (inView is Checkable) {
                    (inParent as GridView).setItemChecked(inPosition, (inView as Checkable).isChecked().not())
                }
            }
            false -> {
                showSingleView(inPosition)
            }
        }
    }

    // The stored state controls whether onScroll requests data; reaching idle always reloads the
    // visible range.
    override fun onScrollStateChanged(inAbsListView: AbsListView, inState: Int) {
        this.scrollState = inState

        when (inState) {
            AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> reloadVisibleArea()
            else -> {}
        }
    }

    // Last visible count seen by onScroll; it is 0 until the grid first lays out children.
    private var visibleItemCount: Int = 0
    private var scrollState: Int = AbsListView.OnScrollListener.SCROLL_STATE_IDLE

    // Requests rows only on the first layout or when the visible count changes while idle; during
    // a fling nothing is requested, and the idle transition covers it. Example with offset 2: the
    // first call with 12 visible from position 0 requests ui index 0 with count
    // convertViewPositionToUiIndex(12) = 10.
    override fun onScroll(
            inAbsListView: AbsListView, inFirstVisibleItem: Int,
            inVisibleItemCount: Int, inTotalItemCount: Int) {
        val isFirstTime = visibleItemCount == 0 && inVisibleItemCount > 0
        val isScroll: Boolean
        when (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            true -> isScroll = visibleItemCount != inVisibleItemCount
            false -> isScroll = false
        }
        visibleItemCount = inVisibleItemCount
        if (isFirstTime || isScroll) {
            requestGetList(
                    convertViewPositionToUiIndex(inFirstVisibleItem),
                    convertViewPositionToUiIndex(inVisibleItemCount))
        }
    }

    // Returning true means the view was bound here; returning false lets SimpleCursorAdapter apply
    // its default binding. Rows with a negative extended_ui_index, which the look-in query admits
    // down to -lookinOffset, are left unbound.
    override fun setViewValue(inView: View, inCursor: Cursor, inColumnIndex: Int): Boolean {

        val position = inCursor.getInt(inCursor.getColumnIndex("extended_ui_index"))

        if(position < 0) {
            return true
        }

        // the newest image is shown in the large new thumbnail cell
        val insertion = lookinOffset > 0 && position == 0

        try {
            val columnName = inCursor.getColumnName(inColumnIndex)

            when (columnName) {
                "_data" -> {
                    if (insertion && !inCursor.isNull(inColumnIndex)) {
                        val cursor = inCursor
                        val _id = cursor.getLong(cursor.getColumnIndex("_id"))
                        val contentUri = ContentUris.withAppendedId(LookInProvider.getContentURI(), _id)

                        try {
                            contentResolver.openInputStream(contentUri)?.use { it.readBytes() }?.let { bytes ->
                                val orientation = ImageOrientation.fromJson(cursor.getInt(cursor.getColumnIndex("orientation")))
                                bitmapWithOrientation(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), orientation)
                            }?.let { bitmap ->
                                Log.d(TAG, "New thumbnail shows preview image.")
                                (inView as ImageView).setImageBitmap(bitmap)
                            } ?: run { Log.w(TAG, "") }
                        } catch(e: Exception) {
                            Log.w(TAG, "Exception caught when reading preview file.", e)
                        }
                    }
                }
                "Thumbnail" -> {
                    when (inView.id) {
                        // The spinner shows while the row has no thumbnail blob. Starting and
                        // stopping the AnimationDrawable is posted to the main looper and not done
                        // during binding.
                        R.id.activityIndicator-> {
                            (inView as ImageView).setImageResource(R.drawable.loading_animation)
                            val transition = (inView as ImageView).drawable as AnimationDrawable
                            if(inCursor.isNull(inColumnIndex)){
                                inView.visibility = View.VISIBLE
                                HandlerUtil.postOnMainLooper(Runnable { transition.start() })
                            } else {
                                inView.visibility = View.GONE
                                HandlerUtil.postOnMainLooper(Runnable { transition.stop() })
                            }
                        }
                        // A row without a blob hides the new-cell animation. With a blob, the
                        // animation shows unless selection mode is active, and isDispNewThumbnail
                        // records that a new thumbnail was displayed.
                        R.id.cellAnimation -> {
                            when {
                                inCursor.isNull(inColumnIndex) -> {
                                    gridViewAdapter?.setNewThumbnailAnimationVisibility(false)
                                }
                                else -> {
                                    gridViewAdapter?.setNewThumbnailAnimationVisibility(isActionMode.not())
                                    isDispNewThumbnail = true
                                }
                            }
                        }
                        // There are three cases. A normal row draws its blob. The enlarged cell
                        // whose _data is still null draws the blob and asks for a preview. The
                        // enlarged cell whose _data is set draws nothing here, because the _data
                        // branch draws the preview. thumbnailCount counts every non-null blob,
                        // drawn or not, and that count ends the wait timer.
                        R.id.thumbnail -> {
                            val blob = inCursor.getBlob(inColumnIndex)
                            if (blob != null) {
                                val notBeingPrepared = insertion == false
                                val isFileCreated = !inCursor.isNull(inCursor.getColumnIndex("_data"))
                                val showPreview = notBeingPrepared || !isFileCreated
                                if (showPreview) {
                                    val cursor = inCursor
                                    val orientation = ImageOrientation.fromJson(cursor.getInt(cursor.getColumnIndex("orientation")))
                                    val bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.size)
                                    val bitmapWithOrientation = bitmapWithOrientation(bitmap, orientation)
                                    (inView as ImageView).setImageBitmap(bitmapWithOrientation)
                                    if(insertion) {
                                        val fileName = cursor.getString(cursor.getColumnIndex("name"))
                                        // Keeping the last requested name stops each rebind of the
                                        // same row from requesting the preview again; a null blob
                                        // in the enlarged cell clears it so the next file is
                                        // requested.
                                        if (fileName != null && fileName != fileNameOfRequestedPreview) {
                                            fileNameOfRequestedPreview = fileName
                                            requestPreview(fileName)
                                        }
                                    }
                                }
                                ++thumbnailCount
                            } else {
                                (inView as ImageView).setImageDrawable(null)
                                if(insertion) {
                                    fileNameOfRequestedPreview = null
                                }
                            }
                        }
                        else -> {
                            // Any other view mapped to "Thumbnail" is reported as handled without
                            // being bound.
                            return true
                        }
                    }
                }
                "extended_ui_index" -> {
                    (inView as? TextView)?.text = inCursor.getInt(inColumnIndex).toString()
                }
                "attr" -> {
                    val attr = inCursor.getInt(inColumnIndex)
                    when (inView.id) {
                        R.id.favorite -> inView.visibility = when (ImageFileInfo.isFavorite(attr)) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                        R.id.protectIcon -> inView.visibility = when (ImageFileInfo.isReadOnly(attr)) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                        else -> {}
                    }
                }
                "type" -> {
                    // The movie icon is visible only when the type column equals 2.
                    inView.visibility = when (inCursor.getInt(inColumnIndex)) {
                        2 -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                "rectime" -> {
                    // Uses the same type == 2 rule as the movie icon; the number is formatted only
                    // when the view ends up visible.
                    if (inView is TextView) {
                        val fileType = inCursor.getInt(inCursor.getColumnIndex("type"))
                        inView.visibility = when (fileType) {
                            2 -> View.VISIBLE
                            else -> View.GONE
                        }
                        if (inView.visibility == View.VISIBLE) {
                            val rectimeOrDuration = inCursor.getInt(inColumnIndex)
                            inView.text = rectimeOrDuration.toHourIfNeededMinSecFormat()
                        }
                    }
                }
                "filetype" -> {
                    val fileType = inCursor.getInt(inColumnIndex)

                    if (inView is ImageView) {
                        // Values 3 and 2 select their own icon resources; any other value hides
                        // the view.
                        when (fileType) {
                            3 -> {
                                inView.visibility = View.VISIBLE
                                inView.setImageResource(R.drawable.ds_icon)
                            }
                            2 -> {
                                inView.visibility = View.VISIBLE
                                inView.setImageResource(R.drawable.mode_hs_icon)
                            }
                            else -> {
                                inView.visibility = View.GONE
                            }
                        }
                    }
                }
                else -> {
                    return false
                }
            }

            return true
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in setViewValue", e)
            return true
        }
    }

    // The look-in query takes rows with extended_ui_index >= -lookinOffset in ascending order,
    // limited to lookinOffset + lookinLimit rows. With offset 2 that is ">= -2" and "LIMIT 0,
    // 10002", so rows indexed -2 and -1 sort first and ui index 0 lands at grid position 2. The
    // other two loaders read the push tables unfiltered.
    override fun onCreateLoader(inLoaderID: Int, inBundle: Bundle?): Loader<Cursor>? {
        var loader: Loader<Cursor>? = null
        when (inLoaderID) {
            LOADER_ID_LOOKIN -> loader = CursorLoader(this,
                    LookInProvider.getContentUriForTableWithDummy(), null, "extended_ui_index >= " + -lookinOffset, null, "extended_ui_index ASC LIMIT 0, " + (lookinOffset + lookinLimit))
            LOADER_ID_IMAGES -> loader = CursorLoader(this,
                    ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC ")
            LOADER_ID_PHASE -> loader = CursorLoader(this,
                    ImagePushPhaseProvider.getContentURI(), null, null, null, null)
        }
        return loader
    }

    override fun onLoadFinished(inLoader: Loader<Cursor>?, inCursor: Cursor?) {

        when (inLoader?.id) {
            LOADER_ID_LOOKIN -> {
                gridViewAdapter!!.swapCursor(inCursor)
                // Subtracting the offset excludes the spacer positions from the image count.
                lookInCount = gridViewAdapter!!.count - lookinOffset
                if (cameraLost == false) {
                    // With no images, the manager reports a total of 0 and a filtered search is
                    // active, the empty result gets a dialog; in ALL mode, onNoFileExist handles
                    // the empty case.
                    if (lookInCount <= 0) {
                        val lookInManager = cameraManager?.lookInManager
                        val isThumbnails = lookInManager != null && lookInManager.total == 0
                        if (isThumbnails && isSearchAll == false) {
                            dialogNoFiles()
                        }
                    }
                }

            }
            LOADER_ID_IMAGES -> {
                // Reads the row of the image currently being copied, as counted by the phase
                // table. For example, 3 in copying selects row 2. Before copying starts the count
                // is 0, moveToPosition(-1) fails and only a warning is logged.
                when (inCursor!!.moveToPosition(numOfImagesInCopying - 1)) {
                    true -> {
                        val cursor = inCursor
                        val phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")))
                        onImagePushEachImagePhaseChanged(phase, inCursor)
                    }
                    false -> {
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + inLoader?.id + ")")
                    }
                }
            }
            LOADER_ID_PHASE -> {
                // The phase table is read from its first row only.
                when (inCursor!!.moveToFirst()) {
                    true -> {
                        val cursor = inCursor
                        val phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")))
                        onImagePushPhaseChanged(phase, inCursor)
                    }
                    false -> {
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + inLoader?.id + ")")
                    }
                }

            }
        }

    }

    // Only the grid holds on to a cursor; the push-table cursors are read within onLoadFinished.
    override fun onLoaderReset(inLoader: Loader<Cursor>?) {

        when (inLoader?.id) {
            LOADER_ID_LOOKIN -> gridViewAdapter!!.swapCursor(null)
            else -> {}
        }
    }

    // Bottom-bar buttons forward to the live action mode through performClickForActionItem, which
    // does nothing unless items are checked and a mode exists; to_remote_btn acts directly.
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        item?.notPressTwice()

        return when (item?.itemId) {
            R.id.delete -> {
                touchedToDelete()
                true
            }
            R.id.favorite -> {
                touchedToFavorite()
                true
            }
            R.id.copy -> {
                touchedToCopy()
                true
            }
            R.id.rotate -> {
                touchedToRotate()
                true
            }
            R.id.protect -> {
                touchedToProtect()
                true
            }
            R.id.to_remote_btn -> {
                touchedToRemote()
                true
            }
            else -> {
                false
            }
        }
    }

    private var fileNameOfRequestedPreview: String? = null

    // Maps a grid position to a ui index by removing the offset and clamping at 0. With offset 2,
    // positions 0, 1 and 2 all give 0, and position 5 gives 3.
    internal fun convertViewPositionToUiIndex(inPosition: Int): Int {
        val position = inPosition - lookinOffset
        return if (position <= 0) 0 else position
    }

    // Empty results caused by deletion are ignored. A filtered search shows a dialog and stays on
    // screen; in ALL mode the error dialog finishes the activity.
    override fun onNoFileExist(byDeletion: Boolean) {
        Log.d(TAG, "onNoFileExist(byDeletion=" + byDeletion + ")")
        if(byDeletion == false) {
            if (isSearchAll == false) {
                dialogNoFiles()
            } else {
                errorDialogReturnTop(R.string.there_are_no_files)
            }
        }
    }

    // Only one handler is kept, so the most recently started operation receives the completion
    // call from onImagePushCompleted.
    private var copyCompletionHandler: CopyCompletionHandler? = null
    // Updated from the phase table and used to pick the progress row in the images table;
    // copyImage resets it to 0.
    private var numOfImagesInCopying: Int = 0

    private fun setIsActionMode(inValue: Boolean) {

        this.isActionMode = inValue
    }

    // Bridges the grid's modal choice mode to the toolbar and the operations. mActionMode holds
    // the live mode for the bottom-bar buttons. needSetToolbarNonEditMode lets a mode that is
    // recreated within 100 ms cancel the pending switch back to non-edit mode.
    inner class MultiChoiceModeListenerCallback : AbsListView.MultiChoiceModeListener {
        private var mActionMode: ActionMode? = null

        var needSetToolbarNonEditMode: Boolean = false


        /**
         * Routes a bottom-bar tap through onActionItemClicked so both paths share the confirmation
         * and read-only filtering.
         */
        fun performClickForActionItem(inItemId: Int) {
            if (gridView!!.checkedItemCount > 0) {
                if (mActionMode != null) {
                    onActionItemClicked(mActionMode, actionMenuView?.menu?.findItem(inItemId))
                }
            }
        }


        /**
         * Besides setting the title to 0 selected and switching the toolbar to edit mode, this
         * keeps the enlarged cell only in ALL mode, without its animation or copy button. The
         * search bar and check-icon taps are disabled while selecting.
         */
        override fun onCreateActionMode(inMode: ActionMode?, inMenu: Menu?): Boolean {
            Log.d(TAG, "onCreateActionMode")
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_04)

            inMode?.let { mode -> mode.setTitle(String.format(getString(R.string.select_images_xx_), 0)) }
            mActionMode = inMode
            inMode?.getMenuInflater()?.inflate(R.menu.menu_lookin_select_title, inMenu)
            setIsActionMode(true)
            needSetToolbarNonEditMode = false
            setupToolBar(true)

            changeNewThumbnailVisibility(isSearchAll, false, false)

            isSearchBarEnabled(false)
            gridViewAdapter?.setCheckIconBackgroundClickable(false)

            return true
        }


        /**
         * The toolbar switch back is delayed 100 ms and skipped if a new action mode cleared the
         * flag in the meantime. The enlarged cell regains its animation and copy button, and the
         * search bar is enabled again.
         */
        override fun onDestroyActionMode(inMode: ActionMode?) {
            Log.d(TAG, "onDestroyActionMode")
            setIsActionMode(false)

            needSetToolbarNonEditMode = true

            val runnable: Runnable = object: Runnable {
                override fun run() {
                    if(needSetToolbarNonEditMode){
                        needSetToolbarNonEditMode = false
                        setupToolBar(false)
                    }

                }
            }

            HandlerUtil.postOnMainLooper(runnable, 100)
            mActionMode = null

            changeNewThumbnailVisibility(isSearchAll, true, true)

            isSearchBarEnabled(true)
            gridViewAdapter?.setCheckIconBackgroundClickable(true)
        }

        /**
         * Checking a 101st item unchecks it again. That call re-enters this callback with a count
         * of 100, which refreshes the title. The over-limit alert is shown once until it is
         * dismissed.
         */
        override fun onItemCheckedStateChanged(
                inMode: ActionMode?, inPos: Int,
                inId: Long, inIsChecked: Boolean) {

            val isCheckedMax = when (gridView!!.checkedItemCount <= ITEM_MAX_SELECT_COUNT) {
                true -> false
                false -> true
            }

            when (isCheckedMax) {
                false -> {
                    if (inMode != null) {
                        setTitle(inMode, gridView!!.checkedItemCount)
                        inMode.invalidate()
                    }
                }
                true -> {
                    gridView?.setItemChecked(inPos, false)
                    if (isMaxOverDialog == false) {
                        selectMaxOverDialog()
                        isMaxOverDialog = true
                    }
                }
            }
        }

        override fun onPrepareActionMode(inMode: ActionMode?, inMenu: Menu): Boolean {
            return true
        }

        /**
         * Delete asks for confirmation first. Favorite and rotate drop read-only files:
         * protectedFileInfos gathers the files that are not read-only. For example, 3 checked with
         * 1 read-only sends 2 and warns after completion; if all are read-only, only the warning
         * appears and action mode stays open. The other operations finish the mode from their
         * completion handler.
         */
        override fun onActionItemClicked(inMode: ActionMode?, inItem: MenuItem?): Boolean {

            when (inItem?.itemId) {
                null -> {
                }
                R.id.delete -> {
                    AlertUtil.showAlert(this@LookInActivity,
                            0,
                            R.string.delete_image_ttile,
                            R.string.delete_image_message,
                            R.string.ok,
                            R.string.cancel,
                            DialogInterface.OnClickListener { inDialog, inWhich ->
                                if (inWhich == DialogInterface.BUTTON_POSITIVE) {
                                    deleteImage(getCheckedFileInfos(), object : CopyCompletionHandler {
                                        override fun onCompleted() {
                                            finishActionMode(inMode)
                                        }
                                    })
                                }
                            })
                }
                R.id.cancel -> {
                    inMode?.finish()
                }
                R.id.copy -> {
                    copyImage(getCheckedFileInfos(), object : CopyCompletionHandler {
                        override fun onCompleted() {
                            finishActionMode(inMode)
                        }
                    })
                }
                R.id.protect -> {
                    protectImage(getCheckedFileInfos(), object : CopyCompletionHandler {
                        override fun onCompleted() {
                            finishActionMode(inMode)
                        }
                    })
                }
                R.id.favorite -> {
                    val protectedFileInfos = ArrayList<ImageFileInfo>()
                    var containsProtected = false
                    for (fi in getCheckedFileInfos()) {
                        if (fi.isReadOnly()) {
                            containsProtected = true
                        } else {
                            protectedFileInfos.add(fi)
                        }
                    }
                    if (protectedFileInfos.size > 0) {
                        setFavoriteImage(protectedFileInfos, object : CopyCompletionHandler {
                            override fun onCompleted() {
                                finishActionMode(inMode)
                                if (containsProtected) {
                                    showReadOnlyCancelledAlert()
                                }
                            }
                        })
                    } else {
                        showReadOnlyCancelledAlert()
                    }
                }
                R.id.rotate -> {
                    val protectedFileInfos = ArrayList<ImageFileInfo>()
                    var containsProtected = false
                    for (fi in getCheckedFileInfos()) {
                        if (fi.isReadOnly()) {
                            containsProtected = true
                        } else {
                            protectedFileInfos.add(fi)
                        }
                    }
                    if (protectedFileInfos.size > 0) {
                        rotateImage(protectedFileInfos, object : CopyCompletionHandler {
                            override fun onCompleted() {
                                finishActionMode(inMode)
                                if (containsProtected) {
                                    showReadOnlyCancelledAlert()
                                }
                            }
                        })
                    } else {
                        showReadOnlyCancelledAlert()
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown menu item: " + inItem.title)
                    return false
                }
            }

            return true
        }

        private fun setTitle(inMode: ActionMode?, inCount: Int) {
            inMode?.setTitle(String.format(getString(R.string.select_images_xx_), inCount))
        }

        /**
         * The mode is finished 100 ms later through a new Handler.
         */
        internal fun finishActionMode(inMode: ActionMode?) {
            val handler = Handler()
            handler.postDelayed(Runnable { inMode?.finish() }, 100)
        }

        /**
         * The sparse array also holds positions that were unchecked, so only entries with a true
         * value are used. getItemAtPosition returns the adapter's cursor moved to that row, and
         * ImageFileInfo reads it immediately, before the next move.
         */
        internal fun getCheckedFileInfos(): List<ImageFileInfo> {
            val collection = ArrayList<ImageFileInfo>()
            val checkedItems = gridView?.getCheckedItemPositions()
            val countOfCheckedItem = checkedItems!!.size()
            for (i in 0..countOfCheckedItem - 1) {
                val position = checkedItems.keyAt(i)
                if (checkedItems.get(position)) {
                    val item = gridView?.getItemAtPosition(position)
                    if (item is Cursor) {
                        collection.add(ImageFileInfo(item))
                    }
                }
            }
            return collection
        }
    }

    // Row cap added to the offset in the look-in query LIMIT.
    private val lookinLimit = 10_000

    // Passes layout 0 because the views are inflated here. Positions below lookinOffset become
    // invisible spacers, the position equal to lookinOffset is the single enlarged cell, and every
    // later position is a normal thumbnail.
    inner class LookInSimpleCursorAdapter(inC: Cursor?, inFrom: Array<String>, inTo: IntArray, inFlags: Int) : SimpleCursorAdapter(this@LookInActivity, 0, inC, inFrom, inTo, inFlags) {

        var newThumbnailCell: GridViewCell? = null
        private var inflater: LayoutInflater? = LayoutInflater.from(this@LookInActivity)
        var newThumbnailCellAnimationIsRunning = false

        /**
         * AdapterView ignores view type -1 for recycling, so the cached enlarged cell is never
         * handed to another position as convertView.
         */
        override fun getItemViewType(inPosition: Int): Int {
            when (lookinOffset > 0 && inPosition == lookinOffset) {
                true -> return -1
                false -> return super.getItemViewType(inPosition)
            }
        }

        override fun newView(inContext: Context, inCursor: Cursor, inParent: ViewGroup): View {
            return inflateView(null, R.layout.item_lookin)
        }

        override fun getView(inPosition: Int, inConvertView: View?, inParent: ViewGroup): View {
            val view: GridViewCell
            when (lookinOffset > 0 && inPosition < lookinOffset) {
                true -> {
                    view = inflateView(inConvertView, R.layout.item_lookin)
                    view.cellType = GridViewCell.CellType.SPACE
                    view.visibility = View.INVISIBLE
                }
                false -> when (lookinOffset > 0 && inPosition == lookinOffset) {
                    true -> {
                        view = inflateNewThumbnailCell()
                        view.cellType = GridViewCell.CellType.NEW_THUMBNAIL
                        // The copy button exists only in the enlarged layout; its taps go to
                        // onClick with the newThumbnailCopy id.
                        view.viewHolder!!.copy!!.setOnClickListener(this@LookInActivity)
                        view.visibility = View.VISIBLE
                    }
                    false -> {
                        view = inflateView(inConvertView, R.layout.item_lookin)
                        view.cellType = GridViewCell.CellType.GENERAL_THUMBNAIL
                        view.visibility = View.VISIBLE
                    }
                }
            }


            // The tag carries the raw grid position that onClick passes to touchedSelect; taps are
            // off while selecting.
            with(view.viewHolder!!.checkIconBackground) {
                tag = inPosition
                setOnClickListener(this@LookInActivity)
                setClickable(!isActionMode)
            }

            // Passing the prepared cell as convertView makes CursorAdapter bind it and not create
            // a new view.
            return super.getView(inPosition, view, inParent)
        }

        /**
         * The tag records which layout a view came from, so a recycled spacer or normal cell is
         * reused only for the same layout; a mismatch inflates a new view.
         */
        private fun inflateView(inView: View?, inLayout: Int): GridViewCell {
            when (inView != null && inView.getTag() == inLayout) {
                true -> return inView as GridViewCell
                false -> {
                    val view = inflater!!.inflate(inLayout, null) as GridViewCell
                    view.setTag(inLayout)
                    return view
                }
            }
        }

        /**
         * Creates the enlarged cell once and returns the same instance for every later call.
         */
        private fun inflateNewThumbnailCell(): GridViewCell {
            when (newThumbnailCell == null) {
                true -> {
                    newThumbnailCell = inflateView(null, R.layout.item_lookin_new)
                }
                false -> {
                }
            }
            return newThumbnailCell!!
        }

        /**
         * Skips calls that match the current state. When the cell or its CellAnimation does not
         * exist yet, the flag is left unchanged so a later call tries again. The visibility change
         * is posted to the animation view.
         */
        fun setNewThumbnailAnimationVisibility(inIsVisible: Boolean) {
            if (newThumbnailCellAnimationIsRunning != inIsVisible) {
                val cellAnimation = newThumbnailCell?.viewHolder?.cellAnimation
                if (cellAnimation != null) {
                    Log.d(TAG, "setNewThumbnailAnimationVisibility($inIsVisible)")
                    newThumbnailCellAnimationIsRunning = inIsVisible
                    cellAnimation.post(Runnable {
                        cellAnimation.visibility = if (inIsVisible) View.VISIBLE else View.INVISIBLE
                    })
                }
            }
        }

        fun setNewThumbnailCopyButtonVisibility(inIsVisible: Boolean) {
            newThumbnailCell?.viewHolder?.copy?.visibility = if(inIsVisible) View.VISIBLE else View.GONE
        }

        /**
         * Only reaches cells that are attached now; cells bound later get their clickability in
         * getView.
         */
        fun setCheckIconBackgroundClickable(inClickable: Boolean) {
            gridView?.let { gridView ->
                (0 until gridView.childCount)
                        .map {
                            gridView.getChildAt(it) as? GridViewCell
                        }
                        .forEach { cell ->
                            cell?.viewHolder?.checkIconBackground?.setClickable(inClickable)
                        }
            }
        }

    }

    // A square, checkable grid cell. For the enlarged type, the cell stretches an inner expander
    // across the whole row and widens its hit area to match.
    class GridViewCell : RelativeLayout, Checkable {

        enum class CellType {
            GENERAL_THUMBNAIL,
            NEW_THUMBNAIL,
            SPACE
        }

        private var mChecked: Boolean = false
        private var cellExpander: RelativeLayout? = null
        var viewHolder: ViewHolder? = null

        private var clickableViews: List<View>? = null

        /**
         * clickableViews is recomputed only when the type actually changes, and stays null for
         * every type except NEW_THUMBNAIL.
         */
        var cellType: CellType = CellType.GENERAL_THUMBNAIL
            set(inValue) {
                if(field != inValue) {
                    clickableViews = when(inValue) {
                        // views missing from the layout are left out
                        CellType.NEW_THUMBNAIL -> listOf(
                                R.id.checkIconBackground,
                                R.id.newThumbnailCopy
                        ).mapNotNull {
                            findViewById<View>(it)
                        }
                        else -> {
                            null
                        }
                    }
                    field = inValue
                }
            }

        constructor(inContext: Context) : super(inContext)

        constructor(inContext: Context, inAttrs: AttributeSet) : super(inContext, inAttrs)

        override fun isChecked(): Boolean {
            return mChecked
        }

        /**
         * Leaves the check icon untouched when the state does not change.
         */
        override fun setChecked(inIsChecked: Boolean) {
            if (mChecked == inIsChecked) return

            mChecked = inIsChecked
            viewHolder?.checkIcon?.setImageResource(when(inIsChecked) {
                true -> R.drawable.select_icon
                false -> R.drawable.select_btn
            })
        }

        override fun toggle() {
            setChecked(!mChecked)
        }

        /**
         * viewHolder stays null until inflation has finished.
         */
        override fun onFinishInflate() {
            super.onFinishInflate()

            viewHolder = ViewHolder(this)
        }

        /**
         * Height is forced to the measured width, so every cell is square. Example: a 360-pixel
         * cell in 3 columns gives an expander 1080 wide and 1080 * 9 / 16 = 607 tall, with margins
         * 360 - 1080 = -720 and 360 - 607 = -247.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
            when (cellType) {
                CellType.NEW_THUMBNAIL -> {
                    val grid = parent as? GridView
                    val numColumns = grid?.getNumColumns()
                    if (numColumns != null && numColumns > 0) {
                        if (cellExpander == null) {
                            cellExpander = findViewById<View>(R.id.cellExpander) as RelativeLayout
                        }

                        // spread the expander over the full row width at 16:9, growing up and left
                        val params = cellExpander!!.layoutParams as ViewGroup.MarginLayoutParams
                        params.width = numColumns * widthSize
                        params.height = params.width * 9 / 16

                        params.leftMargin = widthSize - params.width
                        params.topMargin = widthSize - params.height
                        cellExpander!!.layoutParams = params
                    }
                }
                else -> {
                }
            }
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY))
        }

        /**
         * The margins are negative, so adding leftMargin and topMargin widens the hit rectangle.
         * In the example above, left moves 720 pixels left and top 247 up. cellExpander must
         * already have been set by onMeasure.
         */
        override fun getHitRect(outRect: Rect?) {
            super.getHitRect(outRect)

            // adjust the hit area by the margins of the cell expander
            if (outRect != null && cellType == CellType.NEW_THUMBNAIL) {
                val params = cellExpander!!.layoutParams as ViewGroup.MarginLayoutParams
                outRect.left += params.leftMargin
                outRect.right -= params.rightMargin
                outRect.top += params.topMargin
                outRect.bottom -= params.bottomMargin
            }
        }

        // @param inX GridViewCell内での座標
        // @param inY GridViewCell内での座標
        fun getTouchedView(inX: Int, inY: Int): View? {
            val r = Rect()
            clickableViews?.let { clickableViews ->
                clickableViews.asSequence()
                        .filter { it.visibility == View.VISIBLE }
                        .forEach {
                            getRectRelativeToGridViewCell(r, it)
                            when(r.contains(inX, inY)) {
                                true -> return it
                                else -> {}
                            }
                        }
            }
            return null
        }

        /**
         * Walks up the parent chain, adding each view's left and top offset until it reaches this
         * cell. A parent that is not a View leaves the rectangle empty, so no view matches.
         */
        private fun getRectRelativeToGridViewCell(outRect: Rect, inView: View) {
            outRect.set(0, 0, inView.width, inView.height)
            var current: View = inView
            while (current != this) {
                outRect.offset(current.left, current.top)

                // 座標変換過程の View.Parent に View 以外があった場合等
                current.parent?.takeIf {
                    it is View
                }?.let {
                    current = it as View
                } ?: let {
                    outRect.setEmpty()
                    return
                }
            }
        }

        /**
         * cellAnimation and copy are looked up with safe casts and are null when the layout lacks
         * them; every other lookup is a hard cast and requires its view to be present.
         */
        class ViewHolder(parent: GridViewCell) {
            val thumbnail: ImageView = parent.findViewById(R.id.thumbnail) as ImageView
            val checkIcon: ImageView = parent.findViewById(R.id.checkIcon) as ImageView
            val checkIconBackground: LinearLayout = parent.findViewById(R.id.checkIconBackground) as LinearLayout
            val favoriteIcon: ImageView = parent.findViewById(R.id.favorite) as ImageView
            val protectIcon: ImageView = parent.findViewById(R.id.protectIcon) as ImageView
            val movieIcon:ImageView = parent.findViewById(R.id.movie) as ImageView
            val timeText:TextView = parent.findViewById(R.id.time) as TextView
            val fileType:ImageView = parent.findViewById(R.id.filetype) as ImageView
            val activityIndicator:ImageView = parent.findViewById(R.id.activityIndicator) as ImageView
            val cellAnimation = parent.findViewById<View>(R.id.cellAnimation) as? CellAnimation
            val copy = parent.findViewById<View>(R.id.newThumbnailCopy) as? ImageView
        }
    }

    // The offset becomes numColumns - 1 or 0. When it changes, the look-in loader restarts 100 ms
    // later because its query embeds the offset, and the padding is recomputed; hiding the cell
    // also stops its animation.
    private fun changeNewThumbnailVisibility(inIsVisible: Boolean, inIsAnimationVisible: Boolean, inIsVisibleCopyButton: Boolean) {
        val currentOffset = lookinOffset
        when (inIsVisible) {
            true -> {
                lookinOffset = numColumns - 1
            }
            false -> {
                lookinOffset = 0
            }
        }
        when (inIsVisible) {
            true -> {
                gridViewAdapter?.setNewThumbnailAnimationVisibility(inIsAnimationVisible)
                gridViewAdapter?.setNewThumbnailCopyButtonVisibility(inIsVisibleCopyButton)
            }
            false -> {
                gridViewAdapter?.setNewThumbnailAnimationVisibility(false)
            }
        }
        when (lookinOffset == currentOffset) {
            true -> {
            }
            false -> {
                val handler = Handler()
                handler.postDelayed(Runnable { loaderManager.restartLoader(LOADER_ID_LOOKIN, null, this@LookInActivity) },
                        100)
                setGridViewPadding()
            }
        }
    }

    // isSearchBarOpen set to true means the next tap on the bar opens the list; disabling also
    // closes the list and greys the icons.
    private fun isSearchBarEnabled(inIsSearchable: Boolean) {

        when (inIsSearchable) {
            true -> {
                searchBar?.setEnabled(true)
                downIcon?.clearColorFilter()
                search?.clearColorFilter()
                isSearchBarOpen = true
            }
            false -> {
                searchBar?.setEnabled(false)
                downIcon?.setColorFilter(ContextCompat.getColor(this, R.color.colorLightGray))
                searchListView!!.setVisibility(View.GONE)
                downIcon?.setImageResource(R.drawable.down)
                search?.setColorFilter(ContextCompat.getColor(this, R.color.colorLightGray))
                isSearchBarOpen = false
            }
        }
    }

    // The top padding leaves room for the part of the 16:9 expander that sits above its own cell.
    // Example: width 1080 gives 607 - 360 = 247, or 0 without the enlarged cell; the bottom
    // padding equals the toolbar height. The scroll call is posted 100 ms later.
    private fun setGridViewPadding(scrollToTop: Boolean = false) {
        val width = gridView!!.width
        // leaves room above the grid for the enlarged new thumbnail cell
        val paddingTop = if (lookinOffset > 0) width * 9 / 16 - width / numColumns else 0
        val paddingBottom = toolbar!!.height
        gridView!!.setPadding(0, paddingTop, 0, paddingBottom)
        if (scrollToTop) {
            HandlerUtil.postOnMainLooper(Runnable { gridView!!.setSelection(-1) }, 100)
        }
    }

    internal var toolbar: Toolbar? = null
    internal var actionMenuView: ActionMenuView? = null
    // Starts as true so that the first setupToolBar(false) from onCreate is not skipped by the
    // equality check.
    private var isInEditMode: Boolean = true

    // Returns early when the mode is unchanged. Item visibility is switched when the slide
    // animation ends, and in edit mode every item except to_remote_btn is shown.
    internal fun setupToolBar(isEditMode: Boolean) {

        if (isInEditMode == isEditMode) return

        isInEditMode = isEditMode
        val anim = AnimationUtils.loadAnimation(this, R.anim.modal_down).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(inAnimation: Animation?) {
                }

                override fun onAnimationEnd(inAnimation: Animation?) {
                    // show only the items that belong to the current mode
                    actionMenuView?.menu?.let { menu ->
                        for (i in 0 until menu.size()) {
                            val item = menu.getItem(i)
                            item.isVisible = (item.itemId == R.id.to_remote_btn) != isEditMode
                        }
                    }
                }

                override fun onAnimationRepeat(inAnimation: Animation?) {
                }
            })
        }
        actionMenuView?.setOnMenuItemClickListener(this)
        toolbar?.startAnimation(anim)
    }

    private var timer: Timer? = null
    // Wait-view limit in milliseconds, compared against elapsed System.currentTimeMillis.
    internal val timeout = 40000

    // Created on the main thread together with the activity; the timer thread uses it to reach the
    // UI.
    internal val handler: Handler = Handler()

    // Counts thumbnail blobs bound so far; the wait timer only checks whether it is above 0.
    internal var thumbnailCount: Int = 0

    private fun dialogCancel() {
        AlertUtil.warningAlert(this, "",
                getString(R.string.operation_cancelled),
                DialogInterface.OnClickListener { dialog, which -> })
    }

    private fun dialogNoPermissionError() {
        AlertUtil.errorAlert(this,
                R.string.error,
                R.string.storage_access_is_not_allowed)
    }

    // The button clears isMaxOverDialog so a later overflow can alert again.
    private fun selectMaxOverDialog() {
        AlertUtil.warningAlert(this,
                "",
                getString(R.string.cannot_select_anymore),
                DialogInterface.OnClickListener { inDialog, inWhich ->
                    isMaxOverDialog = false
                })
    }

    // Posted, so it can be called from loader or look-in callbacks and still display on the main
    // looper.
    private fun dialogNoFiles() {
        val runnable: Runnable = object: Runnable {
            override fun run() {
                AlertUtil.warningAlert(this@LookInActivity,
                    "",
                    getString(R.string.there_are_no_files),
                    DialogInterface.OnClickListener { dialog, which -> })
            }
        }
        HandlerUtil.postOnMainLooper(runnable)

    }

    // Either 0 or numColumns - 1; any change needs a loader restart and new padding, both done by
    // changeNewThumbnailVisibility.
    internal var lookinOffset = 0

    // Only copyImage sets this; other operations clear it, which turns off byte-based progress.
    private var fileInfos: List<ImageFileInfo>? = null
    private var isVideo = false

    private fun setMessageForCopyingHud(inMessage: String) {
        if (copyingHud == null) return

        copyingHud!!.setMessageAfterShow(inMessage)
    }

    private fun setTitleForCopyingHud(inTitle: String) {
        if (copyingHud == null) return

        copyingHud!!.setTitleAfterShow(inTitle)
    }

    // Converts to a percentage; for example, 3 of 12 gives 25.
    private fun setProgressForCopyingHud(inLength: Long, inTotalLength: Long) {
        if (copyingHud == null) return

        copyingHud!!.setProgress(inLength.toFloat() / inTotalLength.toFloat() * 100.0f)
    }

    // Creates the HUD only once per operation. Its button asks the camera to cancel the push and
    // shows the cancelled alert.
    internal fun showCopyingHud(inTitleResID: Int, inMessage: String) {
        if (copyingHud == null) {
            copyingHud = CopyingHudFragment.newInstance().setTitle(inTitleResID).setMessage(inMessage).show(this)

            copyingHud?.setOnButtonClickListener(object : CopyingHudFragment.OnButtonClickListener {
                override fun onClickButton(inId: Int, inSelf: CopyingHudFragment?): Boolean {
                    if (cameraManager != null) {
                        cameraManager?.cancelImagePush()
                    }
                    dialogCancel()
                    return true
                }
            })
        }
    }

    internal fun dismissCopyingHud() {
        if (copyingHud == null) return

        copyingHud!!.dismiss()
        copyingHud = null
    }

    internal fun showReadOnlyCancelledAlert() {
        val runnable: Runnable = object: Runnable {
            override fun run() {
                AlertUtil.warningAlert(this@LookInActivity,
                R.string.error,
                R.string.one_or_more_images_could_not_be_processed_because_they_are_protected_unprotect_the_images_and_try_again)
            }
        }
        HandlerUtil.postOnMainLooper(runnable)

    }

    private fun isVisibleCopyingHud(): Boolean {
        return (copyingHud != null)
    }

    // Sum of the sizes of all files in the current copy; it is 0 when no copy is set.
    private fun totalBytesToCopy(): Long {
        var total: Long = 0
        if (fileInfos != null) {
            for (fi in fileInfos!!) {
                total += fi.size
            }
        }
        return total
    }

    // Bytes of the files before inIndex. For example, sizes 100, 200 and 300 with index 2 give
    // 300; index 0 gives 0.
    private fun totalBytesToIndex(inIndex: Int): Long {
        var total: Long = 0
        if (fileInfos != null && inIndex > 0) {
            for (i in 0 until inIndex) {
                total += fileInfos!![i].size
            }
        }
        return total
    }

    // Switches the camera to LIVEVIEW. A success with a body, or a forbidden response, registers
    // the phase receiver and starts a new connection; any other result leaves the screen as it is.
    private fun changeAppMode() {
        cameraManager?.changeAppMode(AppMode.LIVEVIEW, object : CameraManager.CompletionHandler {
            override fun onCompletion(inManager: CameraManager, inResp: HttpURLConnectionResponse?, inRes: JSONObject?,
                                      inError: Exception?) {
                if (HttpURLConnectionResponse.isOK(inResp) && inRes != null
                        || HttpURLConnectionResponse.isForbidden(inResp)) {
                    connectionSeqenceReceiver.register(inManager.context)
                    cameraManager?.startConnect(AppMode.NONE)
                }
            }
        })
    }

    // Only message 6 is handled. A LIVE mode opens remote capture and finishes this activity; any
    // other mode is logged.
    internal fun onReceiveConnectionSeqenceMessage(inMessage: Int, inIntent: Intent) {
        when (inMessage) {
            6 -> {
                val mode = inIntent.getSerializableExtra("MODE") as ConnectedCameraAppMode
                when (mode) {
                    ConnectedCameraAppMode.LIVE -> {
                        startRemoteCaptureActivity()
                        finish()
                    }
                    else -> {
                        Log.w(TAG,
                                "Illegal mode \"" + mode.getString() + "\" in changing to remote capture activity")
                    }
                }
            }
        }
    }

    // Listens for the "PHASE" action and moves handling to the main looper; a missing MESSAGE
    // extra reads as 0 and is ignored.
    inner class ConnectionSeqenceReceiver : BroadcastReceiverWithFilter() {
        override fun onReceive(inContext: Context, inIntent: Intent) {
            when (inIntent.getAction()) {
                "PHASE" -> {
                    val message: Int = inIntent.getIntExtra("MESSAGE", 0)
                    HandlerUtil.postOnMainLooper(Runnable { onReceiveConnectionSeqenceMessage(message, inIntent) })
                }
            }
        }

        override fun filter(): IntentFilter? {
            return IntentFilter("PHASE")
        }
    }

    // Clears needDisconnect first, so the onPause caused by the launch does not stop the camera
    // session.
    private fun startRemoteCaptureActivity() {
        needDisconnect = false
        val intent = Intent(this, RemoteCaptureActivity::class.java)
        intent.putExtra(EXTRA_ADDRESS, cameraManager?.getCameraAddressInfo())
        startActivityForResult(intent, REQUEST_CODE_LIVE_VIEW)
    }

    private fun scrolToVisible(inPosition: Int) {
        val runnable: Runnable = object: Runnable {
            override fun run() {
                Log.d(TAG, "Will smoothScrollToPosition($inPosition)")
                gridView?.smoothScrollToPosition(inPosition)
            }
        }
        HandlerUtil.postOnMainLooper(runnable)

    }

    // Positions are converted to ui indexes: with offset 2, a tap at grid position 5 opens index
    // 3, and the count excludes the spacer and enlarged-cell positions.
    private fun showSingleView(inPos: Int) {
        if (startedSingleView) {
            return
        }
        needDisconnect = false
        startedSingleView = true

        val pos = inPos - lookinOffset
        val count = gridView!!.count - lookinOffset
        val address = cameraManager!!.getCameraAddressInfo()
        showSingleViewActivity(this, pos, count, address, false,
                REQUEST_CODE_SINGLE_VIEW)
    }

    // HORIZONTAL returns the input bitmap itself. The three rotations turn it by 90, 180 or 270
    // degrees, and any other orientation still produces a new, unrotated copy.
    private fun bitmapWithOrientation(inBitmap: Bitmap, inOrientation: ImageOrientation): Bitmap {
        if (inOrientation == ImageOrientation.HORIZONTAL) {
            return inBitmap
        }
        val matrix = Matrix()
        val degrees = when (inOrientation) {
            ImageOrientation.ROTATE_90 -> 90.0f
            ImageOrientation.ROTATE_180 -> 180.0f
            ImageOrientation.ROTATE_270 -> 270.0f
            else -> 0.0f
        }
        if (degrees > 0.0f) {
            matrix.postRotate(degrees)
        }
        return Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.width, inBitmap.height, matrix, true)
    }

    // Requires a lookInManager. A total of 0 shows the no-files error, which finishes the
    // activity, and returns false.
    internal fun isThumbnailFile(): Boolean {
        val cameraManager = this.cameraManager
        val lookInManager = cameraManager?.lookInManager
        val isZero = lookInManager!!.total == 0
        if (isZero) {
            errorDialogReturnTop(R.string.there_are_no_files)
            return false
        }
        return true
    }

    // Example with offset 2: first visible 0 and last visible 14 give ui range 0 to 12, so count
    // 13. An empty grid gives count 0, and requestGetList skips it.
    internal fun reloadVisibleArea() {
        val firstVisiblePosition = convertViewPositionToUiIndex(gridView!!.getFirstVisiblePosition())
        val count: Int
        when (gridView?.childCount == 0) {
            true -> count = 0
            false -> {
                val lastVisiblePosition = convertViewPositionToUiIndex(gridView!!.getLastVisiblePosition())
                count = lastVisiblePosition - firstVisiblePosition + 1
            }
        }
        requestGetList(firstVisiblePosition, count)
    }

    // Requests everything from the first visible index to the manager's total; it needs both
    // cameraManager and lookInManager to be non-null.
    private fun reloadAll() {
        val firstVisiblePosition = convertViewPositionToUiIndex(gridView!!.getFirstVisiblePosition())
        requestGetList(firstVisiblePosition, cameraManager!!.lookInManager!!.total - firstVisiblePosition)
    }

    // Without a lookInManager the request is only logged; counts of 0 or less are dropped.
    private fun requestGetList(inPos: Int, inNum: Int) {
        when (cameraManager?.lookInManager) {
            null -> {
                Log.i(TAG, "requestGetList(pos: " + inPos + ", num: " + inNum + ")")

            }
            else -> if (inNum > 0) {
                cameraManager?.requestGetList(inPos, inNum)
            }
        }

    }

    private fun requestPreview(inFileName: String) {
        Log.d(TAG, "requestPreview(" + inFileName + ")")
        val cameraManager = this.cameraManager
        if (cameraManager != null) {
            cameraManager.requestPreview(inFileName)
        }
    }



    // Keeps the file list for byte-based progress and resets the copy counter before the camera
    // starts pushing.
    private fun copyImage(inFileInfos: List<ImageFileInfo>, inCompletionHandler: CopyCompletionHandler) {

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_05)
        fileInfos = inFileInfos

        numOfImagesInCopying = 0

        copyCompletionHandler = inCompletionHandler
        SharedPreferencesUtil.instance().set(Pref.IS_LAUNCH_SCENE_APP, false)
        cameraManager?.startCopyImage(ImagePushManager.Client.MULTI_OR_SINGLE_VIEW, inFileInfos)
    }

    // Delete, protect, favorite and rotate clear fileInfos, so their progress comes from the
    // counts in the phase table.
    internal fun deleteImage(inFileInfos: List<ImageFileInfo>, inCompletionHandler: CopyCompletionHandler) {


        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_08)

        fileInfos = null

        copyCompletionHandler = inCompletionHandler
        cameraManager?.startDeleteImage(inFileInfos)
    }

    private fun protectImage(inFileInfos: List<ImageFileInfo>, inCompletionHandler: CopyCompletionHandler) {

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_09)

        fileInfos = null

        copyCompletionHandler = inCompletionHandler
        cameraManager?.startProtectImage(inFileInfos)
    }

    private fun setFavoriteImage(inFileInfos: List<ImageFileInfo>, inCompletionHandler: CopyCompletionHandler) {

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d01_10)

        fileInfos = null

        copyCompletionHandler = inCompletionHandler
        cameraManager?.startSetFavoriteImage(inFileInfos)
    }

    private fun rotateImage(inFileInfos: List<ImageFileInfo>, inCompletionHandler: CopyCompletionHandler) {

        fileInfos = null

        copyCompletionHandler = inCompletionHandler
        cameraManager?.startRotateImage(inFileInfos)
    }

    private var searchBar: Button? = null
    private var searchBarNames: Array<String>? = null
    private var searchListView: ListView? = null
    private var isSearchBarOpen = true
    private var search: ImageView? = null
    private var downIcon: ImageView? = null
    // False while a filtered search is active; it decides whether the enlarged cell and the
    // ALL-only empty handling apply.
    private var isSearchAll: Boolean = true

    // The list position indexes two parallel resource arrays: search_bar_name for the label and
    // search_bar_values for the integer passed to SearchTarget.fromInt. Only ALL keeps the
    // enlarged cell.
    private fun setSearchTarget(inPosition: Int) {
        searchBar?.setText(searchBarNames!![inPosition])
        searchListView?.setVisibility(View.GONE)
        downIcon?.setImageResource(R.drawable.down)
        isSearchBarOpen = true
        val target = resources.getStringArray(R.array.search_bar_values)[inPosition]
        val searchTarget = SearchTarget.fromInt(target.toInt())
        val isSearchTargetAll = (searchTarget === SearchTarget.ALL)
        isSearchAll = isSearchTargetAll
        changeNewThumbnailVisibility(isSearchTargetAll, true, true)
        cameraManager!!.lookInManager!!.setSearchTarget(searchTarget)
    }

    // Handles three sources. The search bar toggles its dropdown. A check-icon tap enters
    // selection mode with that position checked. The enlarged cell's copy button copies the newest
    // image.
    override fun onClick(view: View) {
        when (view.id) {
            R.id.searchBar -> when (isSearchBarOpen) {
                true -> {
                    var animation = AnimationUtils.loadAnimation(
                            this, R.anim.item_motion)
                    searchListView!!.startAnimation(animation)
                    searchListView!!.setVisibility(View.VISIBLE)
                    downIcon?.setImageResource(R.drawable.clear)
                    isSearchBarOpen = false
                }
                false -> {
                    searchListView!!.setVisibility(View.GONE)
                    downIcon?.setImageResource(R.drawable.down)
                    isSearchBarOpen = true
                }
            }
            R.id.checkIconBackground -> {
                val position = view.tag as Int
                Log.d(TAG, "checkIcon click position=" + position)
                touchedSelect(true, position)
            }
            R.id.newThumbnailCopy -> {
                val rowCursor = gridViewAdapter?.cursor
                rowCursor?.let { rowCursor ->
                    val initialRow = rowCursor.position
                    // The adapter's shared cursor is moved to the enlarged cell's row to build the
                    // ImageFileInfo, then returned to its earlier row so later binding reads the
                    // expected row.
                    when (rowCursor.moveToPosition(lookinOffset)) {
                        true -> {
                            SharedPreferencesUtil.instance().set(Pref.IS_LAUNCH_SCENE_APP, false)
                            copyImage(listOf(ImageFileInfo(rowCursor)),
                                    object : CopyCompletionHandler {
                                        override fun onCompleted() {
                                        }
                                    })
                        }
                        else -> {}
                    }
                    rowCursor.moveToPosition(initialRow)
                }



            }
        }
    }

    // Values that the single view returns under EXTRA_OPERATION.
    enum class Operation {

        Copy,
        Delete,
        Protect,
        SetFavorite,
        Rotate
    }

    // These forwarders exist so the bottom-bar buttons reuse the action-mode flow.
    private fun touchedToDelete() {
        multiChoiceModeListenerCallback?.performClickForActionItem(R.id.delete)
    }

    private fun touchedToFavorite() {
        multiChoiceModeListenerCallback?.performClickForActionItem(R.id.favorite)
    }

    private fun touchedToCopy() {
        multiChoiceModeListenerCallback?.performClickForActionItem(R.id.copy)
    }

    private fun touchedToRotate() {
        multiChoiceModeListenerCallback?.performClickForActionItem(R.id.rotate)
    }

    private fun touchedToProtect() {
        multiChoiceModeListenerCallback?.performClickForActionItem(R.id.protect)
    }

    // Stops look-in without a full disconnect before switching the camera to live view.
    internal fun touchedToRemote() {
        cameraManager?.stopLookIn(false)
        changeAppMode()
    }

    // Reads the single phase row. The in-copying count feeds the images loader, and the transfer
    // type picks the HUD title. Delete, protect, favorite and rotate use count-based progress, for
    // example 3 of 12 giving 25 percent; copy takes its progress from bytes in the images table.
    // Phase changes are posted to the main looper, while the message and progress are set
    // directly.
    private fun onImagePushPhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {
        val cursor = inCursor
        val numInCopying = cursor.getInt(cursor.getColumnIndex("num_in_copying"))
        val numToReceive = cursor.getInt(cursor.getColumnIndex("num_to_receive"))
        numOfImagesInCopying = numInCopying
        val transferType = ImagePushTransferType.fromString(cursor.getString(cursor.getColumnIndex("transfer_type")))
        val cause = Cause.fromInt(cursor.getInt(cursor.getColumnIndex("cancelled")))
        val isExistsFilesGeoTagSaved = cursor.getInt(cursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1
        val errorCode = ImagePushManager.Error.fromInt(cursor.getInt(cursor.getColumnIndex("error_code")))
        var title_resId = R.string.receiving_images
        val countOfImages = "${numInCopying.toString()}/${numToReceive.toString()}"

        val isPushing: Boolean = when (transferType) {
            ImagePushTransferType.DELETE -> {
                title_resId = R.string.image_deletion_in_progress
                true
            }
            ImagePushTransferType.PROTECT -> {
                title_resId = R.string.image_protection_in_progress
                true
            }
            ImagePushTransferType.FAVORITE -> {
                title_resId = R.string.image_favorite_operation_in_progress
                true
            }
            ImagePushTransferType.ROTATE -> {
                title_resId = R.string.image_rotate_operation_in_progress
                true
            }

            ImagePushTransferType.SAVED -> {
                title_resId = R.string.receiving_images
                false
            }
            ImagePushTransferType.COPY -> {
                title_resId = R.string.receiving_images
                false
            }
            else -> {
                false
            }
        }

        HandlerUtil.postOnMainLooper(Runnable {
            Log.d(TAG, "onImagePushPhaseChanged($inPhase, $errorCode)")
            when (inPhase) {
                ImagePushManager.Phase.IMAGE_PROGRESS -> {
                    isWaitingImagePushCompleted = true
                    showCopyingHud(title_resId, countOfImages)
                }
                ImagePushManager.Phase.COMPLETE -> {
                    isWaitingImagePushCompleted = false
                    onImagePushCompleted(transferType, cause, isExistsFilesGeoTagSaved)
                }
                else -> {
                }
            }
        })

        if (numToReceive != 0) {
            setMessageForCopyingHud(countOfImages)
        }
        if (isPushing) {
            setProgressForCopyingHud(numInCopying.toLong(), numToReceive.toLong())
        }
    }

    // Runs only during a copy. Progress equals the bytes of earlier files, taken from the cursor
    // row position, plus this row's length. Example: sizes 100, 200 and 300, row 2, length 50 give
    // 350 of 600.
    private fun onImagePushEachImagePhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {

        when (fileInfos == null) {
            true -> {

            }
            false -> {
                val columnInde = inCursor.getColumnIndex("length")
                if (columnInde != -1) {
                    val cursor = inCursor
                    val length = cursor.getLong(cursor.getColumnIndex("length"))
                    val totalLength = cursor.getLong(cursor.getColumnIndex("total_length"))
                    val transferred = length * totalLength.toFloat() / totalLength.toFloat()
                    val totalBytes = totalBytesToCopy()
                    val transferredToIndex = totalBytesToIndex(inCursor.position)
                    val progress = transferredToIndex + transferred.toLong()
                    setProgressForCopyingHud(progress, totalBytes)
                    isVideo = MediaStoreUtil.isVideoType(cursor.getString(cursor.getColumnIndex("mime_type")))
                }
            }
        }

    }

    // Statuses are keyed by source path and only ever overwritten, never removed.
    override fun onTranscodeStart(inPath: String) {
        Log.v(TAG, "onTranscodeStart($inPath)")
        (transcodeStatusDict?.set(inPath, TranscodeStatus.TRANSCODING))
    }

    // Retitles the HUD only while an image push is still in progress.
    override fun onTranscodeProgress(inPath: String, inDurationMsecFinished: Double) {
        Log.v(TAG, "onTranscodeProgress($inPath, $inDurationMsecFinished)")
        when (isWaitingImagePushCompleted) {
            true -> {
                val title = getString(R.string.transcode_progress_title)
                setTitleForCopyingHud(title)
                copyingHud?.setVisibilityForActivityIndicator(true)
            }
            else -> {
            }
        }
    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inDurationMsec: Long) {
        Log.v(TAG, "onTranscodeComplete($inPath, $inDstPath)")
        (transcodeStatusDict?.set(inPath, TranscodeStatus.DID_TRANSCODE))
    }

    override fun onTranscodeError(inPath: String, inError: Int) {
        Log.w(TAG, "onTranscodeError($inPath, $inError)")
        transcodeStatusDict?.set(inPath, TranscodeStatus.DID_FAIL)
        App.showConversionErrorAlert(this, inPath, inError)
    }

    private var transcodeWatchReceiver: BroadcastReceiverWithFilter? = null

    // Registered against the application object and not the activity; stopWatchTranscode
    // unregisters from the same object.
    private fun startWatchTranscode() {
        transcodeWatchReceiver = TranscodeWatchReceiver(this, "jp.co.dradania.gzeye")
        transcodeWatchReceiver?.registerFormal(app)
    }

    private fun stopWatchTranscode() {
        when (transcodeWatchReceiver != null) {
            true -> {
                transcodeWatchReceiver?.unregisterFormal(app)
                transcodeWatchReceiver = null
            }
            else -> {}
        }
    }

    private val transcodeStatusDict: MutableMap<String, TranscodeStatus> = HashMap()

    internal fun isTranscoding(): Boolean {
        return transcodeStatusDict.containsValue(TranscodeStatus.TRANSCODING)
    }

    // True only when at least one transcode is recorded and every recorded status reports isEnd;
    // an empty map gives false.
    internal fun isTranscodingEndOrFail(): Boolean {

        var containsEnd: Boolean = transcodeStatusDict.isNotEmpty()
        val valueIterator = transcodeStatusDict.values.iterator()
        while (valueIterator.hasNext()) {
            when (valueIterator.next().isEnd) {
                true -> {
                }
                false -> {
                    containsEnd = false
                    break
                }
            }
        }
        return containsEnd
    }

    // A success dismisses the HUD. A cancel only drops the reference, since the HUD is not
    // dismissed here. The completion handler runs whatever the cause. A stop by the camera shows
    // an alert that finishes the activity. A successful copy prepares the post-receive panel and
    // clears the push status once its items are ready.
    internal fun onImagePushCompleted(inTransferType: ImagePushTransferType?, inCause: Cause,
                                      isExistsFilesGeoTagSaved: Boolean) {
        Log.v(TAG, "onImagePushCompleted($inTransferType, $inCause, $isExistsFilesGeoTagSaved)")

        when (inCause.isOk) {
            true -> {
                dismissCopyingHud()
            }
            false -> when (inCause.isCanceled) {
                true -> copyingHud = null
                else -> {}
            }
        }

        when (inTransferType) {
            ImagePushTransferType.DELETE -> cameraManager?.clearImagePushStatus()
            else -> {
            }
        }

        if (copyCompletionHandler != null) {
            copyCompletionHandler!!.onCompleted()
        }

        when (inCause.isCanceled) {
            true -> {
                when (inCause.isStopByCamera) {
                    true -> {
                        when (inCause.isStopByCamera) {
                            true -> {
                                AlertUtil.warningAlert(this,
                                        "",
                                        getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                                        DialogInterface.OnClickListener { inDialog, inWhich -> finish() })
                            }
                            else -> {}
                        }
                    }
                    else -> {
                        when (inCause) {
                            Cause.NO_PERMISSION_ERROR -> dialogNoPermissionError()
                            else -> {
                            }
                        }
                    }
                }
                cameraManager?.clearImagePushStatus()
            }
            false -> {
                when (inTransferType) {
                    ImagePushTransferType.COPY -> {
                        PostReceiveActionPanel.Helper.prepareItems(contentResolver, this,
                                object : PostReceiveActionPanel.ItemsPreparedHandler {
                                    override fun onItemsPrepared(inImages: List<PostReceiveActionPanel.Image>) {
                                        showActionPanel(inImages, isExistsFilesGeoTagSaved)
                                        cameraManager?.clearImagePushStatus()
                                        return
                                    }
                                })
                    }
                    else -> {
                    }
                }
            }
        }
    }

    // runOnUiThread is used because the items-prepared callback may arrive off the main thread.
    private fun showActionPanel(inImages: List<PostReceiveActionPanel.Image>, isExistsFilesGeoTagSaved: Boolean) {
        runOnUiThread(ShowActionPanelRunnable(this, inImages, isExistsFilesGeoTagSaved))
    }

    // The alert is posted; the activity finishes on confirm only when asked to.
    private fun showOperationCancelledAlert(isFinishActivity: Boolean) {
        HandlerUtil.postOnMainLooper(Runnable {
            AlertUtil.warningAlert(this,
                    "",
                    getString(R.string.operation_cancelled),
                    DialogInterface.OnClickListener { inDialog, inWhich ->
                        if (isFinishActivity) {
                            finish()
                        }
                    })
        })
    }

    // On confirm, when asked to finish, the camera is told to switch the operating device and turn
    // Wi-Fi off, which then finishes the activity.
    internal fun showOperationErrorAlert(isFinishActivity: Boolean) {
        HandlerUtil.postOnMainLooper(Runnable {
            AlertUtil.warningAlert(this,
                    "",
                    getString(R.string.error),
                    DialogInterface.OnClickListener { inDialog, inWhich ->
                        if (isFinishActivity) {
                            wifiOff()
                        }
                    })
        })
    }

    // Records the loss first. When the camera ends the session while the copying HUD is visible,
    // nothing happens here. While the wait view is up, the acquire-failure dialog reports the
    // loss. Otherwise the base receiver handles it.
    private inner class MyCameraLostReceiver(inActivity: FragmentActivity) : CameraLostReceiver(inActivity) {

        override fun finishActivity(inTerminatedByCamera: Boolean) {
            cameraLost = true
            val lookInActivity = mActivity as LookInActivity

            when (inTerminatedByCamera && lookInActivity.isVisibleCopyingHud()) {
                true -> {
                }
                false -> when (lookInWait != null) {
                    true -> failedImagesAcquireDialog(R.string.camera_images_could_not_be_acquired_check_the_wireless_connection_between_the_camera_and_smartphone)
                    false -> super.finishActivity(inTerminatedByCamera)
                }
            }
        }

    }

    // The activity finishes with a disconnect whatever the camera's response.
    internal fun wifiOff() {
        cameraManager?.changeOperationDeviceAndWifiOff(object : CameraManager.CompletionHandler {
            override fun onCompletion(
                    inCameraManager: CameraManager,
                    inResponse: HttpURLConnectionResponse?,
                    inJSONObject: JSONObject?,
                    inException: Exception?) {

                needDisconnect = true
                finish()
            }
        })
    }

    // Implemented by each operation's caller; onImagePushCompleted invokes it for success and
    // cancellation alike.
    interface CopyCompletionHandler {
        fun onCompleted()
    }
}
