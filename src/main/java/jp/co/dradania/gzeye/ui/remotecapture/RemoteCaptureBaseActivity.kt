/*
 * Runs the remote-shooting screen for a connected camera and serves as the base that concrete
 * screens subclass. onCreate resolves the camera from the intent's address and may start remote
 * capture. It also reads the auto-transfer setting and starts three cursor loaders, whose results
 * onLoadFinished routes by id: control rows go through updateUI to the updateEachUI hook, and
 * image-push rows drive the copying HUD and its progress. When a push reaches COMPLETE, an
 * AsyncTask polls the volatile mTranscodeStatus, which the transcode callbacks write, before
 * onImagePushCompleted runs on the main thread. Receivers and the orientation listener are
 * registered in onResume and released in onPause; subclasses supply the swipe, UI-update and
 * shutter hooks.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.graphics.drawable.AnimationDrawable
import android.hardware.SensorEvent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Timer
import java.util.TimerTask

import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.camera.RemoteCaptureManager
import jp.co.dradania.exilimcore.camera.RemoteCaptureProvider
import jp.co.dradania.exilimcore.camera.RemoteCaptureUIController
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushPhaseProvider
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider
import jp.co.dradania.exilimcore.camera.params.CamMode
import jp.co.dradania.exilimcore.camera.params.Cause
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.media.TranscodeStatus
import jp.co.dradania.exilimcore.media.TranscodeWatchReceiver
import jp.co.dradania.exilimcore.media.TranscodeWatcher
import jp.co.dradania.exilimcore.preferences.CamPreferences
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.ThreadUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CopyingHudFragment
import jp.co.dradania.gzeye.ui.HomeKeyReceiver
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.PostReceiveActionPanel
import jp.co.dradania.gzeye.ui.common.OrientationListener

import org.json.JSONObject

/**
 * リモート撮影のUI設定や処理関連を行うクラス
 */
open class RemoteCaptureBaseActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor>, OrientationListener.onSensorChangedListener, TranscodeWatcher {

    /**
     * Set in onCreate; onPause dereferences it with !!, so it must be assigned before the activity
     * first pauses.
     */
    protected var app: App? = null
    /**
     * Resolved from the intent's address extra and stays null when that extra is absent; the
     * image-push completion and HUD cancel paths dereference it with !!, so they require it to be
     * set.
     */
    internal var cameraManager: CameraManager? = null
    /**
     * Taken from cameraManager; touchedShutter returns early and the action helpers use safe calls
     * when it is null.
     */
    internal var remoteCaptureManager: RemoteCaptureManager? = null
    /**
     * Not assigned in this class; onResume and onPause register and unregister it only when a
     * subclass has set it.
     */
    protected var cameraLostReceiver: BroadcastReceiverWithFilter? = null
    /**
     * Registered in onResume and unregistered in onPause, and also unregistered early by
     * willTimeLapseStart.
     */
    private var alertReceiver = AlertReceiver()
    protected var gestureDetector: GestureDetector? = null
    /**
     * Written but not read in this class: set true by the home-key receiver, by onPause when the
     * screen is off, and by the OK button of the termination alert.
     */
    protected var needDisconnect = true
    private var homeKeyReceiver: BroadcastReceiverWithFilter? = null
    /**
     * Resumed in onResume and paused in onPause; onSensorChanged here ignores its events.
     */
    protected var orientationListener = OrientationListener()
    /** 自動転送が有効かどうか */
    private var isAutoTransfer: Boolean = false
    /** 録画時間の計測タイマー */
    private var captureTimeCounter = Timer()
    /** 動画撮影中かどうか */
    private var capturingVideo: Boolean = false
    /** 動画撮影の経過時間 */
    protected var captureTime = 0
    /**
     * Set true when the time-lapse confirmation dialog opens and back to false only on cancel, so
     * it stays true after the user confirms.
     */
    protected var isTimeLapseDialog: Boolean = false

    /* 低速モード */
    protected var normalSlowCount: Long = 0
    /**
     * Both slow counters are seeded from intent extras and incremented per mode by slowCount. They
     * are sent to analytics and reset when the shutter is pressed during a dramatic-slow recording
     * that is past its countdown.
     */
    protected var nolookSlowCount: Long = 0

    // コピー中のプログレス表示用
    private var mCopyingHud: CopyingHudFragment? = null

    /**
     * True only while the COMPLETE-phase background task is waiting on transcoding;
     * onTranscodeProgress shows the HUD spinner only in that window.
     */
    internal var mIsWaitingImagePushCompleted: Boolean = false
    @Volatile internal var mTranscodeStatus: TranscodeStatus = TranscodeStatus.NO_NEED

    /**
     * A new receiver is created on every resume and nulled on pause, so at most one registration
     * is alive at a time.
     */
    private var mTranscodeWatchReceiver: BroadcastReceiverWithFilter? = null
    // 撮影待ち状態
    protected var mLoadingAnimation: AnimationDrawable? = null
    /**
     * These views are dereferenced with !! in updateWaitMessage and are not assigned here, so a
     * subclass must set them before a wait-message update arrives.
     */
    protected var mLoadingAnimationFrames: ImageView? = null
    protected var waitMessage: TextView? = null
    protected var waitMessageView: View? = null
    protected var recordingMovieImage: ImageView? = null

    /**
     * One second expressed in milliseconds.
     */
    internal val changeRecModeDelayMsec : Long = 1000L

    /**
     * Display labels keyed by RecMode name. PREMIUM_AUTO_PRO has two entries keyed by its name
     * followed by a CamMode name, so "PREMIUM_AUTO_PRO" plus "MOVIE" maps to "MOVIE" and plus
     * "STILL" maps to the pro photo label. The LinkedHashMap keeps insertion order when iterated.
     */
    protected val recModeName: Map<String, String> = object: LinkedHashMap<String, String>() {
        init {
            put(RecMode.TIME_LAPSE.name, "TIME LAPSE")
            put(RecMode.DRAMATIC_SLOW.name, "DRAMATIC SLOW\nMOTION")
            put(RecMode.PREMIUM_AUTO_PRO.name+CamMode.MOVIE.name, "MOVIE")
            put(RecMode.PREMIUM_AE.name, "PHOTO")
            put(RecMode.PREMIUM_AUTO_PRO.name+CamMode.STILL.name, "PREMIUM AUTO PRO\nPHOTO")
            put(RecMode.PREMIUM_AE_MULTI.name, "HIGH SPEED CS")
            put(RecMode.PAST_CONT.name, "PRERECORD\n\uFF08STILL IMAGE\uFF09")
        }
    }

    /**
     * Classifies a fling by the axis with the larger displacement; it counts only if the distance
     * and the velocity on that axis both exceed 100. Example: dx=150, dy=40, vx=300 gives a right
     * swipe, while dx=150 with vx=80 returns false.
     */
    private val gestureListener: GestureDetector.SimpleOnGestureListener = object: GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // When |dx| equals |dy| the vertical branch is taken.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Positive diffX means the finger moved right, because screen x grows
                        // rightward; likewise positive diffY means downward.
                        if (diffX > 0) {
                            Log.d(TAG, "onSwipeRight")
                            onSwipeRight()
                            return true
                        }
                        Log.d(TAG, "onSwipeLeft")
                        onSwipeLeft()
                        return true
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            Log.d(TAG, "onSwipeBottom")
                            onSwipeBottom()
                            return true
                        }
                        Log.d(TAG, "onSwipeTop")
                        onSwipeTop()
                        return true
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.toString())
            }

            // Reached when the dominant axis misses either threshold, or after an exception.
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")

        val context: Context = this
        this.app = App.instance(context)

        // Pressing the home key marks the session for disconnection.
        this.homeKeyReceiver = HomeKeyReceiver { needDisconnect = true }

        val intent = intent
        if (intent != null) {
            val isFirst = intent.getBooleanExtra(EXTRA_FIRST, false)
            val isRemoteShot = intent.getBooleanExtra(EXTRA_REMOTE_SHOT, false)
            val address = intent.getParcelableExtra<CameraAddressInfo>(EXTRA_ADDRESS)
            if (address != null) {
                this.cameraManager = this.app?.cameraManagerFromAddress(address)
                // With EXTRA_REMOTE_SHOT set, remote capture is not started here; otherwise it is
                // started with the negation of EXTRA_FIRST.
                if (!isRemoteShot) {
                    cameraManager?.startRemoteCapture(!isFirst)
                }
                this.remoteCaptureManager = cameraManager?.remoteCaptureManager
                // The local preference supplies the initial value. The camera query can only
                // switch it to true later, never back to false.
                this.isAutoTransfer = (CamPreferences.AUTO_COPY_AFTER_SHUTTER.get())
                getAutoTransferFromCamera()
            }

            // The slow counters and elapsed recording time come from extras and default to 0 when
            // absent.
            normalSlowCount = intent.getLongExtra(EXTRA_NORMAL_SLOW_COUNT, 0)
            nolookSlowCount = intent.getLongExtra(EXTRA_NOLOOK_SLOW_COUNT, 0)
            captureTime = intent.getIntExtra(EXTRA_CAPTURE_TIME, 0)

        }

        // onTouchEvent forwards every touch to this detector, which calls gestureListener.
        this.gestureDetector = GestureDetector(context, this.gestureListener)

        // Retrieve database query results asynchronously.
        loaderManager.initLoader(LOADER_ID_UI_CONTROLLER, null, this)
        // onCreateLoader maps each id to a provider URI, and onLoadFinished dispatches the
        // resulting cursors by the same id.
        loaderManager.initLoader(LOADER_ID_IMAGES, null, this)
        loaderManager.initLoader(LOADER_ID_PHASE, null, this)
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        // Every receiver registered here is released in onPause, so a registration never outlives
        // one resume.
        this.homeKeyReceiver?.registerFormal(this)
        this.cameraLostReceiver?.register(this)
        alertReceiver.register(this)
        orientationListener.resume(this)

        // Creates and registers a new transcode watcher on each resume.
        onResumeTranscodeTask()
        // 画面を常時点灯
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        Log.i(TAG, "onPause")
        // Turning the screen off while this screen is showing marks the session for disconnection.
        if (app!!.isScreenOff()) {
            needDisconnect = true
        }
        this.homeKeyReceiver?.unregisterFormal(this)
        this.cameraLostReceiver?.unregister(this)
        this.alertReceiver.unregister(this)
        orientationListener.pause()
        onPauseTranscodeTask()
        // 画面を常時点灯
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The superclass pause runs only after all receivers and listeners have been released.
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels the recording timer so its task stops ticking once the activity is gone.
        captureTimeCounter.cancel()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // gestureDetector is created in onCreate, so touches before that would fail the !!.
        return gestureDetector!!.onTouchEvent(event)
    }

    /**
     * Image rows are sorted by ui_index ascending; any unknown id yields null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        when (id) {
            LOADER_ID_UI_CONTROLLER -> return CursorLoader(this, RemoteCaptureProvider.getContentURI(), null, null, null, null)
            LOADER_ID_IMAGES -> return CursorLoader(this, ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")
            LOADER_ID_PHASE -> return CursorLoader(this, ImagePushPhaseProvider.getContentURI(), null, null, null, null)
            else -> return null
        }
    }

    /**
     * Dispatches on the loader id. The UI controller cursor is passed whole to updateUI, while the
     * image and phase cursors pass only their first row to the push handlers. Null image or phase
     * cursors are ignored, and empty ones are only logged.
     */
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        val id = loader?.id
        if (id == null || id != LOADER_ID_UI_CONTROLLER) {
            if (id == null || id != LOADER_ID_IMAGES) {
                if (id != null && id == LOADER_ID_PHASE) {
                    if (data != null) {
                        if (data.moveToFirst()) {
                            // The integer phase column is converted with Phase.fromInt before
                            // dispatch.
                            var phase:ImagePushManager.Phase = ImagePushManager.Phase.fromInt(data.getInt(data.getColumnIndex("phase")))
                            onImagePushPhaseChanged(phase,data)
                        } else {
                            Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader?.id + ")")
                        }
                    }
                }
            } else if (data != null) {
                if (data.moveToFirst()) {
                    var phase:ImagePushManager.Phase = ImagePushManager.Phase.fromInt(data.getInt(data.getColumnIndex("phase")))
                    onImagePushEachImagePhaseChanged(phase,data)
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader?.id + ")")
                }
            }
        } else {
            // The UI controller cursor must be non-null here.
            updateUI(data!!)
        }
    }

    /**
     * No cursor is kept after onLoadFinished returns, because every handler reads its columns
     * synchronously, so there is nothing to release on reset.
     */
    override fun onLoaderReset(loader: Loader<Cursor>?) {
    }

    /**
     * Orientation changes are ignored unless a subclass overrides this.
     */
    override fun onSensorChanged(event: SensorEvent) {
    }

    /**
     * シャッター処理
     */
    protected open fun touchedShutter() {
        // Without a capture manager the shutter press does nothing.
        val manager =  remoteCaptureManager ?: return

        // When capture is disabled, the shutter fires only if a motion shutter is valid and
        // waiting. Any other disabled state shows the memory-full error, and nothing fires in that
        // case.
        if (!manager.isEnableCapture) { // 撮影できない場合

            if (manager.isValidMotionShutter()!! && manager.isWaitMotion()!! ) { //モーションシャッターが利用可能であり、現在モーション待ちの場合

                manager.actionShutter()

            } else { //メモリフル

                AlertUtil.errorAlert(this, R.string.memory_full)

            }

            return
        }

        // recMode is dereferenced with !! by the first branch, so the manager must report a mode.
        var recMode:RecMode = manager.recMode

        when {
            // Branches are tested in order, so a mode that is both interval and time lapse takes
            // the interval path. There the shutter fires only after the user confirms the warning,
            // which also logs the screen.
            recMode!!.isInterval -> { //インターバル
                AlertUtil.warningAlert(this, R.string.interval_shot, R.string.start_interval_shooting_close_the_remote_shooting_screen_and_go_back_to_the_top_of_the_screen_when_shooting,
                        DialogInterface.OnClickListener() { dialog, which ->
                            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_e04_7)
                            manager.actionShutter()
                        })
            }

            // The time-lapse path never fires the shutter here: confirming sends the shutter event
            // and calls willTimeLapseStart, and cancelling calls onTimeLapseCancel.
            manager.getRecMode().isTimeLapse -> { //タイムラプス

                this.isTimeLapseDialog = true

                val dialog = AlertDialogFragment.newInstance()
                dialog.setTitle(R.string.time_lapse_shooting)
                dialog.setMessage(R.string.time_lapse_shooting_will_be_started_when_shooting_starts_the_remote_shooting_screen_will_close_and_the_top_screen_will_return)
                dialog.setPositiveButton(R.string.start_recording)
                dialog.setNegativeButton(R.string.cancel)
                dialog.setPositiveButtonListener(DialogInterface.OnClickListener { dialog1, which ->
                    sendGAEvent()
                    willTimeLapseStart()
                })
                dialog.setNegativeButtonListener(DialogInterface.OnClickListener { dialog12, which -> onTimeLapseCancel() })
                dialog.showAlert(this)

            }
            else -> {

                // For a still without self-timer, emulateBlackout is called with 100 ms; in this
                // class that method has no body.
                if (!manager.isMovieSelected() && !manager.isSelfTimer()) {
                    val timerShutterTime: Long = 100
                    emulateBlackout(timerShutterTime)
                }
                // For movies, the shutter event is logged unless a recording is running and not
                // counting down. A press that stops a recording is therefore not counted, while
                // stills are always counted.
                if (manager.isMovieSelected()) {
                    if (!(manager.isInRecMovie() && manager.isNotCountdown())) {
                        sendGAEvent()
                    }
                } else {
                    sendGAEvent()
                }

                // Pressing the shutter during a running dramatic-slow recording sends only the
                // non-zero per-mode counts, then zeroes both. Example: normal 3 and nolook 0 sends
                // one event with value 3.
                if (manager.recMode === RecMode.DRAMATIC_SLOW && remoteCaptureManager!= null && remoteCaptureManager!!.isInRecMovie && remoteCaptureManager!!.isNotCountdown ) {
                    if (normalSlowCount > 0) {
                        sendGAEventSlow(getString(R.string.ga_event_label_normal_mode), normalSlowCount)
                    }
                    if (nolookSlowCount > 0) {
                        sendGAEventSlow(getString(R.string.ga_event_label_nolook_mode), nolookSlowCount)
                    }
                    normalSlowCount = 0
                    nolookSlowCount = 0
                }

                // In this branch the shutter always fires after the analytics calls.
                manager.actionShutter()

            }
        }
    }

    /**
     * The screen event logged depends on isNormalMode. The posted block then unregisters both
     * receivers, fires the shutter, ends the live view and shows the recording-started alert.
     * Because the receivers are released first, camera-lost and alert broadcasts sent after the
     * live view ends are not handled here.
     */
    protected open fun willTimeLapseStart() {

        if (this.isNormalMode()) { // NORMAL
            // GA
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01_2)
        } else { // NO_LOOK
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_01_3)
        }

        HandlerUtil.postOnMainLooper {

            cameraLostReceiver?.unregister(this@RemoteCaptureBaseActivity)
            alertReceiver.unregister(this@RemoteCaptureBaseActivity)

            remoteCaptureManager?.actionShutter()

            remoteCaptureManager?.endLive()

            AlertUtil.warningAlert(this@RemoteCaptureBaseActivity, R.string.recording_started, R.string.to_stop_recording_press_the_camera_s_movie_button
            ) { _: DialogInterface, _: Int -> setTerminateAlert() }
        }

    }

    protected open fun onTimeLapseCancel() {
        this.isTimeLapseDialog = false
    }

    /**
     * Posted to the main looper. The OK button marks the session for disconnection, then the
     * NORMAL screen finishes itself and any other screen returns to MainActivity through onTop.
     */
    protected open fun setTerminateAlert() {
        HandlerUtil.postOnMainLooper {
            val dialog = AlertDialogFragment.newInstance()
            dialog.setMessage(R.string.the_wireless_lan_connection_with_the_camera_was_terminated)
            dialog.setPositiveButton(R.string.ok)
            dialog.setPositiveButtonListener(DialogInterface.OnClickListener { dialog1, which ->
                needDisconnect = true
                if (isNormalMode()) {
                    finish()
                } else {
                    onTop()
                }
            })
            dialog.showAlert(this@RemoteCaptureBaseActivity)
        }
    }

    /**
     * Shows the error only when the auto-dismiss time is zero or negative. A positive time, for
     * example 3000, shows nothing here.
     */
    internal fun onReceiveStopShutterEvent(messageID: Int, time: Long) {
        if (time <= 0) {
            AlertUtil.errorAlert(this, messageID)
        }
    }

    /**
     * カメラから自動転送の有効化確認
     */
    private fun getAutoTransferFromCamera() {
        Log.i(TAG, "getAutoTransferFromCamera")
        val manager = cameraManager
        if (manager != null) {
            // Asynchronous request. Only an OK response whose value is 1 turns auto-transfer on
            // and persists it; any other value, a failed response or an exception leaves the
            // current setting unchanged.
            manager.getApi().getAutoTransfer(object : JsonHttpURLConnectionTask.CompletionHandler {
                override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
                    try {
                        if (HttpURLConnectionResponse.isOK(response)) {
                            if (CameraServiceApi.getRespByInt(json) == 1) {
                                /**
                                 * 自動転送が有効の場合
                                 */
                                isAutoTransfer = true
                                CamPreferences.AUTO_COPY_AFTER_SHUTTER.set(true)
                            }
                        } else {
                            Log.e(TAG, "getAutoTransferFromCamera fail")
                        }
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * 最上位画面へ戻る
     */
    internal fun onTop() {
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
        // finished and receives this intent.
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * The category is shutter count, the action depends on isNormalMode, and the label starts as
     * still and is replaced per RecMode. Modes not listed keep the still label. Example:
     * PREMIUM_AUTO_PRO with a movie selected gives the pap_mov label.
     */
    private fun sendGAEvent() {
        val category = getString(R.string.ga_event_category_shutter_count)
        var action = getString(R.string.ga_event_action_normal_mode)
        if (!isNormalMode()) { // NO_LOOK
            action = getString(R.string.ga_event_action_nolook_mode)
        }

        //最初にStillを入れて、RecModeがあった時に上書きする
        var label = getString(R.string.ga_event_label_still)
        val matchedRemoteCaptureManager = remoteCaptureManager
        if(matchedRemoteCaptureManager != null) {
            val recMode = matchedRemoteCaptureManager.recMode
            if (recMode != null) {
                when (recMode) {
                    RecMode.TIME_LAPSE -> label = getString(R.string.ga_event_label_time_lapse)
                    RecMode.DRAMATIC_SLOW -> label = getString(R.string.ga_event_label_dramatic_slow)
                    RecMode.PREMIUM_AUTO_PRO -> {
                        if (matchedRemoteCaptureManager.isMovieSelected()) {
                            label = getString(R.string.ga_event_label_pap_mov)
                        } else {
                            label = getString(R.string.ga_event_label_pap_still)
                        }
                    }
                    RecMode.PREMIUM_AE -> label = getString(R.string.ga_event_label_still)
                    RecMode.PREMIUM_AE_MULTI -> label = getString(R.string.ga_event_label_high_speed_cs)
                    RecMode.PAST_CONT -> label = getString(R.string.ga_event_label_past)
                    else -> {
                    }
                }
            }
        }

        GoogleAnalyticsSender.sendGAEvent(category,action,label)
    }

    private fun slowCount() {
        /* モードごとにスロー操作の回数を数える */
        if (isNormalMode()) {
            normalSlowCount++
        } else {
            nolookSlowCount++
        }
    }


    /**
     * The count is sent as the event value, so one event reports the whole total.
     */
    private fun sendGAEventSlow(inLabel: String, inValue: Long) {
        GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_dramatic_slow),
                getString(R.string.ga_event_action_slow_count),
                inLabel, inValue)
    }

    /**
     * The count is incremented even when no capture manager exists.
     */
    protected open fun touchedSlow(button: View) {
        Log.d(TAG, "touchedSlow")
        slowCount()
        remoteCaptureManager?.actionSlow()
    }

    protected open fun touchedPrerec(button: View) {
        Log.d(TAG, "touchedPrerec")
        remoteCaptureManager?.actionPast()
    }

    /**
     * The camera mode is sent before the recording mode, as two separate actions.
     */
    protected open fun changeRecMode(camMode: CamMode, recMode: RecMode) {
        Log.d(TAG, "changeRecMode: $camMode, $recMode")
        remoteCaptureManager?.actionCamMode(camMode)
        remoteCaptureManager?.actionRecMode(recMode)
    }

    /**
     * Each row describes one UI element and is handed to updateEachUI in cursor order; an empty
     * cursor changes nothing.
     */
    private fun updateUI(cursor: Cursor) {
        if (!cursor.moveToFirst()) {
            return
        }
        do {
            val type = RemoteCaptureUIController.UIType.fromInt(cursor.getInt(cursor.getColumnIndex("type")))
            // Boolean columns are stored as integers, and any value other than 1 reads as false.
            val visibility = cursor.getInt(cursor.getColumnIndex("visibility")) == 1
            val enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1
            val stringValue = cursor.getString(cursor.getColumnIndex("value"))
            val intValue = cursor.getInt(cursor.getColumnIndex("int_value"))
            updateEachUI(type, visibility, enabled, stringValue, intValue)
        } while (cursor.moveToNext())
    }

    /**
     * Hook for subclasses; the default ignores every row.
     */
    protected open fun updateEachUI(uiType: RemoteCaptureUIController.UIType, visibility: Boolean, enabled: Boolean, stringValue: String?, intValue: Int) {}

    /**
     * Chooses a case by comparing the text with localized strings. The processing text starts the
     * animation and shows the wait views. The recording text shows the recording image only on the
     * NORMAL screen and leaves the other views as they are. Any other text, including null, hides
     * everything and stops the animation.
     */
    protected open fun updateWaitMessage(visibility: Boolean, enabled: Boolean, stringValue: String?) {

        val processingImageMessage = getString(R.string.please_wait_a_moment_processing_image_in_camera)
        val recordingMovieMessage = getString(R.string.recording_movie)

        if (stringValue == processingImageMessage) {
            if (!mLoadingAnimation!!.isRunning()) {
                mLoadingAnimation!!.start()
            }

            waitMessageView!!.visibility = View.VISIBLE
            waitMessage!!.visibility = View.VISIBLE
            waitMessage!!.text = stringValue
            mLoadingAnimationFrames!!.visibility = View.VISIBLE
        } else if (stringValue == recordingMovieMessage) {
            if (isNormalMode()) {
                recordingMovieImage!!.visibility = View.VISIBLE
            }
        } else {
            waitMessageView!!.visibility = View.GONE
            waitMessage!!.visibility = View.GONE
            waitMessage!!.text = ""
            mLoadingAnimationFrames!!.visibility = View.GONE
            recordingMovieImage!!.visibility = View.GONE
            if (mLoadingAnimation!!.isRunning()) {
                mLoadingAnimation!!.stop()
            }
        }
    }

    /**
     * Compares simple class names, so only an instance whose runtime class is exactly
     * RemoteCaptureActivity counts as NORMAL; a subclass of it returns false.
     */
    internal fun isNormalMode(): Boolean{
        if (javaClass.simpleName ==  RemoteCaptureActivity::class.java.simpleName /* NORMAL */) {
            return true
        }
        return false
    }

    /**
     * Swipe hooks do nothing by default; subclasses override the directions they handle.
     */
    protected open fun onSwipeTop() {}
    protected open fun onSwipeRight() {}
    protected open fun onSwipeBottom() {}
    protected open fun onSwipeLeft() {}

    /**
     * All columns are read before posting, so the posted block works on copied values and never on
     * the cursor.
     */
    private fun onImagePushPhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {

        val transferType = ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")))
        val isExistsFilesGeoTagSaved = inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1
        val cause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")))

        if (inPhase == ImagePushManager.Phase.START) {
            // GA
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_05)
        }

        HandlerUtil.postOnMainLooper {
            // Every phase other than COMPLETE shows the HUD with "1/1". showCopyingHud skips
            // creation when a HUD exists, so repeated phases do not stack HUDs.
            if (inPhase != ImagePushManager.Phase.COMPLETE) {
                showCopyingHud(R.string.receiving_images, "1/1")
            } else {
                // For COMPLETE, the wait for transcoding runs on a background thread, and
                // onImagePushCompleted then runs on the main thread.
                object : AsyncTask<Void, Int, Void>() {

                    override fun doInBackground(vararg inParams: Void): Void? {
                        // A cancelled push skips the wait and leaves the waiting flag false.
                        if (cause.isCanceled) {
                            return null
                        }

                        mIsWaitingImagePushCompleted = true

                        // In WILL_TRANSCODE the loop polls every 250 ms until transcoding starts
                        // or ends, then every 1000 ms while it runs. With NO_NEED both loops are
                        // skipped.
                        if (mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE) {
                            while (!mTranscodeStatus.isTranscoding && !mTranscodeStatus.isEnd) {
                                ThreadUtil.sleep(250)
                            }
                        }

                        while (mTranscodeStatus.isTranscoding) {
                            ThreadUtil.sleep(1000)
                        }

                        return null
                    }

                    override fun onProgressUpdate(vararg values: Int?) {

                    }

                    override fun onPostExecute(inParam: Void?) {
                        // onPostExecute runs on the main thread, so the flag is cleared before
                        // completion is reported there.
                        mIsWaitingImagePushCompleted = false
                        onImagePushCompleted(transferType, cause, isExistsFilesGeoTagSaved)
                    }

                }.execute()
            }
        }
    }

    private fun onImagePushEachImagePhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor) {

        // getColumnIndex returns -1 when the length column is missing, and such rows are ignored.
        val persistentData = inCursor.getColumnIndex("length")

        if (persistentData != -1) {

            val length = inCursor.getLong(persistentData)
            val totalLength = inCursor.getLong(inCursor.getColumnIndex("total_length"))

            setProgressForCopyingHud(length, totalLength)

            // A per-image row that carries a length resets the status to NO_NEED unless a
            // transcode is running. A WILL_TRANSCODE set elsewhere is therefore overwritten by the
            // next progress row.
            if (!mTranscodeStatus.isTranscoding) {
                mTranscodeStatus = TranscodeStatus.NO_NEED
            }
        }

    }

    /**
     * Dismisses the HUD first. A finished COPY transfer clears the push status only after the
     * post-receive items are prepared, and a finished transfer of another type clears nothing. A
     * cancelled one may show an alert for camera stop or missing permission, then always clears
     * the status.
     */
    internal fun onImagePushCompleted(inTransferType: ImagePushTransferType, inCause: Cause, isExistsFilesGeoTagSaved: Boolean) {

        Log.v(TAG, "onImagePushCompleted(" + inTransferType + ", " + inCause + ", " + isExistsFilesGeoTagSaved + ")")

        dismissCopyingHud()

        if (!inCause.isCanceled) {

            if (inTransferType == ImagePushTransferType.COPY) {

                PostReceiveActionPanel.Helper.prepareItems(contentResolver, this, object : PostReceiveActionPanel.ItemsPreparedHandler {

                    override fun onItemsPrepared(inImages: List<PostReceiveActionPanel.Image>) {

                        cameraManager!!.clearImagePushStatus()
                    }

                })

            }

        } else {
            // A camera stop is checked first, so its alert takes precedence over the permission
            // dialog.
            if (inCause.isStopByCamera) {
                showOperationCancelledAlert()
            } else if (inCause == Cause.NO_PERMISSION_ERROR) {
                dialogNoPermissionError()
            }
            val manager = cameraManager
            manager!!.clearImagePushStatus()
        }
    }


    private fun dialogNoPermissionError() {
        AlertUtil.errorAlert(this, R.string.error, R.string.storage_access_is_not_allowed)
    }

    /**
     * The three status writes in these callbacks are the transitions that the COMPLETE-phase loop
     * polls for.
     */
    override fun onTranscodeStart(inPath: String) {
        Log.v(TAG, "onTranscodeStart(" + inPath + ")")

        mTranscodeStatus = TranscodeStatus.TRANSCODING
    }

    /**
     * The progress value is not used; during the completion wait each call only shows the HUD
     * spinner.
     */
    override fun onTranscodeProgress(inPath: String, inProgress: Double) {
        if (mIsWaitingImagePushCompleted) {
            if (mCopyingHud != null) {
                mCopyingHud!!.setVisibilityForActivityIndicator(true)
            }
        }
    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inMovDurationMsec: Long) {
        Log.v(TAG, "onTranscodeComplete(" + inPath + ", " + inDstPath + ")")

        mTranscodeStatus = TranscodeStatus.DID_TRANSCODE
    }

    override fun onTranscodeError(inPath: String, inError: Int) {
        Log.w(TAG, "onTranscodeError(" + inPath + ", " + inError + ")")
        mTranscodeStatus = TranscodeStatus.DID_FAIL
        App.showConversionErrorAlert(this, inPath, inError)
    }

    private fun onResumeTranscodeTask() {
        mTranscodeWatchReceiver = TranscodeWatchReceiver(this, "jp.co.dradania.gzeye")
        mTranscodeWatchReceiver!!.registerFormal(this)
    }

    private fun onPauseTranscodeTask() {
        if (mTranscodeWatchReceiver != null) {
            mTranscodeWatchReceiver!!.unregisterFormal(this)
            mTranscodeWatchReceiver = null
        }
    }

    /**
     * Returns true only when a new HUD is created. If one is already showing, its title and
     * message stay unchanged and false is returned. Its button cancels the push and shows the
     * cancelled alert.
     */
    internal fun showCopyingHud(inTitleResID: Int, inMessage: String): Boolean {
        if (mCopyingHud == null) {
            mCopyingHud = CopyingHudFragment.newInstance().setTitle(inTitleResID).setMessage(inMessage).show(this)
            mCopyingHud!!.setOnButtonClickListener(object : CopyingHudFragment.OnButtonClickListener {


                override fun onClickButton(id: Int, inSelf: CopyingHudFragment?): Boolean {
                    cameraManager!!.cancelImagePush()
                    showOperationCancelledAlert()
                    return true
                }

            })

            return true
        }

        return false
    }

    private fun setProgressForCopyingHud(inLength: Long, inTotalLength: Long) {
        if (mCopyingHud != null) {
            // Float division gives a percentage, for example 512 of 2048 is 25.0. A total of 0
            // yields infinity or NaN rather than an exception.
            val progress = inLength.toFloat() / inTotalLength * 100.0f
            mCopyingHud!!.setProgress(progress)
        }
    }

    private fun dismissCopyingHud() {
        if (mCopyingHud != null) {
            mCopyingHud!!.dismiss()
            // Clearing the reference lets the next showCopyingHud create a fresh HUD.
            mCopyingHud = null
        }
    }

    private fun showOperationCancelledAlert() {
        // Posted to the main looper because it is called from broadcast and callback paths; the
        // title is empty and the button does nothing further.
        HandlerUtil.postOnMainLooper {
            AlertUtil.warningAlert(this@RemoteCaptureBaseActivity, "", getString(R.string.operation_cancelled), DialogInterface.OnClickListener { dialog, which ->
            })
        }
    }

    private fun emulateBlackout(inDelayMillis: Long) {
    }

    /**
     * Handles the capture manager's alert broadcast. A missing message extra becomes 0 and a
     * missing timer becomes 0, and a timer of 0 triggers the error alert.
     */
    private inner class AlertReceiver : BroadcastReceiverWithFilter() {
        override fun filter(): IntentFilter {
            return IntentFilter("RemoteCaptureManager.ALERT")
        }

        override fun onReceive(inContext: Context, inIntent: Intent) {

            when (inIntent.getAction()) {

                "RemoteCaptureManager.ALERT" -> {

                        val messageID = inIntent.getIntExtra("RemoteCaptureManager.ALERT_MESSAGE", 0)
                        val time = inIntent.getLongExtra("RemoteCaptureManager.AUTOMATIC_DISMISS_ALERT_TIMER", 0)

                        // Posted so the alert is shown on the main thread.
                        HandlerUtil.postOnMainLooper(Runnable { onReceiveStopShutterEvent(messageID, time) })


                }
            }
        }
    }

    /**
     * Ignored when a recording is already being timed. A cancelled java.util.Timer cannot schedule
     * again, so a new one is created; the first tick comes after 1 s and then every second.
     * captureTime is not reset here, so it continues from its current value.
     */
    protected open fun startRecTimer() {
        if (!capturingVideo) {
            capturingVideo = true
            captureTimeCounter.cancel()
            captureTimeCounter = Timer()
            captureTimeCounter.schedule(object : TimerTask() {
                override fun run() {
                    recTimerAction()
                }
            }, 1000, 1000)
        }

    }

    /**
     * Stops ticking and resets the elapsed time to 0, but only while recording is being timed.
     */
    protected open fun stopRecTimer() {
        if (capturingVideo) {
            captureTimeCounter.cancel()
            captureTime = 0
            capturingVideo = false
        }
    }

    /**
     * Runs on the Timer thread, not the main thread, so an override that touches views must post
     * to the main looper.
     */
    protected open fun recTimerAction() {
        captureTime++
    }

    companion object {
        private val TAG = RemoteCaptureBaseActivity::class.java.simpleName

        // スワイプと判定する距離
        const val SWIPE_THRESHOLD = 100
        // スワイプと判定する速度
        const val SWIPE_VELOCITY_THRESHOLD = 100
        // フラグ
        const val EXTRA_FIRST = "FIRST"
        const val EXTRA_REMOTE_SHOT = "REMOTE_SHOT"
        // リモートショット対象のカメラアドレス
        const val EXTRA_ADDRESS = "ADDRESS"
        // カウンタ
        const val EXTRA_NORMAL_SLOW_COUNT = "EXTRA_NORMAL_SLOW_COUNT"
        const val EXTRA_NOLOOK_SLOW_COUNT = "EXTRA_NOLOOK_SLOW_COUNT"
        // 録画時間
        const val EXTRA_CAPTURE_TIME = "EXTRA_CAPTURE_TIME"

        // ローダーID
        private val LOADER_ID_UI_CONTROLLER = 0
        /**
         * These ids must match the ones handled in onCreateLoader and onLoadFinished.
         */
        private val LOADER_ID_IMAGES = 1
        private val LOADER_ID_PHASE = 2
    }

}
