/*
 * Runs the live-view remote shooting screen for a connected camera. It wires the buttons and the
 * action menu to remoteCaptureManager, and repaints controls each time that manager reports a
 * change through updateEachUI. The first layout happens after the first global layout pass. After
 * that, sensor events redo the layout whenever the effective orientation changes: views are
 * rotated, and constraint anchors and remembered margins are swapped. A rec-mode picker maps tab
 * positions to parallel RecMode and CamMode value arrays, with a flag that tells programmatic
 * selections from user ones. Leaving for look-in runs through endLive, a switch to web-server mode
 * and a "PHASE" broadcast. Swiping down or the no-look item opens RemoteShotActivity for a result.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.hardware.SensorEvent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuItemCompat
import androidx.percentlayout.widget.PercentRelativeLayout

import com.google.android.material.tabs.TabLayout

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.camera.RemoteCaptureUIController
import jp.co.dradania.exilimcore.camera.liveview.FrameDrawer
import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.AppMode
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode
import jp.co.dradania.exilimcore.camera.params.DramaticSlowTiming
import jp.co.dradania.exilimcore.camera.params.Grid
import jp.co.dradania.exilimcore.camera.params.MovieQuality
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.camera.params.SelfTimer
import jp.co.dradania.exilimcore.camera.params.ZoomSpeed
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.preferences.CamPreferences
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiver
import jp.co.dradania.gzeye.ui.common.ModeView
import jp.co.dradania.gzeye.ui.common.OrientationListener.Orientation
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.TitleBar
import jp.co.dradania.gzeye.ui.common.UnderStatusBar
import jp.co.dradania.gzeye.ui.common.extensions.notPressTwice
import jp.co.dradania.gzeye.ui.common.extensions.toHourMinSecFormat
import jp.co.dradania.gzeye.ui.lookin.LookInActivity
import jp.co.dradania.gzeye.ui.lookin.showSingleViewActivity
import org.json.JSONObject

/**
 * Acts as the click listener of the bottom ActionMenuView, and as the setting fragment's
 * OnDialogListener so that the setting dialog can be re-laid out for the current orientation.
 */
class RemoteCaptureActivity : RemoteCaptureBaseActivity(), ActionMenuView.OnMenuItemClickListener, RemoteCaptureSettingFragment.OnDialogListener {

    /**
     * ui broadcast receiver class
     */
    val connectionSeqenceReceiver = ConnectionSeqenceReceiver()

    /**
     * is multi view?
     */
    private var isMultiView = true

    /**
     * is first time to update rec mode UI?
     */
    private var isFirstupdateRecMode = true

    /**
     * Gate counter read by the update methods for the shutter, recent image, past button,
     * settings, look-in and no-look items. At its initial 0 their updates go through; any other
     * value makes them return at once.
     */
    var pendingRecModeChanges = 0

    /**
     * The title shows the elapsed capture time while the rec timer runs (recTimerAction).
     * stopRecTimer puts the default shooting title back.
     */
    private var titlebar : TitleBar? = null
    /**
     * Formats the remaining-shot and remaining-time numbers into possibleShots and
     * possibleRecTime.
     */
    var underStatusBar : UnderStatusBar? = null
    /**
     * Holds the shutter, before-image, look-in, no-look and rec-menu items. setupToolBar clears
     * and re-inflates it on each orientation change, so items are looked up by id at each use
     * rather than kept.
     */
    internal var actionMenuView: ActionMenuView? = null
    private var toolbar: Toolbar? = null
    /**
     * The background is timer_btn while the ten-second timer is on and timer_btn_off while it is
     * off. Both touchedSelfTimer and updateSelfTimer set it.
     */
    var selfTimerButton : ImageButton? = null
    var gridButton : ImageButton? = null
    /**
     * Shows the countdown number. updateCountdown decides whether it follows the manager's
     * visibility or stays visible for a countdown started locally.
     */
    private var countDown: TextView? = null
    /**
     * Full overlay behind the countdown. Its empty click listener keeps taps from reaching the
     * controls underneath while a countdown is shown.
     */
    private var countDownView: View? = null
    private var countDownCancelButton: Button? = null
    private var countDownRotateContainer: LinearLayout? = null
    var possibleShots: TextView? = null
    var possibleRecTime: TextView? = null
    /**
     * Wide and tele zoom buttons. ZoomButtonOnTouchListener zooms while they are held, and
     * updateZoom shows or hides them together.
     */
    private var mZoomWButton: ImageButton? = null
    private var mZoomTButton: ImageButton? = null
    /**
     * The title bar's disp item, which toggles the settings icons. updateDispButton hides it while
     * a movie records or the past mode blinks.
     */
    private var dispButton: MenuItem? = null
    /**
     * dialog for setting
     */
    private var dialog: Dialog? = null

    /**
     * Created in onCreate with the icons shown at first. recModeDispInfo runs after every
     * updateEachUI call and after each rec-mode change.
     */
    private var dispManager: DispManager? = null

    // grid view object.
    var gridView: RelativeLayout? = null
    /**
     * Resized and repositioned to the live-view destination rect whenever the frame aspect ratio
     * changes.
     */
    var grayMask: GrayMask? = null

    // normal slow button
    var slowButton: ImageButton? = null

    // prerecord button
    var prerecButton: ImageButton? = null

    /**
     * Orientation that was last laid out. getAppropriateOrientation returns it instead of the
     * sensor value while recording, while the past mode blinks, or while a wait message or
     * time-lapse dialog is up.
     */
    private var beforeOrientation = Orientation.PORTRAIT
    /**
     * Rec-mode tab strip. Tab position i corresponds to recModeValues[i] and camModeValue[i].
     */
    var picker: PickerView? = null
    /**
     * Replaced with a new instance on each rec-menu tap. The past-cont mode gets
     * RemoteCapturePastSettingFragment.
     */
    private var remoteCaptureSettingFragment = RemoteCaptureSettingFragment()

    /**
     * Drawable id of the shutter icon last applied; 0 until the first updateShutter. It is
     * compared so that the animation and rec timer are started or stopped only when the icon
     * changes, and it is reapplied after the menu is re-inflated.
     */
    private var mCurShutterResourceID = 0

    /**
     * Original margins and sizes, captured the first time each rotate method runs. A stored 0
     * means "not yet captured", so capture happens on the first call that finds its sentinel field
     * still 0.
     */
    private var gridTopMargin = 0
    private var gridLeftMargin = 0
    private var selfTimerTopMargin = 0
    private var selfTimerLeftMargin = 0
    private var dispViewMarginEnd = 0
    private var dispViewMarginTop = 0
    /**
     * Portrait width of dispView. Landscape uses it for both sides, so the rotated box becomes a
     * square of that width.
     */
    private var dispViewWidth = 0
    private var dispViewHeight = 0
    private var lowerDispViewMarginEnd = 0
    private var lowerDispViewMarginBottom = 0
    private var lowerDispViewWidth = 0
    private var lowerDispViewHeight = 0
    /**
     * Bottom margin of the dramatic-slow box in portrait. In landscape it is reused as a start or
     * end margin.
     */
    private var dramaticSlowDispViewMarginBottom = 0

    /**
     * Pickerのモード判定用定数
     */
    private val RECMODE_PREMIUM_AUTO_PRO_MOVIE = 2
    /**
     * Fixed picker positions for premium auto pro. setRecMode selects index 2 when a movie is
     * selected and index 4 otherwise, instead of the index at which its json value first appears
     * in recModeValues.
     */
    private val RECMODE_PREMIUM_AUTO_PRO = 4
    /**
     * Rec-mode json values as strings, in picker tab order. setRecMode parses and compares them,
     * and so does onTabSelected.
     */
    var recModeValues = arrayOf<String>()
    var camModeValue = arrayOf<String>()
    /**
     * Set just before setRecMode selects a tab. onTabSelected clears it and skips
     * changeRecModeWithDispInfo, so a programmatic selection does not send a mode change back to
     * the camera.
     */
    var isChangePickerBySetRecMode = false

    /**
     * Marks a return from the no-look screen. While it is set, updateRecMode resyncs the picker on
     * every REC_MODE update. actionRecModeName clears it once and skips the mode-name animation
     * for that call.
     */
    private var fromRemoteShot = false
    /**
     * True from the launch of RemoteShotActivity until its result comes back. While it is true,
     * onPause, onStop and the posted finish leave the live view and connection alone.
     */
    private var isRemoteShot = false
    /**
     * Mirrors the enabled state of the no-look menu item, so the swipe-down gesture is allowed
     * exactly when the item is.
     */
    var swipeForNoLookEnabled = false

    /**
     * is coutdown progress?
     */
    private var isCountdownProgress = false

    /**
     * Every view lookup uses !!, so the layout must contain each id or creation fails with a
     * NullPointerException. Listeners and the toolbar are set up first, and the one-shot layout
     * listener is registered last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_capture);
        app = App.instance(this)

        // Assigned here; this class does not register it.
        cameraLostReceiver = CameraLostReceiver(this)

        titlebar = findViewById<TitleBar>(R.id.titlebar)!!
        underStatusBar = UnderStatusBar(this)
        setupTitlebar()

        // Setup common-UIS.
        toolbar = findViewById<Toolbar>(R.id.toolbar)!!

        actionMenuView = findViewById<ActionMenuView>(R.id.action_menu_view)!!

        selfTimerButton = findViewById<ImageButton>(R.id.selfTimerButton)!!

        gridButton = findViewById<ImageButton>(R.id.gridButton)!!
        gridButton!!.setOnClickListener{touchedGridButton()}

        countDown = findViewById<TextView>(R.id.countdown)!!
        countDownView = findViewById<View>(R.id.countdownView)
        countDownCancelButton = findViewById<Button>(R.id.countdownCancelButton)!!
        countDownRotateContainer = findViewById<LinearLayout>(R.id.countdownRotateContainer)!!

        waitMessage = findViewById<TextView>(R.id.waitMessage)!!
        waitMessageView = findViewById<View>(R.id.waitMessageView)

        possibleShots = findViewById<TextView>(R.id.possibleShots)!!
        possibleRecTime = findViewById<TextView>(R.id.possibleRecTime)!!

        // The three info containers. DispManager shows or hides all three together.
        val dispViews = arrayOf<View>(
                findViewById<View>(R.id.dispView),
                findViewById<View>(R.id.lowerDispView),
                findViewById<View>(R.id.dramaticSlowDispView)
        )
        // Eight icon slots. DispManager maps the numeric keys "1" to "8" from the disp-info arrays
        // onto these indexes minus one.
        val dispImageViews = arrayOf<ImageView>(
                findViewById<ImageView>(R.id.dispImage1)!!,
                findViewById<ImageView>(R.id.dispImage2)!!,
                findViewById<ImageView>(R.id.dispImage3)!!,
                findViewById<ImageView>(R.id.dispImage4)!!,
                findViewById<ImageView>(R.id.dispImage5)!!,
                findViewById<ImageView>(R.id.dispImage6)!!,
                findViewById<ImageView>(R.id.dispImage7)!!,
                findViewById<ImageView>(R.id.dispImage8)!!
        )
        // The final true makes the settings icons visible at first.
        dispManager = DispManager(dispViews, dispImageViews, findViewById<ImageView>(R.id.dispDramaticSlowImage)!!, true)

        recordingMovieImage = findViewById<ImageView>(R.id.unRecThrough)!!
        picker = findViewById<PickerView>(R.id.picker)!!
        // Both arrays must be at least as long as the picker's name array, because a tab position
        // indexes into both.
        recModeValues = resources.getStringArray(R.array.recmode_set_recmode_value)
        camModeValue = resources.getStringArray(R.array.recmode_set_cammode_value)

        gridView = findViewById<RelativeLayout>(R.id.gridView)!!
        grayMask = findViewById<GrayMask>(R.id.grayMask)!!
        mLoadingAnimationFrames = findViewById<ImageView>(R.id.loadingAnimation)!!
        mLoadingAnimationFrames!!.setImageResource(R.drawable.loading_animation)
        // The cast requires loading_animation to be an animation drawable; anything else throws
        // ClassCastException here.
        mLoadingAnimation = mLoadingAnimationFrames?.drawable as AnimationDrawable

        // Setup listeners.
        selfTimerButton!!.setOnClickListener { v: View? -> touchedSelfTimer() }
        // notPressTwice runs on the button before the cancel, so that the same tap is not handled
        // twice.
        countDownCancelButton!!.setOnClickListener { v ->
            v?.notPressTwice()
            touchedCountDownCancel()
        }
        // Swallow taps so that they do not reach the views below.
        countDownView!!.setOnClickListener { }
        waitMessageView!!.setOnClickListener { }

        // normal slow button
        slowButton = findViewById<ImageButton>(R.id.slowButton)!!
        // touchedSlow and touchedPrerec are not defined in this class. The !! relies on the click
        // listener always receiving the button.
        slowButton!!.setOnClickListener { v -> touchedSlow(v!!) }

        // prerec button
        prerecButton = findViewById<ImageButton>(R.id.prerecButton)!!
        prerecButton!!.setOnClickListener{v -> touchedPrerec(v!!)}

        // Inflates the portrait or landscape menu before the first layout, so that the shutter
        // icon exists for later updates.
        setupToolBar()
        setupZoomButton()

        // Defers the first full layout until the views have been measured.
        adjustUIElements()
    }

    private var mIsLayoutFinished = false
    private var mGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * The rotate helpers read measured widths and heights, which are only valid after a layout
     * pass. The first onGlobalLayout therefore forces one layout, then sets mIsLayoutFinished so
     * that onSensorChanged may start relaying out.
     */
    private fun adjustUIElements() {
        val content = findViewById<View>(android.R.id.content)

        mGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutViewsForCurrentOrientation(true)
                mIsLayoutFinished = true

                // 1回実行したら削除
                content.viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener)
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener)
    }

    /**
     * Passes whether a paired camera exists, defaulting to false when app is null, before starting
     * the manager. When remoteCaptureManager is null, nothing happens.
     */
    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart")

        remoteCaptureManager?.let {
            it.setHasPairingCamera(app?.isPairedCameraExists() ?: false)
            it.start()
        }
    }

    /**
     * Sets up the live view only when the camera is in the LIVE or NONE app mode; any other mode
     * is just logged. The picker is built in the same branch.
     */
    override fun onResume() {
        Log.i(TAG, "onResume")
        super.onResume()

        // Turns a still-set isRemoteShot into fromRemoteShot, so that the picker resyncs when this
        // screen comes back from the no-look screen.
        if (isRemoteShot) {
            fromRemoteShot = true
        }

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01)

        cameraManager?.also {
            if (it.mode != ConnectedCameraAppMode.LIVE && it.mode != ConnectedCameraAppMode.NONE) {
                Log.w(TAG, "Illegal appMode: " + it.mode)
            } else {
                // Gives the surface a 4:3 frame from the view's current width. For example, a
                // width of 1080 gives a height of 1080 * 3 / 4 = 810.
                val view = findViewById<SurfaceView>(R.id.liveView)!!
                val width = view.getWidth()
                val height = width * 3 / 4
                it.setupSurfaceView(view, width, height)
                // Aspect changes reported by the frame drawer go to
                // onLiveviewFrameAspectRatioChanged, which resizes the grid and the gray mask to
                // the new destination rect.
                it.setFrameAspectRatioChangedCallback(object : FrameDrawer.FrameAspectRatioChangedCallback {
                    override fun onFrameAspectRatioChanged(inSrcRect: Rect, inDestRect: RectF) {
                        this@RemoteCaptureActivity.onLiveviewFrameAspectRatioChanged(inSrcRect, inDestRect)
                    }
                })
                // Start the live view after a short delay.
                HandlerUtil.postOnMainLooper(Runnable {
                    cameraManager?. let {
                        if (it.mode != ConnectedCameraAppMode.LIVE && it.mode != ConnectedCameraAppMode.NONE) {
                            return@Runnable
                        }
                        remoteCaptureManager?.startLive()
                    }
                }, 500)
                // Builds the picker tabs and listener. setRecModePicker returns early when the
                // tabs already exist, so repeated resumes add nothing.
                setRecModePicker()
            }
        }
    }

    /**
     * Tears the live session down unless the no-look screen is on top. It passes the disconnect
     * flag and stops an ongoing recording by firing the shutter before endLive. On disconnect it
     * also stops remote capture and look-in. It unregisters the PHASE receiver, and finally posts
     * finish.
     */
    override fun onPause() {
        Log.i(TAG, "onPause");

        // A screen that is off counts as a disconnect, so the session is stopped and the activity
        // closes.
        if(app!!.isScreenOff()){
            needDisconnect = true
        }

        if (!isRemoteShot) {
            if (!(remoteCaptureManager == null)) {
                remoteCaptureManager?.setNeedDisconnect(needDisconnect)
                // 録画中の場合は録画を終了する
                if (remoteCaptureManager?.isInRecMovie!!) {
                    remoteCaptureManager?.actionShutter()
                }
                remoteCaptureManager?.endLive()
                if (needDisconnect)
                {
                    cameraManager?.stopRemoteCapture()
                    cameraManager?.stopLookIn(false)
                    cameraManager?.clearLookInManager()
                }
            } else {
                Log.w(TAG, "mCameraManager is null");

            }
            connectionSeqenceReceiver.unregister(this);
        }
        // onPauseが走った後にActivityを閉じる
        if(needDisconnect)
        {
            // finish is posted so that it runs after onPause returns. isRemoteShot is checked
            // again at that time, so a no-look launch that happened in between keeps the activity.
            HandlerUtil.postOnMainLooper(Runnable {
                if (!isRemoteShot) {
                    finish()
                }
            })
        }
        super.onPause();
    }

    override fun onDestroy() {
        // Resets the title to the shooting label before the timer is stopped.
        stopRecTimer()

        super.onDestroy()
    }

    override fun onStop() {
        Log.i(TAG, "onStop");
        // While RemoteShotActivity covers this screen, the manager keeps running so that the
        // no-look screen can use it.
        if(!isRemoteShot){
            remoteCaptureManager?.stop();
        }
        super.onStop();
    }
    override fun onBackPressed(){
        Log.i(TAG, "onBackPressed");
        // Going back counts as leaving the camera, so the onPause that follows disconnects and
        // closes the screen.
        needDisconnect = true
        super.onBackPressed();
    }

    /**
     *
     * @param inRequestCode
     * @param inResultCode
     * @param inData
     */
    override fun onActivityResult(inRequestCode: Int, inResultCode: Int, inData: Intent?) {
        // REQUEST_CODE_NO_LOOK marks the return from RemoteShotActivity. The capture time it sends
        // back continues the title timer, and it stays 0 if the extra is missing.
        Log.v(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")")
        if (inRequestCode == REQUEST_CODE_NO_LOOK) {
            Log.i(TAG, "Return from nolook.")
            isRemoteShot = false
            fromRemoteShot = true
            if (inData != null) {
                captureTime = inData.getIntExtra("EXTRA_CAPTURE_TIME", 0)
            }
        }
        // A result code of 2 from any child screen disconnects and closes this one as well.
        if (inResultCode == 2) {
            needDisconnect = true
            finish()
        }
    }

    /**
     *
     * @param inItem
     * @return
     */
    override fun onMenuItemClick(inItem: MenuItem?): Boolean {
        // Defaults to true, so a null item reports as handled. Known ids return true after their
        // action; any other id returns false. notPressTwice is applied to the item before the
        // dispatch.
        var result = true;
        inItem?.let{
            it.notPressTwice()

            when (it.itemId) {
                R.id.before_img -> {
                    result = true
                    touchedBeforeImage()
                }
                R.id.lookin -> {
                    result = true
                    touchedLookIn()
                }
                R.id.nolook -> {
                    result = true
                    touchedNoLook()
                }
                R.id.recmenu -> {
                    result = true
                    touchedRecMenu()
                }
                R.id.shutter -> {
                    result = true
                    touchedShutter()
                }
                else -> {
                    result = false
                }
            }
        }

        return result;
    }

    /**
     * Ignores sensor events until the first forced layout has run. After that,
     * layoutViewsForCurrentOrientation returns early unless the effective orientation differs from
     * the last one laid out.
     */
    override fun onSensorChanged(event: SensorEvent) {
        super.onSensorChanged(event)

        if (!mIsLayoutFinished) {
            return
        }

        layoutViewsForCurrentOrientation(false)
    }

    /**
     * With no manager, it returns the sensor orientation as it is. While recording, while the past
     * mode blinks, or while a wait message or time-lapse dialog is visible, it returns
     * beforeOrientation, so the UI does not rotate.
     */
    private fun getAppropriateOrientation(): Orientation {
        remoteCaptureManager?.let{
            // Keep the previous orientation while recording, blinking or showing a wait message.
            if (it.isInRecMovie) {
                return beforeOrientation
            }
            if ( it.isBlinkingPast()) {
                return beforeOrientation
            }
            if (waitMessageView!!.visibility == View.VISIBLE || isTimeLapseDialog) {
                return beforeOrientation
            }
        }
        return orientationListener.orientation
    }

    /**
     * The early return compares against the effective orientation. The rotations themselves use
     * orientationListener.degree(), so a forced call lays out for the sensor orientation even
     * while it is frozen.
     */
    private fun layoutViewsForCurrentOrientation(isForced: Boolean) {
        // Check to see whether the orientation has been changed.
        if (beforeOrientation == getAppropriateOrientation() && !isForced) {
            return
        }

        val slowTitle = findViewById<TextView>(R.id.slowTitle)!!
        // Set each view to be rotated to the specified degree.
        cameraManager?. let {
            it.setFrameRotate(orientationListener.degree())
        }
        findViewById<ModeView>(R.id.modeView)!!.setRotation(orientationListener.degree())
        findViewById<ModeView>(R.id.modeViewBefore)!!.setRotation(orientationListener.degree())
        findViewById<ModeView>(R.id.modeViewAfter)!!.setRotation(orientationListener.degree())
        slowTitle.setRotation(orientationListener.degree())
        slowButton!!.setRotation(orientationListener.degree())
        prerecButton!!.setRotation(orientationListener.degree())
        countDownRotateContainer!!.setRotation(orientationListener.degree())

        // Re-inflates the menu that matches the new orientation and restores the shutter and
        // before-image states.
        setupToolBar()
        setSelfTimerRotate(orientationListener.degree())
        setGridRotate(orientationListener.degree())
        setDispViewRotate(orientationListener.degree())
        setLowerDispViewRotate(orientationListener.degree())
        setDramaticSlowDispViewRotate(orientationListener.degree())
        setRecordingMoviewImageRotate(orientationListener.degree())

        // Records the sensor orientation, not the effective one, as the one now laid out.
        beforeOrientation = orientationListener.orientation

        // Resizes the setting dialog's panel for the new orientation. In landscape, heightPercent
        // = width / (height / 0.9), so the panel's new height equals its current width. For
        // example, width 900 and height 1800 give 900 / 2000 = 0.45, and 0.45 of a 2000-pixel
        // parent is 900.
        dialog?.let {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.getDefaultDisplay()
            val size = Point()
            display.getSize(size)

            val settingLayout = it.findViewById<RelativeLayout>(R.id.settingLayout)
            val calcParam = settingLayout.width / (settingLayout.height / 0.9f)
            settingLayout.setRotation(orientationListener.degree())
            val lp = settingLayout.layoutParams as PercentRelativeLayout.LayoutParams
            val info = lp.getPercentLayoutInfo()!!
            // Clears both vertical rules before adding one, so that a rule from the previous
            // orientation does not remain on the panel.
            lp.removeRule(RelativeLayout.CENTER_VERTICAL)
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            if (orientationListener.orientation == Orientation.LANDSCAPE_LEFT) {
                info.heightPercent = calcParam
                // 方向
                lp.addRule(RelativeLayout.CENTER_VERTICAL)
            } else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT) {
                info.heightPercent = calcParam
                // 方向
                lp.addRule(RelativeLayout.CENTER_VERTICAL)
            } else  {
                info.heightPercent = 0.9f
                // 方向
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }

            settingLayout.setLayoutParams(lp)
        }

    }

    /**
     * Keeps the dialog so the layout code can find settingLayout. The forced relayout is posted to
     * the main looper rather than run inside the callback.
     */
    override fun onDialog(inDialog: Dialog) {
        this.dialog = inDialog
        HandlerUtil.postOnMainLooper(Runnable {
            layoutViewsForCurrentOrientation(true)
        })
    }

    override fun onSwipeBottom() {
        // Goes through startNoLookActivity, so the swipe does nothing while swipeForNoLookEnabled
        // is false or the no-look screen is already open.
        startNoLookActivity()
    }

    override fun onSwipeLeft() {
        // A left swipe selects the picker's "up" item and a right swipe its "down" item. The
        // resulting tab selection changes the rec mode through onTabSelected.
        picker?.selectUpItemDirect()
    }

    override fun onSwipeRight() {
        picker?.selectDownItemDirect()
    }

    private fun onLiveviewFrameAspectRatioChanged(inSrcRect: Rect, inDestRect: RectF) {
        Log.v(TAG, "onLiveviewFrameAspectRatioChanged(" + inSrcRect.width() + ", " + inSrcRect.height() + ")")
        // The manager reacts to the new aspect ratio first. Then the grid and the gray mask are
        // resized to the destination rect on the main looper.
        remoteCaptureManager?.updateUIForFrameAspectRatioChanged()
        updateGridViewSize(inSrcRect, inDestRect)
        updateGrayMaskSize(inSrcRect, inDestRect)
    }

    /**
     * touch look-in button
     */
    private fun touchedLookIn() {
        // Before leaving the live view, the grid preference and the self-timer are turned off and
        // the settings are pushed to the camera, so the look-in screen starts from a neutral
        // state.
        remoteCaptureManager?.setFinishedStillOrMovie(false)
        CamPreferences.GRID.set(Grid.OFF)
        remoteCaptureManager!!.actionSelfTimer(SelfTimer.OFF)
        remoteCaptureManager!!.actionReflectRemoteCaptureSetting()

        // サムネイル削除のイベントを送附する
        remoteCaptureManager?.onNotifyDeleteRecentImage()
        // フラグを入れ替える
        isMultiView = true

        // isMultiView is true, so the reconnection opens LookInActivity and closes this screen.
        changeAppModeAfterEndLive()
    }

    /**
     * touch before-image button ( = menu )
     */
    private fun touchedBeforeImage() {
        // フラグを入れ替える
        isMultiView = false

        // With isMultiView false, the WEB-mode broadcast after reconnection opens the single-view
        // screen, and this activity stays underneath.
        changeAppModeAfterEndLive()
    }

    /**
     * touch self-timer button
     */
    private fun touchedSelfTimer() {
        // Toggles between ON_10SEC and OFF only. The background changes at once; a later SELFTIMER
        // update from the manager sets the same drawable again.
        if (!remoteCaptureManager!!.isSelfTimer) {
            remoteCaptureManager!!.actionSelfTimer(SelfTimer.ON_10SEC)
            selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn)
        } else {
            remoteCaptureManager!!.actionSelfTimer(SelfTimer.OFF)
            selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn_off)
        }
    }

    /**
     * touch countdoown-cancel button
     */
    private fun touchedCountDownCancel() {
        // Clearing isCountdownProgress makes updateCountdown follow the manager's visibility and
        // number again, so the overlay hides when the camera reports 0.
        remoteCaptureManager!!.cancelCountdown()
        isCountdownProgress = false
    }

    /**
     * touch nolook button
     */
    private fun touchedNoLook() {
        startNoLookActivity();
    }

    private fun touchedRecMenu() {
        Log.d(TAG, "touchedRecMenu");

        // A fresh fragment is built on each tap. The past-cont mode gets its own settings fragment
        // subclass, and every other mode gets the general one.
        remoteCaptureSettingFragment = when (remoteCaptureManager!!.recMode) {
            RecMode.PAST_CONT -> {
                RemoteCapturePastSettingFragment()
            }
            else -> {
                RemoteCaptureSettingFragment()
            }
        }

        // The managers and the current orientation are handed in before show, so the fragment can
        // act on the camera and lay itself out for the orientation.
        remoteCaptureSettingFragment.cameraManager = cameraManager
        remoteCaptureSettingFragment.remoteCaptureManager = remoteCaptureManager
        remoteCaptureSettingFragment.orientation = orientationListener.orientation
        remoteCaptureSettingFragment.show(supportFragmentManager, "remotecapture")
    }

    private fun touchedDisp() {
        Log.d(TAG, "touchedDisp")

        // マニュアル設定情報表示 ON OFF
        dispManager?.toggleDispVisibility()
    }

    private fun touchedGridButton() {
        // Flips the grid preference between ON and OFF. A value that is neither leaves it
        // unchanged, but the settings are still pushed. The grid view's own visibility arrives
        // later through the GRID UI update.
        if (CamPreferences.GRID.get() == Grid.ON) {
            CamPreferences.GRID.set(Grid.OFF)
            CamPreferences.MOVIE_QUALITY.get().intValue()
            gridButton!!.setBackgroundResource(R.drawable.grid_button_off)
        } else if (CamPreferences.GRID.get() == Grid.OFF) {
            CamPreferences.GRID.set(Grid.ON)
            gridButton!!.setBackgroundResource(R.drawable.grid_button)
        }
        // Sends the changed preference to the camera; the camera's reply drives updateGridView.
        remoteCaptureManager!!.actionReflectRemoteCaptureSetting()
    }

    /**
     * end liveview.
     */
    private fun changeAppModeAfterEndLive() {
        // After endLive the camera is switched to the web server mode. The receiver is registered
        // only then, and the reconnection that follows arrives as a "PHASE" broadcast.
        cameraManager?.endLive(object : CameraManager.CompletionHandler {
            // Continues only on an OK response with a JSON body. Any other result ends the chain,
            // and the screen stays in its current state.
            override fun onCompletion(inManager: CameraManager, inResp: HttpURLConnectionResponse?, inRes: JSONObject?, inError: Exception?) {
                if (HttpURLConnectionResponse.isOK(inResp) && inRes != null) {
                    inManager.changeAppMode(AppMode.WEBSERVER, object : CameraManager.CompletionHandler {
                        override fun onCompletion(inManager: CameraManager, inResp: HttpURLConnectionResponse?, inRes: JSONObject?, inError: Exception?) {
                            // Precedence groups this as (OK and a body) or Forbidden, so a
                            // Forbidden response still goes on to reconnect.
                            if (HttpURLConnectionResponse.isOK(inResp) && inRes != null || HttpURLConnectionResponse.isForbidden(inResp)) {
                                // The receiver is registered before startConnect, so the PHASE
                                // broadcasts of that connection are not missed.
                                connectionSeqenceReceiver.register(this@RemoteCaptureActivity)
                                inManager.startConnect(AppMode.NONE)
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Handles a message of the connection sequence.
     *
     * @param inMessage
     */
    internal fun onReceiveConnectionSeqenceMessage(inMessage: Int, inIntent: Intent) {
        // アプリチェンジの場合
        if (inMessage == 6) {
            // The MODE extra must be present. A null would make the non-null cast throw. Only WEB
            // leads to a new screen; other modes are logged.
            val mode = inIntent.getSerializableExtra("MODE") as ConnectedCameraAppMode
            // Mode毎に動作を分ける
            when (mode) {
                // Web API Mode
                ConnectedCameraAppMode.WEB -> if (isMultiView) {
                    // The multi-view path replaces this screen. The single-view path keeps it, to
                    // receive a result under REQUEST_CODE_SINGLE_VIEW.
                    startMultiViewActivity()
                    finish()
                } else {
                    startSingleViewActivity()
                }

                else -> {
                    Log.w(TAG, "Illegal mode \"" + mode.string + "\" in changing to multi-view activity")
                }
            }
        }
    }

    private fun startMultiViewActivity() {
        // Clearing needDisconnect keeps the onPause that follows from stopping remote capture or
        // look-in, so the next screen keeps the connection.
        needDisconnect = false

        val intent = Intent(this, LookInActivity::class.java)
        // The address goes as a Parcelable extra. It is null when cameraManager is null.
        intent.putExtra("ADDRESS", cameraManager?.cameraAddressInfo as Parcelable?)
        startActivity(intent)
    }

    private fun startSingleViewActivity() {
        needDisconnect = false
        // Launched for a result with REQUEST_CODE_SINGLE_VIEW. A result code of 2 from that screen
        // makes onActivityResult close this activity.
        showSingleViewActivity(this, 0, 1, cameraManager!!.cameraAddressInfo, true, REQUEST_CODE_SINGLE_VIEW)
    }

    /**
     * starting no-look activity
     */
    private fun startNoLookActivity() {
        Log.d(TAG, "touchedNoLook")
        // Nothing happens while the no-look item is disabled. The isRemoteShot check stops a
        // second launch, for example a swipe right after a menu tap.
        if (swipeForNoLookEnabled) {
            if (isRemoteShot) {
                Log.d(TAG, "NoLook already started.")
                return
            }
            // Set before the launch so that the onPause and onStop that follow skip the teardown.
            isRemoteShot = true
            val remoteShotActivityIntent = Intent(this, RemoteShotActivity::class.java)
            remoteShotActivityIntent.putExtra("ADDRESS", cameraManager!!.getCameraAddressInfo() as Parcelable?)
            remoteShotActivityIntent.putExtra("FIRST", true)
            remoteShotActivityIntent.putExtra("REMOTE_SHOT", true)
            // Hands over the slow counts and the current capture time. onActivityResult reads the
            // capture time back, so the title timer continues.
            remoteShotActivityIntent.putExtra("EXTRA_NORMAL_SLOW_COUNT", normalSlowCount)
            remoteShotActivityIntent.putExtra("EXTRA_NOLOOK_SLOW_COUNT", nolookSlowCount)
            remoteShotActivityIntent.putExtra("EXTRA_CAPTURE_TIME", captureTime)
            startActivityForResult(remoteShotActivityIntent, REQUEST_CODE_NO_LOOK)
            overridePendingTransition(R.anim.in_down, R.anim.out_down)
        }
    }

    private fun setupTitlebar() {
        // The navigation icon closes the screen with a disconnect only while isNavigationEnabled
        // is true. updateAppTopButton sets it to false during recording and past blinking.
        titlebar?.setNavigationOnClickListener {
            Log.d(TAG, "navigation icon was touched")
            if (titlebar!!.isNavigationEnabled) {
                needDisconnect = true
                finish()
            }
        }

        titlebar?.setOnMenuItemClickListener() { item ->
            when (item!!.getItemId()) {
                R.id.disp -> {
                    touchedDisp()
                    true
                }
                else -> false
            }
        }
        // Kept so that updateDispButton can show or hide the item without looking it up again.
        dispButton = titlebar?.getMenu()?.findItem(R.id.disp);
    }

    private fun setupToolBar(){
        // On the first call the menu is empty, so the defaults apply: shutter enabled,
        // before-image disabled. On later calls the states are read from the old action views
        // before they are destroyed.
        var isBeforeImageFlgEnable = false;
        var isShutterFlgEnable = true;

        if(actionMenuView!!.menu!!.size() > 0) {
            val shutterIcon: ImageView = findViewById(R.id.shutterIcon)
            val beforeImageIcon: ImageView = findViewById(R.id.beforeImageIcon)

            isShutterFlgEnable = shutterIcon.isEnabled
            isBeforeImageFlgEnable = beforeImageIcon.isEnabled
        }

        // Clearing drops the old action views; their enabled state was captured just above.
        actionMenuView?.menu?.clear();

        if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT) {
            val inflater: MenuInflater = getMenuInflater()
            inflater.inflate(R.menu.menu_remote_left, actionMenuView?.menu)
        }
        else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT) {
            val inflater: MenuInflater = getMenuInflater()
            inflater.inflate(R.menu.menu_remote_right, actionMenuView?.menu)
        }else{
            val inflater: MenuInflater = getMenuInflater()
            inflater.inflate(R.menu.menu_remote, actionMenuView?.menu)
        }

        actionMenuView?.setOnMenuItemClickListener(this)

        val shutterItem = actionMenuView?.menu?.findItem(R.id.shutter)

        val beforeImageItem = actionMenuView?.menu?.findItem(R.id.before_img)

        // Landscape uses its own shutter action layout.
        val shutterLayout = if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT || orientationListener.orientation == Orientation.LANDSCAPE_RIGHT){R.layout.item_shutter_icon_landscape}else{R.layout.item_shutter_icon}

        // On API 26 and above the framework call is used directly; older versions go through
        // MenuItemCompat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            shutterItem?.setActionView(shutterLayout)
            beforeImageItem?.setActionView(R.layout.item_before_image_icon);
        }else {
            MenuItemCompat.setActionView(shutterItem, shutterLayout)
            MenuItemCompat.setActionView(beforeImageItem, R.layout.item_before_image_icon);
        }

        val shutterButton: View = findViewById(R.id.shutterIcon)
        val beforImageButton: ImageView = findViewById(R.id.beforeImageIcon)
        // notPressTwice is applied first. Look-in is disabled before the shot so that the screen
        // cannot be left mid-capture. With the self-timer on, no movie recording and a mode other
        // than time-lapse, a local countdown starts at 10, matching ON_10SEC.
        shutterButton.setOnClickListener{view->
            view?.notPressTwice()

            val menu = actionMenuView?.menu
            if (menu != null) {
                val lookInItem = menu.findItem(R.id.lookin)
                lookInItem?.isEnabled = false
            }

            if (remoteCaptureManager!!.isSelfTimer && !remoteCaptureManager!!.isInRecMovie) {
                if (remoteCaptureManager!!.recMode != RecMode.TIME_LAPSE) {
                    isCountdownProgress = true
                    updateCountdown(true, 10)
                }
            }

            touchedShutter()
        }
        beforImageButton.setOnClickListener{view->
            view?.notPressTwice()

            touchedBeforeImage()
        }

        // The thumbnail bitmaps have the rotation baked in, so they are rebuilt for the new
        // orientation whenever a thumbnail exists.
        val dr = remoteCaptureManager?.getLatestThumbnailDrawable();
        if(dr != null){
            updateBeforeImgButton(remoteCaptureManager!!.getLatestThumbnailDrawable(), beforImageButton);
        }

        // Restores the states captured before the re-inflation.
        shutterButton.isEnabled = isShutterFlgEnable
        beforImageButton.isEnabled = isBeforeImageFlgEnable

        // Puts the last known shutter icon on the new action view, since the re-inflated layout
        // starts with its default image.
        applyCurrenShutterResource();
    }

    // ズームボタンの設定
    private fun setupZoomButton() {

        // Both buttons start visible, and updateZoom later hides or shows them. Touch rather than
        // click listeners let a zoom run for as long as the button is held.
        val zoomLayout = findViewById<LinearLayout>(R.id.zoomButtonArea)!!
        mZoomWButton = zoomLayout.findViewById<ImageButton>(R.id.zoomWButton)!!
        mZoomTButton = zoomLayout.findViewById<ImageButton>(R.id.zoomTButton)!!
        mZoomWButton?.setVisibility(View.VISIBLE)
        mZoomTButton?.setVisibility(View.VISIBLE)
        mZoomWButton?.setOnTouchListener(ZoomButtonOnTouchListener(ZoomSpeed.SLOWWIDE))
        mZoomTButton?.setOnTouchListener(ZoomButtonOnTouchListener(ZoomSpeed.SLOWTELE))
    }

    override fun stopRecTimer() {
        // The title goes back to the shooting label whenever the timer stops, including from
        // onDestroy and from updateShutter.
        titlebar!!.setTitle(R.string.shooting_with_the_app)
        super.stopRecTimer()
    }

    override fun recTimerAction() {
        super.recTimerAction()
        // The title update is posted to the main looper so that it runs on the UI thread, whatever
        // thread invoked this.
        HandlerUtil.postOnMainLooper(Runnable {
            titlebar!!.setTitle(captureTime.toHourMinSecFormat())
        }, 0)
    }

    /**
     * event for camera-parameter changed
     *
     * @param uiType
     * @param visibility
     * @param enabled
     * @param strValue
     * @param intValue
     */
    override fun updateEachUI( uiType: RemoteCaptureUIController.UIType,  visibility: Boolean,  enabled: Boolean,  strValue: String?,  intValue: Int) {
        // Routes each UI type to its updater. The grouped types are accepted and ignored, and
        // unlisted ones are logged.
        when (uiType) {
            RemoteCaptureUIController.UIType.SELFTIMER -> updateSelfTimer(visibility, enabled, strValue, intValue)
            RemoteCaptureUIController.UIType.FLASH,
            RemoteCaptureUIController.UIType.WIDE_MODE,
            RemoteCaptureUIController.UIType.INTERVAL_MODE,
            RemoteCaptureUIController.UIType.STILL_MOVIE_MODE,
            RemoteCaptureUIController.UIType.MOTION_SHUTTER,
            RemoteCaptureUIController.UIType.BATTERY_LEVEL,
            RemoteCaptureUIController.UIType.LINE_GUIDE,
            RemoteCaptureUIController.UIType.HUMAN_FORM_GUIDE,
            RemoteCaptureUIController.UIType.THROUGH,
            RemoteCaptureUIController.UIType.LONG_LEGS,
            RemoteCaptureUIController.UIType.HOME_AS_UP,
            RemoteCaptureUIController.UIType.FULL_SCREEN,
            RemoteCaptureUIController.UIType.ANALYZER_OR_ALBUM,
            RemoteCaptureUIController.UIType.ONE_SHOT,
            RemoteCaptureUIController.UIType.REAL_TIME,
            RemoteCaptureUIController.UIType.CALIBRATION,
            RemoteCaptureUIController.UIType.DISP_INFO-> {}
            RemoteCaptureUIController.UIType.REC_MODE -> updateRecMode(visibility, enabled, strValue, intValue)
            RemoteCaptureUIController.UIType.ZOOM -> updateZoom(visibility, enabled)

            RemoteCaptureUIController.UIType.PAST -> updatePast(visibility, enabled, strValue, intValue)
            RemoteCaptureUIController.UIType.RECENT -> updateRecent(visibility, enabled, strValue, intValue)
            RemoteCaptureUIController.UIType.SHUTTER -> updateShutter(visibility, enabled, strValue, intValue)
            RemoteCaptureUIController.UIType.WAIT_MESSAGE -> updateWaitMessage(visibility, enabled, strValue)
            RemoteCaptureUIController.UIType.COUNTDOWN -> updateCountdown(visibility, intValue)
            RemoteCaptureUIController.UIType.POSSIBLE_SHOTS -> updatePossibleShots(visibility, enabled, intValue);
            RemoteCaptureUIController.UIType.POSSIBLE_REC_TIME -> updatePossibleRecTime(visibility, enabled, intValue);
            RemoteCaptureUIController.UIType.GRID -> updateGridView(visibility)
            RemoteCaptureUIController.UIType.THROUGH_MASK -> updateThroughMask(visibility, enabled, intValue)
            RemoteCaptureUIController.UIType.SLOW -> updateSlowButton(visibility, enabled, strValue, intValue)
            RemoteCaptureUIController.UIType.SETTING -> updateSettingButton(visibility, enabled)
            RemoteCaptureUIController.UIType.LOOKIN -> updateLookInButton(visibility, enabled)
            RemoteCaptureUIController.UIType.MODE_CHANGE -> updateNoLookInButton(visibility, enabled)
            else -> {
                Log.w(TAG, "Unknown UI-type:" + uiType)
            }
        }

        // Runs after every update, whatever the type. This refreshes the settings icons, and
        // recModeDispInfo also writes the manager's state to the preferences.
        dispManager?.recModeDispInfo();
    }

    private fun updateSelfTimer(visibility: Boolean, enabled: Boolean, strValue: String?, intValue: Int) {
        // Only the OFF and ON_10SEC values change the background; other values leave it as it is.
        // Visibility and enabled are applied in every case.
        if (intValue == SelfTimer.OFF.jsonValue()) {
            selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn_off)
        }else if(intValue == SelfTimer.ON_10SEC.jsonValue()) {
            selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn)
        }
        updateView(selfTimerButton, visibility, enabled)
    }

    private fun updateRecMode(visibility: Boolean, enabled: Boolean, strValue: String?, intValue: Int) {
        // The picker's enabled state follows the update only when it differs, so selectEnable is
        // not called again needlessly.
        if (picker!!.isEnabled != enabled) {
            picker!!.selectEnable(enabled)
        }
        // After a return from no-look, each REC_MODE update resyncs the picker. Otherwise only the
        // first enabled update forces a selection, and later ones leave the picker to the user.
        if(fromRemoteShot){
            setRecMode()
        }else {
            if (isFirstupdateRecMode && enabled) {
                setRecMode(true)
                isFirstupdateRecMode = false
            }
        }
    }

    private fun updateZoom(visibility: Boolean, enabled: Boolean) {
        // Zoom buttons and the remaining-shot count share the same flag, and hidden means GONE.
        // The enabled argument is not used here.
        mZoomTButton?.setVisibility(if (visibility) View.VISIBLE else View.GONE)
        mZoomWButton?.setVisibility(if (visibility) View.VISIBLE else View.GONE)
        possibleShots?.setVisibility(if(visibility == false){View.GONE}else{View.VISIBLE})
    }

    private fun updateRecent(visibility: Boolean, enabled: Boolean, strValue: String?, intValue: Int) {
        // Skipped while pendingRecModeChanges is nonzero.
        if(pendingRecModeChanges != 0){return}
        val beforImageButton = findViewById<ImageView>(R.id.beforeImageIcon)
        beforImageButton?.let{
            updateView(it, visibility, enabled)

            // With a thumbnail, it builds the framed state images. Without one, it shows the plain
            // before-image icon for the effective orientation.
            if(visibility){
                val dr = remoteCaptureManager?.getLatestThumbnailDrawable();
                if(dr != null){
                    updateBeforeImgButton(dr, it);
                }
                // サムネイルがない場合
                else{
                    if(getAppropriateOrientation() == Orientation.LANDSCAPE_LEFT) {
                        it.setImageResource(R.drawable.before_img_left_button);
                    }else if (getAppropriateOrientation() == Orientation.LANDSCAPE_RIGHT) {
                        it.setImageResource(R.drawable.before_img_right_button);
                    }else{
                        it.setImageResource(R.drawable.before_img_button);
                    }
                }
            }
        }
    }

    /**
     * Builds a three-state button image from the thumbnail. The thumbnail is centre-cropped to the
     * mask's aspect ratio, clipped by the mask, covered with a frame and rotated. For example, a
     * 100x80 mask (ratio 1.25) and a 400x200 thumbnail give mTransX = (200 * 1.25 - 400) / 2 * (80
     * / 200) = -30. The destination (-30, 0, 130, 80) is 160x80, which keeps 2:1 and crops 30
     * pixels on each side.
     */
    private fun updateBeforeImgButton(drawable: BitmapDrawable, toMenuItem:ImageView) {
        /**
         * マスクを適用させる共通関数
         */
        val drawMask = fun (paint:Paint, canvas:Canvas, mask:Bitmap){
            // DST_IN keeps the pixels already drawn only where the mask is opaque, scaled by the
            // mask's alpha. The xfermode is reset afterwards so that the frame drawn next
            // composites normally.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas.drawBitmap(mask, 0f, 0f, paint)
            paint.xfermode = null
        }

        /**
         * 回転させる共通関数
         * @param BitmapDrawable drawable
         * @param Paint paint
         * @param Float rotate 回転角
         * @return BitmapDrawable 回転後
         */
        val rotateImageFunc = fun (drawable:BitmapDrawable, paint:Paint, rotate:Float):BitmapDrawable{
            // Draws on a square whose side is the longer edge and rotates it about the centre, so
            // a quarter turn fits. For example, a 120x90 bitmap goes onto a 120x120 canvas at (0,
            // 15).
            var width = drawable.getBitmap().getWidth();
            val height = drawable.getBitmap().getHeight();
            if(width < height){
                width = height;
            }
            var rotateBitmap = Bitmap.createBitmap(width,width,Bitmap.Config.ARGB_8888);
            var canvas = Canvas(rotateBitmap);
            canvas.rotate(rotate,(width / 2.0f),(width / 2.0f));
            canvas.drawBitmap(drawable.getBitmap(), (width - drawable.getBitmap().getWidth()) / 2f, (width - drawable.getBitmap().getHeight()) / 2f, paint);
            return BitmapDrawable(this.resources,rotateBitmap);
        }

        // 共通の縁ボタン
        val commonBg = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_btn);
        // 通常時
        val normalBg = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_btn_nop);
        // 押下時
        val rolloverBg = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_btn_rollover);

        // マスク画像(比率算出に利用)
        val maskBg = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail_btn_mask);

        // One paint serves every draw; drawMask clears its xfermode after each use.
        val mPaint = Paint(Paint.ANTI_ALIAS_FLAG);

        // 画像の座標計算
        var mTransX:Double
        var mTransY:Double

        // マスク画像の縦横比
        val maxSizeRate: Double = maskBg.getWidth().toDouble() / maskBg.getHeight().toDouble();
        // 画像の縦横比
        val previewSizeRate: Double = drawable.getBitmap().getWidth().toDouble() / drawable.getBitmap().getHeight().toDouble();

        // Wider than the mask: shift horizontally so the image is centered.
        if (previewSizeRate > maxSizeRate) {
            mTransX = (drawable.getBitmap().getHeight() * maxSizeRate - drawable.getBitmap().getWidth()) / 2 * (maskBg.getHeight().toDouble() / drawable.getBitmap().getHeight().toDouble());
            mTransY = 0.0
        }
        // Taller than the mask: shift vertically so the image is centered.
        else {
            // The taller case works in the same way on the other axis. A 200x400 thumbnail with
            // the 100x80 mask gives mTransY = (200 / 1.25 - 400) / 2 * (100 / 200) = -60, a
            // 100x200 destination.
            mTransY = (drawable.getBitmap().getWidth() / maxSizeRate - drawable.getBitmap().getHeight()) / 2 * (maskBg.getWidth().toDouble() / drawable.getBitmap().getWidth().toDouble());
            mTransX = 0.0
        }

        var mOrigDst: RectF = RectF(mTransX.toFloat(), mTransY.toFloat(), maskBg.width - mTransX.toFloat(), maskBg.height - mTransY.toFloat());

        // Enabled image: the masked thumbnail under the common frame.
        var _commonBg:Bitmap = Bitmap.createBitmap(maskBg.getWidth(), maskBg.getHeight(), Bitmap.Config.ARGB_8888);
        var _canvas:Canvas = Canvas(_commonBg);
        _canvas.drawBitmap(drawable.getBitmap(), null, mOrigDst, mPaint)
        // 背景にマスク効かせる
        drawMask(mPaint, _canvas, maskBg);

        _canvas.drawBitmap(commonBg, 0f, 0f, mPaint);
        // 回転対応
        val normalBitmapDrawable = rotateImageFunc(BitmapDrawable(this.resources, _commonBg), mPaint, orientationListener.degree());

        // 無効時の背景
        var _normalBg: Bitmap = Bitmap.createBitmap(maskBg.getWidth(), maskBg.getHeight(), Bitmap.Config.ARGB_8888);
        _canvas = Canvas(_normalBg);
        _canvas.drawBitmap(drawable.getBitmap(), null, mOrigDst, mPaint);
        //黒半透明にする
        _canvas.drawColor(Color.argb(128,0,0,0))
        // 背景にマスクを適用させる
        drawMask(mPaint, _canvas, maskBg);

        _canvas.drawBitmap(normalBg, 0f, 0f, mPaint);
        // 回転対応
        val disableBitmapDraable = rotateImageFunc(BitmapDrawable(this.resources, _normalBg), mPaint, orientationListener.degree());

        // 押下時の背景
        var _rolloverBg: Bitmap = Bitmap.createBitmap(maskBg.getWidth(), maskBg.getHeight(), Bitmap.Config.ARGB_8888);
        _canvas = Canvas(_rolloverBg);
        _canvas.drawBitmap(drawable.getBitmap(), null, mOrigDst, mPaint);
        // 背景にマスクを適用させる
        drawMask(mPaint, _canvas, maskBg);

        _canvas.drawBitmap(rolloverBg, 0f, 0f, mPaint);
        // 回転対応
        val pressedBitmapDraable = rotateImageFunc(BitmapDrawable(this.resources, _rolloverBg), mPaint, orientationListener.degree());


        // StateListDrawable picks the first entry that matches. Disabled comes first, so a
        // disabled button shows dimmed even while pressed. Pressed comes before enabled, so a
        // press on an enabled button shows the rollover.
        val stateDrawable: StateListDrawable  = StateListDrawable();

        stateDrawable.addState(
            intArrayOf(-android.R.attr.state_enabled ),
            disableBitmapDraable);

        stateDrawable.addState(
            intArrayOf(android.R.attr.state_pressed ),
            pressedBitmapDraable);

        stateDrawable.addState(
            intArrayOf(android.R.attr.state_enabled ),
            normalBitmapDrawable);


        toMenuItem.setImageDrawable(stateDrawable);
    }

    /**
     * Chooses the shutter drawable from intValue and the effective orientation. 0 gives the still
     * shutter, or the movie icon in time-lapse; 1 gives the movie icon; 2 gives the blinking
     * in-rec animation; 3 gives the hs icon; 4 gives the past icon. Any other value gives the
     * plain shutter.
     */
    private fun updateShutter(visibility: Boolean, enabled: Boolean, strValue: String?, intValue: Int) {
        // While pendingRecModeChanges is nonzero, shutter, recent, past, setting, look-in and no-look
        // updates are all dropped.
        if(pendingRecModeChanges != 0){return}

        // Refreshes the grid button, the title navigation and the disp item. All three go off
        // while a movie records or the past mode blinks.
        val renewActionBar = fun (){
            updateGridButton()
            updateAppTopButton()
            updateDispButton()
        }

        // The effective orientation is used, so the icon keeps its direction while rotation is
        // frozen.
        val orientation = getAppropriateOrientation();
        val shutterButton: ImageView? = findViewById<ImageView>(R.id.shutterIcon)
        val photoThrough = when (orientation){
            Orientation.LANDSCAPE_LEFT -> {
                when (intValue) {
                    0 -> {
                        if (remoteCaptureManager!!.recMode == RecMode.TIME_LAPSE) R.drawable.movie_left_button_1 else R.drawable.shutter_left_button
                    }
                    1 -> {
                        R.drawable.movie_left_button_1
                    }
                    2 -> {
                        R.drawable.shutter_in_rec_left_button
                    }

                    3 -> {
                        R.drawable.shutter_hs_left_button
                    }
                    4 -> {
                        R.drawable.shutter_past_left_button
                    }
                    else -> {
                        R.drawable.shutter_left_button
                    }
                }
            }
            Orientation.LANDSCAPE_RIGHT -> {
                when (intValue) {
                    0 -> {
                        if (remoteCaptureManager!!.recMode == RecMode.TIME_LAPSE) R.drawable.movie_right_button_1 else R.drawable.shutter_right_button
                    }
                    1 -> {
                        R.drawable.movie_right_button_1
                    }
                    2 -> {
                        R.drawable.shutter_in_rec_right_button
                    }

                    3 -> {
                        R.drawable.shutter_hs_right_button
                    }
                    4 -> {
                        R.drawable.shutter_past_right_button
                    }
                    else -> {
                        R.drawable.shutter_right_button
                    }
                }
            }
            else -> {
                when (intValue) {
                    0 -> {
                        if (remoteCaptureManager!!.recMode == RecMode.TIME_LAPSE) R.drawable.movie_button_1 else R.drawable.shutter_button
                    }
                    1 -> {
                        R.drawable.movie_button_1
                    }
                    2 -> {
                        R.drawable.shutter_in_rec_button
                    }

                    3 -> {
                        R.drawable.shutter_hs_button
                    }
                    4 -> {
                        R.drawable.shutter_past_button
                    }
                    else -> {
                        R.drawable.shutter_button
                    }
                }
            }
        }

        // アイコンが変わった場合のみ更新する
        if (mCurShutterResourceID != photoThrough) {
            shutterButton?.setImageResource(photoThrough)

            // 点滅中の場合（各点滅モード）
            if ( intValue == 2) {
                (shutterButton?.drawable as AnimationDrawable).start()
                startRecTimer()
            }
            else
            {
                stopRecTimer()
            }
        }
        // Stored after the comparison, so the next update compares against the icon shown now.
        mCurShutterResourceID = photoThrough;

        updateView(shutterButton, visibility, enabled)

        renewActionBar()
    }

    private fun applyCurrenShutterResource(){
        val shutterButton = findViewById<ImageView>(R.id.shutterIcon)
        shutterButton?.setImageResource(mCurShutterResourceID);
    }

    private fun updateGridButton(){
        // Enabled is always passed as true; only the visibility depends on the recording and
        // blinking state.
        val visible:Boolean = (remoteCaptureManager!!.isBlinkingPast() == false) && (remoteCaptureManager!!.isInRecMovie == false);

        updateView(gridButton, visible, true);
    }

    private fun updateAppTopButton(){
        // Navigation is disabled under the same conditions that hide the grid button, so the title
        // bar's icon cannot leave mid-capture.
        titlebar?.isNavigationEnabled = (remoteCaptureManager!!.isBlinkingPast() == false) && (remoteCaptureManager!!.isInRecMovie == false)
    }

    private fun updateDispButton(){
        dispButton?.setVisible((remoteCaptureManager!!.isBlinkingPast() == false) && (remoteCaptureManager!!.isInRecMovie == false));
    }

    /**
     * There are two modes. Without a local countdown, the number and its visibility follow the
     * manager, and any value above 0 shows the overlay and cancel button while 0 or below hides
     * them. After a shutter tap sets isCountdownProgress, the overlay stays shown and non-positive
     * values keep the last number. At 1 the flag clears, so a following 0 hides it. Sequence: 10
     * from the tap, then 9 to 1 from the camera, then 0 hides it.
     */
    private fun updateCountdown(visibility: Boolean, intValue: Int) {
        Log.d(TAG, "visibility = " + visibility + ", intValue = " + intValue)

        val showCountDownViews = {
            countDownCancelButton?.setVisibility(View.VISIBLE)

            countDownView?.let {
                // The analytics screen is sent only when the overlay goes from GONE to shown, not
                // on each tick.
                val isInvisible = (it.getVisibility() == View.GONE)

                it.setVisibility(View.VISIBLE)

                if (isInvisible) {
                    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01_4)
                }
            }
        }

        val hideCountDownViews = {
            countDownCancelButton?.setVisibility(View.GONE)
            countDownView?.setVisibility(View.GONE)
        }

        if (!isCountdownProgress) {
            countDown?.let {
                it.setVisibility(if (visibility) View.VISIBLE else View.INVISIBLE)
                it.text = intValue.toString()
            }

            if (intValue > 0) {
                showCountDownViews()
            } else {
                hideCountDownViews()
            }
        } else {
            countDown?.let {
                it.setVisibility(View.VISIBLE)

                if (intValue > 0) {
                    it.text = intValue.toString()
                }
            }
            showCountDownViews()
            if (intValue == 1) {
                isCountdownProgress = false
            }
        }
    }

    private fun updatePossibleShots(visibility: Boolean, enabled: Boolean, intValue: Int) {
        underStatusBar?.updatePossibleShots(intValue, visibility, possibleShots!!)
    }

    /**
     * Caps the displayed time. Premium auto pro with an FHD movie is limited to 1740 s, so 2000 s
     * shows as 1740. Time-lapse is limited to 359999 s, so 400000 s shows as 359999.
     */
    private fun updatePossibleRecTime(visibility: Boolean, enabled: Boolean, intValue: Int) {
        // プレミアムオートの動画がFHDの場合は29分を上限にする
        var value : Int = intValue
        if (remoteCaptureManager!!.recMode == RecMode.PREMIUM_AUTO_PRO &&
            remoteCaptureManager!!.isMovieSelected &&
            CamPreferences.MOVIE_QUALITY.get() == MovieQuality.FHD
        ) { // 29分
            value = if (value > 60 * 29) 60 * 29 else value
        }

        if (remoteCaptureManager!!.recMode == RecMode.TIME_LAPSE) {
            value = if (value > 100 * 60 * 60 - 1) 100 * 60 * 60 - 1 else value //100時間未満
        }

        underStatusBar?.updatePossibleRecTime(value, visibility, possibleRecTime!!)
    }

    private fun updateGridView(isVisible: Boolean) {
        // Hidden means GONE.
        gridView!!.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun updateThroughMask(isVisible: Boolean, enabled: Boolean, intValue: Int) {
        // The mask size is recomputed from the movie quality and vibration-reduction preferences,
        // plus whether the mode is time-lapse, each time its visibility is reported.
        grayMask!!.setVisible(isVisible)

        // マスクサイズを更新する
        val isTimeLapse = (remoteCaptureManager!!.recMode == RecMode.TIME_LAPSE)
        grayMask!!.updateMaskSize(CamPreferences.MOVIE_QUALITY.get(), CamPreferences.VIBRATION_REDUCTION.get(), isTimeLapse)
    }

    private fun updatePast(visibility: Boolean, enabled: Boolean, strValue: String?, intValue: Int) {
        if(pendingRecModeChanges != 0){return}

        // Looks the button up by id instead of using the field. Value 0 shows the idle icon, 1
        // shows the blinking in-rec animation, and other values leave the image as it is.
        val prerecButton = findViewById<ImageButton>(R.id.prerecButton)!!
        when (intValue) {
            0 -> prerecButton.setImageResource(R.drawable.prerec_button)
            1 -> {
                prerecButton.setImageResource(R.drawable.shutter_in_rec_button)
                (prerecButton.getDrawable() as AnimationDrawable).start()
            }
        }

        updateView(prerecButton, visibility, enabled)
    }

    private fun updateSlowButton(visibility: Boolean, enabled: Boolean, strValue: String?, intValue: Int) {
        val normalSlowButton = findViewById<ImageButton>(R.id.slowButton)!!
        // Values that DramaticSlowTiming does not recognise fall back to BEFORE. The slow title
        // follows the button's visibility and enabled state.
        val timing = DramaticSlowTiming.fromInt(intValue) ?: DramaticSlowTiming.BEFORE
        when (timing) {
            DramaticSlowTiming.BEFORE -> normalSlowButton.setImageResource(R.drawable.ds_after_button)
            DramaticSlowTiming.NOW -> normalSlowButton.setImageResource(R.drawable.ds_center_button)
            DramaticSlowTiming.AFTER -> normalSlowButton.setImageResource(R.drawable.ds_before_button)
        }
        updateView(normalSlowButton, visibility, enabled)

        val slowTitle = findViewById<TextView>(R.id.slowTitle)!!
        updateView(slowTitle, visibility, enabled)
    }

    private fun updateSettingButton(visibility: Boolean, enabled: Boolean) {
        if(pendingRecModeChanges != 0){return}

        // Skipped while pendingRecModeChanges is nonzero. The item is looked up again because the
        // menu is rebuilt on rotation.
        val menu = actionMenuView?.menu
        val recMenuButton = menu?.findItem(R.id.recmenu)
        recMenuButton?. let {
            it.setEnabled(enabled)
            updateMenuItem(it, visibility, enabled)
        }
    }

    private fun updateLookInButton(visibility: Boolean, enabled:Boolean) {
        if(pendingRecModeChanges != 0){return}
        val menu = actionMenuView?.menu 
        val lookInButton = menu?.findItem(R.id.lookin)
        lookInButton?. let {
            it.setEnabled(enabled)
            updateMenuItem(it, visibility, enabled)
        }
    }

    private fun updateNoLookInButton(visibility: Boolean, enabled: Boolean) {
        if(pendingRecModeChanges != 0){return}
        val menu = actionMenuView?.menu
        val noLookButton = menu?.findItem(R.id.nolook)
        noLookButton?. let {
            it.setEnabled(enabled)
            // Keeps the swipe-down gesture in step with the no-look item's enabled state.
            swipeForNoLookEnabled = enabled
            updateMenuItem(it, visibility, enabled)
        }
    }

    /**
     * common method for updating UI.
     * @param component
     * @param visibility
     * @param enabled
     */
    internal fun updateView( component: View?
                             ,visibility: Boolean
                             ,enabled: Boolean) {
        // Hiding uses INVISIBLE, which keeps the layout space. Views constrained to this one stay
        // in place, as the grid button does against selfTimerButton.
        component?.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
        component?.isEnabled = enabled
    }

    /**
     * Unlike updateView, used this for the case that updating MenuItem.
     * @param component
     * @param visibility
     * @param enabled
     */
    private fun updateMenuItem( item: MenuItem?
                                , visibility: Boolean
                                , enabled: Boolean) {
        // A null item is ignored.
        if(item!= null ) {
            item.setVisible(visibility)
            item.setEnabled(enabled)
        }
    }

    /**
     * RemoteCaptureのライブビューサイズとグリッド線表示用グリッドビューのサイズがあっていないといけない
     *
     * @param inSrcRect
     * @param inDestRect
     */
    private fun updateGridViewSize(inSrcRect: Rect, inDestRect: RectF) {
        // Posted to the main looper, so the resize happens on the UI thread. Float sizes are
        // truncated, so a 1080.6x810.4 rect becomes 1080x810, placed at the rect's left and top.
        HandlerUtil.postOnMainLooper(Runnable{
            val params = RelativeLayout.LayoutParams(inDestRect.width().toInt(), inDestRect.height().toInt())
            gridView!!.layoutParams = params
            gridView!!.y = inDestRect.top
            gridView!!.x = inDestRect.left
        })
    }

    /**
     * カメラで計算されたRectを使って、実際にサイズ操作を行う
     *
     * @param inSrcRect
     * @param inDestRect
     */
    private fun updateGrayMaskSize(inSrcRect: Rect, inDestRect: RectF) {
        HandlerUtil.postOnMainLooper(Runnable{
            val params = RelativeLayout.LayoutParams(inDestRect.width().toInt(), inDestRect.height().toInt())
            grayMask!!.layoutParams = params
            grayMask!!.y = inDestRect.top
            grayMask!!.x = inDestRect.left

            // マスクサイズも更新する
            val isTimeLapse = (remoteCaptureManager!!.recMode == RecMode.TIME_LAPSE)
            // The destination rect is updated before updateMaskSize, so the mask is computed
            // against the new rect.
            grayMask!!.updateDestRect(inDestRect)
            grayMask!!.updateMaskSize(CamPreferences.MOVIE_QUALITY.get(), CamPreferences.VIBRATION_REDUCTION.get(), isTimeLapse)
        })
    }

    /**
     * Look-inからリモートに切り替わった場合の記録モード設定
     * @param isSetFirst 強制的に更新するかどうか
     */
    private fun setRecMode( isSetFirst:Boolean = false) {
        // Does nothing before the tabs exist. The search and selection are posted to the main
        // looper.
        if (picker!!.count() <= 0) {
            return
        }
        Handler(Looper.getMainLooper()).post {
            val currImageFormat = remoteCaptureManager!!.recMode.jsonValue()

            var idx = 0
            // Scans for the first entry equal to the camera's current rec-mode json value. Premium
            // auto pro is sent to its fixed movie or still position.
            for (valueArray in recModeValues) {
                if (valueArray == currImageFormat.toString()) {
                    val idxModeJson = valueArray.toInt()
                    var selectIdx = idx
                    // プレミアムオート+動画の場合は位置を変える
                    if (idxModeJson == RecMode.PREMIUM_AUTO_PRO.jsonValue()) {
                        if( remoteCaptureManager!!.isMovieSelected)
                            selectIdx = RECMODE_PREMIUM_AUTO_PRO_MOVIE;
                        else
                            selectIdx = RECMODE_PREMIUM_AUTO_PRO;
                    }

                    // Selects only when the position changes, or when forced. Position 0 under
                    // force also needs setForceSelected. The flag is set first, so onTabSelected
                    // does not send the change back to the camera.
                    if(selectIdx != picker!!.getSelectedItem() || isSetFirst) {
                        if(isSetFirst && selectIdx == 0){
                            picker!!.setForceSelected(true)
                        }
                        isChangePickerBySetRecMode = true
                        picker!!.setSelectedItemDirect(selectIdx)
                    }
                    break
                }
                idx++
            }
            // If no entry matched, idx ends equal to the array size, and the error is logged.
            if (recModeValues.size <= idx) {
                Log.e(TAG, "recMode error!")
            }
        }
    }

    private fun setRecModePicker() {
        val modeViewBefore = findViewById<ModeView>(R.id.modeViewBefore)!!
        val modeView = findViewById<ModeView>(R.id.modeView)!!
        val modeViewAfter = findViewById<ModeView>(R.id.modeViewAfter)!!

        val recModeNames = resources.getStringArray(R.array.recmode_picker_name)
        val list = LinkedHashMap<Int, String>()
        // Returns when the tab count already equals the name count, so tabs and the listener are
        // added once.
        if (picker!!.count() == recModeNames.size) {
            return
        }
        for (i in recModeNames.indices) {
            list[i] = recModeNames[i]
        }
        for ((key, value) in list) {
            picker!!.addTab(picker!!.newTab().setText(value))
        }

        picker!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // A position whose rec-mode or cam-mode value is not recognised ends the handler
                // early.
                val recMode = RecMode.fromJson(recModeValues[position].toInt()) ?: return
                val camMode = CamMode.fromInt(camModeValue[position].toInt()) ?: return
                // Selection made by setRecMode() only updates the picker.
                if (isChangePickerBySetRecMode) {
                    isChangePickerBySetRecMode = false
                } else {
                    changeRecModeWithDispInfo(camMode, recMode)
                }
                // Runs for both user and programmatic selections; actionRecModeName decides
                // whether the name appears.
                actionRecModeName(recMode, camMode, modeView)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Changes rec-mode with display-info.
     * @param camMode
     * @param recMode
     */
    internal fun changeRecModeWithDispInfo(camMode: CamMode, recMode: RecMode) {
        // After changing the mode, the settings icons are redrawn for it.
        changeRecMode(camMode, recMode)

        dispManager?.recModeDispInfo()
    }

    internal fun actionRecModeName(recMode: RecMode, camMode: CamMode, modeView: ModeView) {
        // Skips one animation after a return from no-look and clears the flag. Premium auto pro
        // looks up its name by recMode.name followed by camMode.name. The map must hold the key,
        // or the !! throws.
        if(!fromRemoteShot){
            if(recMode == RecMode.PREMIUM_AUTO_PRO){
                modeView.actionRecModeName(this, recModeName.get(recMode.name + camMode.name)!!)
            }else{
                modeView.actionRecModeName(this, recModeName.get(recMode.name)!!)
            }
        }else{
            fromRemoteShot = false
        }
    }

    private fun setSelfTimerRotate(rotate: Float) {
        selfTimerButton?.setRotation(rotate);
        val layoutParams = selfTimerButton!!.layoutParams as ConstraintLayout.LayoutParams
        // Captures the portrait margins once. Landscape swaps them, so portrait top 16 and left 8
        // become top 8 and right 16 in landscape-left.
        if(selfTimerLeftMargin == 0){
            selfTimerTopMargin = layoutParams.topMargin
            selfTimerLeftMargin = layoutParams.leftMargin
        }

        // Landscape-left sits at the parent's end below the title bar, landscape-right at its
        // start above the picker bar, and portrait at its start below the title bar.
        if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT){
            // 方向
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topToBottom = R.id.titlebar
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            // 位置
            layoutParams.topMargin = selfTimerLeftMargin
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = selfTimerTopMargin
        }else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT){
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToTop = R.id.recModePickeBar
            // 位置
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = selfTimerLeftMargin
            layoutParams.leftMargin = selfTimerTopMargin
            layoutParams.rightMargin = 0
        }else{
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = R.id.titlebar
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            // 位置
            layoutParams.topMargin = selfTimerTopMargin
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = selfTimerLeftMargin
            layoutParams.rightMargin = 0
        }

        selfTimerButton!!.layoutParams = layoutParams;
    }

    private fun setGridRotate(rotate: Float){
        gridButton?.setRotation(rotate);
        val layoutParams = gridButton!!.layoutParams as ConstraintLayout.LayoutParams

        // Same capture and swap as the self-timer. The grid button is chained after
        // selfTimerButton: below it in landscape-left, above it in landscape-right, and to its
        // right in portrait.
        if(gridLeftMargin == 0) {
            gridTopMargin = layoutParams.topMargin
            gridLeftMargin = layoutParams.leftMargin
        }

        if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT){
            //方向
            layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topToBottom = R.id.selfTimerButton
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            //位置
            layoutParams.topMargin = gridLeftMargin
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = gridTopMargin
        }else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT){
            //方向
            layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToTop = R.id.selfTimerButton
            //位置
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = gridLeftMargin
            layoutParams.leftMargin = gridTopMargin
            layoutParams.rightMargin = 0
        }else{
            //方向
            layoutParams.startToEnd = R.id.selfTimerButton
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = R.id.titlebar
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            //位置
            layoutParams.topMargin = gridTopMargin
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = gridLeftMargin
            layoutParams.rightMargin = 0
        }

        gridButton!!.layoutParams = layoutParams;
    }

    private fun setDispViewRotate(rotate: Float){
        // 20 dp in pixels, rounded. At density 2.625, 20 * 2.625 + 0.5 = 53.
        val marging = (20 * this.resources.displayMetrics.density + 0.5).toInt()
        val dispView:RelativeLayout = findViewById(R.id.dispView)!!
        dispView.setRotation(rotate);

        val layoutParams = dispView.layoutParams as ConstraintLayout.LayoutParams

        // The measured width and height are captured once. The first call runs after the first
        // layout, so they are real sizes.
        if(dispViewMarginEnd == 0){
            dispViewMarginEnd = layoutParams.getMarginEnd()
            dispViewMarginTop = layoutParams.topMargin
            dispViewWidth = dispView.width
            dispViewHeight = dispView.height
        }

        if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT){
            //方向
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToTop = R.id.recModePickeBar
            //位置
            layoutParams.setMarginEnd(dispViewMarginEnd + marging)
            //サイズ
            layoutParams.width = dispViewWidth
            layoutParams.height = dispViewWidth
        }else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT){
            //方向
            layoutParams.topToBottom = R.id.titlebar
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            //位置
            layoutParams.setMarginEnd( (titlebar!!.width - (dispViewWidth  + dispViewMarginEnd)) - marging)
            layoutParams.width = dispViewWidth
            layoutParams.height = dispViewWidth
        }else{
            //方向
            layoutParams.topToBottom = R.id.titlebar
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            //位置
            layoutParams.setMarginEnd(dispViewMarginEnd)
            //サイズ
            layoutParams.width = dispViewWidth
            layoutParams.height = dispViewHeight
        }

        dispView.layoutParams = layoutParams;
    }

    private fun setLowerDispViewRotate(rotate: Float){
        val lowerDispView:RelativeLayout = findViewById(R.id.lowerDispView)!!
        lowerDispView.setRotation(rotate);

        val layoutParams = lowerDispView.layoutParams as ConstraintLayout.LayoutParams

        // Landscape turns the box into a square of its portrait width. It sits at the start above
        // the picker bar in landscape-left, and at the end below the title bar in landscape-right.
        if(lowerDispViewMarginEnd == 0) {
            lowerDispViewMarginEnd = layoutParams.getMarginEnd()
            lowerDispViewMarginBottom = layoutParams.bottomMargin
            lowerDispViewWidth = lowerDispView.width
            lowerDispViewHeight = lowerDispView.height
        }

        if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT){
            //方向
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToTop = R.id.recModePickeBar
            //位置
            layoutParams.setMarginStart(lowerDispViewMarginEnd)
            layoutParams.setMarginEnd(0)
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = lowerDispViewMarginBottom
            //サイズ
            layoutParams.width = lowerDispViewWidth
            layoutParams.height = lowerDispViewWidth
        }else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT){
            //方向
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topToBottom = R.id.titlebar
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            //位置
            layoutParams.setMarginStart(0)
            layoutParams.setMarginEnd(lowerDispViewMarginEnd)
            layoutParams.topMargin = lowerDispViewMarginBottom
            layoutParams.bottomMargin = 0
            //サイズ
            layoutParams.width = lowerDispViewWidth
            layoutParams.height = lowerDispViewWidth
        }else{
            //方向
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToTop = R.id.recModePickeBar
            //位置
            layoutParams.setMarginStart(0)
            layoutParams.setMarginEnd(lowerDispViewMarginEnd)
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = lowerDispViewMarginBottom
            //サイズ
            layoutParams.width = lowerDispViewWidth
            layoutParams.height = lowerDispViewHeight
        }

        lowerDispView.layoutParams = layoutParams;
    }

    private fun setDramaticSlowDispViewRotate(rotate: Float){
        val dramaticSlowDispView:RelativeLayout = findViewById(R.id.dramaticSlowDispView)!!
        dramaticSlowDispView.setRotation(rotate);

        val layoutParams = dramaticSlowDispView.layoutParams
        if(layoutParams is ConstraintLayout.LayoutParams) {
            // On the first call the box gets a top padding of its width minus its height. A
            // 400x100 box gets 300.
            if(dramaticSlowDispViewMarginBottom == 0) {
                dramaticSlowDispViewMarginBottom = layoutParams.bottomMargin

                dramaticSlowDispView.setPaddingRelative(0,(dramaticSlowDispView.width - dramaticSlowDispView.height),0,0);
            }

            // In landscape the stored bottom margin becomes the start margin (left) or the end
            // margin (right), and the vertical margins are zeroed. Portrait centres the box
            // horizontally above the picker bar.
            if(orientationListener.orientation == Orientation.LANDSCAPE_LEFT){
                //方向
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.PARENT_ID
                //位置
                layoutParams.setMarginStart(dramaticSlowDispViewMarginBottom)
                layoutParams.setMarginEnd(0)
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }else if (orientationListener.orientation == Orientation.LANDSCAPE_RIGHT){
                //方向
                layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.PARENT_ID
                //位置
                layoutParams.setMarginStart(0)
                layoutParams.setMarginEnd(dramaticSlowDispViewMarginBottom)
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }else{
                //方向
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                layoutParams.bottomToTop = R.id.recModePickeBar
                //位置
                layoutParams.setMarginStart(0)
                layoutParams.setMarginEnd(0)
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = dramaticSlowDispViewMarginBottom
            }

            dramaticSlowDispView.layoutParams = layoutParams;
        }
    }

    private fun setRecordingMoviewImageRotate(rotate: Float) {
        // Decodes the resource and rotates it by the given degree into a new bitmap. The final
        // true turns on filtering while it is transformed.
        val decodeResource = fun (resourceId:Int, rotate: Float) : Bitmap{
            var bitmap = BitmapFactory.decodeResource(getResources(),resourceId);
            var matrix : Matrix = Matrix();

            matrix.postRotate(rotate);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true);
        }

        val isLandscape = fun () : Boolean {
            return arrayOf(Orientation.LANDSCAPE_LEFT,Orientation.LANDSCAPE_RIGHT).contains(orientationListener.orientation);
        }

        // Landscape uses the landscape image rotated to the current degree and anchors its bottom
        // to the picker bar. Portrait uses the plain image and anchors it to the parent's bottom.
        if( isLandscape() ) {
            recordingMovieImage!!.setImageBitmap(decodeResource(R.drawable.un_rec_through_landscape_bk, orientationListener.degree()));
        }else{
            recordingMovieImage!!.setImageResource(R.drawable.un_rec_through_bk);
        }

        val layoutParams = recordingMovieImage?.layoutParams
        if(layoutParams is ConstraintLayout.LayoutParams) {
            if( isLandscape() ) {
                //方向
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                layoutParams.bottomToTop = R.id.recModePickeBar
            }else {
                //方向
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET

            }

            recordingMovieImage?.layoutParams = layoutParams
        }
    }

    private fun emulateBlackout(inDelayMillis: Long) {}

    companion object{
        private val TAG = RemoteCaptureActivity::class.java.simpleName
        /**
         * Request codes let onActivityResult tell the single-view and no-look results apart; only
         * the no-look code is checked there.
         */
        private const val REQUEST_CODE_SINGLE_VIEW = 3001
        private const val REQUEST_CODE_NO_LOOK = 3002
        private const val LOADER_ID_UI_CONTROLLER = 0
    }

    /**
     * event of camera-app-mode changed
     */
    inner class ConnectionSeqenceReceiver : BroadcastReceiverWithFilter() {
        val activity get() = this@RemoteCaptureActivity
        /**
         * Acts only on "PHASE". The MESSAGE extra defaults to 0, and handling is posted to the
         * main looper, so the activity's views are touched on the UI thread.
         */
        override fun onReceive(inContext: Context, inIntent: Intent) {
            when (inIntent.action) {
                "PHASE" -> {
                    val message = inIntent.getIntExtra("MESSAGE", 0)
                    HandlerUtil.postOnMainLooper(Runnable {
                        onReceiveConnectionSeqenceMessage(message, inIntent)
                    })
                }
            }
        }

        /**
         * The filter is used when register is called, so the receiver only gets "PHASE"
         * broadcasts.
         */
        override fun filter(): IntentFilter = IntentFilter("PHASE")
    }

    /**
     * Press starts a zoom at the given speed. Release or cancel sends STOP. Dragging outside the
     * button's bounds stops the zoom but still consumes the event.
     */
    private inner class ZoomButtonOnTouchListener(val zoomSpeed: ZoomSpeed) : View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    onDown(v!!)
                    return true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    onUp(v!!)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Bounds are in view-local coordinates, from 0 to the view's width and height.
                    val inView = Rect(0, 0, v!!.width, v.height).contains(event!!.x.toInt(), event.y.toInt())

                    if (!inView) {
                        onUp(v)
                        return true
                    }
                    return true
                }
                else -> {
                    // Other actions are not consumed.
                    return false
                }
            }
        }

        private fun onDown(inView: View) {
            remoteCaptureManager?.actionZoom(zoomSpeed)
            inView.isPressed = true
        }

        private fun onUp(inView: View) {
            // STOP is sent only while the button is pressed, so repeated move events outside the
            // button do not send repeated STOPs.
            if (inView.isPressed) {
                remoteCaptureManager?.actionZoom(ZoomSpeed.STOP)
                inView.isPressed = false
            }
        }
    }

    /**
     * manager of disp-info
     *
     * Shows the current camera settings as icons.
     * The visibility toggled by the user is held in [showingDisp].
     */
    inner class DispManager(val dispViews: Array<View>, val dispImageViews: Array<ImageView>, val dispDramaticSlowImageView: ImageView, showingInitially: Boolean) {
        /**
         * Starts from the constructor's flag and is then flipped by toggleDispVisibility.
         */
        var showingDisp: Boolean = false

        init {
            showingDisp = showingInitially
        }

        fun toggleDispVisibility() {
            showingDisp = !showingDisp
            setDispVisibility(showingDisp)
        }

        /**
         * Hides all slots, writes the manager's state to the preferences, then fills the slots
         * named in the current mode's array. Numeric keys are 1-based, so "3" maps to
         * dispImageViews[2] and must lie between 1 and 8. "D" maps to the dramatic-slow image. Any
         * other key has no view, but its image id is still looked up.
         */
        fun recModeDispInfo() {
            setDispVisibility(showingDisp);

            for (dispImageView in dispImageViews) {
                dispImageView.visibility = View.INVISIBLE
            }
            dispDramaticSlowImageView.visibility = View.INVISIBLE

            remoteCaptureManager?.writeToPreferences()

            for ((key, dispInfoType) in getDispInfoTypes()) {
                var dispImageView = if (key.toIntOrNull() != null) {
                    dispImageViews[key.toInt() - 1]
                } else if (key == "D") {
                    dispDramaticSlowImageView
                } else {
                    null
                }
                val enums = resources.getIntArray(dispInfoType.valueArrayId)
                val imageIds = getIdArrayFromArrayResource(dispInfoType.drawableArrayId)
                // Index of the setting value in the enum array.
                val enumIndex = { value: Int -> enums.indexOf(value) }

                var imageId = when (dispInfoType) {
                    DispInfoType.EV_SHIFT -> imageIds[enumIndex(CamPreferences.EV_SHIFT.get().intValue())]
                    DispInfoType.WHITE_BALANCE -> imageIds[enumIndex(CamPreferences.WHITE_BALANCE.get().intValue())]
                    DispInfoType.ISO_SENSITIVITY -> imageIds[enumIndex(CamPreferences.ISO_SENSITIVITY.get().intValue())]
                    DispInfoType.HIGH_SPEED_CS_FPS -> imageIds[enumIndex(CamPreferences.HIGH_SPEED_CS_FPS.get().intValue())]
                    DispInfoType.MAX_CS_SHOTS -> imageIds[enumIndex(CamPreferences.MAX_CS_SHOTS.get().intValue())]
                    DispInfoType.PRE_RECORD_CS_SHOTS -> imageIds[enumIndex(CamPreferences.PRE_RECORD_CS_SHOTS.get().intValue())]
                    DispInfoType.MOVIE_QUALITY -> imageIds[enumIndex(CamPreferences.MOVIE_QUALITY.get().intValue())]
                    DispInfoType.VIBRATION_REDUCTION -> imageIds[enumIndex(CamPreferences.VIBRATION_REDUCTION.get().intValue())]
                    DispInfoType.TIME_LAPSE_INTERVAL -> imageIds[enumIndex(CamPreferences.TIMELAPSE_INTERVAL.get().intValue())]
                    DispInfoType.TIME_LAPSE_TIME -> imageIds[enumIndex(CamPreferences.TIMELAPSE_TIME.get().intValue())]
                    DispInfoType.DRAMATIC_SLOW ->  // TIMING を10の位、TIME を1の位にした値
                        imageIds[enumIndex(CamPreferences.DRAMATICSLOW_TIMING.get().intValue() * 10 + CamPreferences.DRAMATICSLOW_TIME.get().intValue())]
                }

                dispImageView?.setImageResource(imageId)

                dispImageView?.visibility = View.VISIBLE
            }
        }

        private fun setDispVisibility(isVisible: Boolean) {
            for (dispView in dispViews) {
                // Hides with INVISIBLE, which keeps the containers' layout space.
                dispView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        }

        /**
         * Picks the disp-info array for the current rec mode. Premium auto pro has separate movie
         * and still arrays. Other modes, or a null manager, give an empty map, and then no icons
         * appear.
         */
        private fun getDispInfoTypes(): Map<String, DispInfoType> {
            val dispInfoTypeArrayId: Int = remoteCaptureManager?.recMode?.let {
                when (it) {
                    RecMode.PREMIUM_AE -> R.array.program_ae_disp_info

                    RecMode.PREMIUM_AUTO_PRO -> {
                        if ( remoteCaptureManager!!.isMovieSelected) {
                            R.array.premium_auto_pro_movie_disp_info
                        } else {
                            R.array.premium_auto_pro_disp_info
                        }
                    }

                    RecMode.PREMIUM_AE_MULTI -> R.array.program_ae_multi_disp_info
                    RecMode.PAST_CONT -> R.array.past_cont_disp_info
                    RecMode.TIME_LAPSE -> R.array.time_lapse_disp_info
                    RecMode.DRAMATIC_SLOW -> R.array.dramatic_slow_disp_info
                    else -> return mapOf()
                }
            } ?: return mapOf()

            // Each entry is "key:TYPE". "1:EV_SHIFT" becomes ("1", EV_SHIFT). With duplicate keys,
            // toMap keeps the last entry.
            return resources.getStringArray(dispInfoTypeArrayId).map { it.split(":") }.map {
                Pair(it[0], DispInfoType.fromKey(it[1]))
            }.toMap()
        }

        private fun getIdArrayFromArrayResource(id: Int): IntArray {
            val array = resources.obtainTypedArray(id)
            // Resolves each entry to its resource id, with 0 for entries that are not resources.
            // The typed array is recycled after reading, as TypedArray requires.
            val ids = (0 until array.length()).map { array.getResourceId(it, 0) }.toIntArray()
            array.recycle()
            return ids
        }
    }

    /**
     * key matches the text after the colon in the disp-info arrays. valueArrayId lists the
     * setting's int values, and drawableArrayId the icons at the same indexes.
     */
    enum class DispInfoType(val key: String, val valueArrayId: Int, val drawableArrayId: Int) {
        EV_SHIFT("EV_SHIFT", R.array.ev_shift_enum, R.array.ev_shift_drawable),
        WHITE_BALANCE("WHITE_BALANCE", R.array.white_balance_enum, R.array.white_balance_drawable),
        ISO_SENSITIVITY("ISO_SENSITIVITY", R.array.iso_sensitivity_enum, R.array.iso_sensitivity_drawable),
        HIGH_SPEED_CS_FPS("HIGH_SPEED_CS_FPS", R.array.high_speed_cs_fps_enum, R.array.high_speed_cs_fps_drawable),
        MAX_CS_SHOTS("MAX_CS_SHOTS", R.array.max_cs_shots_enum, R.array.max_cs_shots_drawable),
        PRE_RECORD_CS_SHOTS("PRE_RECORD_CS_SHOTS", R.array.pre_record_cs_shots_enum, R.array.pre_record_cs_shots_drawable),
        MOVIE_QUALITY("MOVIE_QUALITY", R.array.movie_quality_enum, R.array.movie_quality_drawable),
        VIBRATION_REDUCTION("VIBRATION_REDUCTION", R.array.vibration_reduction_enum, R.array.vibration_reduction_drawable),
        TIME_LAPSE_INTERVAL("TIME_LAPSE_INTERVAL", R.array.time_lapse_interval_enum, R.array.time_lapse_interval_drawable),
        TIME_LAPSE_TIME("TIME_LAPSE_TIME", R.array.time_lapse_time_enum, R.array.time_lapse_time_drawable),
        DRAMATIC_SLOW("DRAMATIC_SLOW", R.array.dramatic_slow_enum, R.array.dramatic_slow_drawable);

        companion object {
            /**
             * first throws NoSuchElementException for a key that no entry has.
             */
            fun fromKey(key: String) = values().first { it.key == key }
        }
    }

}
