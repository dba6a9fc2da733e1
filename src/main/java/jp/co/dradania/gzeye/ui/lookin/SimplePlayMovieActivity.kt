/*
 * Plays a movie stored on a connected camera through the camera's live-view surface, with stop,
 * pause and 1x/2x/4x speed controls. onCreate reads the camera address, movie name, orientation
 * and duration from the intent. onResume registers receivers, sets up the surface and frame
 * rotation, and asks the LookInManager to start playback 250 ms later. The camera reports each
 * state change as a broadcast, which LookInManagerObserver reposts to the main thread; there
 * onReceiveNotifyPlayMovieEvent updates the state, speed, toolbar icons and a 250 ms timestamp
 * timer. onPause ends playback, and when the home key or screen-off has set needDisconnect it also
 * stops the camera's look-in session and returns to MainActivity.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.hardware.SensorEvent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.FragmentActivity

import java.util.Timer
import java.util.TimerTask

import jp.co.dradania.exilimcore.camera.CameraAddressInfo
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.LookInManager
import jp.co.dradania.exilimcore.camera.liveview.FrameDrawer
import jp.co.dradania.exilimcore.camera.params.ImageOrientation
import jp.co.dradania.exilimcore.camera.params.PlayMovieEvent
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.ThreadUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.ui.CameraLostReceiver
import jp.co.dradania.gzeye.ui.HomeKeyReceiver
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.OrientationListener
import jp.co.dradania.gzeye.ui.common.TitleBar
import jp.co.dradania.gzeye.ui.common.UnderStatusBar

class SimplePlayMovieActivity : AppCompatActivity(), ActionMenuView.OnMenuItemClickListener, OrientationListener.onSensorChangedListener {
    private var cameraManager: CameraManager? = null
    private val lookInManagerObserver = LookInManagerObserver()
    private var orientationListener = OrientationListener()
    /**
     * Last device orientation handled by onSensorChanged; only a change from this value rebuilds
     * the toolbar and re-rotates the frame.
     */
    private var beforeOrientation = OrientationListener.Orientation.PORTRAIT
    private var actionMenuView: ActionMenuView? = null
    private var name = ""
    /**
     * Treated as seconds: timeStampTimerFired multiplies it by 1000 before showing it as the total
     * time.
     */
    private var movieTime: Long = 0
    private var orientation = ImageOrientation.NONE
    /**
     * Base frame rotation in degrees (0, 90, 180 or 270), taken from the intent orientation; the
     * sensor degree is added on top of it.
     */
    private var mLiveViewRotate = 0f
    /**
     * Last PlayMovieEvent reported by the camera; paused is derived from it, so the UI follows the
     * camera's state, not the buttons pressed.
     */
    private var state = PlayMovieEvent.STOP
    /**
     * Last speed the camera confirmed (1, 2 or 4); touchedPause resumes at this speed.
     */
    private var speed = 1
    private var loadingImageView: ImageView? = null
    private var mUnderStatusBar: UnderStatusBar? = null
    private var mPlayProgress: ProgressBar? = null
    private var mTotalMovieTime: TextView? = null
    private var mTimeStamp: TextView? = null
    private var mPlayingText: TextView? = null
    private var homeKeyReceiver: BroadcastReceiverWithFilter? = null
    private var cameraLostReceiver: BroadcastReceiverWithFilter? = null
    /**
     * Set by the home key receiver, or in onPause when the screen is off; when true, onPause tears
     * down the camera session instead of only ending playback.
     */
    private var needDisconnect = false
    /**
     * At most one timer runs, because startTimeStampTimer cancels any previous one first.
     */
    private var timeStampTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_play_movie)
        Log.i(TAG, "onCreate")

        actionMenuView = findViewById<View>(R.id.action_menu_view) as ActionMenuView
        loadingImageView = findViewById<View>(R.id.loading_animation) as ImageView
        mUnderStatusBar = findViewById<View>(R.id.underStatusBar) as UnderStatusBar
        mPlayProgress = findViewById<View>(R.id.playProgressbar) as ProgressBar
        mUnderStatusBar?.mPlayProgressBar = mPlayProgress
        mTotalMovieTime = findViewById<View>(R.id.movieTotalTime) as TextView
        mTimeStamp = findViewById<View>(R.id.timeStamp) as TextView
        mPlayingText = findViewById<View>(R.id.playingText) as TextView
        // The status bar gets references to these views, so its setters update the total time and
        // timestamp labels directly.
        mUnderStatusBar!!.movieTotalTime = mTotalMovieTime
        mUnderStatusBar!!.mTimeStamp = mTimeStamp
        mUnderStatusBar!!.setPlayProgressBar(100)
        mUnderStatusBar!!.initPlayProgressBar()
        setupTitlebar()
        setupToolBar()

        cameraLostReceiver = MyCameraLostReceiver(this)
        // The home key only raises the flag; the actual disconnect happens in the onPause that
        // follows.
        homeKeyReceiver = HomeKeyReceiver { needDisconnect = true }

        // Intent からカメラアドレス情報を取得する
        intent?.let {
            //カメラアドレス
            val address = it.getParcelableExtra<CameraAddressInfo?>(EXTRA_ADDRESS)
            // With no address, cameraManager stays null, onResume only logs a warning and playback
            // never starts.
            address?.also { adrs ->
                cameraManager = App.instance(this).cameraManagerFromAddress(adrs)
            }
            //動画名
            name = it.getStringExtra(EXTRA_NAME)
            //Orientation
            orientation = it.getSerializableExtra(EXTRA_ORIENTATION) as ImageOrientation
            //動画時間
            movieTime = it.getLongExtra(EXTRA_MOVIETIME, 0)
        }

        //Activity開始時のカメラのライブビュー回転角度設定
        mLiveViewRotate = setLiveViewRotate()
    }

    // AppCompatActivity class
    override fun onResume() {
        super.onResume()

        // The screen stays on while the movie is visible; onPause clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.i(TAG, "onResume")

        // GA
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_d02_02)

        // ブロードキャスター登録
        homeKeyReceiver?.registerFormal(this)
        // Receivers are registered here and unregistered in onPause, so playback events are
        // handled only while the activity is resumed.
        cameraLostReceiver?.register(this)
        lookInManagerObserver.register(this)

        // センサーを有効化
        orientationListener.resume(this)

        // start PlayMovie
        cameraManager?.let { man ->
            // プレビューサーフェイスを設定
            val sv = findViewById<View>(R.id.liveView) as SurfaceView
            val width = sv.width
            // The surface height is three quarters of its width, a 4:3 frame; for example, a width
            // of 1080 gives a height of 810.
            man.setupSurfaceView(sv, width, width * 3 / 4)
            // An empty callback, so aspect-ratio changes reported by the frame drawer are ignored.
            man.setFrameAspectRatioChangedCallback(FrameDrawer.FrameAspectRatioChangedCallback { _, _ -> })
            man.setFrameRotate(mLiveViewRotate)
            // The loading animation stays up until the first PLAY event hides it.
            loadingAnimation(true)
            // The "Playing" label is hidden when the base rotation is 90 or 270.
            mPlayingText?.visibility = if (isLandscape(mLiveViewRotate)) View.GONE else View.VISIBLE
            // Playback starts 250 ms later on the main looper; lookInManager is read at that
            // moment, not now.
            HandlerUtil.postOnMainLooper(Runnable {
                lookInManager?.startPlayMovie(name)
            }, 250L)
        } ?: run {
            Log.w(TAG, "cameraManager is null")
        }
        Log.i(TAG, "Exit onResume")
    }

    private fun isLandscape(inRotateValue: Float): Boolean {
        // Any angle other than exactly 0 or 180 counts as landscape, so callers must pass a value
        // in 0..359; 360 would count as landscape, which is why onSensorChanged applies % 360.
        return inRotateValue != 0.0f && inRotateValue != 180.0f
    }

    // AppCompatActivity class
    override fun onPause() {
        Log.i(TAG, "onPause")
        // A screen turned off is handled like the home key: the camera session is dropped.
        if (App.instance(this).isScreenOff()) {
            needDisconnect = true
        }
        val liManager = lookInManager
        if (liManager != null) {
            if (liManager.isPlayMovieStarted) {
                // When disconnecting, the main thread waits at most three 100 ms sleeps for a
                // pending START acknowledgement before ending playback, and again afterwards for
                // STOP. Without a disconnect, endPlayMovie is sent with no wait.
                if (needDisconnect) {
                    Log.i(TAG, "Start wait notifyPlayMovieEvent(START)")
                    for (i in 0..2) {
                        if (liManager.isWaitingPlayMovieEvent) {
                            ThreadUtil.sleep(100)
                        } else {
                            break
                        }
                    }
                    Log.i(TAG, "End wait notifyPlayMovieEvent(START)")
                }
                liManager.endPlayMovie()
                if (needDisconnect) {
                    Log.i(TAG, "Start wait notifyPlayMovieEvent(STOP)")
                    for (i in 0..2) {
                        if (liManager.isWaitingPlayMovieEvent) {
                            ThreadUtil.sleep(100)
                        } else {
                            break
                        }
                    }
                    Log.i(TAG, "End wait notifyPlayMovieEvent(STOP)")
                }
            }
        }
        Log.i(TAG, "needDisconnect=$needDisconnect")
        if (needDisconnect) {
            // Remote capture and look-in are stopped, then MainActivity is brought forward and
            // this screen is finished.
            cameraManager?.let { man ->
                man.stopRemoteCapture()
                man.stopLookIn(true)
            }
            startMainActivity()
            finish()
        }

        // ブロードキャスター登録解除
        homeKeyReceiver?.unregisterFormal(this)
        cameraLostReceiver?.unregister(this)
        lookInManagerObserver.unregister(this)

        // センサーを無効化
        orientationListener.pause()

        // タイマー解放
        stopTimeStampTimer()

        // The camera manager's frame rotation is reset to 0, so this screen's rotation does not
        // remain set after it pauses.
        cameraManager?.let { man ->
            man.setFrameRotate(0f)
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onPause()
        Log.i(TAG, "Exit onPause")
    }

    // OnMenuItemClickListener
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        // A null item or an unknown id falls to else and returns false, so the click is not
        // consumed.
        when (item?.itemId) {
            R.id.stop -> touchedStop()
            R.id.pause -> touchedPause()
            R.id.speed1 -> touchedSpeed(1)
            R.id.speed2 -> touchedSpeed(2)
            R.id.speed4 -> touchedSpeed(4)
            else -> return false
        }
        return true
    }

    // OrientationListener
    override fun onSensorChanged(event: SensorEvent) {
        if (beforeOrientation != orientationListener.orientation) {
            // Orientation が変化したとき、ツールバーを詰め直す
            setupToolBar()

            // LookInの角度を変更する
            val lookinOrientation = mLiveViewRotate + orientationListener.degree()
            cameraManager?.setFrameRotate(lookinOrientation)
            beforeOrientation = orientationListener.orientation

            //playTextを横表示の場合は"Playing"文字を非表示
            mPlayingText?.visibility =
                if (isLandscape(lookinOrientation % 360)) View.GONE else View.VISIBLE
        }
    }

    /**
     * Read again from cameraManager on every access; null whenever cameraManager is null.
     */
    private val lookInManager: LookInManager?
        get() = cameraManager?.let {
            return@let it.lookInManager
        }

    /**
     * Only asks the camera to end; the activity finishes when the camera answers with a STOP
     * event.
     */
    private fun touchedStop() {
        lookInManager?.endPlayMovie()
    }

    private val paused: Boolean
        get() {
            return state == PlayMovieEvent.PAUSE
        }

    /**
     * Toggles pause: when paused, resumes at the last confirmed speed; otherwise speed 0 requests
     * a pause. state changes only when the camera reports PAUSE or PLAY.
     */
    private fun touchedPause() {
        if (paused) {
            lookInManager?.setPlayMovieSpeed(speed)
        } else {
            lookInManager?.setPlayMovieSpeed(0)
        }
    }

    /**
     * The speed field is not set here; it is updated when the camera confirms with a PLAY_nTIMES
     * event.
     */
    private fun touchedSpeed(speed: Int) {
        lookInManager?.setPlayMovieSpeed(speed)
    }

    /**
     * Runs on the main thread, posted by LookInManagerObserver. PLAY also hides the loading
     * animation. PAUSE stops the timestamp timer. STOP finishes the activity. Any other event is
     * still stored in state, so paused becomes false.
     */
    fun onReceiveNotifyPlayMovieEvent(event: PlayMovieEvent) {
        state = event
        when (state) {
            PlayMovieEvent.PLAY -> {
                speed = 1
                updateToolbar()
                loadingAnimation(false)
                startTimeStampTimer()
            }
            PlayMovieEvent.PLAY_1TIMES -> {
                speed = 1
                updateToolbar()
                startTimeStampTimer()
            }
            PlayMovieEvent.PLAY_2TIMES -> {
                speed = 2
                updateToolbar()
                startTimeStampTimer()
            }
            PlayMovieEvent.PLAY_4TIMES -> {
                speed = 4
                updateToolbar()
                startTimeStampTimer()
            }
            PlayMovieEvent.PAUSE -> {
                updateToolbar()
                stopTimeStampTimer()
            }
            PlayMovieEvent.STOP -> {
                stopTimeStampTimer()
                finish()
            }
            else -> {
            }
        }
    }

    private fun startTimeStampTimer() {
        stopTimeStampTimer()
        timeStampTimer = Timer()
        // TimerTask runs on the Timer's own thread, first after 250 ms and then every 250 ms,
        // until stopTimeStampTimer cancels it.
        timeStampTimer?.schedule(object : TimerTask() {
            public override fun run() {
                timeStampTimerFired()
            }
        }, TIME_STAMP_TIMER_DELAY_MILLISEC, TIME_STAMP_TIMER_PERIOD_MILLISEC)
    }

    private fun stopTimeStampTimer() {
        // Does nothing when no timer is running, so it can be called before every start and from
        // onPause.
        timeStampTimer?.let {
            it.cancel()
            timeStampTimer = null
        }
    }

    private fun timeStampTimerFired() {
        cameraManager?.liveViewTimestamp?.let { timeStamp ->
            val timeMilliSeconds = movieTime * 1000
            Log.i(TAG, "timeStamp: $timeStamp / $timeMilliSeconds")
            mUnderStatusBar?.setTimeStamp(timeStamp.toInt(), true)
            mUnderStatusBar?.setMovietime(timeMilliSeconds.toInt(), true)
        }
    }

    /**
     * The title bar's back button stops playback, so leaving the screen goes through the camera's
     * STOP event.
     */
    private fun setupTitlebar() {
        (findViewById<View>(R.id.titlebar) as TitleBar).setNavigationOnClickListener { touchedStop() }
    }

    private fun updateToolbar() {
        // Picks the left-landscape, right-landscape or portrait icon set. The rollover icon marks
        // pause when paused and the current speed; for example, at speed 2 unpaused in portrait,
        // only speed2 shows speed2_btn_rollover. The stop item is left unchanged.
        if (orientationListener.orientation == OrientationListener.Orientation.LANDSCAPE_LEFT) {
            // 左ローテーション時の処理
            actionMenuView?.menu?.let { menu ->
                (0 until menu.size()).map { menu.getItem(it) }.forEach { item ->
                    item.let {
                        when (item.itemId) {
                            R.id.pause -> item.setIcon(if (paused) R.drawable.pause_left_button_rollover else R.drawable.pause_left_button)
                            R.id.speed1 -> item.setIcon(if (speed == 1) R.drawable.speed1_left_button_rollover else R.drawable.speed1_left_button)
                            R.id.speed2 -> item.setIcon(if (speed == 2) R.drawable.speed2_left_button_rollover else R.drawable.speed2_left_button)
                            R.id.speed4 -> item.setIcon(if (speed == 4) R.drawable.speed4_left_button_rollover else R.drawable.speed4_left_button)
                        }
                    }
                }

            }
        } else if (orientationListener.orientation == OrientationListener.Orientation.LANDSCAPE_RIGHT) {
            // 右ローテーション時の処理
            actionMenuView?.menu?.let { menu ->
                (0 until menu.size()).map { menu.getItem(it) }.forEach { item ->
                    item.let {
                        when (item.itemId) {
                            R.id.pause -> item.setIcon(if (paused) R.drawable.pause_right_button_rollover else R.drawable.pause_right_button)
                            R.id.speed1 -> item.setIcon(if (speed == 1) R.drawable.speed1_right_button_rollover else R.drawable.speed1_right_button)
                            R.id.speed2 -> item.setIcon(if (speed == 2) R.drawable.speed2_right_button_rollover else R.drawable.speed2_right_button)
                            R.id.speed4 -> item.setIcon(if (speed == 4) R.drawable.speed4_right_button_rollover else R.drawable.speed4_right_button)
                        }
                    }
                }
            }
        } else {
            // デフォルト（縦画面）時の処理
            actionMenuView?.menu?.let { menu ->
                (0 until menu.size()).map { menu.getItem(it) }.forEach { item ->
                    item.let {
                        when (item.itemId) {
                            R.id.pause -> item.setIcon(if (paused) R.drawable.pause_btn_rollover else R.drawable.pause_button)
                            R.id.speed1 -> item.setIcon(if (speed == 1) R.drawable.speed1_btn_rollover else R.drawable.speed1_button)
                            R.id.speed2 -> item.setIcon(if (speed == 2) R.drawable.speed2_btn_rollover else R.drawable.speed2_button)
                            R.id.speed4 -> item.setIcon(if (speed == 4) R.drawable.speed4_btn_rollover else R.drawable.speed4_button)
                        }
                    }
                }
            }
        }
    }

    private fun setupToolBar() {
        // The menu is cleared before inflating, so rebuilding on each orientation change does not
        // duplicate items.
        actionMenuView?.menu?.clear()

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_simple_play_movie, actionMenuView?.menu)

        actionMenuView?.setOnMenuItemClickListener(this)

        updateToolbar()
    }

    /**
     * ローディングアニメーションの表示・非表示を行う
     * @param: isVisible 表示するかどうか
     */
    private fun loadingAnimation(isVisible: Boolean) {
        // Changes are posted to the view; the animation starts after the view is shown and stops
        // before it is hidden.
        if (isVisible) {
            loadingImageView?.let { view ->
                view.post {
                    view.visibility = View.VISIBLE
                    (view.drawable as? AnimationDrawable)?.start()
                }
            }
        } else {
            loadingImageView?.let { view ->
                view.post {
                    (view.drawable as? AnimationDrawable)?.stop()
                    view.visibility = View.GONE
                }
            }
        }
    }

    /**
     * キャプチャ画像のオリエンテーション情報に基づいてライブビュー回転角度を取得する
     */
    private fun setLiveViewRotate(): Float {
        // ROTATE_90/180/270 map to their degrees; NONE and any other value map to 0.
        return when (orientation) {
            ImageOrientation.ROTATE_90 -> 90.0f
            ImageOrientation.ROTATE_180 -> 180.0f
            ImageOrientation.ROTATE_270 -> 270.0f
            else -> 0.0f
        }
    }

    internal fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
        // reuses that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    //カメラ停止時の処理
    inner class MyCameraLostReceiver(inActivity: FragmentActivity) :
        CameraLostReceiver(inActivity) {
        override fun finishActivity(inTerminatedByCamera: Boolean) {
            // When the connection is lost and the camera did not end it, a warning dialog is shown
            // and its button returns to MainActivity; otherwise the base class handles finishing.
            if (!inTerminatedByCamera) {
                AlertUtil.warningAlert(
                    this@SimplePlayMovieActivity,
                    "",
                    getString(R.string.the_wireless_lan_connection_with_the_camera_was_terminated),
                    DialogInterface.OnClickListener { _, _ ->
                        startMainActivity()
                        finish()
                    }
                )
            } else {
                super.finishActivity(inTerminatedByCamera)
            }
        }
    }

    //LookInManagerからのコールバックをUIスレッドで受け取る
    inner class LookInManagerObserver : BroadcastReceiverWithFilter() {
        /**
         * Reads the PlayMovieEvent from the "EVENT" extra and reposts it to the main looper, so
         * state and UI changes happen on the UI thread.
         */
        override fun onReceive(inContext: Context, inIntent: Intent) {
            when (inIntent.action) {
                "LOOK_IN_MANAGER" -> {
                    val event = inIntent.getSerializableExtra("EVENT") as PlayMovieEvent
                    HandlerUtil.postOnMainLooper(Runnable {
                        onReceiveNotifyPlayMovieEvent(event)
                    })
                }
            }
        }

        /**
         * Must match the action checked in onReceive, or events are never delivered.
         */
        override fun filter(): IntentFilter {
            return IntentFilter("LOOK_IN_MANAGER")
        }
    }

    companion object {
        //Activityとの受け渡しで使用するパラメーターのKEY
        const val EXTRA_ADDRESS = "ADDRESS"
        const val EXTRA_NAME = "NAME"
        const val EXTRA_ORIENTATION = "ORIENTATION"
        const val EXTRA_MOVIETIME = "MOVIETIME"

        /**
         * First delay and repeat period of the timestamp timer, both in milliseconds.
         */
        private const val TIME_STAMP_TIMER_DELAY_MILLISEC = 250L
        private const val TIME_STAMP_TIMER_PERIOD_MILLISEC = 250L

        private val TAG = SimplePlayMovieActivity::class.java.simpleName
    }
}
