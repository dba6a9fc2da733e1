/*
 * Serves as the shared base for remote-shooting screens. It reads the camera address and
 * carried-over counters from the launching intent, starts remote capture through the camera
 * manager, and watches three content providers with cursor loaders. UI-controller rows are passed
 * one by one to the overridable updateEachUI. Image-push rows drive a copying progress dialog and,
 * on completion, a background wait for any pending transcode before the push result is handled.
 * Broadcast receivers are registered in onResume and unregistered in onPause, so they act only
 * while the screen is in the foreground. Shutter taps branch by recording mode into dialogs,
 * analytics events and the shutter action, and flings become swipe callbacks for subclasses.
 */
package jp.co.dradania.gzeye.ui.remote_capture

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
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import java.util.LinkedHashMap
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

open class RemoteCaptureBaseActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor>, OrientationListener.onSensorChangedListener, TranscodeWatcher
{
    // Swipe hooks called by the fling listener below. They are empty here, so a screen that does
    // not override them ignores that direction.
    open protected fun onSwipeBottom()
    {
    }

    open protected fun onSwipeTop()
    {
    }

    open protected fun onSwipeLeft()
    {
    }

    open protected fun onSwipeRight()
    {
    }

    // View
    protected var waitMessageView: View? = null
    // Shown by updateWaitMessage only for the recording message in normal mode, and hidden by any
    // other message.
    protected var recordingMovieImage: ImageView? = null
    protected var waitMessage: TextView? = null
    // Built in onCreate before any touch can arrive, because onTouchEvent dereferences it with !!.
    protected var gestureDetector: GestureDetector? = null

    // Handles the capture manager's alert broadcast. It is registered in onResume, unregistered in
    // onPause, and also unregistered early when time-lapse shooting starts.
    private var alertReceiver = AlertReceiver()
    // Classifies a fling by its dominant axis and requires both distance and speed above their
    // thresholds. For example, dx=150, dy=40 and velocityX=300 make the horizontal axis dominant;
    // 150>100 and 300>100, and dx is positive, so onSwipeRight runs and true is returned.
    private val OnGestureListener = object : GestureDetector.SimpleOnGestureListener()
    {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
        {
            var result = false

            try
            {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // Only a strictly larger horizontal distance picks the horizontal branch. A tie
                // such as dx=dy=120 falls to the vertical test.
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        if (diffX > 0)
                        {
                            Log.d(TAG, "onSwipeRight")
                            onSwipeRight()
                        }
                        else
                        {
                            Log.d(TAG, "onSwipeLeft")
                            onSwipeLeft()
                        }
                        // Returning true marks the fling as consumed, and onTouchEvent passes that
                        // value back to the system.
                        result = true
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (diffY > 0)
                    {
                        Log.d(TAG, "onSwipeBottom")
                        this@RemoteCaptureBaseActivity.onSwipeBottom()
                    }
                    else
                    {
                        Log.d(TAG, "onSwipeTop")
                        this@RemoteCaptureBaseActivity.onSwipeTop()
                    }
                    result = true
                }
            }
            catch (exception: Exception)
            {
                // Any exception thrown by a swipe hook is logged here, and the fling is then
                // reported as not handled.
                Log.e(TAG, exception.toString())
            }

            return result
        }
    }

    // GZEye
    protected var app: App? = null

    // GZOne
    protected var remoteCaptureManager: RemoteCaptureManager? = null
    // Looked up from the address extra in onCreate. It stays null when that extra is missing, and
    // the safe calls below then skip the camera actions.
    protected var cameraManager: CameraManager? = null
    private var homeKeyReceiver: BroadcastReceiverWithFilter? = null

    // Set to true by the home key, by a screen-off pause and by the terminate alert's OK button.
    protected var needDisconnect = true // アプリ終了時にカメラとの接続を切るか
    protected var orientationListener = OrientationListener()
    protected var cameraLostReceiver: BroadcastReceiverWithFilter? = null
    // Starts from the auto-copy preference. The camera response in getAutoTransferFromCamera can
    // only switch it to true, never back to false.
    private var isAutoTransfer: Boolean = false // カメラ撮影後に自動でスマホに転送
    protected var capturingVideo = false    // 動画撮影中
    protected var captureTime = 0   // 動画の撮影時間
    // Replaced with a new Timer on each startRecTimer, because a cancelled java.util.Timer cannot
    // schedule again.
    protected var captureTimeCounter = Timer() // 撮影時間をカウント
    // Both tap counters grow through slowCount and are sent to analytics and zeroed in
    // touchedShutter during a dramatic slow recording.
    protected var normalSlowCount: Long = 0 // 逐次再生のタップ数（通常モード）
    protected var nolookSlowCount: Long = 0 // 逐次再生のタップ数（Nolookモード）
    protected var isTimeLapseDialog: Boolean = false  // タイムラプスダイアログの表示状態

    // True from the start of the background transcode wait until its onPostExecute. While true,
    // transcode progress shows the HUD's activity indicator.
    private var mIsWaitingImagePushCompleted = false
    // Non-null only while the copying dialog is shown. showCopyingHud creates it at most once, and
    // dismissCopyingHud clears it.
    private var mCopyingHud: CopyingHudFragment? = null
    private var mTranscodeWatchReceiver: BroadcastReceiverWithFilter? = null
    protected var mLoadingAnimation: AnimationDrawable? = null
    protected var mLoadingAnimationFrames: ImageView? = null    // 処理中表示のアニメーション

    /**
     * トランスコードの状態
     */
    @Volatile
    private var mTranscodeStatus = TranscodeStatus.NO_NEED

    // Order matters here. The app and camera manager are resolved before the loaders start,
    // because loader results and taps use them.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super<AppCompatActivity>.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        app = App.instance(this)
        // Pressing home marks the connection to be closed.
        homeKeyReceiver = HomeKeyReceiver(onHomeKeyHandler = {
            needDisconnect = true
        })


        val intent = intent
        if (intent != null)
        {
            // Both flags default to false. With no FIRST extra, startRemoteCapture receives true;
            // with FIRST=true it receives false.
            val first = intent.getBooleanExtra(EXTRA_FIRST, false)
            val noWirelessConnect = intent.getBooleanExtra(EXTRA_REMOTE_SHOT, false)

            (intent.getParcelableExtra<Parcelable>(EXTRA_ADDRESS) as CameraAddressInfo?)?.let { address ->
                cameraManager = app?.cameraManagerFromAddress(address)

                // When the REMOTE_SHOT extra is true, remote capture is not started again, but the
                // managers are still looked up and the preference is still read.
                if (!noWirelessConnect)
                {
                    cameraManager?.startRemoteCapture(!first)
                }

                // This is set only when an address is present. Without one, the shutter, slow and
                // prerec actions do nothing.
                remoteCaptureManager = cameraManager?.remoteCaptureManager
                isAutoTransfer = CamPreferences.AUTO_COPY_AFTER_SHUTTER.get()
            }

            // Counters and elapsed recording time carried over from the launching screen, each
            // defaulting to 0.
            normalSlowCount = intent.getLongExtra(EXTRA_NORMAL_SLOW_COUNT, 0)
            nolookSlowCount = intent.getLongExtra(EXTRA_NOLOOK_SLOW_COUNT, 0)
            captureTime = intent.getIntExtra(EXTRA_CAPTURE_TIME, 0)
        }

        gestureDetector = GestureDetector(this, OnGestureListener)
        // The three IDs are mapped to providers in onCreateLoader, and onLoadFinished dispatches
        // each result back by the same ID.
        loaderManager.initLoader(Loader_ID_UI_CONTROLLER, null, this)
        loaderManager.initLoader(Loader_ID_IMAGES, null, this)
        loaderManager.initLoader(Loader_ID_PHASE, null, this)
    }

    // Registration here pairs with the unregister calls in onPause, so broadcasts reach this
    // screen only while it is resumed.
    override fun onResume()
    {
        super.onResume()
        Log.i(TAG, "onResume")
        homeKeyReceiver?.registerFormal(this)
        // Skipped while no camera-lost receiver has been assigned.
        cameraLostReceiver?.register(this)
        alertReceiver?.register(this)
        orientationListener.resume(this)	// 回転を検知するリスナー登録
        // A fresh transcode receiver is created on every resume and dropped on every pause.
        startWatchTranscode()

        // The screen stays on only while this activity is in the foreground; onPause clears the
        // flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause()
    {
        Log.i(TAG, "onPause")

        // app!! relies on onCreate having run. A pause caused by the screen turning off marks the
        // camera for disconnection.
        if (app!!.isScreenOff)
        {
            needDisconnect = true
        }

        homeKeyReceiver?.unregisterFormal(this)
        cameraLostReceiver?.unregister(this)
        alertReceiver?.unregister(this)
        orientationListener.pause() // 回転を検知するリスナー解除
        stopWatchTranscode()

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The base class pause is called last, after every receiver and listener has been
        // released.
        super.onPause()
    }

    override fun onDestroy()
    {
        // Stops the elapsed-time ticks so recTimerAction does not run after the activity is gone.
        captureTimeCounter.cancel()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        // Every touch goes to the gesture detector, and the activity reports whatever the detector
        // returns.
        return gestureDetector!!.onTouchEvent(event)
    }

    // An unknown ID yields null, so only IDs 0, 1 and 2 produce loaders.
    override fun onCreateLoader(loaderID: Int, args: Bundle?): Loader<Cursor>?
    {
        return when (loaderID)
        {
            Loader_ID_UI_CONTROLLER -> CursorLoader(this, RemoteCaptureProvider.getContentURI(), null, null, null, null)
            // Rows are sorted by ui_index ascending, so the single row read in onLoadFinished is
            // the one with the lowest ui_index.
            Loader_ID_IMAGES -> CursorLoader(this, ImagePushProvider.getContentURI(), null, null, null, "ui_index ASC")
            Loader_ID_PHASE -> CursorLoader(this, ImagePushPhaseProvider.getContentURI(), null, null, null, null)
            else -> null
        }
    }

    // A null loader gives a null ID, which matches no branch, so the result is ignored.
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?)
    {
        val ID = loader?.id
        when (ID)
        {
            Loader_ID_UI_CONTROLLER ->
            {
                // The UI-controller branch requires a non-null cursor because of data!!.
                updateUI(data!!)
            }
            Loader_ID_IMAGES ->
            {
                // Only the first row is read: its phase column and progress columns are passed on.
                // An empty cursor is logged as a warning.
                data?.let { cursor ->
                    if (cursor.moveToFirst())
                    {
                        val phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")))
                        onImagePushEachImagePhaseChanged(phase, cursor)
                    }
                    else
                    {
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader!!.id + ")")
                    }
                }
            }
            Loader_ID_PHASE ->
            {
                // The phase provider is read the same way, but it drives the start and completion
                // handling instead of the progress bar.
                data?.let { cursor ->
                    if (cursor.moveToFirst())
                    {
                        val phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")))
                        onImagePushPhaseChanged(phase, cursor)
                    }
                    else
                    {
                        Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader!!.id + ")")
                    }
                }
            }
        }
    }

    // Nothing is released here, so no cursor reference is kept beyond onLoadFinished.
    override fun onLoaderReset(loader: Loader<Cursor>?) // Not-Implemented
    {
    }


    override fun onSensorChanged(event: SensorEvent) // Not-Implemented
    {
    }


    // The branch is chosen by comparing str with two localized strings; the visibility and enabled
    // arguments are not used. The processing message shows the overlay and animation. The
    // recording message only reveals the recording image in normal mode and leaves everything else
    // as it was. Any other string, including null, hides every element and stops the animation.
    // All view fields must already be assigned, because each is dereferenced with !!.
    open protected fun updateWaitMessage(visibility: Boolean, enabled: Boolean, str: String?)
    {
        val processingMessage = getString(R.string.please_wait_a_moment_processing_image_in_camera)
        val recordingMessage = getString(R.string.recording_movie)

        if (str == processingMessage)
        {
            if (!mLoadingAnimation!!.isRunning)
            {
                mLoadingAnimation!!.start()
            }
            waitMessageView!!.visibility = View.VISIBLE
            waitMessage!!.visibility = View.VISIBLE
            waitMessage!!.text = str
            mLoadingAnimationFrames!!.visibility = View.VISIBLE
        }
        else if (str == recordingMessage)
        {
            if (isNormalMode())
            {
                recordingMovieImage!!.visibility = View.VISIBLE
            }
        }
        else
        {
            waitMessageView!!.visibility = View.GONE
            waitMessage!!.visibility = View.GONE
            waitMessage!!.text = ""
            mLoadingAnimationFrames!!.visibility = View.GONE
            recordingMovieImage!!.visibility = View.GONE

            if (mLoadingAnimation!!.isRunning)
            {
                mLoadingAnimation!!.stop()
            }
        }
    }

    // Called once per row by updateUI; the base version ignores every row.
    open protected fun updateEachUI(UIType: RemoteCaptureUIController.UIType, visibility: Boolean, enabled: Boolean, str: String?, int_value: Int)
    {
    }

    // Walks every row, treating 1 in the visibility and enabled columns as true and any other
    // value as false. An empty cursor produces no calls.
    private fun updateUI(cursor: Cursor)
    {
        if (cursor.moveToFirst())
        {
            do
            {
                val UIType = RemoteCaptureUIController.UIType.fromInt(cursor.getInt(cursor.getColumnIndex("type")))
                val isVisible = cursor.getInt(cursor.getColumnIndex("visibility")) == 1
                val isEnabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1
                val str = cursor.getString(cursor.getColumnIndex("value"))
                val int_value = cursor.getInt(cursor.getColumnIndex("int_value"))

                updateEachUI(UIType, isVisible, isEnabled, str, int_value)
            }
            while (cursor.moveToNext())
        }
    }

    // When capture is enabled, interval mode asks for confirmation before the shutter, time-lapse
    // opens a start dialog, and any other mode sends analytics and fires the shutter at once. When
    // capture is disabled, the shutter fires only if the motion shutter is armed and waiting;
    // otherwise an error alert with the memory-full message is shown.
    open protected fun touchedShutter()
    {
        remoteCaptureManager?.let { remoteCaptureManager ->

            if (remoteCaptureManager.isEnableCapture)
            {
                // シャッター
                val recMode = remoteCaptureManager.recMode


                // インターバルシャッターの場合
                if (recMode!!.isInterval)
                {
                    // In interval mode the shutter fires only from the alert's button callback,
                    // after the screen-view event is sent.
                    AlertUtil.warningAlert(this, R.string.interval_shot, R.string.start_interval_shooting_close_the_remote_shooting_screen_and_go_back_to_the_top_of_the_screen_when_shooting, DialogInterface.OnClickListener { dialog, which ->
                        GoogleAnalyticsSender.sendGAScreen(jp.co.dradania.gzeye.R.string.ga_screen_e04_7)

                        remoteCaptureManager.actionShutter() // 実行
                    })

                }
                else
                {
                    // タイムラプス
                    if (remoteCaptureManager.recMode!!.isTimeLapse)
                    {
                        // The flag is raised before the dialog appears and is lowered by
                        // onTimeLapseCancel. The OK path does not lower it here.
                        isTimeLapseDialog = true

                        val fragment = AlertDialogFragment.newInstance()
                        fragment.setTitle(R.string.time_lapse_shooting)
                        fragment.setMessage(R.string.time_lapse_shooting_will_be_started_when_shooting_starts_the_remote_shooting_screen_will_close_and_the_top_screen_will_return)
                        fragment.setPositiveButton(R.string.start_recording)
                        fragment.setNegativeButton(R.string.cancel)

                        // OK時
                        fragment.setPositiveButtonListener(DialogInterface.OnClickListener {
                            _, _ ->

                            // Google Analytics
                            sendGAEvent()
                            willTimeLapseStart()
                        })

                        // Cancel時
                        fragment.setNegativeButtonListener(DialogInterface.OnClickListener { dialog, which ->


                            onTimeLapseCancel()
                        })

                        fragment.showAlert(this)

                    }
                    else
                    {
                        // 動画以外の場合
                        if (!remoteCaptureManager.isMovieSelected && !remoteCaptureManager.isSelfTimer)
                        {
                            emulateBlackout(100)
                        }

                        // ===== Google Analytics =====
                        if (remoteCaptureManager.isMovieSelected)
                        {
                            // For a movie, the event is skipped only when a recording is already
                            // running past its countdown. For example, a tap during the countdown
                            // (isNotCountdown false) is still counted.
                            if (!(remoteCaptureManager.isInRecMovie && remoteCaptureManager.isNotCountdown))
                            {
                                sendGAEvent()
                            }
                        }
                        else
                        {
                            sendGAEvent()
                        }

                        // ドラマチックスローかどうか
                        if (remoteCaptureManager.recMode == RecMode.DRAMATIC_SLOW)
                        {
                            // スロー中かどうか
                            val valid_slow_motion = this@RemoteCaptureBaseActivity.remoteCaptureManager
                            // The field is re-read because the lambda parameter shadows it. Counts
                            // are sent only while a dramatic slow recording runs past its
                            // countdown, one event per mode with a count above zero. For example,
                            // normal=3 and nolook=0 send one event with value 3, then both
                            // counters are zeroed.
                            if (valid_slow_motion != null && valid_slow_motion.isInRecMovie && valid_slow_motion.isNotCountdown)
                            {
                                //GA送る
                                if (normalSlowCount > 0)
                                {
                                    val label = getString(jp.co.dradania.gzeye.R.string.ga_event_label_normal_mode)
                                    sendGAEventSlow(label, normalSlowCount)
                                }

                                if (nolookSlowCount > 0)
                                {
                                    val label = getString(jp.co.dradania.gzeye.R.string.ga_event_label_nolook_mode)
                                    sendGAEventSlow(label, nolookSlowCount)
                                }

                                // 保存後はカウント初期化
                                normalSlowCount = 0
                                nolookSlowCount = 0
                            }
                        }
                        // ================


                        // 実行
                        remoteCaptureManager.actionShutter()

                    }
                }
            }
            else
            {
                // モーションシャッターがオンで未実行
                if (remoteCaptureManager.isValidMotionShutter && remoteCaptureManager.isWaitMotion)
                {
                    // A tap while the motion shutter waits fires it even though capture is
                    // reported as disabled.
                    remoteCaptureManager.actionShutter()
                }
                else
                {
                    AlertUtil.errorAlert(this, R.string.memory_full)
                }
            }

        }
    }

    /**
     * タイムラプス待機モード移行
     */
    open protected fun willTimeLapseStart()
    {
        // The screen-view name depends on whether this is the normal-mode screen.
        if (isNormalMode())
        {
            GoogleAnalyticsSender.sendGAScreen(jp.co.dradania.gzeye.R.string.ga_screen_gz_e01_01_2)
        }
        else
        {
            GoogleAnalyticsSender.sendGAScreen(jp.co.dradania.gzeye.R.string.ga_screen_gz_e01_01_3)
        }

        // Runs on the main looper. The camera-lost and alert receivers are unregistered before
        // shutter and endLive are sent, so their broadcasts are not handled while shooting
        // continues on the camera. Pressing the alert's button leads on to setTerminateAlert.
        HandlerUtil.postOnMainLooper(Runnable {

            cameraLostReceiver?.unregister(this@RemoteCaptureBaseActivity)
            alertReceiver.unregister(this@RemoteCaptureBaseActivity)

            remoteCaptureManager?.actionShutter() // 開始
            remoteCaptureManager?.endLive()

            // タイムラプス待機モード アラート
            AlertUtil.warningAlert(this@RemoteCaptureBaseActivity,
                                   R.string.recording_started,
                                   R.string.to_stop_recording_press_the_camera_s_movie_button,
                                   DialogInterface.OnClickListener { _, _ ->

                                       // タイムラプス終了
                                       setTerminateAlert()

                                   })
        })
    }

    /**
     * タイムラプスのキャンセル処理
     */
    open protected fun onTimeLapseCancel()
    {
        // Only the dialog flag is reset; no camera command is sent on cancel.
        isTimeLapseDialog = false
    }


    /**
     *  タイムラプス終了 or カメラ切断 連絡アラート
     */
    open protected fun setTerminateAlert()
    {
        // Posted to the main looper so it can be called from any thread. OK marks the camera for
        // disconnection, then finishes the normal-mode screen or returns other screens to the top
        // screen.
        HandlerUtil.postOnMainLooper(Runnable {
            val fragment = AlertDialogFragment.newInstance()
            fragment.setMessage(R.string.the_wireless_lan_connection_with_the_camera_was_terminated)
            fragment.setPositiveButton(R.string.ok)

            // OK処理
            fragment.setPositiveButtonListener(DialogInterface.OnClickListener { dialog, which ->

                // カメラ切断
                needDisconnect = true

                if (isNormalMode())
                {
                    finish()

                }
                else
                {
                    onTop()   // トップ画面に戻す
                }
            })

            fragment.showAlert(this@RemoteCaptureBaseActivity)
        })
    }

    // Called from AlertReceiver on the main looper. An error alert appears only when the dismiss
    // timer is 0 or negative; a positive timer shows nothing here.
    fun onReceiveStopShutterEvent(messageId: Int, automaticDismissAlertTimer: Long)
    {
        if (automaticDismissAlertTimer <= 0)
        {
            AlertUtil.errorAlert(this, messageId)
        }
    }

    // Asynchronous: the flag changes only when the response callback runs. Only an OK response
    // with value 1 sets it, and any other value leaves the current value. Failures and exceptions
    // are only logged.
    private fun getAutoTransferFromCamera()
    {
        Log.i(TAG, "getAutoTransferFromCamera")
        if (cameraManager != null)
        {
            cameraManager!!.api.getAutoTransfer(object : JsonHttpURLConnectionTask.CompletionHandler
                                                {
                                                    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?)
                                                    {
                                                        try
                                                        {
                                                            if (HttpURLConnectionResponse.isOK(response))
                                                            {
                                                                val value = CameraServiceApi.getRespByInt(json)
                                                                if (value == 1)
                                                                {
                                                                    isAutoTransfer = true
                                                                }
                                                            }
                                                            else
                                                            {
                                                                Log.e(TAG, "getAutoTransferFromCamera fail")
                                                            }
                                                        }
                                                        catch (ex: Exception)
                                                        {
                                                            ex.printStackTrace()
                                                        }
                                                    }
                                                })
        }
    }


    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the task,
    // including this one, and brings it to the front.
    fun onTop()
    {
        val intent = Intent(this, MainActivity::class.java)
        // 既存の MainActivity より上の画面を閉じて戻る
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    // Category is fixed, action depends on the mode, and the label depends on the recording mode.
    // For example, PREMIUM_AUTO_PRO with movie selected gives the pap_mov label. A null manager, a
    // null mode or an unlisted mode leaves the label empty, which then falls back to the still
    // label.
    private fun sendGAEvent()
    {
        val category = getString(R.string.ga_event_category_shutter_count)

        var action = getString(R.string.ga_event_action_normal_mode)
        if (isNormalMode() != true)
        {
            action = getString(R.string.ga_event_action_nolook_mode)
        }

        var label = ""

        remoteCaptureManager?.let { remoteCaptureManager ->
            remoteCaptureManager.recMode?.let { recMode ->
                when (recMode)
                {
                    RecMode.TIME_LAPSE -> label = getString(R.string.ga_event_label_time_lapse)
                    RecMode.DRAMATIC_SLOW -> label = getString(R.string.ga_event_label_dramatic_slow)
                    RecMode.PREMIUM_AUTO_PRO ->
                    {
                        if (remoteCaptureManager.isMovieSelected)
                        {
                            label = getString(R.string.ga_event_label_pap_mov)
                        }
                        else
                        {
                            label = getString(R.string.ga_event_label_pap_still)
                        }
                    }
                    RecMode.PREMIUM_AE -> label = getString(R.string.ga_event_label_still)
                    RecMode.PREMIUM_AE_MULTI -> label = getString(R.string.ga_event_label_high_speed_cs)
                    RecMode.PAST_CONT -> label = getString(R.string.ga_event_label_past)
                }
            }
        }
        if (label.isEmpty())
        {
            label = getString(R.string.ga_event_label_still)
        }
        GoogleAnalyticsSender.sendGAEvent(category, action, label)
    }


    // Counts toward the mode this screen belongs to; the totals are sent later by touchedShutter.
    private fun slowCount()
    {
        if (isNormalMode())
        {
            normalSlowCount++
        }
        else
        {
            nolookSlowCount++
        }
    }

    // The tap count travels as the numeric value of the event.
    private fun sendGAEventSlow(inLabel: String, inValue: Long)
    {
        val category = getString(R.string.ga_event_category_dramatic_slow)
        val action = getString(R.string.ga_event_action_slow_count)

        GoogleAnalyticsSender.sendGAEvent(category, action, inLabel, inValue)
    }

    // 逐次再生
    open protected fun touchedSlow(button: View)
    {
        Log.d(TAG, "touchedSlow")

        // The tap is counted even when no capture manager exists and the action is skipped.
        slowCount()

        remoteCaptureManager?.actionSlow()
    }

    // プレリコ
    open protected fun touchedPrerec(button: View)
    {
        Log.d(TAG, "touchedPrerec")
        remoteCaptureManager?.actionPast()

    }

    protected val changeRecMode_delay_msec = 1000L

    open protected fun changeRecMode(camMode: CamMode, recMode: RecMode)
    {
        Log.d(TAG, "changeRecMode: " + camMode + ", " + recMode)

        // The camera mode is sent before the recording mode.
        remoteCaptureManager?.actionCamMode(camMode)
        remoteCaptureManager?.actionRecMode(recMode)
    }


    // Display names in insertion order, kept by the LinkedHashMap. Most keys are a RecMode name.
    // PREMIUM_AUTO_PRO appears twice with the CamMode name appended, so for example the key
    // PREMIUM_AUTO_PROMOVIE maps to "MOVIE".
    protected val recModeName: Map<String, String> = object : LinkedHashMap<String, String>()
    {
        init
        {
            put(RecMode.TIME_LAPSE.name, "TIME LAPSE")
            put(RecMode.DRAMATIC_SLOW.name, "DRAMATIC SLOW\nMOTION")
            put(RecMode.PREMIUM_AUTO_PRO.name + CamMode.MOVIE.name, "MOVIE")
            put(RecMode.PREMIUM_AE.name, "PHOTO")
            put(RecMode.PREMIUM_AUTO_PRO.name + CamMode.STILL.name, "PREMIUM AUTO PRO\nPHOTO")
            put(RecMode.PREMIUM_AE_MULTI.name, "HIGH SPEED CS")
            put(RecMode.PAST_CONT.name, "PRERECORD\n（STILL IMAGE）")
        }
    }

    // Compares the runtime simple class name, so only an instance whose class is named exactly
    // like RemoteCaptureActivity counts as normal. Every other screen takes the nolook branches in
    // analytics and recording-image display.
    fun isNormalMode(): Boolean {
        val normarlClassName=RemoteCaptureActivity::class.java.simpleName
        if(javaClass.simpleName==normarlClassName) {
            return true
        }
        else {
            return false
        }
    }

    private fun emulateBlackout(inDelayMillis: Long)
    {
    }


    // Reads the transfer type, geotag flag and cause from the current row, then works on the main
    // looper. Any phase but COMPLETE shows the HUD, and repeated rows do not stack dialogs because
    // showCopyingHud creates it only once. COMPLETE starts the background transcode wait.
    private fun onImagePushPhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor)
    {
        val transferType =
            ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")))
        val isExistsFilesGeoTagSaved =
            inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1
        val cause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")))

        if (inPhase == ImagePushManager.Phase.START)
        {
            GoogleAnalyticsSender.sendGAScreen(jp.co.dradania.gzeye.R.string.ga_screen_gz_e01_05)
        }
        // メインスレッド
        HandlerUtil.postOnMainLooper(Runnable()
                                     {
                                         if (inPhase != ImagePushManager.Phase.COMPLETE)
                                         {
                                             showCopyingHud(R.string.receiving_images, "1/1")
                                         }
                                         else
                                         {
                                             // The worker polls mTranscodeStatus, which is
                                             // volatile, so it sees changes made by the transcode
                                             // callbacks. From WILL_TRANSCODE it polls every 250
                                             // ms until transcoding starts or ends, then every
                                             // 1000 ms while transcoding. With NO_NEED both loops
                                             // are skipped and the result is handled at once.
                                             object : AsyncTask<Void,Int,Void>() {
                                                 override fun doInBackground(vararg inParams: Void): Void? {
                                                     // キャンセルの場合はトランスコード待ちをしない
                                                     if (cause.isCanceled) {
                                                         return null
                                                     }

                                                     mIsWaitingImagePushCompleted = true

                                                     // トランスコード準備中がある場合は、待つ
                                                     if (mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE) {
                                                         while (!mTranscodeStatus.isTranscoding && !mTranscodeStatus.isEnd) {
                                                             // トランスコード開始を待つ
                                                             ThreadUtil.sleep(250)
                                                         }
                                                     }
                                                     // トランスコード中の場合は、完了待ち
                                                     while (mTranscodeStatus.isTranscoding) {
                                                         ThreadUtil.sleep(1000)
                                                     }
                                                     return null
                                                 }
                                                 override fun onProgressUpdate(vararg values: Int?)
                                                 {

                                                 }
                                                 override fun onPostExecute(inParam: Void?)
                                                 {
                                                     // onPostExecute runs on the main thread, so the HUD
                                                     // is dismissed and alerts are shown from there.
                                                     mIsWaitingImagePushCompleted = false

                                                     onImagePushCompleted(transferType, cause, isExistsFilesGeoTagSaved)

                                                 }
                                             }.execute()
                                         }
                                     })
    }

    private fun onImagePushEachImagePhaseChanged(inPhase: ImagePushManager.Phase, inCursor: Cursor)
    {
        // A return value of -1 means the row has no length column, and no progress is shown.
        val lengthIndex = inCursor.getColumnIndex("length")

        if (lengthIndex != -1)
        {
            val length = inCursor.getLong(lengthIndex)
            val totalLength = inCursor.getLong(inCursor.getColumnIndex("total_length"))

            setProgressForCopyingHud(length, totalLength)
            // A progress row resets the status to NO_NEED unless a transcode is running.
            if (!mTranscodeStatus.isTranscoding) {
                mTranscodeStatus = TranscodeStatus.NO_NEED
            }
        }
    }

    // The HUD is always dismissed first. A completed copy prepares the panel items and clears the
    // push status once they are ready. A completion with another transfer type leaves the status
    // as it is. A cancellation alerts according to its cause, then clears the status.
    fun onImagePushCompleted(inTransferType: ImagePushTransferType, inCause: Cause, isExistsFilesGeoTagSaved: Boolean)
    {
        Log.v(TAG, "onImagePushCompleted($inTransferType, $inCause, $isExistsFilesGeoTagSaved)")

        dismissCopyingHud()

        if (!inCause.isCanceled)// cancel以外
        {
            if (inTransferType == ImagePushTransferType.COPY)
            {
                val contentResolver = contentResolver
                PostReceiveActionPanel.Helper.prepareItems(contentResolver,
                                                           this,
                                                           object : PostReceiveActionPanel.ItemsPreparedHandler
                                                           {
                                                               override fun onItemsPrepared(inImages: List<PostReceiveActionPanel.Image>)
                                                               {
                                                                   cameraManager!!.clearImagePushStatus()

                                                               }
                                                           })
            }
        }
        else
        {
            if (inCause.isStopByCamera)
            {
                showOperationCancelledAlert()
            }
            else if (inCause == Cause.NO_PERMISSION_ERROR)
            {
                dialogNoPermissionError()
            }
            cameraManager!!.clearImagePushStatus()

        }

    }

    // 外部ストレージ読み取りパーミッションエラー
    private fun dialogNoPermissionError()
    {
        AlertUtil.errorAlert(this,
                             jp.co.dradania.gzeye.R.string.error,
                             jp.co.dradania.gzeye.R.string.storage_access_is_not_allowed)


    }

    override fun onTranscodeComplete(inPath: String, inDstPath: String, inMovDurationMsec: Long)
    {
        Log.v(TAG, "onTranscodeComplete($inPath, $inDstPath)")
        // Each transcode callback updates the status that the background wait in
        // onImagePushPhaseChanged polls.
        mTranscodeStatus = TranscodeStatus.DID_TRANSCODE
    }

    override fun onTranscodeStart(inPath: String)
    {
        Log.v(TAG, "onTranscodeStart($inPath)")
        mTranscodeStatus = TranscodeStatus.TRANSCODING
    }

    override fun onTranscodeProgress(inPath: String, inProgress: Double)
    {
        // The indicator appears only while the completion wait is running and the HUD still
        // exists.
        if (mIsWaitingImagePushCompleted && mCopyingHud != null)
        {
            mCopyingHud!!.setVisibilityForActivityIndicator(true)
        }
    }

    override fun onTranscodeError(inPath: String, inError: Int)
    {
        Log.w(TAG, "onTranscodeError($inPath, $inError)")
        mTranscodeStatus = TranscodeStatus.DID_FAIL

        // The failure status ends the wait loop, and the alert reports the failure.
        App.showConversionErrorAlert(this, inPath, inError)
    }

    private fun startWatchTranscode()
    {
        // The receiver reports transcode events back to this activity's TranscodeWatcher
        // callbacks.
        mTranscodeWatchReceiver = TranscodeWatchReceiver(this, "jp.co.dradania.gzeye")
        mTranscodeWatchReceiver!!.registerFormal(this)
    }

    private fun stopWatchTranscode()
    {
        // A second call, or a call before any start, does nothing.
        if (mTranscodeWatchReceiver != null)
        {
            mTranscodeWatchReceiver!!.unregisterFormal(this)
            mTranscodeWatchReceiver = null
        }
    }

    // Returns true when it creates the dialog and false when one is already shown, in which case
    // the title and message are not changed.
    fun showCopyingHud(inTitleResID: Int, inMessage: String): Boolean
    {
        if (mCopyingHud == null)
        {
            mCopyingHud = CopyingHudFragment.newInstance().setTitle(inTitleResID).setMessage(inMessage).show(this)
            // cancel button
            mCopyingHud!!.setOnButtonClickListener(object : CopyingHudFragment.OnButtonClickListener
                                                   {
                                                       override fun onClickButton(id: Int, inSelf: CopyingHudFragment): Boolean
                                                       {
                                                           // The cancel button cancels the push on the camera
                                                           // and shows the cancelled alert. Returning true
                                                           // marks the click as handled.
                                                           cameraManager!!.cancelImagePush()

                                                           showOperationCancelledAlert()

                                                           return true
                                                       }
                                                   })
            return true
        }
        else return false
    }

    // 0 - 100
    private fun setProgressForCopyingHud(inLength: Long, inTotalLength: Long)
    {
        if (mCopyingHud != null)
        {
            // The ratio is computed in float and scaled to percent. For example, 512 of 2048 gives
            // 25.0.
            val progress = inLength.toFloat() / inTotalLength * 100
            mCopyingHud!!.setProgress(progress)
        }
    }

    private fun dismissCopyingHud()
    {
        if (mCopyingHud != null)
        {
            // Clearing the field lets the next showCopyingHud create a new dialog.
            mCopyingHud!!.dismiss()
            mCopyingHud = null
        }
    }

    /**
     * 操作をキャンセルされたことを表すアラートを表示します。
     */
    private fun showOperationCancelledAlert()
    {
        // Posted to the main looper because it is reached from the HUD button and from
        // push-completion handling.
        HandlerUtil.postOnMainLooper(Runnable
        {
            AlertUtil.warningAlert(this@RemoteCaptureBaseActivity, "", getString(R.string.operation_cancelled), DialogInterface.OnClickListener { dialog, which ->
                // nothing
            })
        })
    }

    // Guarded by capturingVideo, so repeated calls do not reschedule. The first tick comes after 1
    // s and then every 1 s. captureTime is not reset here, so counting continues from the intent
    // value; for example, 5 becomes 8 after three seconds.
    protected open fun startRecTimer()
    {
        if (!capturingVideo)
        {
            capturingVideo = true

            captureTimeCounter.cancel()
            captureTimeCounter = Timer()
            captureTimeCounter.schedule(object : TimerTask()
                                        {
                                            override fun run()
                                            {
                                                this@RemoteCaptureBaseActivity.recTimerAction()
                                            }
                                        }, 1000, 1000)
        }
    }

    // Only resets while recording, returning the elapsed time to 0 for the next recording.
    protected open fun stopRecTimer()
    {
        if (capturingVideo)
        {
            captureTimeCounter.cancel()
            captureTime = 0
            capturingVideo = false
        }
    }

    /*===================*
     * Timer タイマー表示*
     *==================*/

    protected open fun recTimerAction()
    {
        // Runs on the Timer's background thread, not the main thread.
        captureTime++
    }

    // Listens only for the capture manager's alert action and passes its message to
    // onReceiveStopShutterEvent.
    private inner class AlertReceiver : BroadcastReceiverWithFilter()
    {
        override fun onReceive(inContext: Context, inIntent: Intent)
        {
            val action = inIntent.action
            action?.let {
                when (it)
                {
                    "RemoteCaptureManager.ALERT" -> // Alert
                    {
                        // A missing message ID or timer extra reads as 0.
                        val messageId = inIntent.getIntExtra("RemoteCaptureManager.ALERT_MESSAGE", 0)
                        val automaticDismissAlertTimer = inIntent.getLongExtra("RemoteCaptureManager.AUTOMATIC_DISMISS_ALERT_TIMER", 0)

                        // Posted to the main looper because the handler shows an alert.
                        HandlerUtil.postOnMainLooper(Runnable
                        {
                            onReceiveStopShutterEvent(messageId, automaticDismissAlertTimer)
                        })
                    }
                }
            }
        }

        override fun filter(): IntentFilter
        {
            return IntentFilter("RemoteCaptureManager.ALERT")
        }
    }

    companion object
    {
        private val TAG = "RemoteCaptureBaseActivity"

        // Intent extra keys read in onCreate.
        val EXTRA_NORMAL_SLOW_COUNT = "EXTRA_NORMAL_SLOW_COUNT" // 逐次タップ数
        val EXTRA_NOLOOK_SLOW_COUNT = "EXTRA_NOLOOK_SLOW_COUNT" // NoLook　&　Nolook式 （逐次タップ数）
        val EXTRA_CAPTURE_TIME = "EXTRA_CAPTURE_TIME"

        val EXTRA_FIRST = "FIRST"
        val EXTRA_ADDRESS = "ADDRESS"

        val EXTRA_REMOTE_SHOT = "REMOTE_SHOT"
        // The distance threshold is compared with MotionEvent coordinates in pixels, and the
        // velocity threshold with the detector's pixels-per-second fling speed.
        val SWIPE_THRESHOLD = 100
        val SWIPE_VELOCITY_THRESHOLD = 100

        // Distinct loader IDs; onCreateLoader and onLoadFinished both map on these values.
        private val Loader_ID_UI_CONTROLLER = 0
        private val Loader_ID_IMAGES = 1
        private val Loader_ID_PHASE = 2
    }

}
