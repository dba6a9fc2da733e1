/*
 * Runs the live remote-capture screen. onCreate binds the buttons, picker and overlays. User
 * actions go to remoteCaptureManager and cameraManager, and each control is repainted when
 * updateEachUI reports its UI type. Orientation changes reach layoutViewsForCurrentOrientation,
 * which rotates views, re-anchors their constraints using margins captured on the first pass, and
 * rebuilds the bottom menu; sensor-driven passes wait until the first forced pass has set
 * mIsLayoutFinished. Moving to the look-in or single-view screen ends live view, registers
 * ConnectionSeqenceReceiver and waits for a message reporting WEB mode. needDisconnect, set by
 * back, title navigation or screen-off, decides whether onPause stops remote capture and finishes.
 */
package jp.co.dradania.gzeye.ui.remote_capture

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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.percent.PercentRelativeLayout
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.ActionMenuView
import android.support.v7.widget.Toolbar
import android.util.Log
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
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.RemoteCaptureUIController.UIType
import jp.co.dradania.exilimcore.camera.params.CamMode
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
import jp.co.dradania.gzeye.ui.lookin.SingleViewActivity
import jp.co.dradania.gzeye.ui.lookin.showSingleViewActivity

/**
 * Acts as the bottom menu's click listener and as the setting dialog's onDialog callback, so a
 * newly shown dialog can be laid out for the current orientation.
 */
class RemoteCaptureActivity : RemoteCaptureBaseActivity(), ActionMenuView.OnMenuItemClickListener, RemoteCaptureSettingFragment.onDialogListener {
    /**
     * REQUEST_CODE_NO_LOOK is matched in onActivityResult, and REQUEST_CODE_SINGLE_VIEW is passed
     * to showSingleViewActivity.
     */
    companion object {
        /** Tag */
        private val TAG = "RemoteCaptureActivity"

        /** リクエストコード: シングルビュー画面起動 */
        private val REQUEST_CODE_SINGLE_VIEW = 3001

        /** リクエストコード: ノールック画面起動 */
        private val REQUEST_CODE_NO_LOOK = 3002

        /** ローダーID: UI制御系 */
        private val LOADER_ID_UI_CONTROLLER = 0
    }

    /** アプリ上部のツールバー */
    private var titlebar: TitleBar? = null

    /** アプリ下部のツールバー */
    private var toolbar: Toolbar? = null

    /** 下部ツールバーのメニュー */
    internal var actionMenuView: ActionMenuView? = null

    /** アンダーステータスバー */
    var underStatusBar: UnderStatusBar? = null

    // 撮影可能枚数のTextView
    var possibleShots: TextView? = null
    // 撮影可能時間のTextView
    var possibleRecTime: TextView? = null

    /*
    ズーム系
     */
    var mZoomWButton: ImageButton? = null
    /**
     * setupZoomButton finds both zoom buttons inside zoomButtonArea, and updateZoom shows or hides
     * them together.
     */
    var mZoomTButton: ImageButton? = null

    /** セルフタイマーボタン */
    var selfTimerButton: ImageButton? = null

    /** ｶｳﾝﾄﾀﾞｳﾝ(数値) */
    var countDown: TextView? = null

    /** ｶｳﾝﾄﾀﾞｳﾝ(まる背景) */
    var countDownView: View? = null

    /** ｶｳﾝﾄﾀﾞｳﾝｷｬﾝｾﾙﾎﾞﾀﾝ */
    var countDownCancelButton: Button? = null

    /** ｶｳﾝﾄﾀﾞｳﾝ(数値・まる背景)回転用ﾚｲｱｳﾄ */
    var countDownRotateContainer: LinearLayout? = null

    /**
     * Kept in a field so the listener can pass itself to removeOnGlobalLayoutListener, which a
     * lambda cannot do through this.
     */
    var mGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /** Layout情報 */
    var mIsLayoutFinished = false

    /** ダイアログ */
    private var dialog: Dialog? = null

    /**
     * Becomes true when startNoLookActivity launches the no-look screen and false again in
     * onActivityResult. While it is true, onPause and onStop leave the live session alone and a
     * second launch is refused.
     */
    var isRemoteShot: Boolean = false

    /**
     * Also set in onResume while isRemoteShot holds. updateRecMode then resyncs the picker without
     * forcing, and actionRecModeName consumes the flag by skipping one mode-name animation.
     */
    var fromRemoteShot: Boolean = false             // NoLook画面から戻ったことを示すフラグ

    /**
     * Portrait top and left margins of the self-timer button, read on the first setSelfTimerRotate
     * call and swapped between axes for landscape. The read repeats on every call while the left
     * margin is zero.
     */
    private var selfTimerTopMargin = 0
    private var selfTimerLeftMargin = 0

    var gridButton: ImageButton? = null
    /**
     * Grid button margins, captured and swapped the same way as the self-timer ones, keyed on
     * gridLeftMargin being zero.
     */
    private  var gridTopMargin = 0
    private  var gridLeftMargin = 0
    /**
     * updateGridViewSize sizes and places this over the live-view image, and UIType.GRID updates
     * set its visibility.
     */
    var gridView: RelativeLayout? = null        // グリッドレイアウト

    /**
     * updateGrayMaskSize matches this to the live-view rectangle, and updateThroughMask resizes it
     * from movie quality, vibration reduction and whether the mode is time-lapse.
     */
    var grayMask: GrayMask? = null              // グレーマスク
    var slowButton: ImageButton? = null         // ドラマチックスロー用ボタン
    /**
     * The title bar's disp item, hidden by updateDispButton while a movie is recording or
     * isBlinkingPast is true.
     */
    private var dispButton: MenuItem? = null

    /** 各種表示情報系 */
    private var dispManager: DispManager? = null
    /**
     * Original dispView end and top margins and size, read on the first setDispViewRotate call;
     * dispViewMarginEnd of zero means not yet read.
     */
    private var dispViewMarginEnd:Int = 0
    private var dispViewMarginTop:Int = 0
    private var dispViewWidth:Int = 0
    private var dispViewHeight:Int = 0

    /**
     * Original lowerDispView size and margins, read on the first setLowerDispViewRotate call while
     * lowerDispViewMarginEnd is zero.
     */
    private var lowerDispViewHeight:Int = 0
    private var lowerDispViewWidth:Int = 0
    private var lowerDispViewMarginBottom:Int = 0
    private var lowerDispViewMarginEnd:Int = 0

    /**
     * Portrait bottom margin of the dramatic-slow view. The first time it is read,
     * setDramaticSlowDispViewRotate also adds top padding.
     */
    private var dramaticSlowDispViewMarginBottom:Int = 0

    var prerecButton: ImageButton? = null      // プリレコボタン用

    /** 接続シーケンス通知用レシーバー */
    internal val connectionSeqenceReceiver = ConnectionSeqenceReceiver()
    /**
     * True when a shutter tap with the self-timer on started the countdown here. updateCountdown
     * then always shows the overlay and clears this at 1; while false, the counts come from the
     * camera.
     */
    private var isCountdownProgress = false

    /**
     * Drawable now on the shutter icon. updateShutter compares against it so the rec timer only
     * starts or stops on a real change, and setupToolBar reapplies it to each re-inflated icon.
     */
    var mCurShutterResourceID: Int = 0

    /** Whether in multi-view mode */
    private var isMultiView = true

    /** スワイプ機能使用 */
    var swipeForNoLookEnabled: Boolean = false

    /** 撮影モード選択Picker */
    var picker: PickerView? = null
    /**
     * Makes the first enabled REC_MODE update force the picker to the camera's mode, even when the
     * index already matches.
     */
    private var isFirstupdateRecMode = true
    /**
     * touchedRecMenu replaces this with a new fragment each time it opens the menu.
     */
    var remoteCaptureSettingFragment:RemoteCaptureSettingFragment = RemoteCaptureSettingFragment() // 遠隔撮影設定（ﾒﾆｭｰ）ﾀﾞｲｱﾛｸﾞ

    /**
     * While this is non-zero, updateRecent, updateShutter, updatePast and the setting, look-in and
     * no-look menu updates return without changing anything.
     */
    internal var pendingRecModeChanges = 0

    // setRecModeによってPickerの選択を変更した場合true
    internal var isChangePickerBySetRecMode = false

    // プレミアムオートプロ(動画/静止画)のPicker上の位置
    private val RECMODE_PREMIUM_AUTO_PRO_MOVIE = 2
    /**
     * One rec-mode value maps to two picker tabs. setRecMode picks between these two positions
     * using isMovieSelected instead of the position where the value was found.
     */
    private val RECMODE_PREMIUM_AUTO_PRO = 4

    // Picker の並び順に対応する撮影モード値
    var recModeValues = arrayOf<String>()

    /**
     * Parallel to recModeValues by tab position; onTabSelected resolves both entries to a RecMode
     * and CamMode.
     */
    var camModeValue = arrayOf<String>()
    /**
     * Orientation the layout was last applied for. getAppropriateOrientation returns it to hold
     * the layout still during recording, past blinking, the wait message or a time-lapse dialog.
     */
    private var beforeOrientation = Orientation.PORTRAIT


    /**
     * Views are bound before setupToolBar and setupZoomButton use them, and adjustUIElements comes
     * last so the first forced relayout finds every field assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_capture)
        // app is read later by onStart for the pairing check and by onPause for the screen-off
        // check.
        app = App.instance(this)

        /** カメラロスト用レシーバー */
        cameraLostReceiver = CameraLostReceiver(this)

        /** 上部ツールバー */
        titlebar = findViewById<View>(R.id.titlebar) as TitleBar

        // Built here rather than found in the layout; it writes the possible-shot and rec-time
        // values into the two TextViews below.
        underStatusBar = UnderStatusBar(this)

        // ステータスバー上のアクションを設定
        setupTitlebar()

        /** 下部ツールバー */
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // The bottom menu host; setupToolBar inflates an orientation-specific menu into it.
        actionMenuView = findViewById<View>(R.id.action_menu_view) as ActionMenuView

        /** セルフタイマー */
        selfTimerButton = findViewById<View>(R.id.selfTimerButton) as ImageButton

        gridButton = findViewById<View>(R.id.gridButton) as ImageButton
        // Toggles the grid preference and pushes it to the camera.
        gridButton!!.setOnClickListener({ touchedGridButton() })

        /** ｶｳﾝﾄﾀﾞｳﾝ */
        countDown = findViewById<View>(R.id.countdown) as TextView
        // The number, circle and cancel button are shown and hidden by updateCountdown; the
        // container rotates them as one unit.
        countDownView = findViewById(R.id.countdownView)
        countDownCancelButton = findViewById<View>(R.id.countdownCancelButton) as Button
        countDownRotateContainer = findViewById<View>(R.id.countdownRotateContainer) as LinearLayout

        // waitMessageView's visibility is one of the conditions that freezes orientation in
        // getAppropriateOrientation.
        waitMessage = findViewById<View>(R.id.waitMessage) as TextView
        waitMessageView = findViewById(R.id.waitMessageView)

        // 撮影可能枚数
        possibleShots = findViewById<View>(R.id.possibleShots) as TextView
        // 撮影可能時間
        possibleRecTime = findViewById<View>(R.id.possibleRecTime) as TextView

        // Upper, lower and dramatic-slow containers, in that order; DispManager.setDispVisibility
        // switches all three together.
        val dispViewContainers = arrayOf(R.id.dispView, R.id.lowerDispView, R.id.dramaticSlowDispView)
                .map { findViewById<View>(it) }
                .toTypedArray()
        // Eight icon slots. In recModeDispInfo, a numeric disp-info key n selects entry n - 1.
        val dispImageViews = arrayOf(R.id.dispImage1, R.id.dispImage2, R.id.dispImage3, R.id.dispImage4,
                R.id.dispImage5, R.id.dispImage6, R.id.dispImage7, R.id.dispImage8)
                .map { findViewById<View>(it) as ImageView }
                .toTypedArray()
        val dispDramaticSlowImageView = findViewById<View>(R.id.dispDramaticSlowImage) as ImageView
        // Disp info starts out showing; touchedDisp flips it through toggleDispVisibility.
        dispManager = DispManager(dispViewContainers, dispImageViews, dispDramaticSlowImageView, true)
        recordingMovieImage = findViewById<View>(R.id.unRecThrough) as ImageView

        picker = findViewById<View>(R.id.picker) as PickerView

        // Both arrays are indexed by picker tab position, so they must stay in the same order as
        // recmode_picker_name.
        recModeValues = this.getResources().getStringArray(R.array.recmode_set_recmode_value)
        camModeValue = this.getResources().getStringArray(R.array.recmode_set_cammode_value)

        gridView = findViewById<View>(R.id.gridView) as RelativeLayout

        grayMask = findViewById<View>(R.id.grayMask) as GrayMask

        // The loading animation drawable is pulled out of the ImageView right after setting it, so
        // the later cast needs an AnimationDrawable resource.
        mLoadingAnimationFrames = findViewById<View>(R.id.loadingAnimation) as ImageView
        mLoadingAnimationFrames!!.setImageResource(R.drawable.loading_animation)
        mLoadingAnimation = mLoadingAnimationFrames?.drawable as AnimationDrawable

        // セルフタイマーボタンタッチ時の動作設定
        selfTimerButton!!.setOnClickListener({ touchedSelfTimer() })
        // notPressTwice on the button guards against repeated taps before the countdown is
        // cancelled.
        countDownCancelButton!!.setOnClickListener(View.OnClickListener { btn ->
            btn?.notPressTwice()
            // カウントダウンキャンセル時の動作を設定
            touchedCountDownCancel()
        })

        // 表示中はタップを下のビューに渡さない
        countDownView!!.setOnClickListener { }
        waitMessageView!!.setOnClickListener { }

        // スローボタン押下
        slowButton = findViewById<View>(R.id.slowButton) as ImageButton
        // touchedSlow and touchedPrerec are not defined in this class; the view is passed
        // non-null.
        slowButton!!.setOnClickListener({ v -> touchedSlow(v!!) })

        prerecButton = findViewById<View>(R.id.prerecButton) as ImageButton
        prerecButton!!.setOnClickListener({ v -> touchedPrerec(v!!) })

        // 下段のシャッター、録画ﾎﾞﾀﾝなど
        setupToolBar()
        // ズームボタンの設定
        this.setupZoomButton()

        // Must run after all views are bound, because its listener lays out every rotated view.
        this.adjustUIElements()
    }

    /**
     * Waits for the content view's first global layout, because the rotate helpers capture widths,
     * heights and margins that are still zero before measuring.
     */
    fun adjustUIElements() {

        val content = findViewById<View>(android.R.id.content)

        mGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // Forced, so the portrait margins are captured and the current orientation is applied
            // even if it equals the initial PORTRAIT value.
            layoutViewsForCurrentOrientation(true)
            mIsLayoutFinished = true

            // Removed after the first call, so the layout changes made by this pass, and later
            // layouts, do not trigger another forced relayout.
            content.viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener)
        }

        content.viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener)
    }

    /**
     * The pairing flag is set before start; with no manager both steps are skipped.
     */
    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart")

        if (remoteCaptureManager != null) {
            // A null app counts as no paired camera.
            remoteCaptureManager!!.setHasPairingCamera(app?.isPairedCameraExists() ?: false)

            remoteCaptureManager!!.start()
        }
    }

    /**
     * Live view is set up on every resume, including the return from the no-look and single-view
     * screens.
     */
    override fun onResume() {
        Log.i(TAG, "onResume")
        super.onResume()

        // A resume while the no-look screen is marked as launched records the return, so the next
        // rec-mode update resyncs the picker.
        if (this.isRemoteShot) {
            this.fromRemoteShot = true
        }
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01)

        if (cameraManager != null) {
            // Setup only runs while the camera app mode is LIVE or NONE; any other mode is logged
            // and the surface, live start and picker setup are all skipped.
            if (cameraManager!!.getMode() != ConnectedCameraAppMode.LIVE && cameraManager!!.getMode() != ConnectedCameraAppMode.NONE) {
                Log.w(TAG, "Illegal appMode: " + cameraManager!!.getMode())
            } else {
                // LiveView
                var surfaceView: SurfaceView? = findViewById<View>(R.id.liveView) as SurfaceView
                // The surface height is 3/4 of its current width in integer math, e.g. a width of
                // 1080 gives 810.
                cameraManager!!.setupSurfaceView(
                        surfaceView!!,
                        surfaceView.width,
                        surfaceView.width * 3 / 4
                )
                // The source and destination rectangles from this callback resize the grid and the
                // gray mask.
                cameraManager!!.setFrameAspectRatioChangedCallback { inSrcRect, inDestRect -> onLiveviewFrameAspectRatioChanged(inSrcRect, inDestRect) }

                // startLive is delayed 500 ms and rechecks the manager and the mode when it runs,
                // since either may have changed by then.
                HandlerUtil.postOnMainLooper(
                        {
                            if (cameraManager != null && (cameraManager!!.getMode() == ConnectedCameraAppMode.LIVE || cameraManager!!.getMode() == ConnectedCameraAppMode.NONE)) {
                                if (remoteCaptureManager != null) {
                                    remoteCaptureManager!!.startLive()
                                }
                            }
                        },
                        500
                )

                // Adds the picker tabs and their listener on the first call only.
                setRecModePicker()
            }
        }
    }

    /**
     * A screen turned off while this screen is paused is treated like leaving it, which forces the
     * disconnect path.
     */
    override fun onPause() {
        Log.i(TAG, "onPause")

        if (app!!.isScreenOff()) {
            needDisconnect = true
        }

        // While the no-look screen is in front, pausing leaves the live session and the receiver
        // in place.
        if (!this.isRemoteShot) {
            if (remoteCaptureManager != null) {

                remoteCaptureManager!!.setNeedDisconnect(needDisconnect)
                // A movie still recording gets one more actionShutter before endLive.
                if (remoteCaptureManager!!.isInRecMovie()) {
                    // 本体側シャッター動作
                    remoteCaptureManager!!.actionShutter()
                }

                remoteCaptureManager!!.endLive()
                // Only a disconnect tears down remote capture and look-in and clears the look-in
                // manager; otherwise live view just ends.
                if (needDisconnect) {
                    cameraManager?.stopRemoteCapture()
                    cameraManager?.stopLookIn(false)
                    cameraManager?.clearLookInManager()
                }
            } else {
                Log.w(TAG, "mCameraManager is null")
            }
            // Balances the register done in changeAppModeAfterEndLive.
            connectionSeqenceReceiver.unregister(this)
        }

        // finish is posted rather than called, so onPause returns first; the posted check skips it
        // if the no-look screen was launched in the meantime.
        if (needDisconnect) {
            HandlerUtil.postOnMainLooper(
                    {
                        if (!isRemoteShot) {
                            finish()
                        }}
            )
        }

        super.onPause()
    }

    /**
     * stopRecTimer here also resets the title bar text.
     */
    override fun onDestroy() {
        stopRecTimer()
        super.onDestroy()
    }

    /**
     * The manager is stopped only when the pause was not caused by the no-look screen, matching
     * onPause.
     */
    override fun onStop() {
        Log.i(TAG, "onStop")
        if (!this.isRemoteShot) {
            remoteCaptureManager?.stop()
        }
        super.onStop()
    }

    /**
     * Marks a disconnect, so the following onPause stops remote capture and finishes.
     */
    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed")
        needDisconnect = true

        super.onBackPressed()
    }

    /** 起動した画面からの戻り  */
    override fun onActivityResult(inRequestCode: Int, inResultCode: Int, inData: Intent?) {
        Log.v(TAG, "onActivityResult($inRequestCode, $inResultCode, $inData)")
        // The no-look screen returning clears isRemoteShot and sets fromRemoteShot. captureTime
        // keeps its old value when the result has no data and falls back to 0 when the extra is
        // missing.
        if (inRequestCode == REQUEST_CODE_NO_LOOK) {
            Log.i(TAG, "Return from nolook.")

            isRemoteShot = false
            fromRemoteShot = true
            if (inData != null) {
                captureTime = inData.getIntExtra(EXTRA_CAPTURE_TIME, 0)
            }
        }
        // RESULT_WIFI_OFF from either launched screen disconnects and closes this one.
        if (inResultCode == SingleViewActivity.RESULT_WIFI_OFF) {
            needDisconnect = true
            finish()
        }
    }

    //========================================
    // ActionBar:Button
    //========================================
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // notPressTwice guards the item against double taps. Unknown ids return false so the
        // framework can handle them.
        if (item != null) {
            item.notPressTwice()
            // Handle presses on the action bar items
            when (item.getItemId()) {
                R.id.nolook -> {
                    this.touchedNoLook()
                    return true
                }
                R.id.shutter -> {
                    this.touchedShutter()
                    return true
                }
                R.id.lookin -> {
                    this.touchedLookIn()
                    return true
                }
                R.id.recmenu -> {
                    this.touchedRecMenu()
                    return true
                }
                R.id.before_img -> {
                    this.touchedBeforeImage()
                    return true
                }
                else -> {
                    return false
                }
            }
        }
        // A null item is still reported as handled.
        return true
    }


    /**
     * Ignored until adjustUIElements has run the first forced layout, because the rotate helpers
     * need the captured portrait margins.
     */
    override fun onSensorChanged(event: SensorEvent) {
        super.onSensorChanged(event)

        // 画面の向き変更を実施
        if (!this.mIsLayoutFinished) {
            return
        }
        // Not forced, so nothing changes unless the appropriate orientation differs from
        // beforeOrientation.
        layoutViewsForCurrentOrientation(false)
    }

    /**
     * Falls back to the sensor orientation when there is no manager. With a manager, any of the
     * four busy conditions keeps the last applied orientation.
     */
    fun getAppropriateOrientation(): Orientation {
        if (remoteCaptureManager != null) {
            // 録画中・待機表示中などは向きを変えない
            if (remoteCaptureManager!!.isInRecMovie() || remoteCaptureManager!!.isBlinkingPast() || waitMessageView!!.visibility == View.VISIBLE || this.isTimeLapseDialog()) {
                // Returning the previous value makes layoutViewsForCurrentOrientation see no
                // change and return early.
                return beforeOrientation
            }
        }
        return orientationListener.orientation
    }

    /**
     * The early-return check uses getAppropriateOrientation, but rotation degrees always come from
     * orientationListener. A forced call therefore applies the sensor angle even while the layout
     * is frozen.
     */
    fun layoutViewsForCurrentOrientation(isForced: Boolean) {
        if (this.beforeOrientation === this.getAppropriateOrientation() && !isForced) {
            return
        }

        // スローボタン
        val slowTitle = findViewById<View>(R.id.slowTitle) as TextView

        // The camera frame and the three mode labels are rotated with the same degree as the
        // buttons.
        cameraManager?.setFrameRotate(orientationListener.degree())
        (findViewById<View>(R.id.modeView) as ModeView).rotation = orientationListener.degree()
        (findViewById<View>(R.id.modeViewBefore) as ModeView).rotation = orientationListener.degree()
        (findViewById<View>(R.id.modeViewAfter) as ModeView).rotation = orientationListener.degree()

        slowTitle.rotation = orientationListener.degree()
        slowButton!!.rotation = orientationListener.degree()
        prerecButton!!.rotation = orientationListener.degree()
        countDownRotateContainer!!.rotation = orientationListener.degree()

        // The bottom menu is re-inflated for the new orientation, carrying over the enabled states
        // of the shutter and before-image icons.
        this.setupToolBar()
        setSelfTimerRotate(orientationListener.degree())
        setGridRotate(orientationListener.degree())
        setDispViewRotate(orientationListener.degree())
        setLowerDispViewRotate(orientationListener.degree())
        setDramaticSlowDispViewRotate(orientationListener.degree())
        setRecordingMoviewImageRotate(orientationListener.degree())

        // Stores the sensor orientation, which a frozen state could differ from only on a forced
        // call.
        this.beforeOrientation = orientationListener.orientation

        // Re-lays out an open setting dialog. The dialog is only known after onDialog has run.
        if (dialog != null) {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.getDefaultDisplay()
            val size = Point()
            display.getSize(size)

            val dialog = dialog!!
            val settingLayout = dialog.findViewById<View>(R.id.settingLayout) as RelativeLayout

            // Width divided by the parent height implied by the portrait 90% height. For example,
            // width 900 and height 540 give 900 / (540 / 0.9) = 900 / 600 = 1.5, used as
            // heightPercent in landscape.
            val ar = settingLayout.width.toFloat() / (settingLayout.height.toFloat() / 0.9f)
            settingLayout.rotation = orientationListener.degree()
            val rlp = settingLayout.layoutParams as PercentRelativeLayout.LayoutParams
            val pli = rlp.percentLayoutInfo
            // Both vertical rules are removed before one is added back, so switching orientations
            // never leaves both applied.
            rlp.removeRule(RelativeLayout.CENTER_VERTICAL)
            rlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            if (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) {
                pli.heightPercent = ar
                rlp.addRule(RelativeLayout.CENTER_VERTICAL)
            } else if (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) {
                pli.heightPercent = ar
                rlp.addRule(RelativeLayout.CENTER_VERTICAL)
            } else {
                pli.heightPercent = 0.9f
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }

            settingLayout.layoutParams = rlp
        }
    }

    /**
     * The layout is posted so the dialog's views exist and have been measured before settingLayout
     * is read.
     */
    override fun onDialog(dialog: Dialog) {
        this.dialog = dialog

        // Forced, because the sensor orientation may not have changed since the last pass.
        HandlerUtil.postOnMainLooper({
            this
                    .layoutViewsForCurrentOrientation(true)
        })
    }

    /**
     * A downward swipe opens the no-look screen only if startNoLookActivity's enabled check
     * passes.
     */
    override fun onSwipeBottom() {
        this.startNoLookActivity()
    }

    /**
     * Left and right swipes step the picker up or down one tab, which in turn fires onTabSelected.
     */
    override fun onSwipeLeft() {
        if (picker != null) {
            picker!!.selectUpItemDirect()
        }
    }

    override fun onSwipeRight() {
        if (picker != null) {
            picker!!.selectDownItemDirect()
        }
    }

    /**
     * Called by cameraManager when the live-view frame changes shape. The grid and gray mask are
     * moved to the destination rectangle.
     */
    protected fun onLiveviewFrameAspectRatioChanged(inSrcRect: Rect, inDestRect: RectF) {
        Log.v(TAG, "onLiveviewFrameAspectRatioChanged(" + inSrcRect.width() + ", " + inSrcRect.height() + ")")
        remoteCaptureManager?.updateUIForFrameAspectRatioChanged()
        updateGridViewSize(inSrcRect, inDestRect)
        updateGrayMaskSize(inSrcRect, inDestRect)
    }

    /**
     * Both values are asserted non-null. The disp icons are refreshed right after the change is
     * requested.
     */
    internal fun changeRecModeWithDispInfo(camMode: CamMode?, recMode: RecMode?) {
        changeRecMode(camMode!!, recMode!!)

        dispManager?.recModeDispInfo()
    }

    /**
     * The recModeName key is the rec-mode name, with the cam-mode name appended for
     * PREMIUM_AUTO_PRO so its still and movie variants get separate labels. A missing entry throws
     * on the non-null assertion.
     */
    internal fun actionRecModeName(recMode: RecMode?, camMode: CamMode?, modeView: ModeView) {
        if (recMode!!.name != null) {
            // After a return from no-look, exactly one name animation is skipped and the flag is
            // cleared.
            if (!fromRemoteShot) {
                if (recMode === RecMode.PREMIUM_AUTO_PRO) {
                    modeView.actionRecModeName(
                            this,
                            recModeName[recMode.name + camMode!!.name]!! as String
                    )
                } else {
                    modeView.actionRecModeName(
                            this,
                            recModeName[recMode.name]!! as String
                    )
                }
            } else {
                fromRemoteShot = false
            }
        }
    }

    /**
     * Portrait pins the button to the start edge below the title bar. Landscape left moves it to
     * the end edge below the title bar, and landscape right to the start edge above
     * recModePickeBar. The captured top and left margins swap axes so the gap stays the same after
     * rotation.
     */
    private fun setSelfTimerRotate(degree: Float) {
        selfTimerButton?.rotation = degree
        val params = selfTimerButton!!.layoutParams as ConstraintLayout.LayoutParams
        if (selfTimerLeftMargin == 0) {
            selfTimerTopMargin = params.topMargin
            selfTimerLeftMargin = params.leftMargin
        }

        if (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) {
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            // 0 is ConstraintLayout's parent id, so this anchors the end edge to the parent.
            params.endToEnd = 0
            params.topToBottom = R.id.titlebar
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = selfTimerLeftMargin
            params.leftMargin = 0
            params.rightMargin = selfTimerTopMargin
        } else if (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) {
            params.startToStart = 0
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = R.id.recModePickeBar
            params.topMargin = 0
            // bottomMargin is not reset in the landscape-left branch, so it keeps whatever the
            // previous pass left.
            params.bottomMargin = selfTimerLeftMargin
            params.leftMargin = selfTimerTopMargin
            params.rightMargin = 0
        } else {
            params.startToStart = 0
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = R.id.titlebar
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = selfTimerTopMargin
            params.bottomMargin = 0
            params.leftMargin = selfTimerLeftMargin
            params.rightMargin = 0
        }
        selfTimerButton!!.layoutParams = params
    }

    /**
     * Anchors to the self-timer button: beside it in portrait, below it in landscape left and
     * above it in landscape right. The captured margins swap the same way.
     */
    private fun setGridRotate(degree: Float) {
        gridButton?.rotation = degree

        val params = gridButton!!.layoutParams as ConstraintLayout.LayoutParams
        if (gridLeftMargin == 0) {
            gridTopMargin = params.topMargin
            gridLeftMargin = params.leftMargin
        }
        if (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) {
            // startToEnd is cleared so the portrait chain beside the self-timer does not compete
            // with the parent end anchor.
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = 0
            params.topToBottom = R.id.selfTimerButton
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = gridLeftMargin
            params.bottomMargin = 0
            params.leftMargin = 0
            params.rightMargin = gridTopMargin
        } else if (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) {
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET
            params.startToStart = 0
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = R.id.selfTimerButton
            params.topMargin = 0
            params.bottomMargin = gridLeftMargin
            params.leftMargin = gridTopMargin
            params.rightMargin = 0
        } else {
            params.startToEnd = R.id.selfTimerButton
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = R.id.titlebar
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = gridTopMargin
            params.bottomMargin = 0
            params.leftMargin = gridLeftMargin
            params.rightMargin = 0
        }
        gridButton!!.layoutParams = params
    }

    private fun setDispViewRotate(degree: Float) {

        // 20dp をピクセルに変換
        val offset = (20 * this.resources.displayMetrics.density + 0.5).toInt()

        val dispView = findViewById<View>(R.id.dispView) as RelativeLayout
        dispView.rotation = degree
        val params = dispView.layoutParams as ConstraintLayout.LayoutParams
        // Captured once from the measured view, so later passes always start from the portrait
        // values.
        if (dispViewMarginEnd == 0) {
            dispViewMarginEnd = params.marginEnd
            dispViewMarginTop = params.topMargin
            dispViewWidth = dispView.width
            dispViewHeight = dispView.height
        }

        if (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) {
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = R.id.recModePickeBar
            params.marginEnd = dispViewMarginEnd + offset
            params.width = dispViewWidth
            // Both landscape branches make the view square using the portrait width, so the
            // rotated view keeps the same footprint along either axis.
            params.height = dispViewWidth
        } else if (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) {
            params.topToBottom = R.id.titlebar
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            // Mirrors the view across the title bar width. For example, title bar 1080, view 300,
            // original margin 40 and offset 60 give 1080 - 300 - 40 - 60 = 680.
            params.marginEnd = titlebar!!.width - dispViewWidth - dispViewMarginEnd - offset
            params.width = dispViewWidth
            params.height = dispViewWidth
        } else {
            params.topToBottom = R.id.titlebar
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.marginEnd = dispViewMarginEnd
            params.width = dispViewWidth
            params.height = dispViewHeight
        }
        dispView.layoutParams = params
    }

    private fun setLowerDispViewRotate(degree: Float) {
        // Mirrors dispView's scheme for the lower block, anchored to recModePickeBar or the title
        // bar and squared in landscape.
        val lowerDispView = findViewById<View>(R.id.lowerDispView) as RelativeLayout
        lowerDispView.rotation = degree

        val params = lowerDispView.layoutParams as ConstraintLayout.LayoutParams
        if (lowerDispViewMarginEnd == 0) {
            lowerDispViewMarginEnd = params.marginEnd
            lowerDispViewMarginBottom = params.bottomMargin
            lowerDispViewWidth = lowerDispView.width
            lowerDispViewHeight = lowerDispView.height
        }

        if (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) {
            params.startToStart = 0
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = R.id.recModePickeBar
            // Landscape left moves the view to the start edge, reusing the portrait end margin as
            // the start margin.
            params.marginStart = lowerDispViewMarginEnd
            params.marginEnd = 0
            params.topMargin = 0
            params.bottomMargin = lowerDispViewMarginBottom
            params.width = lowerDispViewWidth
            params.height = lowerDispViewWidth
        } else if (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) {
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = 0
            params.topToBottom = R.id.titlebar
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.marginStart = 0
            params.marginEnd = lowerDispViewMarginEnd
            // Landscape right hangs the view below the title bar, so the portrait bottom margin
            // becomes its top margin.
            params.topMargin = lowerDispViewMarginBottom
            params.bottomMargin = 0
            params.width = lowerDispViewWidth
            params.height = lowerDispViewWidth
        } else {
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = 0
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = R.id.recModePickeBar
            params.marginStart = 0
            params.marginEnd = lowerDispViewMarginEnd
            params.topMargin = 0
            params.bottomMargin = lowerDispViewMarginBottom
            params.width = lowerDispViewWidth
            params.height = lowerDispViewHeight
        }
        lowerDispView.layoutParams = params
    }

    private fun setDramaticSlowDispViewRotate(degree: Float) {

        // Unlike the other two disp views, this one keeps its size in every orientation; only
        // anchors and margins change.
        val dramaticSlowDispView = findViewById<View>(R.id.dramaticSlowDispView) as RelativeLayout
        dramaticSlowDispView.rotation = degree

        var params = dramaticSlowDispView.layoutParams
        // When the parent is not a ConstraintLayout, only the rotation is applied.
        if (params is ConstraintLayout.LayoutParams) {
            if (dramaticSlowDispViewMarginBottom == 0) {
                dramaticSlowDispViewMarginBottom = params.bottomMargin
                // Top padding of width minus height is added once, with the first capture. For
                // example, 400 by 120 gives 280 px.
                dramaticSlowDispView.setPaddingRelative(0, dramaticSlowDispView.width - dramaticSlowDispView.height, 0, 0)
            }

            if (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) {
                params.startToStart = 0
                params.endToEnd = ConstraintLayout.LayoutParams.UNSET
                // In both landscape branches, top and bottom are tied to the parent id and the
                // portrait bottom margin moves to the start or end side.
                params.topToBottom = 0
                params.bottomToTop = 0
                params.marginStart = dramaticSlowDispViewMarginBottom
                params.marginEnd = 0
                params.topMargin = 0
                params.bottomMargin = 0
            } else if (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) {
                params.startToStart = ConstraintLayout.LayoutParams.UNSET
                params.endToEnd = 0
                params.topToBottom = 0
                params.bottomToTop = 0
                params.marginStart = 0
                params.marginEnd = dramaticSlowDispViewMarginBottom
                params.topMargin = 0
                params.bottomMargin = 0
            } else {
                params.startToStart = 0
                params.endToEnd = 0
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET
                params.bottomToTop = R.id.recModePickeBar
                params.marginStart = 0
                params.marginEnd = 0
                params.topMargin = 0
                params.bottomMargin = dramaticSlowDispViewMarginBottom
            }

            dramaticSlowDispView.layoutParams = params
        }
    }

    /**
     * 録画していないときのライブビュー上の画像を画面の向きに合わせて差し替え、配置を変更する。
     */
    private fun setRecordingMoviewImageRotate(degree: Float) {
        // Decodes the drawable and returns a rotated copy. A 90 or 270 degree matrix swaps the
        // bitmap's width and height.
        val imageRotate = { imageId: Int, degree: Float ->
            val bitmap = BitmapFactory.decodeResource(resources, imageId)
            val matrix = Matrix()
            matrix.postRotate(degree)

            val b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            b
        }

        // Re-reads the orientation on each call; the image choice and the anchor below both use
        // it.
        val isLandscape = { arrayOf(Orientation.LANDSCAPE_LEFT, Orientation.LANDSCAPE_RIGHT).contains(orientationListener.orientation) }

        if (isLandscape()) {
            recordingMovieImage!!.setImageBitmap(imageRotate(R.drawable.un_rec_through_landscape_bk, orientationListener.degree()))
        } else {
            recordingMovieImage!!.setImageResource(R.drawable.un_rec_through_bk)
        }


        // Landscape anchors the image above recModePickeBar; portrait anchors it to the parent's
        // bottom.
        val params = recordingMovieImage?.layoutParams
        if (params is ConstraintLayout.LayoutParams) {

            if (isLandscape()) {
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                params.bottomToTop = R.id.recModePickeBar
            } else {
                params.bottomToBottom = 0
                params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            }
            recordingMovieImage?.layoutParams = params
        }
    }

    /**
     * swipeForNoLookEnabled mirrors the no-look menu item's enabled state, so swipes and menu taps
     * obey the same gate.
     */
    private fun startNoLookActivity() {
        Log.d(TAG, "touchedNoLook")

        // isRemoteShot is set before startActivityForResult, so a second swipe during the
        // transition is refused.
        if (this.swipeForNoLookEnabled) {
            if (isRemoteShot) {
                Log.d(TAG, "NoLook already started.")
                return
            }

            isRemoteShot = true

            val intent = Intent(this, RemoteShotActivity::class.java)
            // Needs a non-null cameraManager; the address info is cast to Parcelable for the
            // extra.
            intent.putExtra(EXTRA_ADDRESS, cameraManager!!.getCameraAddressInfo() as Parcelable)
            intent.putExtra(EXTRA_FIRST, true)
            intent.putExtra(EXTRA_REMOTE_SHOT, true)
            intent.putExtra(EXTRA_NORMAL_SLOW_COUNT, normalSlowCount)
            intent.putExtra(EXTRA_NOLOOK_SLOW_COUNT, nolookSlowCount)
            // captureTime goes out here and comes back in the result read by onActivityResult.
            intent.putExtra(EXTRA_CAPTURE_TIME, captureTime)
            this.startActivityForResult(intent, REQUEST_CODE_NO_LOOK)
            overridePendingTransition(R.anim.in_down, R.anim.out_down)
        }
    }

    /**
     * Grid and self-timer are reset and sent to the camera before leaving. isMultiView picks
     * LookInActivity once the WEB-mode message arrives.
     */
    private fun touchedLookIn() {
        remoteCaptureManager?.setFinishedStillOrMovie(false)
        // マルチビュー画面移行前にセルフタイマー、グリッドをリセットする
        CamPreferences.GRID.set(Grid.OFF)
        // The remote manager must be non-null here, although the lines before use safe calls.
        remoteCaptureManager!!.actionSelfTimer(SelfTimer.OFF)
        remoteCaptureManager!!.actionReflectRemoteCaptureSetting()

        remoteCaptureManager?.onNotifyDeleteRecentImage()

        isMultiView = true
        changeAppModeAfterEndLive()
    }

    /**
     * Same live-end path as look-in, but the WEB-mode message then opens the single view and keeps
     * this screen.
     */
    private fun touchedBeforeImage() {
        isMultiView = false
        changeAppModeAfterEndLive()
    }

    /**
     * Toggles between OFF and ON_10SEC and swaps the button background to match.
     */
    private fun touchedSelfTimer() {
        if (remoteCaptureManager!!.isSelfTimer() == false) {
            remoteCaptureManager!!.actionSelfTimer(SelfTimer.ON_10SEC)
            // 色の変更
            selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn)
        } else {
            remoteCaptureManager!!.actionSelfTimer(SelfTimer.OFF)
            selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn_off)
        }
    }

    /**
     * Clearing isCountdownProgress returns updateCountdown to camera-driven mode, so a following 0
     * hides the overlay.
     */
    private fun touchedCountDownCancel() {
        remoteCaptureManager!!.cancelCountdown()
        isCountdownProgress = false
    }

    private fun touchedNoLook() {
        this.startNoLookActivity()
    }

    /**
     * PAST_CONT opens the past-specific setting fragment; every other mode opens the general one.
     * Managers and orientation are passed before show.
     */
    private fun touchedRecMenu(){
        Log.d(TAG, "touchedRecMenu")

        val remodeMode = remoteCaptureManager!!.getRecMode()
        this.remoteCaptureSettingFragment = when (remodeMode) {
            RecMode.PAST_CONT -> {
                RemoteCapturePastSettingFragment()
            }
            else -> {
                RemoteCaptureSettingFragment()
            }
        }
        this.remoteCaptureSettingFragment.setCameraManager(cameraManager)
        this.remoteCaptureSettingFragment.setRemoteCaptureManager(remoteCaptureManager)
        this.remoteCaptureSettingFragment.setOrientation(orientationListener.orientation)

        // Uses the framework fragment manager. The fragment later reports its Dialog through
        // onDialog.
        this.remoteCaptureSettingFragment.show(fragmentManager, "remotecapture")
    }


    private fun touchedDisp() {
        Log.d(TAG, "touchedDisp")
        dispManager?.toggleDispVisibility()
    }

    /**
     * Toggles ON and OFF only; any other stored value is left as is, but the setting is still sent
     * to the camera.
     */
    private fun touchedGridButton() {
        if(CamPreferences.GRID.get() === Grid.ON){
            CamPreferences.GRID.set(Grid.OFF)
            CamPreferences.MOVIE_QUALITY.get().intValue()
            gridButton!!.setBackgroundResource(R.drawable.grid_button_off)
        }else if(CamPreferences.GRID.get() === Grid.OFF){
            CamPreferences.GRID.set(Grid.ON)
            gridButton!!.setBackgroundResource(R.drawable.grid_button)
        }
        remoteCaptureManager!!.actionReflectRemoteCaptureSetting()
    }

    /**
     * The receiver is registered only after live view ends and before WEB mode is requested, so
     * the mode-change broadcast cannot arrive before it is listening.
     */
    private fun changeAppModeAfterEndLive() {
        // ライブ終了後、モード切替完了の通知を受けて画面遷移する
        cameraManager?.endLive(CameraManager.CompletionHandler {
            // onPause unregisters it unless the no-look screen is in front.
            connectionSeqenceReceiver.register(this)
            cameraManager?.changeAppMode(ConnectedCameraAppMode.WEB)
        })
    }


    //========================================
    // Broadcast Receiver
    //========================================
    /** 接続シーケンスのメッセージ処理  */
    internal fun onReceiveConnectionSeqenceMessage(
            inMessage: Int,
            inIntent: Intent
    ) {
        // Only message 6 is handled; every other message is ignored.
        when (inMessage) {
            // メッセージ 6 は "MODE" に切り替え後のアプリモードを持つ
            6 -> {
                val mode = inIntent.getSerializableExtra("MODE") as ConnectedCameraAppMode
                when (mode) {
                    ConnectedCameraAppMode.WEB -> {
                        // Multi-view replaces this screen, while single view is opened for a
                        // result and this screen stays below it.
                        if (this.isMultiView) {
                            startMultiViewActivity()
                            finish()
                        } else {
                            startSingleViewActivity()
                        }
                    }
                    else -> Log.w(
                            TAG,
                            "Illegal mode \"" + mode.getString() + "\" in changing to multi-view activity"
                    )
                }
            }
        }
    }

    /**
     * Clearing needDisconnect keeps the onPause that follows from stopping remote capture during
     * the hand-off.
     */
    private fun startMultiViewActivity() {

        this.needDisconnect = false

        val intent = Intent(this, LookInActivity::class.java)
        intent.putExtra(LookInActivity.EXTRA_ADDRESS, cameraManager?.getCameraAddressInfo() as Parcelable?)
        startActivity(intent)
    }

    private fun startSingleViewActivity() {

        this.needDisconnect = false

        // The result comes back under REQUEST_CODE_SINGLE_VIEW, and onActivityResult acts only on
        // RESULT_WIFI_OFF.
        showSingleViewActivity(
                this,
                0,
                1,
                cameraManager!!.getCameraAddressInfo(),
                true,
                REQUEST_CODE_SINGLE_VIEW
        )
    }

    //========================================
    // Private functions
    //========================================
    private fun setupTitlebar() {

        titlebar?.setNavigationOnClickListener {
            Log.d(TAG, "navigation icon was touched")

            // updateAppTopButton disables navigation while recording or blinking past, so taps
            // then do nothing.
            if (titlebar!!.isNavigationEnabled) {
                needDisconnect = true
                this@RemoteCaptureActivity.finish()
            }
        }
        titlebar?.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
            val id = item.itemId

            if (id == R.id.disp) {
                touchedDisp()
                return@OnMenuItemClickListener true
            }

            false
        })

        // Kept so updateDispButton can hide the item without searching the menu again.
        dispButton = titlebar?.menu?.findItem(R.id.disp)
    }

    /**
     * Rebuilds the bottom menu for the orientation, copying the shutter and before-image enabled
     * states from the previous icons. On the first call the defaults are shutter enabled and
     * before-image disabled.
     */
    private fun setupToolBar() {
        var isEnabledShutter = true
        var isEnabledBeforeImage = false
        val menu = actionMenuView!!.menu
        // The icon views only exist once a menu has been inflated, so they are read only when the
        // menu is non-empty.
        val isMenuFilled = menu.size() > 0
        if (isMenuFilled) {
            val shutter = findViewById<View>(R.id.shutterIcon) as ImageView
            val beforeImg = findViewById<View>(R.id.beforeImageIcon) as ImageView
            isEnabledShutter = shutter.isEnabled
            isEnabledBeforeImage = beforeImg.isEnabled
        }

        // 向きに合わせてメニューを作り直す
        actionMenuView?.menu?.clear()

        // Each orientation has its own menu resource; anything not landscape uses the portrait
        // menu.
        when  {
            (orientationListener.orientation === Orientation.LANDSCAPE_LEFT) -> this.menuInflater.inflate(R.menu.menu_remote_left, actionMenuView?.menu)
            (orientationListener.orientation === Orientation.LANDSCAPE_RIGHT) -> this.menuInflater.inflate(R.menu.menu_remote_right, actionMenuView?.menu)
            else -> this.menuInflater.inflate(R.menu.menu_remote, actionMenuView?.menu)
        }

        // Listeners and action views must be set again after every inflate, because clear drops
        // the previous items.
        actionMenuView?.setOnMenuItemClickListener(this)
        val shutter = actionMenuView?.menu?.findItem(R.id.shutter)
        val beforeImg = actionMenuView?.menu?.findItem(R.id.before_img)

        if (orientationListener.orientation !== Orientation.LANDSCAPE_LEFT && orientationListener.orientation !== Orientation.LANDSCAPE_RIGHT) {
            // shutterIcon and beforeImageIcon are created by these action views, so the
            // findViewById calls below depend on them.
            MenuItemCompat.setActionView(shutter, R.layout.item_shutter_icon)
        } else {
            MenuItemCompat.setActionView(shutter, R.layout.item_shutter_icon_landscape)
        }
        MenuItemCompat.setActionView(beforeImg, R.layout.item_before_image_icon)

        // Look-in is disabled on every tap, before the capture is sent.
        val shutter1 = findViewById<View>(R.id.shutterIcon)
        shutter1.setOnClickListener(View.OnClickListener { btn ->
            btn?.notPressTwice()

            actionMenuView?.menu?.findItem(R.id.lookin)?.setEnabled(false)
            // A local countdown starts only with the self-timer on, no movie recording and a mode
            // other than TIME_LAPSE.
            if (remoteCaptureManager!!.isSelfTimer() && !remoteCaptureManager!!.isInRecMovie() && remoteCaptureManager!!.getRecMode() !== RecMode.TIME_LAPSE) {
                isCountdownProgress = true
                // Starts the display at 10, matching the ON_10SEC timer that touchedSelfTimer
                // sets.
                updateCountdown(true, 10)
            }
            touchedShutter()
        })

        val beforeImg1 = findViewById<View>(R.id.beforeImageIcon) as ImageView

        beforeImg1.setOnClickListener(View.OnClickListener { btn ->
            btn?.notPressTwice()
            touchedBeforeImage()
        })

        // 最新の撮影画像をbefore_imgアイコンに表示
        if (remoteCaptureManager?.getLatestThumbnailDrawable() != null) {
            // Applies the latest thumbnail to the new icon, rotated for the current orientation.
            updateBeforeImgButton(remoteCaptureManager!!.getLatestThumbnailDrawable()!!, beforeImg1)
        }

        shutter1.setEnabled(isEnabledShutter)
        beforeImg1.setEnabled(isEnabledBeforeImage)

        // The re-inflated icon starts without the current shutter drawable, so the remembered one
        // is reapplied.
        applyCurrenShutterResource()
    }

    /**
     * Both buttons are forced visible here; later ZOOM updates may hide them.
     */
    private fun setupZoomButton() {
        val linearLayout = findViewById<View>(R.id.zoomButtonArea) as LinearLayout
        mZoomWButton = linearLayout.findViewById<View>(R.id.zoomWButton) as ImageButton
        mZoomTButton = linearLayout.findViewById<View>(R.id.zoomTButton) as ImageButton

        mZoomWButton?.visibility = View.VISIBLE
        mZoomTButton?.visibility = View.VISIBLE
        // Holding W zooms wide and holding T zooms tele; the listener sends STOP on release or
        // when the finger leaves the button.
        mZoomWButton?.setOnTouchListener(ZoomButtonOnTouchListener(ZoomSpeed.SLOWWIDE))
        mZoomTButton?.setOnTouchListener(ZoomButtonOnTouchListener(ZoomSpeed.SLOWTELE))
    }

    /**
     * Puts the default title back before the base class stops the timer.
     */
    override fun stopRecTimer() {

        titlebar!!.setTitle(R.string.shooting_with_the_app)
        super.stopRecTimer()
    }

    /**
     * The elapsed captureTime is formatted and posted to the main looper so the title bar is
     * updated on the UI thread.
     */
    override fun recTimerAction() {

        super.recTimerAction()

        HandlerUtil.postOnMainLooper({
            titlebar!!.setTitle(captureTime.toHourMinSecFormat())
        }, 0)
    }

    /**
     * Dispatches one UI type to its updater; types mapped to Unit are not shown on this screen.
     * Disp info is refreshed after every update, whatever the type.
     */
    override fun updateEachUI(
            uiType: UIType,
            visibility: Boolean,
            enabled: Boolean,
            stringValue: String?,
            intValue: Int
    ) {
        when (uiType) {
            UIType.SELFTIMER -> this.updateSelfTimer(
                    visibility,
                    enabled,
                    stringValue,
                    intValue
            )
            UIType.REC_MODE -> this.updateRecMode(visibility, enabled, stringValue, intValue)
            UIType.ZOOM -> this.updateZoom(visibility, enabled)

            UIType.PAST -> this.updatePast(visibility, enabled, stringValue, intValue)
            UIType.RECENT -> this.updateRecent(visibility, enabled, stringValue, intValue)

            UIType.SHUTTER -> this.updateShutter(visibility, enabled, stringValue, intValue)
            // FLASH and the other Unit branches are intentionally left as no-ops, so their updates
            // only cause the disp info refresh.
            UIType.FLASH -> Unit

            UIType.WIDE_MODE -> Unit
            UIType.INTERVAL_MODE -> Unit
            UIType.STILL_MOVIE_MODE -> Unit
            UIType.MOTION_SHUTTER -> Unit
            UIType.BATTERY_LEVEL -> Unit
            UIType.LINE_GUIDE -> Unit
            UIType.HUMAN_FORM_GUIDE -> Unit
            UIType.THROUGH -> Unit

            UIType.LONG_LEGS -> Unit
            UIType.HOME_AS_UP -> Unit

            UIType.FULL_SCREEN -> Unit
            UIType.ANALYZER_OR_ALBUM -> Unit

            UIType.SETTING -> this.updateSettingButton(visibility, enabled)
            UIType.DISP_INFO -> Unit

            UIType.LOOKIN -> this.updateLookInButton(visibility, enabled)
            UIType.MODE_CHANGE -> this.updateNoLookInButton(visibility, enabled)

            UIType.ONE_SHOT -> Unit

            UIType.REAL_TIME -> Unit
            UIType.CALIBRATION -> Unit

            UIType.WAIT_MESSAGE -> this.updateWaitMessage(visibility, enabled, stringValue)
            UIType.COUNTDOWN -> this.updateCountdown(visibility, intValue)
            // 撮影可能枚数
            UIType.POSSIBLE_SHOTS -> this.updatePossibleShots(visibility, enabled, intValue)
            // 撮影可能時間
            UIType.POSSIBLE_REC_TIME -> this.updatePossibleRecTime(visibility, enabled, intValue)

            UIType.GRID -> this.updateGridView(visibility)

            UIType.THROUGH_MASK -> this.updateThroughMask(visibility, enabled, intValue)
            // ドラマチックスロー用スローボタン
            UIType.SLOW -> this.updateSlowButton(visibility, enabled, stringValue, intValue)
            else -> Log.w(TAG, "Unknown UI-type:$uiType")
        }

        // 各種表示情報を更新
        dispManager?.recModeDispInfo()
    }

    /**
     * Compares against SelfTimer JSON values; any other value keeps the current background, and
     * only visibility and enabled state change.
     */
    private fun updateSelfTimer(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
        if (intValue == SelfTimer.OFF.jsonValue()) {
            this.selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn_off)
        } else if (intValue == SelfTimer.ON_10SEC.jsonValue()) {
            this.selfTimerButton!!.setBackgroundResource(R.drawable.timer_btn)
        }
        updateView(selfTimerButton, visibility, enabled)
    }

    /**
     * The picker's enabled state is changed only when it differs.
     */
    private fun updateRecMode(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
        if (picker!!.isEnabled() != enabled) {
            picker!!.selectEnable(enabled)
        }

        // A return from no-look resyncs without forcing. Otherwise only the first enabled update
        // forces a resync, and later updates leave the picker alone.
        if (fromRemoteShot) {
            this.setRecMode()
        } else if (isFirstupdateRecMode && enabled) {
            this.setRecMode(true)
            isFirstupdateRecMode = false
        }
    }

    /**
     * enabled is ignored. possibleShots is tied to zoom visibility, and GONE removes these views
     * from layout.
     */
    private fun updateZoom(visibility: Boolean, enabled: Boolean) {
        mZoomTButton?.visibility = if(visibility) View.VISIBLE else View.GONE
        mZoomWButton?.visibility = if(visibility) View.VISIBLE else View.GONE
        possibleShots?.visibility = if(visibility) View.VISIBLE else View.GONE
    }

    /**
     * Shows the latest thumbnail when one exists, otherwise the plain icon for the current
     * appropriate orientation.
     */
    private fun updateRecent(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
        // While pendingRecModeChanges is non-zero, this update and the other menu and button updates are
        // skipped.
        if (this.pendingRecModeChanges != 0) {
            return
        }

        val beforeImg = findViewById<View>(R.id.beforeImageIcon) as ImageView
        updateView(beforeImg, visibility, enabled)

        // When hidden, the icon's image is left unchanged.
        if (visibility) {
            if (remoteCaptureManager?.getLatestThumbnailDrawable() != null) {
                val drawable = remoteCaptureManager?.getLatestThumbnailDrawable()!!
                updateBeforeImgButton(drawable, beforeImg)
            } else if (this.getAppropriateOrientation() === Orientation.LANDSCAPE_LEFT) {
                beforeImg.setImageResource(R.drawable.before_img_left_button)
            } else if (this.getAppropriateOrientation() === Orientation.LANDSCAPE_RIGHT) {
                beforeImg.setImageResource(R.drawable.before_img_right_button)
            } else {
                beforeImg.setImageResource(R.drawable.before_img_button)
            }
        }
    }

    /**
     * Builds disabled, pressed and normal versions of the thumbnail button. Each one crops the
     * thumbnail to the mask, adds its frame and is rotated for the current orientation.
     */
    private fun updateBeforeImgButton(drawable: BitmapDrawable, toMenuItem: ImageView) {
        // マスク画像の形に切り抜く
        val drawMask: (Paint, Canvas, Bitmap) -> Unit = { paint, canvas, frameMask ->
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas.drawBitmap(frameMask, 0f, 0f, paint)
            paint.xfermode = null
        }

        // Uses a square canvas with the larger side so any rotation fits. For example, a 120 by
        // 100 bitmap goes on a 120 by 120 canvas drawn at (0, 10).
        val drawRotate: (BitmapDrawable, Paint, Float) -> BitmapDrawable = { before: BitmapDrawable, paint: Paint, degree: Float ->

            // 回転しても収まる正方形のキャンバスを作成
            val sizeX = before.bitmap.width
            val sizeY = before.bitmap.height

            val sizeRot = Math.max(sizeX, sizeY)
            val canvasTmp = Bitmap.createBitmap(sizeRot, sizeRot, Bitmap.Config.ARGB_8888)
            val canvasSet = Canvas(canvasTmp)
            canvasSet.rotate(degree, sizeRot / 2.0f, sizeRot / 2.0f)

            // 回転したキャンバスの中央に描画
            canvasSet.drawBitmap(before.bitmap, (sizeRot - sizeX) / 2.0f, (sizeRot - sizeY) / 2.0f, paint)
            BitmapDrawable(resources, canvasTmp)
        }

        // 枠とマスクの画像の読み込み
        val imgBackground = BitmapFactory.decodeResource(resources, R.drawable.thumbnail_btn)
        // All three frames are drawn at the origin of a mask-sized bitmap, so they are assumed to
        // match the mask size.
        val imgBackgroundNOP = BitmapFactory.decodeResource(resources, R.drawable.thumbnail_btn_nop)
        val imgBackgroundrollOver = BitmapFactory.decodeResource(resources, R.drawable.thumbnail_btn_rollover)
        val imgBackgroundMask = BitmapFactory.decodeResource(resources, R.drawable.thumbnail_btn_mask)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Mask width over height, compared with the thumbnail's ratio to choose which axis
        // overflows.
        val ratioAreaMask: Double = imgBackgroundMask.width.toDouble() / imgBackgroundMask.height.toDouble()

        var setMarginWidth0 = 0.0
        var setMarginHeight0 = 0.0

        // マスクより横長なら左右、縦長なら上下にはみ出させて中央を合わせる
        if (drawable.bitmap.width.toDouble() / drawable.bitmap.height.toDouble() > ratioAreaMask) {
            // Wider thumbnail: with a 100 by 100 mask and a 400 by 300 thumbnail, addSizeW = 300
            // and the margin is (300 - 400) / 2 = -50. Scaled by 100 / 300, that gives about
            // -16.7.
            val addSizeW = drawable.bitmap.height.toDouble() * ratioAreaMask
            setMarginWidth0 = (addSizeW - drawable.bitmap.width) / 2.0

            // マスクのサイズに換算
            setMarginWidth0 *= imgBackgroundMask.height.toDouble() / drawable.bitmap.height
        } else {
            // A thumbnail at least as tall, relative to the mask ratio, spills over the top and
            // bottom instead. The margin is scaled by the mask width against the thumbnail
            // width, since the thumbnail width maps onto the mask width.
            val addSizeH = drawable.bitmap.width / ratioAreaMask
            setMarginHeight0 = (addSizeH - drawable.bitmap.height) / 2.0

            setMarginHeight0 *= imgBackgroundMask.width.toDouble() / drawable.bitmap.width
        }
        // Negative margins push the rectangle past the mask bounds. In the example it spans about
        // -16.7 to 116.7 across and 0 to 100 down, keeping 4:3 while the mask crops the sides.
        val orgRect: RectF = RectF(setMarginWidth0.toFloat(), setMarginHeight0.toFloat(), imgBackgroundMask.width - setMarginWidth0.toFloat(),
            imgBackgroundMask.height - setMarginHeight0.toFloat()
        )

        // 通常状態の画像の作成
        val bitmapNormal = Bitmap.createBitmap(imgBackgroundMask.width, imgBackgroundMask.height, Bitmap.Config.ARGB_8888)
        val canvas: Canvas = Canvas(bitmapNormal)

        // 画像原点をマスクに合わせる
        canvas.drawBitmap(drawable.bitmap, null, orgRect, paint)

        // DST_IN keeps the drawn thumbnail only where the mask is opaque. The xfermode is reset
        // afterwards so the frame draws normally.
        drawMask(paint, canvas, imgBackgroundMask)

        // 枠の追加
        canvas.drawBitmap(imgBackground,  0f, 0f, paint)
        // The same paint is reused for rotation, with its xfermode already cleared by drawMask.
        val drawableRotated = drawRotate(BitmapDrawable(resources, bitmapNormal), paint, orientationListener.degree())


        // 無効状態の画像の作成
        val bitmapNOP = Bitmap.createBitmap(imgBackgroundMask.width, imgBackgroundMask.height, Bitmap.Config.ARGB_8888)
        val canvasNOP: Canvas = Canvas(bitmapNOP)

        // 画像原点をマスクに合わせる
        canvasNOP.drawBitmap(drawable.bitmap, null, orgRect, paint)

        // A half-alpha black layer dims the disabled version before masking, so the dimming is
        // cropped to the same shape.
        canvasNOP.drawColor(Color.argb(128, 0, 0, 0))
        drawMask(paint, canvasNOP, imgBackgroundMask)

        // 枠の追加
        canvasNOP.drawBitmap(imgBackgroundNOP, 0f, 0f, paint)
        val drawableRotatedNOP = drawRotate(BitmapDrawable(resources, bitmapNOP), paint, orientationListener.degree())


        // 押下状態の画像の作成
        val bitmapRollOver = Bitmap.createBitmap(imgBackgroundMask.width, imgBackgroundMask.height, Bitmap.Config.ARGB_8888)
        val canvasRollOver: Canvas = Canvas(bitmapRollOver)

        // 画像原点をマスクに合わせる
        canvasRollOver.drawBitmap(drawable.bitmap, null, orgRect, paint)
        drawMask(paint, canvasRollOver, imgBackgroundMask)

        // 枠の追加
        canvasRollOver.drawBitmap(imgBackgroundrollOver, 0f, 0f, paint)
        val drawableRotatedrollOver = drawRotate(BitmapDrawable(resources, bitmapRollOver), paint, orientationListener.degree())


        // State listを設定する
        val states = StateListDrawable()

        // 無効状態
        states.addState(intArrayOf(-android.R.attr.state_enabled), drawableRotatedNOP)
        // 押下状態
        states.addState(intArrayOf(android.R.attr.state_pressed), drawableRotatedrollOver)
        // その他通常状態
        states.addState(intArrayOf(android.R.attr.state_enabled), drawableRotated)

        // StateListDrawable uses the first matching state in the order added, so disabled wins
        // over pressed, and pressed over plain enabled.
        toMenuItem.setImageDrawable(states)
    }

    /**
     * Picks the drawable by orientation and intValue. 0 shows the still shutter, or the movie icon
     * in TIME_LAPSE. 1 shows the movie icon, 2 the animated recording icon, 3 and 4 their own
     * icons, and anything else the still shutter.
     */
    private fun updateShutter(
            visibility: Boolean,
            enabled: Boolean,
            stringValue: String?,
            intValue: Int
    ) {
        if (this.pendingRecModeChanges != 0) {
            return
        }

        var isRecording = false
        val appropriateOrientation = this.getAppropriateOrientation()
        val shutter = findViewById<View>(R.id.shutterIcon) as ImageView
        findViewById<View>(R.id.shutterIcon)

        var id: Int
        var id_shutter: Int
        // The three branches differ only in the drawable resources for landscape left, landscape
        // right and portrait.
        if (appropriateOrientation === Orientation.LANDSCAPE_LEFT) {
            id = R.drawable.movie_left_button_1
            id_shutter = R.drawable.shutter_left_button
            when (intValue) {
                0 -> {
                    id = id_shutter
                    if (remoteCaptureManager!!.getRecMode() === RecMode.TIME_LAPSE) {
                        id = R.drawable.movie_left_button_1
                    }
                }
                1 -> id = R.drawable.movie_left_button_1
                2 -> {
                    isRecording = true
                    id = R.drawable.shutter_in_rec_left_button
                }
                3 -> id = R.drawable.shutter_hs_left_button
                4 -> id = R.drawable.shutter_past_left_button
                else -> id = id_shutter
            }
        } else if (appropriateOrientation === Orientation.LANDSCAPE_RIGHT) {
            id = R.drawable.movie_right_button_1
            id_shutter = R.drawable.shutter_right_button
            when (intValue) {
                0 -> {
                    id = id_shutter
                    if (remoteCaptureManager!!.getRecMode() === RecMode.TIME_LAPSE) {
                        id = R.drawable.movie_right_button_1
                    }
                }
                1 -> id = R.drawable.movie_right_button_1
                2 -> {
                    isRecording = true
                    id = R.drawable.shutter_in_rec_right_button
                }
                3 -> id = R.drawable.shutter_hs_right_button
                4 -> id = R.drawable.shutter_past_right_button
                else -> id = id_shutter
            }
        } else {
            id = R.drawable.movie_button_1
            id_shutter = R.drawable.shutter_button
            when (intValue) {
                0 -> {
                    id = id_shutter
                    if (remoteCaptureManager!!.getRecMode() === RecMode.TIME_LAPSE) {
                        id = R.drawable.movie_button_1
                    }
                }
                1 -> id = R.drawable.movie_button_1
                2 -> {
                    isRecording = true
                    id = R.drawable.shutter_in_rec_button
                }
                3 -> id = R.drawable.shutter_hs_button
                4 -> id = R.drawable.shutter_past_button
                else -> id = id_shutter
            }
        }

        // The image and timer are touched only when the drawable changes, so repeated identical
        // updates do not restart the animation or the rec timer.
        if (mCurShutterResourceID != id) {
            shutter.setImageResource(id)

            if (isRecording) {
                (shutter.drawable as AnimationDrawable).start()
                this.startRecTimer()
            } else {
                this.stopRecTimer()
            }
        }
        // Stored even when unchanged, for setupToolBar to reapply after the next re-inflate.
        mCurShutterResourceID = id

        updateView(shutter, visibility, enabled)

        // The grid button, title navigation and disp item follow the same recording and
        // past-blinking state the shutter was just updated for.
        this.updateGridButton()
        this.updateAppTopButton()
        this.updateDispButton()
    }

    /**
     * Uses the stored id; before any SHUTTER update the id is 0.
     */
    private fun applyCurrenShutterResource() {
        val shutter = findViewById<View>(R.id.shutterIcon) as ImageView
        shutter.setImageResource(mCurShutterResourceID)
    }

    private fun updateGridButton() {
        updateView(this.gridButton, !remoteCaptureManager!!.isBlinkingPast() && !remoteCaptureManager!!.isInRecMovie(), true)
    }

    private fun updateAppTopButton() {
        this.titlebar?.isNavigationEnabled = !remoteCaptureManager!!.isBlinkingPast() && !remoteCaptureManager!!.isInRecMovie()
    }

    private fun updateDispButton() {
        this.dispButton?.setVisible(!remoteCaptureManager!!.isBlinkingPast() && !remoteCaptureManager!!.isInRecMovie())
    }

    /**
     * Camera-driven counts show the number by visibility and hide the overlay at 0. A local
     * countdown always shows it, skips non-positive numbers and hands back to camera-driven mode
     * at 1.
     */
    private fun updateCountdown(visibility: Boolean, intValue: Int) {
        Log.d(TAG, "visibility = " + visibility.toString() + ", intValue = " + intValue)

        val showProgress = {
            this.countDownCancelButton?.visibility = View.VISIBLE

            val countDownView = this.countDownView
            if(countDownView != null) {
                val original = countDownView.visibility
                countDownView.visibility = View.VISIBLE

                // GoogleAnalytics
                if(original == View.GONE) {
                    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01_4)
                }
            }
        }

        val hideProgress = {
            this.countDownCancelButton?.visibility = View.GONE

            val countDownView = this.countDownView
            if(countDownView != null) {
                countDownView.visibility = View.GONE
            }
        }

        // Camera-driven: for example intValue 3 with visibility true shows "3" and the overlay,
        // while 0 hides the overlay and cancel button.
        if (!this.isCountdownProgress) {
            // 本体からの通知によるカウントダウン
            val countDown = this.countDown
            if (countDown != null) {
                countDown.visibility = if(visibility) View.VISIBLE else View.INVISIBLE
                countDown.text = intValue.toString()
            }

            if(intValue > 0) {
                showProgress()
            } else {
                hideProgress()
            }
        } else {
            // Local countdown: shutter tap shows 10, camera updates count down, and at 1 the flag
            // clears so a later 0 takes the branch above and hides everything.
            val countDown = this.countDown
            if (countDown != null) {
                countDown.visibility = View.VISIBLE

                // カウントダウン
                if( intValue > 0) {
                    countDown.text = intValue.toString()
                }
            }

            showProgress()
            // Only exactly 1 ends local mode; a countdown that jumps straight to 0 keeps the flag
            // set.
            if( intValue == 1 ) {
                this.isCountdownProgress = false
            }
        }
    }

    /**
     * visibility and intValue are passed on; enabled is ignored.
     */
    private fun updatePossibleShots(visibility: Boolean, enabled: Boolean, intValue: Int) {
        this.underStatusBar?.updatePossibleShots(intValue, visibility, possibleShots!!)
    }

    /**
     * The first cap applies only to premium auto pro movie at FHD. For example, 2000 becomes 1740,
     * while the same value in another mode passes through.
     */
    private fun updatePossibleRecTime(visibility: Boolean, enabled: Boolean, intValue: Int) {
        val value =
                // プレミアムオートプロの動画でFHDのときは1740秒を上限とする
                if (remoteCaptureManager!!.getRecMode() == RecMode.PREMIUM_AUTO_PRO
                        && remoteCaptureManager!!.isMovieSelected()
                        && CamPreferences.MOVIE_QUALITY.get() === MovieQuality.FHD
                        && intValue > 1740
                )
                    1740
                else
                    intValue

        // In TIME_LAPSE the value is further capped at 359999; for example, 400000 is shown as
        // 359999.
        val recTimeValue =
                if (remoteCaptureManager!!.getRecMode() == RecMode.TIME_LAPSE && value > 359999)
                    359999
                else
                    value

        this.underStatusBar?.updatePossibleRecTime(recTimeValue, visibility, possibleRecTime!!)
    }

    private fun updateGridView(isVisible: Boolean) {
        gridView!!.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Shows or hides the mask, then resizes it from current preferences and whether the mode is
     * TIME_LAPSE.
     */
    private fun updateThroughMask(visibility: Boolean, enabled: Boolean, intValue: Int) {
        grayMask!!.setVisible(visibility)

        val ss = remoteCaptureManager!!.getRecMode() == RecMode.TIME_LAPSE
        grayMask!!.updateMaskSize(CamPreferences.MOVIE_QUALITY.get(), CamPreferences.VIBRATION_REDUCTION.get(), ss)
    }

    /** プリレコボタンの更新 */
    private fun updatePast(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
        if (this.pendingRecModeChanges != 0) {
            return
        }

        // 0 shows the idle pre-record icon and 1 the animated recording icon; other values keep
        // the current image.
        var imageButton: ImageButton = findViewById<View>(R.id.prerecButton) as ImageButton
        when (intValue) {
            0 -> imageButton.setImageResource(R.drawable.prerec_button)
            1 -> {
                imageButton.setImageResource(R.drawable.shutter_in_rec_button)
                (imageButton.drawable as AnimationDrawable).start()
            }
        }
        updateView(imageButton, visibility, enabled)
    }

    private fun updateSlowButton(visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {
        val slowButton: ImageButton = findViewById<View>(R.id.slowButton) as ImageButton
        // An int that fromInt does not map falls back to BEFORE.
        val timingState = DramaticSlowTiming.fromInt(intValue) ?: DramaticSlowTiming.BEFORE

        // The when covers every DramaticSlowTiming value, so it needs no else branch.
        val resourceRawId = when (timingState) {
            DramaticSlowTiming.BEFORE -> R.drawable.ds_after_button
            DramaticSlowTiming.NOW -> R.drawable.ds_center_button
            DramaticSlowTiming.AFTER -> R.drawable.ds_before_button
        }

        slowButton.setImageResource(resourceRawId)
        updateView(slowButton, visibility, enabled)

        val slowButtonTitle = findViewById<View>(R.id.slowTitle) as TextView
        updateView(slowButtonTitle, visibility, enabled)
    }

    /**
     * Enables the setting item, then applies visibility and the enabled state through
     * updateMenuItem.
     */
    private fun updateSettingButton(visibility: Boolean, enabled: Boolean) {
        if (this.pendingRecModeChanges != 0) {
            return
        }

        val setting = this.actionMenuView?.menu?.findItem(R.id.recmenu)

        if(setting != null) {
            setting.setEnabled(enabled)
            updateMenuItem(setting, visibility, enabled)
        }
    }

    private fun updateLookInButton(visibility: Boolean, enabled: Boolean) {
        if (this.pendingRecModeChanges != 0) {
            return
        }

        val lookin = this.actionMenuView?.menu?.findItem(R.id.lookin)
        if(lookin != null) {
            lookin.setEnabled(enabled)
            updateMenuItem(lookin, visibility, enabled)
        }
    }

    private fun updateNoLookInButton(visibility: Boolean, enabled: Boolean) {
        if (this.pendingRecModeChanges != 0) {
            return
        }

        val noLook = actionMenuView?.menu?.findItem(R.id.nolook)
        if(noLook != null) {
            noLook.setEnabled(enabled)
            // Copies the enabled state so swipe gestures follow the no-look menu item.
            swipeForNoLookEnabled = enabled
            updateMenuItem(noLook, visibility, enabled)
        }
    }

    /**
     * Hidden means INVISIBLE, which keeps the view's space in the layout, unlike updateZoom's
     * GONE.
     */
    internal fun updateView(view: View?, visibility: Boolean, enabled: Boolean) {
        view?.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
        view?.isEnabled = enabled
    }

    /**
     * Null items are skipped through the safe calls.
     */
    private fun updateMenuItem(item: MenuItem?, visibility: Boolean, enabled: Boolean) {
        item?.setVisible(visibility)
        item?.setEnabled(enabled)
    }


    // ライブビューの表示領域に合わせてグリッドを配置
    private fun updateGridViewSize(inSrcRect: Rect, inDestRect: RectF) {
        // Posted to the main looper, so view changes happen on the UI thread. New RelativeLayout
        // params replace the old ones, and x and y move the view to the destination rectangle's
        // corner.
        HandlerUtil.postOnMainLooper({
            val size1 = inDestRect.width().toInt()
            val size2 = inDestRect.height().toInt()

            val layoutParams = RelativeLayout.LayoutParams(size1, size2)
            gridView!!.layoutParams = layoutParams
            gridView!!.y = inDestRect.top
            gridView!!.x = inDestRect.left
        })

    }

    /**
     * Same placement as the grid. The mask then gets the rectangle and is resized for the current
     * mode.
     */
    private fun updateGrayMaskSize(inSrcRect: Rect, inDestRect: RectF) {
        HandlerUtil.postOnMainLooper({
            val size1 = inDestRect.width().toInt()
            val size2 = inDestRect.height().toInt()

            val layoutParams = RelativeLayout.LayoutParams(size1, size2)
            grayMask!!.layoutParams = layoutParams
            grayMask!!.y = inDestRect.top
            grayMask!!.x = inDestRect.left

            // Read inside the posted block, so it reflects the mode when the post runs.
            val isTimeLapse = remoteCaptureManager!!.getRecMode() == RecMode.TIME_LAPSE

            grayMask!!.updateDestRect(inDestRect)
            grayMask!!.updateMaskSize(CamPreferences.MOVIE_QUALITY.get(), CamPreferences.VIBRATION_REDUCTION.get(), isTimeLapse)
        })
    }

    // 本体の撮影モードに合わせてPickerの選択位置を変更する
    private fun setRecMode(forceUpdate: Boolean = false){
        // With no tabs yet there is nothing to select; otherwise the work is posted to the main
        // looper.
        if (picker!!.count() <= 0) return

        Handler(Looper.getMainLooper()).post {
            val recModeInt = remoteCaptureManager!!.getRecMode().jsonValue()
            var recModeIndex = 0
            // Counts positions until the first string equal to the camera's rec-mode JSON value.
            // If nothing matches, recModeIndex ends equal to the array size and the error below is
            // logged.
            for (item in recModeValues) {
                if (item != recModeInt.toString()) {
                    recModeIndex++
                    continue
                }

                // Premium auto pro has two tabs, so its index comes from isMovieSelected rather
                // than the first matching position.
                val index = if (Integer.parseInt(item) == RecMode.PREMIUM_AUTO_PRO.jsonValue()) {
                    if (remoteCaptureManager!!.isMovieSelected()) RECMODE_PREMIUM_AUTO_PRO_MOVIE else RECMODE_PREMIUM_AUTO_PRO
                } else {
                    recModeIndex
                }

                if (index != picker!!.selectedItem || forceUpdate) {
                    // For a forced update to index 0, the picker's forceSelected is set before
                    // selecting.
                    if (forceUpdate && index == 0){
                        picker!!.forceSelected = true
                    }

                    picker!!.selectedItemDirect = index
                    // Tells onTabSelected that this selection came from the camera, so it is not
                    // sent back as a change.
                    isChangePickerBySetRecMode = true
                }
                break
            }

            if (this.recModeValues.size <= recModeIndex) {
                Log.e(TAG, "recMode error!")
            }
        }
    }


    /**
     * Adds one tab per entry of recmode_picker_name and registers the selection listener, both
     * only on the first call.
     */
    private fun setRecModePicker() {

        val before = findViewById<View>(R.id.modeViewBefore) as ModeView
        val selectedM = findViewById<View>(R.id.modeView) as ModeView
        val after = findViewById<View>(R.id.modeViewAfter) as ModeView

        // 撮影モード名の一覧
        var recModePickerInfo = this.getResources().getStringArray(R.array.recmode_picker_name)

        // 並び順と表示名
        var mapTabPosition = linkedMapOf<Int, String>()

        var currentCount = 0
        for (mode in recModePickerInfo) {
            mapTabPosition[currentCount] = mode

            currentCount ++
        }

        // 既にタブが追加済みなら何もしない
        if (this.picker!!.count() == recModePickerInfo.size) {
            return
        }

        // The map is keyed by position in insertion order, so tabs appear in the array's order.
        for (array in mapTabPosition) {
            picker!!.addTab(picker!!.newTab().setText(array.value))
        }


        picker!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A position past either value array, or a value that matches no enum entry,
                // leaves the selection without effect.
                val recModeValue = recModeValues.getOrNull(tab.position) ?: return
                val camModeText = camModeValue.getOrNull(tab.position) ?: return
                val recMode = RecMode.values().firstOrNull { it.jsonValue().toString() == recModeValue }
                val camMode = CamMode.values().firstOrNull { it.jsonValue().toString() == camModeText }
                if (recMode == null || camMode == null) {
                    return
                }

                // The flag is consumed by one selection; the next user-made selection sends its
                // change to the camera.
                if (isChangePickerBySetRecMode) {
                    // 本体のモードに合わせた選択なので本体側は変更しない
                    isChangePickerBySetRecMode = false
                } else {
                    changeRecModeWithDispInfo(camMode, recMode)
                }
                // The mode name is shown for both camera-driven and user-made selections.
                actionRecModeName(recMode, camMode, selectedM)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

    }


    private fun emulateBlackout(inDelayMillis: Long) {
    }

    //========================================
    // Sub classes
    //========================================
    /** 接続シーケンス通知用  */
    internal inner class ConnectionSeqenceReceiver : BroadcastReceiverWithFilter() {
        /**
         * Handles only the "PHASE" action, with MESSAGE defaulting to 0. Work is posted to the
         * main looper before reaching onReceiveConnectionSeqenceMessage.
         */
        override fun onReceive(
                inContext: Context,
                inIntent: Intent
        ) {
            val action = inIntent.action
            when (action) {
                "PHASE" -> {
                    val message = inIntent.getIntExtra("MESSAGE", 0)
                    HandlerUtil.postOnMainLooper {
                        onReceiveConnectionSeqenceMessage(message, inIntent)
                    }
                }
            }
        }

        /**
         * Supplies the filter the base class registers with, so only "PHASE" broadcasts arrive.
         */
        override fun filter(): IntentFilter {
            return IntentFilter("PHASE")
        }
    }

    private inner class ZoomButtonOnTouchListener(val zoomSpeed: ZoomSpeed) :
            View.OnTouchListener {

        /**
         * Down starts zooming at this listener's speed. Moving outside the button's own bounds,
         * lifting or a cancel stops it. Other actions report not handled.
         */
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            var handled = true
            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> this.onDown(view!!)
                MotionEvent.ACTION_MOVE -> {
                    // ボタンの外に出たらズームを止める
                    val rect = Rect(0, 0, view!!.width, view.height)
                    // Coordinates are relative to the view, so the rectangle from 0,0 to its size
                    // is the button area.
                    if (!rect.contains(motionEvent.x.toInt(), motionEvent.y.toInt())) {
                        this.onUp(view)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> this.onUp(view!!)
                else -> handled = false
            }
            return handled
        }

        private fun onDown(view: View) {
            remoteCaptureManager?.actionZoom(this.zoomSpeed)
            view.isPressed = true
        }

        /**
         * The pressed check ensures STOP is sent once, even when a move outside is followed by an
         * up.
         */
        private fun onUp(view: View) {
            if (view.isPressed) {
                remoteCaptureManager?.actionZoom(ZoomSpeed.STOP)
                view.isPressed = false
            }
        }
    }

    /**
     * Owns the disp info overlay: the shared visibility of the three containers and the icons
     * chosen for the current rec mode.
     */
    internal inner class DispManager(
            val dispViews: Array<View>,
            val dispImageViews: Array<ImageView>,
            val dispDramaticSlowImageView: ImageView,
            showingInitially: Boolean
    ) {
        /**
         * User-toggled visibility, reapplied to the containers on every recModeDispInfo call.
         */
        var showingDisp: Boolean = showingInitially

        fun toggleDispVisibility() {
            this.showingDisp = !this.showingDisp
            this.setDispVisibility(this.showingDisp)
        }

        /**
         * Hides every icon, then shows only those listed for the current rec mode, each with the
         * drawable matching its preference value.
         */
        fun recModeDispInfo() {
            this.setDispVisibility(showingDisp)
            for (view in dispImageViews) {
                view.visibility = View.INVISIBLE
            }

            dispDramaticSlowImageView.visibility = View.INVISIBLE

            // Called before the CamPreferences reads below, which depend on what it writes.
            remoteCaptureManager?.writeToPreferences()
            for (dispInfo in this.getDispInfoTypes().entries) {
                // キーが数字なら表示位置、"D"ならドラマチックスロー用の表示
                val dispImageViewIndex = dispInfo.key.toIntOrNull()
                val imageView =
                        when {
                            dispImageViewIndex != null ->
                                this@DispManager.dispImageViews[dispImageViewIndex - 1]
                            dispInfo.key == "D" ->
                                this@DispManager.dispDramaticSlowImageView
                            else -> null
                        }


                // Setting values and drawables are parallel arrays: the position of a value in one
                // picks the drawable at the same position in the other.
                val values = resources.getIntArray(dispInfo.value.valueArrayId)
                val drawings = this::getIdArrayFromArrayResource.invoke(dispInfo.value.drawableArrayId)

                // 設定値に対応する画像の位置
                val iterateDisps: (Int) -> Int = { value -> values.indexOf(value) }
                // A setting value missing from the value array gives index -1, and indexing
                // drawings with it throws.
                val resId =
                        when (dispInfo.value) {
                            DispInfoType.EV_SHIFT -> drawings[iterateDisps(CamPreferences.EV_SHIFT.get().intValue())]
                            DispInfoType.WHITE_BALANCE -> drawings[iterateDisps(CamPreferences.WHITE_BALANCE.get().intValue())]
                            DispInfoType.ISO_SENSITIVITY -> drawings[iterateDisps(CamPreferences.ISO_SENSITIVITY.get().intValue())]
                            DispInfoType.HIGH_SPEED_CS_FPS -> drawings[iterateDisps(CamPreferences.HIGH_SPEED_CS_FPS.get().intValue())]
                            DispInfoType.MAX_CS_SHOTS -> drawings[iterateDisps(CamPreferences.MAX_CS_SHOTS.get().intValue())]
                            DispInfoType.PRE_RECORD_CS_SHOTS -> drawings[iterateDisps(CamPreferences.PRE_RECORD_CS_SHOTS.get().intValue())]
                            DispInfoType.MOVIE_QUALITY -> drawings[iterateDisps(CamPreferences.MOVIE_QUALITY.get().intValue())]
                            DispInfoType.VIBRATION_REDUCTION -> drawings[iterateDisps(CamPreferences.VIBRATION_REDUCTION.get().intValue())]
                            DispInfoType.TIME_LAPSE_INTERVAL -> drawings[iterateDisps(CamPreferences.TIMELAPSE_INTERVAL.get().intValue())]
                            DispInfoType.TIME_LAPSE_TIME -> drawings[iterateDisps(CamPreferences.TIMELAPSE_TIME.get().intValue())]
                            DispInfoType.DRAMATIC_SLOW -> {
                                // Combines two preferences into one key as timing * 10 + time; for
                                // example, timing 2 and time 3 give 23.
                                val rawValue = (CamPreferences.DRAMATICSLOW_TIMING.get().intValue() * 10) + CamPreferences.DRAMATICSLOW_TIME.get().intValue()
                                drawings[iterateDisps(rawValue)]
                            }
                        }
                imageView?.setImageResource(resId)
                imageView?.visibility = View.VISIBLE
            }
        }

        /**
         * INVISIBLE keeps the containers' layout space while hidden.
         */
        private fun setDispVisibility(isVisible: Boolean) {
            val to = if(isVisible) View.VISIBLE else View.INVISIBLE
            for (view in dispViews) {
                view.visibility = to
            }
        }

        /**
         * 撮影モードごとの表示情報の定義を取得する
         *
         * @return 表示位置と表示情報の種類の対応
         */
        private fun getDispInfoTypes(): Map<String, DispInfoType> {
            val dispInfoStr: Array<String>

            // No manager, or a mode without a disp-info array, returns an empty map, so all icons
            // stay hidden.
            val recMode = remoteCaptureManager?.getRecMode() ?: return emptyMap()

            when (recMode) {
                RecMode.PREMIUM_AUTO_PRO -> {
                    val dispInfoArrayId =
                            if (remoteCaptureManager!!.isMovieSelected())
                                R.array.premium_auto_pro_movie_disp_info
                            else
                                R.array.premium_auto_pro_disp_info
                    dispInfoStr = this@RemoteCaptureActivity.resources.getStringArray(dispInfoArrayId)
                }
                RecMode.PREMIUM_AE -> {
                    dispInfoStr = this@RemoteCaptureActivity.resources.getStringArray(R.array.program_ae_disp_info)
                }
                RecMode.PREMIUM_AE_MULTI -> {
                    dispInfoStr = this@RemoteCaptureActivity.resources.getStringArray(R.array.program_ae_multi_disp_info)
                }
                RecMode.PAST_CONT -> {
                    dispInfoStr = this@RemoteCaptureActivity.resources.getStringArray(R.array.past_cont_disp_info)
                }
                RecMode.TIME_LAPSE -> {
                    dispInfoStr = this@RemoteCaptureActivity.resources.getStringArray(R.array.time_lapse_disp_info)
                }
                RecMode.DRAMATIC_SLOW -> {
                    dispInfoStr = this@RemoteCaptureActivity.resources.getStringArray(R.array.dramatic_slow_disp_info)
                }
                else -> return emptyMap()
            }

            val dispInfoMap = mutableMapOf<String, DispInfoType>()

            // "表示位置:種類" の形式
            for (row in dispInfoStr) {
                // Rows are "position:type". A row without a colon throws on col[1], and a later
                // duplicate position replaces an earlier one.
                val col = row.split(":")
                dispInfoMap[col[0]] = DispInfoType.fromKey(col[1])
            }
            return dispInfoMap
        }

        /**
         * Reads a typed array of drawable references into plain ids.
         */
        private fun getIdArrayFromArrayResource(id: Int): IntArray {
            val obtainedArray = this@RemoteCaptureActivity.getResources().obtainTypedArray(id)
            // Entries that are not resources give 0, and the TypedArray is recycled once the ids
            // are copied.
            val ret = (0 until obtainedArray.length()).map { obtainedArray.getResourceId(it, 0) }
            obtainedArray.recycle()
            return ret.toIntArray()
        }
    }

    /**
     * Each type pairs its key from the disp-info rows with a value array and a parallel drawable
     * array.
     */
    internal enum class DispInfoType(val key: String, val valueArrayId: Int, val drawableArrayId: Int) {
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
             * first throws NoSuchElementException for a key that matches no entry.
             */
            fun fromKey(key: String): DispInfoType = values().first { it.key == key }
        }
    }
}
