/*
 * Drives a remote camera from the app: user actions and camera notifications change local copies
 * of the camera's settings and status, queue Command values, and then refresh every control
 * through RemoteCaptureUIController. Commands wait in a FIFO LinkedList. promptToHandleNextRequest
 * posts one of them to the main looper, handleCommand turns it into an HTTP request through
 * CameraManager, and that request's success callback dispatches the next one, so queued commands
 * normally run one after another in the order they were offered. doPostCreate must run before
 * start. start clears the queue and puts WAIT_CONNECTED at its head, so nothing else is sent until
 * the camera is connected and in LIVE mode. Timers poll camera status, count down self-timer
 * seconds, end the pseudo PAST view and delay motion-shutter recording, while the correct* methods
 * force settings into combinations the current model and recording mode allow.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.camera.RemoteCaptureUIController.UIType;
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager;
import jp.co.dradania.exilimcore.camera.params.AutoCopyAfterShooting;
import jp.co.dradania.exilimcore.camera.params.BatteryLevel;
import jp.co.dradania.exilimcore.camera.params.CamMode;
import jp.co.dradania.exilimcore.camera.params.CamSetting;
import jp.co.dradania.exilimcore.camera.params.CamStatus;
import jp.co.dradania.exilimcore.camera.params.CameraApiVersion;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimcore.camera.params.ContParam;
import jp.co.dradania.exilimcore.camera.params.DramaticSlowTime;
import jp.co.dradania.exilimcore.camera.params.DramaticSlowTiming;
import jp.co.dradania.exilimcore.camera.params.EvShift;
import jp.co.dradania.exilimcore.camera.params.Flash;
import jp.co.dradania.exilimcore.camera.params.GolfParam;
import jp.co.dradania.exilimcore.camera.params.Grid;
import jp.co.dradania.exilimcore.camera.params.Guide;
import jp.co.dradania.exilimcore.camera.params.ISOSensitivity;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.IntervalParam;
import jp.co.dradania.exilimcore.camera.params.Lefty;
import jp.co.dradania.exilimcore.camera.params.LongLegs;
import jp.co.dradania.exilimcore.camera.params.MakeupColor;
import jp.co.dradania.exilimcore.camera.params.MakeupSmooth;
import jp.co.dradania.exilimcore.camera.params.Mirror;
import jp.co.dradania.exilimcore.camera.params.MotionShutter;
import jp.co.dradania.exilimcore.camera.params.MotionShutterIcon;
import jp.co.dradania.exilimcore.camera.params.MovieImageQuality;
import jp.co.dradania.exilimcore.camera.params.MovieQuality;
import jp.co.dradania.exilimcore.camera.params.MovieRecTime;
import jp.co.dradania.exilimcore.camera.params.ParamId;
import jp.co.dradania.exilimcore.camera.params.PictSize;
import jp.co.dradania.exilimcore.camera.params.RecMode;
import jp.co.dradania.exilimcore.camera.params.SelfTimer;
import jp.co.dradania.exilimcore.camera.params.ShutterAction;
import jp.co.dradania.exilimcore.camera.params.TimeLapseInterval;
import jp.co.dradania.exilimcore.camera.params.TimeLapseTime;
import jp.co.dradania.exilimcore.camera.params.VibrationReduction;
import jp.co.dradania.exilimcore.camera.params.WhiteBalance;
import jp.co.dradania.exilimcore.camera.params.WideMode;
import jp.co.dradania.exilimcore.camera.params.WindNoise;
import jp.co.dradania.exilimcore.camera.params.Wsky_2Save;
import jp.co.dradania.exilimcore.camera.params.ZoomSpeed;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.ImageDownloadTask;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.preferences.CamPreferences;
import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimcore.util.HandlerUtil;
import jp.co.dradania.exilimcore.util.ThreadUtil;
import jp.co.dradania.exilimcore.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one CameraManager, and its behaviour branches on the model flags that
 * CameraManager reports (GZ, golf, Biz, wide, the FR and TR series and the Kx model checks). Most
 * work runs on the main thread through HandlerUtil.postOnMainLooper, but the status and countdown
 * Timer tasks call requestCamStatus and countdownTimerFires on the Timer's own thread.
 */
public class RemoteCaptureManager {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = RemoteCaptureManager.class.getSimpleName();

    /**
     * Local broadcast action for alerts. broadcastAlertInfo fills the three extras below with a
     * type, a string resource id and an auto-dismiss time in milliseconds; the one-argument
     * overload passes 0 for the time.
     */
    public static final String ACTION_ALERT = "RemoteCaptureManager.ALERT";
    public static final String EXTRA_ALERT_MESSAGE = "RemoteCaptureManager.ALERT_MESSAGE";
    public static final String EXTRA_ALERT_TYPE = "RemoteCaptureManager.ALERT_TYPE";
    public static final String EXTRA_AUTOMATIC_DISMISS_ALERT_TIMER = "RemoteCaptureManager.AUTOMATIC_DISMISS_ALERT_TIMER";

    public static final int PAST_STOP = 0;
    public static final int PAST_START = 1;

    /**
     * Status polling starts 1 s after startCamStatusTimer and then repeats every second until
     * stopCamStatusTimer. The countdown fires at once and then every second.
     */
    private static final long CAM_STATUS_TIMER_DELAY_MILLISEC = 1 * 1000;
    private static final long CAM_STATUS_TIMER_PERIOD_MILLISEC = 1 * 1000;
    private static final long COUNTDOWN_TIMER_DELAY_MILLISEC = 0;
    private static final long COUNTDOWN_TIMER_PERIOD_MILLISEC = 1 * 1000;
    /**
     * Time before pseudo PAST returns to the live view by itself: 10 × 1000 = 10 000 ms normally,
     * and 5 × 60 × 1000 = 300 000 ms (five minutes) on GZ cameras.
     */
    private static final long PAST_BUTTON_TIMER_MILLISEC = 10 * 1000;
    private static final long PAST_BUTTON_TIMER_MILLISEC_FOR_GZ = 5 * 60 * 1000;
    /**
     * How long the trim-failure alert stays up, and how long the shutter stays disabled with it,
     * in onReceiveStopRecMovie.
     */
    private static final long MOVIE_CUT_FAILED_MESSAGE_MILLISEC = 2 * 1000;
    /**
     * Wait between a shutter press in motion-shutter mode and the start of recording in
     * startMotionShutterTimer. The motion-shutter icon blinks during this wait.
     */
    private static final long MOTION_SHUTTER_TIMER_MILLISEC = 5 * 1000;

    /**
     * Shutter button states that updateUIStateForShutter hands to the UI controller as the
     * button's value.
     */
    public static final int SHUTTER_STILL = 0;
    public static final int SHUTTER_MOVIE = 1;
    public static final int SHUTTER_IN_REC = 2;
    public static final int SHUTTER_HS = 3;
    public static final int SHUTTER_PAST = 4;

    /**
     * These two points are sent as the x and y of the FOCUS request. isBlinkingPast compares
     * mPastParam with PARAM_PAST_ON, so the same two points also serve as the on/off state of
     * pseudo PAST.
     */
    private static final Point PARAM_PAST_ON = new Point(-2, -2);
    private static final Point PARAM_PAST_OFF = new Point(-1, -1);

    // カウントダウンしていないことを示す値
    private static final int COUNTDOWN_NONE = -100;

    // ===========================================================
    // Fields
    // ===========================================================

    private CameraManager mCameraManager;
    /**
     * Receives every visibility, enabled state and value computed by the updateUIStateFor*
     * methods.
     */
    private RemoteCaptureUIController mUIController;

    /**
     * False until the first start(). From then on doPostCreate and start take their restore
     * branches, which read CamPreferences.CAM_MODE instead of applying defaults.
     */
    private Boolean mIsRestore = false;

    // アプリ表示値、カメラから受信した値
    private CamSetting mCamSetting = new CamSetting();
    /**
     * Refreshed from requestCamStatus replies through fromJson. Its WaitMsg gates most controls
     * through isNotWaitMsg.
     */
    private CamStatus mCamStatus = new CamStatus();
    /**
     * Still or movie selection, sent by SET_CAM_MODE. correctCamMode and didGetCamSetting can
     * force it, and updateUIStateForStillMovieSwitch forces it to MOVIE in golf BS modes.
     */
    private CamMode mCamMode = CamMode.NONE;
    private ContParam mContParam = new ContParam();
    private IntervalParam mIntervalParam = new IntervalParam();
    private GolfParam mGolfParam = new GolfParam();
    /**
     * Read when SHUTTER is handled: EXECUTE for a new still capture, and CANCEL when a countdown
     * is aborted.
     */
    private ShutterAction mShutterAction = ShutterAction.EXECUTE;
    private MotionShutter mMotionShutter = MotionShutter.OFF;
    /**
     * Motion-shutter phases. Delay is true while startMotionShutterTimer waits, Next keeps
     * recording re-armed after each clip, and WaitMotion is true while the camera waits for
     * motion. Together they choose the icon in updateUIStateForMotionShutter.
     */
    private boolean mIsMotionShutterDelay;
    private boolean mIsMotionShutterNext;
    private boolean mIsWaitMotion;

    private BatteryLevel mBatteryLevel = BatteryLevel.LEVEL0;
    /**
     * Lets didNotifyBatteryLevel refresh the UI only when the reported level differs from the
     * previous one.
     */
    private BatteryLevel mLastTimeBatteryLevel = BatteryLevel.LEVEL0;
    /**
     * Latest remaining shot count and recording time reported by the camera. actionPast compares
     * mPossibleShots with the PAST pre-record count.
     */
    private int mPossibleShots;
    private int mPossibleRecTime;
    private MovieQuality mMovieQuality = MovieQuality.FHD;
    private MovieImageQuality mMovieImageQuality = MovieImageQuality.ECONOMY;
    private MovieRecTime mMovieRecTime = MovieRecTime.OFF;
    private AutoCopyAfterShooting mAutoCopyAfterShooting = AutoCopyAfterShooting.MANUAL;
    private VibrationReduction mVibrationReduction = VibrationReduction.OFF;
    private PictSize mPictSize = PictSize.NONE;
    private ISOSensitivity mISOSensitivityLimit = ISOSensitivity.ISO_51200;
    private Wsky_2Save mWsky_2Save = Wsky_2Save.OFF;
    private LongLegs mLongLegs = LongLegs.STANDING;
    private Grid mGrid = Grid.OFF;
    private MakeupColor mMakeupColor = MakeupColor.NORMAL;
    private MakeupSmooth mMakeupSmooth = MakeupSmooth.SMOOTH0;
    private WindNoise mWindNoise = WindNoise.OFF;
    private DramaticSlowTime mDramaticSlowTime = DramaticSlowTime.NORMAL;
    private DramaticSlowTiming mDramaticSlowTiming = DramaticSlowTiming.NOW;
    private TimeLapseInterval mTimeLapseInterval = TimeLapseInterval.INTERVAL_1_10S;
    private TimeLapseTime mTimeLapseTime = TimeLapseTime.TIME_NON;
    private EvShift mEvShift = EvShift.NORMAL;
    private WhiteBalance mWhiteBalance = WhiteBalance.AUTO;
    private ISOSensitivity mIsoSensitivity = ISOSensitivity.ISO_AUTO;
    /**
     * Flipped by actionReflectRemoteCaptureSetting on GZ cameras, so DISP_INFO receives a new
     * value on each reflect. Only the change matters; the value holds no setting.
     */
    private boolean mDispInfoValue;

    /**
     * Set when a movie press starts recording, when a start notification arrives, or when motion
     * shutter re-arms. Cleared in onReceiveStopRecMovie.
     */
    private boolean mIsInRecMovie;

    // カウントダウンタイマー値, -100 はカウントダウンしてないことを示す
    private int mCountdownValue = COUNTDOWN_NONE;

    // ギャランティーPASTのパラメータ状態
    private Point mPastParam = PARAM_PAST_OFF;

    // ギャランティーPAST用のタイマー
    private Timer mPastTimer;

    // セルフタイマー一時保存用
    private SelfTimer mSavedSelfTimerForStill = SelfTimer.NONE;
    private SelfTimer mSavedSelfTimerForMovie = SelfTimer.NONE;

    // フラッシュ一時保存用
    private Flash mSavedFlashForStill = Flash.NONE;
    private Flash mSavedFlashForMovie = Flash.NONE;

    // カメラ通信タイマー
    private Timer mCamStatusTimer;

    // カウントダウンタイマー
    private Timer mCountdownTimer;

    // モーションシャッタータイマー
    private Timer mMotionShutterTimer;

    /**
     * WaitMsg from the previous status poll. didGetCamStatus uses it to find the poll where a
     * dramatic-slow wait message clears.
     */
    private CamStatus.WaitMsg mPrevWaitMsg = CamStatus.WaitMsg.NONE;
    /**
     * False from actionCamMode until the camera answers SET_CAM_MODE. The shutter and the mode and
     * screen buttons stay disabled meanwhile.
     */
    private boolean mIsEnableModeSwitchByWaitingResponse = true;

    // シャッター後、カメラ側の処理が終わるまでスチル・ムービー切替不可
    private boolean mIsEnableModeSwitchByShutter = true;

    // 最新画像の取得が完了している場合のみ、真
    private boolean mIsEnableRecentButtonByImageGet = true;

    // カメラステータスから最新画像ボタンが有効と判断された場合に、真
    private boolean mIsEnableRecentButtonByShutter = false;

    // 最新画像が存在している場合に、真
    private boolean mIsEnableRecentButtonByLatestImage = false;

    // 画像取得終了まではShutterボタンを押下不可にする
    private boolean mIsEnabledShutterButtonByImageGet = true;

    // シャッター処理中はShutter押下不可
    private boolean mIsEnableShutterButtonByShutter = true;

    // 録画停止理由が空き容量不足などの場合は、Shutter押下不可
    private boolean mIsEnableShutterButtonByNoCapacity = true;

    // 現在のShutterボタンの有効無効
    private boolean mIsEnableShutterButtonAtUIState = false;

    // PASTボタン押下可否
    private boolean mIsEnablePastButtonByPastButton = true;

    // 最後に撮影したのがスチルかムービーか
    private LastShutter mLastShutter;

    // 最新画像のサムネイル画像
    private BitmapDrawable mLatestThumbnail;

    /**
     * True while the trim-failure alert is showing. A one-shot timer in onReceiveStopRecMovie
     * clears it.
     */
    private boolean mIsMovieTrimFailed = false;

    private Context getContext() {
        return mCameraManager.getContext();
    }

    /**
     * Set by the first shutter press or by actionMT. Thumbnail fetching and auto copy in
     * didGetCamStatus run only after that. Only doPostCreate clears it.
     */
    private boolean isTouchedShutter;

    public RecMode getRecMode() {
        return mCamSetting.getRecMode();
    }

    public WideMode getWideMode() {
        return mCamSetting.getWideMode();
    }

    public boolean isMovieSelected() {
        return mCamMode == CamMode.MOVIE;
    }

    public boolean isEnableCapture() {
        return mCamStatus.isEnableCapture();
    }

    public boolean isSelfTimer() {
        return mCamSetting.getSelfTimer().isOn();
    }

    /**
     * Lefty and guide only count in golf BS modes, while isMirror below applies in any mode.
     */
    public boolean isLefty() {
        return getRecMode().isGolfBs() && mGolfParam.getLefty() == Lefty.ON;
    }

    public boolean isGuide() {
        return getRecMode().isGolfBs() && mGolfParam.getGuide() == Guide.ON;
    }

    public boolean isMirror() {
        return mGolfParam.getMirror() == Mirror.ON;
    }

    public boolean isInRecMovie() {
        return mIsInRecMovie;
    }

    private void setIsInRecMovie(boolean isInRecMovie) {
        mIsInRecMovie = isInRecMovie;
    }

    public boolean isProcessingImageInCamera() {
        return mCamStatus.getWaitMsg().equals(CamStatus.WaitMsg.PROCESSING_IMAGE_IN_CAMERA);
    }

    public boolean isMovieTrimFailed() {
        return mIsMovieTrimFailed;
    }

    /**
     * A countdown is active whenever mCountdownValue holds anything other than COUNTDOWN_NONE,
     * including 0 on the final tick.
     */
    public boolean isNotCountdown() {
        return mCountdownValue == COUNTDOWN_NONE;
    }

    private boolean isNotWaitMsg() {
        return mCamStatus.getWaitMsg() == CamStatus.WaitMsg.NONE;
    }

    public boolean isWaitMotion() {
        return mIsWaitMotion;
    }

    /**
     * Decides whether the PAST button is shown. On GZ cameras the pre-record count must be a PAST
     * value and the mode must be PAST_CONT. On other models the mode must be PREMIUM_AE_MULTI with
     * pre-record enabled. FR-series cameras read that flag from a preference, and the rest read it
     * from mContParam. Example: a golf camera in PREMIUM_AE_MULTI whose pre-record count reports
     * isPast() shows the button.
     */
    private boolean isShowPast() {
        if (isGzCamera()) {
            boolean showPast = mContParam.getPreRecordCsShots().isPast() && mCamSetting.getRecMode() == RecMode.PAST_CONT;
            return showPast;
        }
        boolean flagPreRecord;
        if (isGolfCamera() || isBizCamera()) {
            flagPreRecord = mContParam.getPreRecordCsShots().isPast();
        } else if (mCameraManager.isCameraSeriesFR()) {
            flagPreRecord = CamPreferences.PRE_RECORD_CS_SHOTS_FR.get();
        } else {
            flagPreRecord = mContParam.getPreRecordCsShots().isPast();
        }
        boolean showPast = mCamSetting.getRecMode() == RecMode.PREMIUM_AE_MULTI && flagPreRecord;
        return showPast;
    }

    /**
     * Pseudo PAST counts as running while the last focus point chosen by past() is PARAM_PAST_ON.
     */
    public boolean isBlinkingPast() {
        return mPastParam.equals(PARAM_PAST_ON);
    }

    /**
     * Models that answer battery, remaining-shot and remaining-time queries. offerMiscParams,
     * confirmRemainingAmount and the battery and remaining indicators all depend on this list.
     */
    private boolean hasCameraRemainingCommand() {
        return isGzCamera() || isGolfCamera() || isKx1502Camera() || isKx1503Camera() || isKx1504Camera() || isKx1507Camera() || isKx1544Camera();

    }

    private boolean isGolfCamera() {
        return mCameraManager.isGolfCamera();
    }

    private boolean isBizCamera() {
        return mCameraManager.isBizCamera();
    }

    private boolean isGzCamera() {
        return mCameraManager.isGzCamera();
    }

    private boolean isWideCamera() {
        return mCameraManager.isWideCamera();
    }

    private boolean isKx1501Camera() {
        return mCameraManager.isKx1501Camera();
    }

    private boolean isKx1502Camera() {
        return mCameraManager.isKx1502Camera();
    }

    private boolean isKx1503Camera() {
        return mCameraManager.isKx1503Camera();
    }

    private boolean isKx1504Camera() {
        return mCameraManager.isKx1504Camera();
    }

    private boolean isKx1507Camera() {
        return mCameraManager.isKx1507Camera();
    }

    private boolean isKx1544Camera() {
        return mCameraManager.isKx1544();
    }

    /**
     * Golf and Biz cameras follow the AutoCopyAfterShooting value read from the camera. Every
     * other model uses the app preference, which didReceiveResponseFromGetParam writes on GZ
     * cameras.
     */
    public boolean isAutoCopyAfterShutter() {
        if (isGolfCamera() || isBizCamera()) {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO;
        }
        return CamPreferences.AUTO_COPY_AFTER_SHUTTER.get();
    }

    /**
     * Auto-collate counts only on golf or Biz cameras, and auto-with-preview only on Biz. Either
     * one hides the recent button.
     */
    private boolean isAutoCollateOfAutoCopyAfterShooting() {
        return (isGolfCamera() || isBizCamera()) && mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO_COLLATE;
    }

    public boolean isAutoWithPreviewOfAutoCopyAfterShooting() {
        return isBizCamera() && mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO_WITH_PREVIEW;
    }

    public boolean isMotionShutter() {
        return mMotionShutter == MotionShutter.ON;
    }

    /**
     * Motion shutter takes effect only in golf BS recording modes, even when the camera reports it
     * as ON.
     */
    public boolean isValidMotionShutter() {
        return getRecMode().isGolfBs() && isMotionShutter();
    }

    public boolean isMotionShutterNext() {
        return mIsMotionShutterNext;
    }

    public void setMotionShutterNext(boolean motionShutterNext) {
        mIsMotionShutterNext = motionShutterNext;
    }

    public boolean isPrevIsEnableRecentButton() {
        return mPrevIsEnableRecentButton;
    }

    public void setPrevIsEnableRecentButton(boolean prevIsEnableRecentButton) {
        mPrevIsEnableRecentButton = prevIsEnableRecentButton;
    }

    /**
     * mIsFinishedStillOrMovie is one condition of isEnableRecentButton. It is set when a capture
     * completes (countdown end, some stop causes, a start notification with no countdown) and can
     * also be set from outside.
     */
    public void setFinishedStillOrMovie(boolean isFinishedStillOrMovie) {
        mIsFinishedStillOrMovie = isFinishedStillOrMovie;
    }

    public boolean isIsFinishedStillOrMovie() {
        return mIsFinishedStillOrMovie;
    }

    /**
     * When set, endLive queues DISCONNECT after END_LIVE, and onReceiveStopRecMovie stops
     * restarting status polling on golf cameras.
     */
    public void setNeedDisconnect(boolean isNeedDisconnect) {
        mIsNeedDisconnect = isNeedDisconnect;
    }

    private boolean mPrevIsEnableRecentButton;
    private boolean mIsFinishedStillOrMovie;
    private boolean mIsNeedDisconnect;

    // カメラ設定を取得済みかどうか（ワイドレンズ機のみ true になる）
    private boolean mIsRestoreCamSetting;

    // ペアリングの有無
    private boolean mHasPairingCamera = false;

    /**
     * Cause passed with STOP_REC_MOVIE on API 800 and later. actionStop sets it, and it stays in
     * use for every later stop request until changed.
     */
    private int mEndRecMovieCause;
    /**
     * True while the live view is ended to show the recording message (golf and Kx1502 cameras).
     * Cleared whenever START_LIVE is queued again.
     */
    private boolean mIsVisibleForRecordingMovieMessage;
    /**
     * Raised by a shutter press in a multi mode. Cleared when a status poll shows a still capture
     * has finished. Exposed through getShutterFlag.
     */
    private boolean mShutterFlag;

    /**
     * Used only for GZ auto copy: with a pairing and AUTO_COLLATE, the auto-copy preference is
     * turned on.
     */
    public void setHasPairingCamera(boolean hasPairingCamera) {
        mHasPairingCamera = hasPairingCamera;
    }

    // 撮影後の保存状態による最新画像ボタンの有効状態
    private boolean mIsEnableRecentButtonBySaved;

    /**
     * Only the context is needed here. The battery receiver and the UI records are set up later,
     * in doPostCreate.
     */
    public RemoteCaptureManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
        mUIController = new RemoteCaptureUIController(mCameraManager.getContext());
    }

    /**
     * Call once after construction and before start(). It registers the battery receiver, which
     * stop() unregisters. On a fresh instance it sets defaults: no last shutter, PREMIUM_AE, still
     * mode, and for wide cameras WHOLESKY, which is queued for the camera except on Kx1503.
     */
    public void doPostCreate() {
        Log.i(TAG, "doPostCreate");
        isTouchedShutter = false;

        mUIController.prepareRecords();

        // Battery Level
        mBatteryLevelReceiver.register(getContext());
        if (!mIsRestore) {
            // 新規作成
            mLastShutter = LastShutter.NONE;
            mCamSetting.setRecMode(RecMode.PREMIUM_AE);
            mCamMode = CamMode.STILL;
            mPrevIsEnableRecentButton = false;
            if (isWideCamera()) {
                mCamSetting.setWideMode(WideMode.WHOLESKY);
                if (!mCameraManager.isKx1503Camera()) {
                    offer(Command.WIDE_MODE);
                }
            }
        } else {
            // 復帰時
            mCamMode = CamPreferences.CAM_MODE.get();
        }
    }

    /**
     * リモートキャプチャーの開始処理
     */
    public void start() {
        // Clearing the queue first drops anything left from before. WAIT_CONNECTED then heads the
        // queue. Because waitConnected does not advance the queue itself, every command offered
        // below waits until WaitConnectedTask sees the camera connected and in LIVE mode.
        Log.i(TAG, "start (restore: " + mIsRestore + ", recMode: " + getRecMode() + ", camMode: " + mCamMode + ")");

        // 起動時に残っているコマンドを一度すべてクリアしておく
        mCommandQueue.clear();
        offer(Command.WAIT_CONNECTED);

        // The first start only marks the instance as restored. Later calls resend the app's mode,
        // timer and flash settings, and this is skipped while recording, during pseudo PAST, or
        // while a shutter is still being processed.
        if (!mIsRestore) {
            // 新規作成
            mIsRestore = true;
        } else {
            // 復帰時
            mCamMode = CamPreferences.CAM_MODE.get();

            // 録画中・PAST表示中でなければ、設定値をカメラへ再送する
            if (!isInRecMovie() && !isBlinkingPast() && mIsEnableShutterButtonByShutter) {
                // TR-series cameras are sent no recording mode and no continuous or interval
                // parameters. GZ cameras are sent no continuous parameters, and only FR cameras
                // get interval parameters.
                if (!mCameraManager.isCameraSeriesTR()) {
                    offer(Command.REC_MODE);
                    if (!mCameraManager.isGzCamera()) {
                        offer(Command.SET_CONT_PARAM);
                    }
                    if (mCameraManager.isCameraSeriesFR()) {
                        offer(Command.SET_INTERVAL_PARAM);
                    }
                }
                offer(Command.SET_CAM_MODE);
                offer(Command.TIMER);
                offer(Command.FLASH);
            }
        }

        // GZ cameras read everything through GET_CAM_SETTING plus a single GET_PARAMS. Other
        // models use separate requests per parameter group.
        if (mCameraManager.isGzCamera()) {
            offer(Command.GET_CAM_SETTING);
            offer(Command.GET_PARAMS);
        } else {
            if (!mCameraManager.isCameraSeriesTR()) {
                offer(Command.GET_CONT_PARAM);
            }
            // 既に取得済みなら取得不要
            if (!mIsRestoreCamSetting) {
                offer(Command.GET_CAM_SETTING);
            }
            // ワイドレンズ機のみ、CamSetting を取得済フラグを設定
            if (mCameraManager.isWideCamera()) {
                mIsRestoreCamSetting = true;
            }
            if (mCameraManager.isCameraSeriesFR()) {
                offer(Command.GET_INTERVAL_PARAM);
            }
            // カメラのその他パラメータの取得
            offerMiscParams();
        }

        // Status is not fetched again once a capture has already finished.
        if (!mIsFinishedStillOrMovie) {
            offer(Command.GET_CAM_STATUS);
        }
        // UPDATE_UI runs only after every request queued before it, so the refreshed UI reflects
        // their replies.
        offer(Command.UPDATE_UI);
        promptToHandleNextRequest();
    }

    /**
     * ライブ開始時に呼び出される.
     */
    public void startLive() {
        // Queues START_LIVE and a remaining-amount query. confirmRemainingAmount prompts the queue
        // only on models with the remaining query. On other models START_LIVE waits for the next
        // prompt.
        Log.i(TAG, "startLive");
        offer(Command.START_LIVE);

        confirmRemainingAmount();
    }

    /**
     * ライブ終了時に呼び出される.
     */
    public void endLive() {
        // DISCONNECT follows END_LIVE only after setNeedDisconnect(true).
        Log.i(TAG, "endLive");
        offer(Command.END_LIVE);

        if (mIsNeedDisconnect) {
            offer(Command.DISCONNECT);
        }
        promptToHandleNextRequest();
    }

    /**
     * 停止処理
     */
    public void stop() {
        // Cancels the connection wait and every timer, and unregisters the battery receiver.
        // Commands still queued stay in the list until the next start() clears them.
        Log.i(TAG, "stop");

        // cancel(true) means onPostExecute will not run, so the cancelled wait cannot resume the
        // queue after stop.
        if (mWaitConnectedTask != null) {
            mWaitConnectedTask.cancel(true);
            mWaitConnectedTask = null;
        }
        stopCamStatusTimer();
        stopPastTimer();
        stopCountdownTimer();
        stopMotionShutterTimer();

        // Battery Level
        mBatteryLevelReceiver.unregister(getContext());
    }

    // ===========================================================
    // セルフタイマー
    // ===========================================================

    /**
     * セルフタイマー（UIからの操作）
     *
     * @param selfTimer
     */
    public void actionSelfTimer(SelfTimer selfTimer) {
        // setSelfTimer returns true only on a real change, so choosing the current value sends
        // nothing.
        if (mCamSetting.setSelfTimer(selfTimer)) {
            // 値が変更されたので反映
            offer(Command.TIMER);
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    // ===========================================================
    // フラッシュ
    // ===========================================================

    /**
     * フラッシュ（UIからの操作）
     *
     * @param flash
     */
    public void actionFlash(Flash flash) {
        // Same rule as the self-timer: reselecting the current flash value queues nothing.
        if (mCamSetting.setFlash(flash)) {
            // 値が変更されたので反映
            offer(Command.FLASH);
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    // ===========================================================
    // 記録モード
    // ===========================================================

    /**
     * 記録モード（UIからの操作）
     *
     * @param recMode
     */
    public void actionRecMode(RecMode recMode) {
        // A new recording mode can force the still/movie choice, timer, flash and interval
        // settings. Each correction queues its own SET command, and these go ahead of the
        // model-specific GET requests queued afterwards.
        Log.i(TAG, "actionRecMode(" + recMode + ")");
        if (mCamSetting.setRecMode(recMode)) {
            // 値が変更されたので反映

            // RecMode
            offer(Command.REC_MODE);

            // Still / Movie
            if (correctCamMode(recMode)) {
                offer(Command.SET_CAM_MODE);
            }

            // correctCamSetting queues TIMER or FLASH itself when it forces a change, so its
            // return value is not needed here.
            correctCamSetting(mCamSetting);

            // IntervalParam
            if (correctIntervalParams(mIntervalParam)) {
                offer(Command.SET_INTERVAL_PARAM);
            }
            // GZ cameras re-read all parameters and the status. Golf and Kx1503 cameras re-read
            // only the values that depend on the mode.
            if (isGzCamera()) {
                offer(Command.GET_PARAMS);
                offer(Command.GET_CAM_STATUS);
            } else {
                if (isGolfCamera()) {
                    offer(Command.GET_GOLF_PARAM);
                    offer(Command.GET_MOVIE_QUALITY);
                    offer(Command.GET_MOTION_SHUTTER);
                    offer(Command.GET_MOVIE_REC_TIME);
                } else if (isKx1503Camera()) {
                    if (mCameraManager.hasMovieQuality()) {
                        offer(Command.GET_MOVIE_QUALITY);
                    }
                    if (mCameraManager.hasVibrationReduction()) {
                        offer(Command.GET_VIBRATION_REDUCTION);
                    }
                }
            }

            // 少し待ってから残撮影可能枚数・残動画録画時間を取得する
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmRemainingAmount();
                }
            }, 500);

            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    // ===========================================================
    // ワイドモード
    // ===========================================================

    /**
     * ワイドモード（UIからの操作）
     *
     * @param wideMode
     */
    public void actionWideMode(WideMode wideMode) {
        Log.i(TAG, "actionWideMode(" + wideMode + ")");
        if (mCamSetting.setWideMode(wideMode)) {

            // Only Kx1501 forces still mode for non-TRIM wide modes, through
            // correctCamMode(WideMode). Interval settings are corrected against the current
            // recording mode.
            offer(Command.WIDE_MODE);
            if (correctCamMode(wideMode)) {
                offer(Command.SET_CAM_MODE);
            }

            correctCamSetting(mCamSetting);

            if (correctIntervalParams(mIntervalParam)) {
                offer(Command.SET_INTERVAL_PARAM);
            }

            if (mCameraManager.hasMovieQuality()) {
                offer(Command.GET_MOVIE_QUALITY);
            }
            if (mCameraManager.hasVibrationReduction()) {
                offer(Command.GET_VIBRATION_REDUCTION);
            }

            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    // ===========================================================
    // ズーム, ギャランティーPAST
    // ===========================================================

    /**
     * ズーム（UIからの操作）
     *
     * @param zoomSpeed ズーミング速度
     */
    public void actionZoom(ZoomSpeed zoomSpeed) {
        // Sent immediately, outside the queue. Its reply still dispatches the next queued command.
        requestZoom(zoomSpeed);
    }

    /**
     * ギャランティーPASTの再生・停止
     */
    public void actionPast() {
        actionPast(true);
    }
    private void actionPast(boolean needUpdateUI) {
        // Pseudo PAST is refused when the remaining shots cannot cover the pre-recorded frames.
        // Example: 15 possible shots with a 15-shot pre-record gives 15 <= 15, so only the
        // memory-full alert is sent.
        if (mPossibleShots <= mContParam.getPreRecordCsShots().numShots()) {
            // メモリフルで疑似PASTをさせない
            broadcastAlertInfo(R.string.memory_full);
        } else {
            // The presence of the timer is the on/off state. No timer means this press starts PAST
            // with a timeout; an existing timer means the press stops it by hand.
            boolean isStartPast = (mPastTimer == null);
            if (isStartPast) {
                // 一定時間後に自動でライブ画像に切り替えるようにする
                startPastTimer(isGzCamera() ? PAST_BUTTON_TIMER_MILLISEC_FOR_GZ : PAST_BUTTON_TIMER_MILLISEC);
            } else {
                // 手動で停止する
                stopPastTimer();
            }
            past(isStartPast, needUpdateUI);
        }
    }

    /**
     * Stops a motion-shutter recording only while motion shutter is in effect and recording is on.
     */
    public void stopMotionShutter() {
        if (isValidMotionShutter() && isInRecMovie()) {
            offer(Command.STOP_REC_MOVIE);
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * The cause is stored before queuing because STOP_REC_MOVIE reads mEndRecMovieCause only when
     * it is handled.
     */
    public void actionStop(int cause) {
        mEndRecMovieCause = cause;
        offer(Command.STOP_REC_MOVIE);
        promptToHandleNextRequest();
    }

    /**
     * 疑似PAST実行
     *
     * @param isOn
     */
    private void past(boolean isOn) {
        past(isOn, true);
    }

    /**
     * mPastParam has to be set before FOCUS is handled, since handleCommand sends its x and y.
     * Timer and flash are then switched off for PAST, or restored from the values saved when PAST
     * began. Only the local setting changes; no TIMER or FLASH is queued here.
     */
    private void past(boolean isOn, boolean needUpdateUi) {
        mPastParam = isOn ? PARAM_PAST_ON : PARAM_PAST_OFF;
        offer(Command.FOCUS);
        promptToHandleNextRequest();
        correctSelfTimer(CorrectMode.ByPast);
        correctFlash(CorrectMode.ByPast);
        if (needUpdateUi) {
            updateUIState();
        }
    }

    /**
     * 自動でライブ表示に導くタイマーを起動する。
     *
     * @param durationMilliseconds
     */
    private void startPastTimer(long durationMilliseconds) {
        // Any earlier timer is cancelled first, so only one PAST timeout exists at a time.
        stopPastTimer();
        final Timer timer = new Timer();
        mPastTimer = timer;
        // After the delay the work is handed to the main thread. mPastTimer is set to null after
        // past(false), so actionPast sees PAST as off again.
        mPastTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        // A Runnable posted just before stopPastTimer or a restart can still run.
                        // Comparing against the captured timer makes such stale runs do nothing.
                        if (mPastTimer != timer) {
                            return;
                        }
                        past(false);
                        mPastTimer = null;
                    }
                });
            }
        }, durationMilliseconds);
    }

    /**
     * 自動でライブ表示に導くタイマーを停止する。
     */
    private void stopPastTimer() {
        // Cancelling and nulling the timer also marks PAST as stopped for actionPast.
        if (mPastTimer != null) {
            mPastTimer.cancel();
            mPastTimer = null;
        }
    }

    /**
     * Chooses between latest.jpg and latest.mov for thumbnails and copies. On non-golf, non-GZ
     * models it also gates the recent button, which needs STILL.
     */
    private enum LastShutter {
        NONE,
        STILL,
        MOVIE
    }

    /**
     * Tells correctSelfTimer and correctFlash which saved values to use: those kept across a
     * still/movie switch, or those kept across pseudo PAST.
     */
    private enum CorrectMode {
        ByCamMode,
        ByPast
    }

    // ===========================================================
    // 最新画像
    // ===========================================================

    /**
     * 最新画像のサムネイルを返す.
     **/
    public BitmapDrawable getLatestThumbnailDrawable() {
        return mLatestThumbnail;
    }

    /**
     * 最新画像取得ボタンをタップした時に呼び出される.
     */
    public void actionRecent() {
        // GZ cameras ignore the button after a movie and in PREMIUM_AE_MULTI or PAST_CONT.
        // Otherwise the live view is ended first (with DISCONNECT if requested), and the recent
        // button stays blocked until the copy completes.
        Log.i(TAG, "actionRecent()");
        if (mCameraManager.isGzCamera()) {
            if (mLastShutter.equals(LastShutter.MOVIE) || getRecMode() == RecMode.PREMIUM_AE_MULTI
                    || getRecMode() == RecMode.PAST_CONT) {
                return;
            }
        }
        endLive();

        // 最新画像ボタンを押下させない
        mIsEnableRecentButtonByImageGet = false;
        // With motion shutter re-armed and manual copy, recording is stopped for the copy. The
        // completion callback re-arms it through continueWaitMotion.
        boolean restartMotionShutter = false;
        if (mIsMotionShutterNext && mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.MANUAL)) {
            stopMotionShutter();
            restartMotionShutter = true;
        }
        final boolean isRestartMotionShutter = restartMotionShutter;

        // The copy asks for latest.mov after a movie and for latest.jpg otherwise.
        String copyFileName = mLastShutter.equals(LastShutter.MOVIE) ? "latest.mov" : "latest.jpg";
        mCameraManager.startCopyImage(ImagePushManager.Client.RECENT, Collections.singletonList(new ImageFileInfo(copyFileName)),
                new ImagePushManager.ImagePushManagerDidCompleteCallback() {
                    @Override
                    public void onDidComplete(Cause cause) {
                        // The recent button path is re-enabled and the saved flag cleared, so the
                        // button stays off until a later capture sets it again. The exception is a
                        // user cancel outside motion shutter, which sets the flag back at once.
                        mIsEnableRecentButtonByImageGet = true;
                        mIsEnableRecentButtonBySaved = false;
                        // A cancelled copy in motion-shutter mode ends recording instead of
                        // re-arming it.
                        if (isValidMotionShutter() && cause.equals(Cause.USER_CANCELLED)) {
                            offer(Command.STOP_REC_MOVIE);
                            offer(Command.UPDATE_UI);
                            promptToHandleNextRequest();
                        } else if (!isRestartMotionShutter && !mIsMotionShutterNext) {
                            if (cause.equals(Cause.USER_CANCELLED)) {
                                mIsEnableRecentButtonBySaved = true;
                                offer(Command.UPDATE_UI);
                                promptToHandleNextRequest();
                            } else {
                                offer(Command.UPDATE_UI);
                                promptToHandleNextRequest();
                            }
                        } else {
                            // Reached when motion shutter must continue: recording restarts and
                            // waits for motion again.
                            continueWaitMotion();
                        }
                    }
                });
    }

    // ===========================================================
    // シャッター
    // ===========================================================

    /**
     * シャッター（UIからの操作）
     */
    public void actionShutter() {
        // needToUpdateShutterButton is cleared on the paths that manage the shutter flags
        // themselves: stopping a movie, and a press ignored while a stop is pending.
        boolean needToUpdateShutterButton = true;
        isTouchedShutter = true;
        // Multi modes raise mShutterFlag until didGetCamStatus sees that the still has finished.
        if (getRecMode().isMulti()) {
            mShutterFlag = true;
        }
        // A press during a countdown aborts it. Movies are stopped, and stills get SHUTTER with
        // CANCEL. GZ cameras ignore such a press entirely.
        if (!isNotCountdown()) {
            // カウントダウン中はキャンセルする
            if (!isGzCamera()) {
                stopCountdownTimer();
                if (isMovieSelected()) {
                    offer(Command.STOP_REC_MOVIE);
                    if (isGolfCamera()) {
                        if (isValidMotionShutter()) {
                            mIsMotionShutterNext = false;
                            mIsWaitMotion = false;
                        }
                        if (mIsVisibleForRecordingMovieMessage) {
                            offer(Command.START_LIVE);
                            mIsVisibleForRecordingMovieMessage = false;
                        }
                        offer(Command.UPDATE_UI);
                    }
                } else {
                    mShutterAction = ShutterAction.CANCEL;
                    offer(Command.SHUTTER);
                }

                offer(Command.GET_CAM_STATUS);
                promptToHandleNextRequest();
            }
        } else {
            // mIsEnableShutterByStopRecMovie stays false from a stop request until the stop
            // notification, so presses in between are dropped with a warning.
            if (isMovieSelected()) {
                if (mIsEnableShutterByStopRecMovie) {
                    if (!isInRecMovie()) {
                        // Golf and Kx1502 cameras end the live view to show the recording message
                        // when the movie quality needs it, unless a self-timer or motion shutter
                        // is in use.
                        if (!isSelfTimer() && !isValidMotionShutter() && (isGolfCamera() || isKx1502Camera()) && mMovieQuality.isNeedCapturingVideoMessage()) {
                            offer(Command.END_LIVE);
                            mIsVisibleForRecordingMovieMessage = true;
                        }

                        // Slow stays unavailable for a new recording until the camera calls
                        // onReceiveEnableSlow.
                        mIsEnableSlow = false;

                        // In motion-shutter mode, recording begins only after the 5 s motion
                        // timer. Otherwise START_REC_MOVIE is queued now and status polling
                        // starts.
                        if (isValidMotionShutter()) {
                            startMotionShutterTimer(MOTION_SHUTTER_TIMER_MILLISEC);
                        } else {
                            mLastShutter = LastShutter.MOVIE;
                            offer(Command.START_REC_MOVIE);
                            startCamStatusTimer();
                        }
                        // isInRecMovie() is false on this path, so this always sets it to true,
                        // including during the motion-shutter delay.
                        setIsInRecMovie(!isInRecMovie());
                    } else {
                        // A second press while recording. In motion shutter, a clip in progress is
                        // stopped, a wait for motion is cancelled, and during the start delay only
                        // the timer is stopped.
                        if (isValidMotionShutter()) {
                            if (mCamStatus.getWaitMsg() == CamStatus.WaitMsg.CAPTURING_VIDEO) {
                                offer(Command.STOP_REC_MOVIE);
                            } else {
                                if (mIsWaitMotion) {
                                    offer(Command.STOP_REC_MOVIE);
                                    mIsWaitMotion = false;
                                    mIsMotionShutterNext = false;
                                } else {
                                    // 動画撮影開始前の待ち時間中
                                    stopMotionShutterTimer();
                                }
                            }
                            offer(Command.GET_CAM_STATUS);
                        } else {
                            // Normal stop: further presses and the shutter stay blocked until the
                            // stop notification and a status poll re-enable them. The live view
                            // comes back; on golf cameras only if it was ended for the message,
                            // and golf cameras poll status instead.
                            mIsEnableShutterByStopRecMovie = false;

                            mIsEnableRecentButtonBySaved = true;

                            updateUIStateForShutter();

                            // 録画停止リクエスト
                            offer(Command.STOP_REC_MOVIE);

                            offer(Command.GET_CAM_STATUS);

                            // CamStatus 受信でシャッターが有効になるまで、シャッターボタンを無効にする
                            mIsEnableShutterButtonByShutter = false;

                            if (isGolfCamera()) {
                                if (mIsVisibleForRecordingMovieMessage) {
                                    offer(Command.START_LIVE);
                                    mIsVisibleForRecordingMovieMessage = false;
                                }
                                startCamStatusTimer();
                            } else {
                                offer(Command.START_LIVE);
                                mIsVisibleForRecordingMovieMessage = false;
                            }
                        }

                        needToUpdateShutterButton = false;
                    }
                } else {
                    needToUpdateShutterButton = false;
                    Log.w(TAG, "mIsEnableShutterByStopRecMovie is false");
                }
            } else {
                // 静止画撮影開始
                mIsEnableRecentButtonBySaved = true;
                mShutterAction = ShutterAction.EXECUTE;
                mLastShutter = LastShutter.STILL;

                offer(Command.SHUTTER);

                // Taking a still ends pseudo PAST. The UI refresh is left to the UPDATE_UI queued
                // below.
                if (isBlinkingPast()) {
                    // PASTを解除
                    stopPastTimer();
                    past(false, false);
                }
            }

            // With a self-timer, the countdown notification drives the state, and polling starts
            // here only when PAST is shown. Without one and not recording, the shutter and mode
            // switch stay disabled until a status poll shows the capture finished.
            if (needToUpdateShutterButton) {
                if (mCamSetting.getSelfTimer() != SelfTimer.OFF) {
                    if (isShowPast()) {
                        startCamStatusTimer();
                    }
                } else if (!isInRecMovie()) {
                    mIsEnableShutterButtonByShutter = false;
                    mIsEnableModeSwitchByShutter = false;
                    startCamStatusTimer();
                    updateUIStateForRecentButton();
                }
            }


            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * Restarts recording in motion-shutter mode and marks the wait for motion. It runs after a
     * copy completes or after a stop when motion shutter should carry on.
     */
    public void continueWaitMotion() {
        if (isValidMotionShutter()) {
            offer(Command.START_REC_MOVIE);
            setIsInRecMovie(true);
            mIsWaitMotion = true;
            mIsMotionShutterNext = true;

            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    // ===========================================================
    // スロー
    // ===========================================================
    private boolean mIsEnableSlow = false;
    /**
     * The slow button stays disabled after a press until the camera calls onReceiveEnableSlow.
     */
    public void actionSlow() {
        Log.d(TAG, "actionSlow");
        // ボタン押下時に無効にする
        mIsEnableSlow = false;
        offer(Command.REQUEST_SLOW);
        updateUIStateForSlow();
    }

    // ===========================================================
    // スチル/ムービー
    // ===========================================================

    /**
     * スチル/ムービーを変更.
     *
     * @param camMode
     */
    public void actionCamMode(CamMode camMode) {
        // Mode switches stay blocked until the SET_CAM_MODE reply reaches
        // didReceiveResponseFromCamMode. Settings are corrected for the new mode first. On models
        // other than the TR series, timer and flash are then swapped with the values saved for the
        // other mode.
        Log.i(TAG, "actionCamMode(" + camMode + ")");
        if (mCamMode != camMode) {
            // スチル/ムービーが変更された
            mCamMode = camMode;
            mIsEnableModeSwitchByWaitingResponse = false;
            offer(Command.SET_CAM_MODE);
            correctCamSetting(mCamSetting);
            if (!mCameraManager.isCameraSeriesTR()) {
                correctSelfTimer(CorrectMode.ByCamMode);
                correctFlash(CorrectMode.ByCamMode);
            }
            confirmRemainingAmount();
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    // ===========================================================
    // リモートキャプチャー設定項目
    // ===========================================================

    /**
     * リモートキャプチャー設定項目を再反映
     */
    public void actionReflectRemoteCaptureSetting() {
        // Applies settings edited on a settings screen by reading them back from preferences.
        SharedPreferencesUtil pref = SharedPreferencesUtil.instance();

        // GZ cameras take every value from preferences and send them together in one SET_PARAMS
        // built by willSendForSetParams, with no per-value change check.
        if (mCameraManager.isGzCamera()) {
            mVibrationReduction = CamPreferences.VIBRATION_REDUCTION.get();
            mMovieQuality = CamPreferences.MOVIE_QUALITY.get();
            if (mContParam.readFromPreferences(pref, false, false, getRecMode().isMulti())) {
                if (correctCamSetting(mCamSetting)) {
                    Log.w(TAG, "Corrected: " + mCamSetting);
                }
            }

            mTimeLapseInterval = CamPreferences.TIMELAPSE_INTERVAL.get();
            mTimeLapseTime = CamPreferences.TIMELAPSE_TIME.get();
            mEvShift = CamPreferences.EV_SHIFT.get();
            mWhiteBalance = CamPreferences.WHITE_BALANCE.get();
            mIsoSensitivity = CamPreferences.ISO_SENSITIVITY.get();
            mMakeupColor = CamPreferences.MAKEUP_COLOR.get();
            mMakeupSmooth = CamPreferences.MAKEUP_SMOOTH.get();

            mDramaticSlowTime = CamPreferences.DRAMATICSLOW_TIME.get();
            mDramaticSlowTiming = CamPreferences.DRAMATICSLOW_TIMING.get();

            mGolfParam.setMirror(CamPreferences.GOLF_MIRROR.get());
            mWindNoise = CamPreferences.WIND_NOISE.get();
            mGrid = CamPreferences.GRID.get();

            // 表示値を更新するためフラグを反転する
            mDispInfoValue ^= true;

            offer(Command.SET_PARAMS);
            offer(Command.UPDATE_UI);

            confirmRemainingAmount();
            promptToHandleNextRequest();
        } else {
            // Other models read each group and compare it with the current value, and queue a SET
            // command only on a change. Example: a PictSize preference equal to mPictSize queues
            // nothing.
            if (!mCameraManager.isCameraSeriesTR()) {
                if (mIntervalParam.readFromPreferences(pref)) {
                    if (correctIntervalParams(mIntervalParam)) {
                        Log.w(TAG, "Corrected: " + mIntervalParam);
                    }
                    offer(Command.SET_INTERVAL_PARAM);
                }
            }
            if (mCameraManager.isBizCamera()) {
                if (mContParam.readFromPreferencesForBiz(pref, getRecMode().isMulti())) {
                    if (correctCamSetting(mCamSetting)) {
                        Log.w(TAG, "Biz Corrected: " + mCamSetting);
                    }
                    offer(Command.SET_CONT_PARAM);
                }
            } else {
                if (mContParam.readFromPreferences(pref, mCameraManager.isGolfCamera(), mCameraManager.isCameraSeriesFR(), getRecMode().isMulti())) {
                    if (correctCamSetting(mCamSetting)) {
                        Log.w(TAG, "Corrected: " + mCamSetting);
                    }
                    offer(Command.SET_CONT_PARAM);
                }
            }
            if (isGolfCamera()) {
                if (mGolfParam.readFromPreferences(pref, getRecMode())) {
                    if (correctGolfParams(mGolfParam)) {
                        Log.w(TAG, "Corrected: " + mGolfParam);
                    }
                    offer(Command.SET_GOLF_PARAM);
                }

                // Motion shutter is sent only while a golf BS mode is active, but the local value
                // is updated in every mode.
                MotionShutter oldObj = mMotionShutter;
                mMotionShutter = CamPreferences.MOTION_SHUTTER.get();
                if (getRecMode().isGolfBs() && mMotionShutter != oldObj) {
                    offer(Command.SET_MOTION_SHUTTER);
                }

                MovieQuality oldQuality = mMovieQuality;
                mMovieQuality = CamPreferences.MOVIE_QUALITY.get();
                if (mMovieQuality != oldQuality) {
                    offer(Command.SET_MOVIE_QUALITY);
                    confirmRemainingAmount();
                }

                MovieImageQuality oldMovieImageQuality = mMovieImageQuality;
                mMovieImageQuality = CamPreferences.MOVIE_IMAGE_QUALITY.get();
                if (mMovieImageQuality != oldMovieImageQuality) {
                    offer(Command.SET_BITRATE);
                    confirmRemainingAmount();
                }

                MovieRecTime oldMovieRecTime = mMovieRecTime;
                mMovieRecTime = CamPreferences.MOVIE_REC_TIME.get();
                if (mMovieRecTime != oldMovieRecTime) {
                    offer(Command.SET_MOVIE_REC_TIME);
                }

                // Only the local selectable timer modes change here; nothing is queued for this.
                if (getRecMode().isMulti() && !CamPreferences.PRE_RECORD_CS_SHOTS_SW.get()) {
                    CamSetting.Modes modes = mCamSetting.getModes(isMovieSelected());
                    modes.setDelayMode(0x1F);
                }
            } else {
                if (mCameraManager.hasPictSize()) {
                    PictSize oldObj = mPictSize;
                    mPictSize = CamPreferences.PICT_SIZE.get();
                    if (mPictSize != oldObj) {
                        offer(Command.SET_PICT_SIZE);
                    }
                }
                if (mCameraManager.hasISOSensitivityLimit()) {
                    ISOSensitivity oldObj = mISOSensitivityLimit;
                    mISOSensitivityLimit = CamPreferences.ISO_SENSITIVITY_LIMIT.get();
                    if (mISOSensitivityLimit != oldObj) {
                        offer(Command.SET_ISO_LIMIT);
                    }
                }
                if (mCameraManager.hasWsky2SaveCommand()) {
                    Wsky_2Save oldObj = mWsky_2Save;
                    mWsky_2Save = CamPreferences.WSKY_2SAVE.get();
                    if (mWsky_2Save != oldObj) {
                        offer(Command.SET_WSKY_2SAVE);
                    }
                }
                if (mCameraManager.hasLogLegs()) {
                    LongLegs oldObj = mLongLegs;
                    mLongLegs = CamPreferences.LONG_LEGS.get();
                    if (mLongLegs != oldObj) {
                        offer(Command.SET_LONG_LEGS);
                    }
                }

                if (mCameraManager.hasMovieQuality()) {
                    MovieQuality oldQuality = mMovieQuality;
                    mMovieQuality = CamPreferences.MOVIE_QUALITY.get();
                    if (mMovieQuality != oldQuality) {
                        offer(Command.SET_MOVIE_QUALITY);
                        confirmRemainingAmount();
                    }

                    if (isGolfCamera()) {
                        MovieImageQuality oldMovieImageQuality = mMovieImageQuality;
                        mMovieImageQuality = CamPreferences.MOVIE_IMAGE_QUALITY.get();
                        if (mMovieImageQuality != oldMovieImageQuality) {
                            offer(Command.SET_BITRATE);
                            confirmRemainingAmount();
                        }
                    }
                }

                if (mCameraManager.hasVibrationReduction()) {
                    VibrationReduction oldObj = mVibrationReduction;
                    mVibrationReduction = CamPreferences.VIBRATION_REDUCTION.get();
                    if (mVibrationReduction != oldObj) {
                        offer(Command.SET_VIBRATION_REDUCTION);
                    }
                }
            }

            // Shared by every non-GZ model.
            AutoCopyAfterShooting autoCopyAfterShootingOld = mAutoCopyAfterShooting;
            mAutoCopyAfterShooting = CamPreferences.AUTO_COPY_AFTER_SHOOTING.get();
            if (mAutoCopyAfterShooting != autoCopyAfterShootingOld) {
                offer(Command.SET_AUTO_COPY_AFTER_SHOOTING);
            }

            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }

    }

    // ===========================================================
    // ライン・ガイド
    // ===========================================================

    /**
     * キャプチャー範囲のアスペクト比が切り替わった場合に呼び出される.
     */
    public void updateUIForFrameAspectRatioChanged() {
        // Only the overlays whose layout depends on the frame shape are refreshed.
        updateUIStateForMotionShutter();
        updateUIStateForLineGuide();
        updateUIStateForHumanFormGuide();
    }

    /**
     * 最新画像が削除された場合に呼ばれる
     */
    public void onNotifyDeleteRecentImage() {
        // The recent button stays disabled until a later status poll reports a latest image again.
        mLatestThumbnail = null;
        mIsEnableRecentButtonByLatestImage = false;
    }

    /**
     * 設定値をプリファレンスへ書き込む
     */
    public void writeToPreferences() {
        // Interval and continuous parameters are always stored. The rest depends on the model and
        // matches what actionReflectRemoteCaptureSetting reads back.
        SharedPreferencesUtil pref = SharedPreferencesUtil.instance();

        mIntervalParam.writeToPreferences(pref);
        mContParam.writeToPreferences(pref);

        if (isGzCamera()) {
            pref.set(Pref.VIBRATION_REDUCTION, mVibrationReduction);
            pref.set(Pref.MOVIE_QUALITY, mMovieQuality);
            pref.set(Pref.TIMELAPSE_INTERVAL, mTimeLapseInterval);
            pref.set(Pref.TIMELAPSE_TIME, mTimeLapseTime);
            pref.set(Pref.EV_SHIFT, mEvShift);
            pref.set(Pref.WHITE_BALANCE, mWhiteBalance);
            pref.set(Pref.ISO_SENSITIVITY, mIsoSensitivity);
            pref.set(Pref.MAKEUP_COLOR, mMakeupColor);
            pref.set(Pref.MAKEUP_SMOOTH, mMakeupSmooth);
            // DramaticSlow
            pref.set(Pref.DRAMATICSLOW_TIME, mDramaticSlowTime);
            pref.set(Pref.DRAMATICSlOW_TIMING, mDramaticSlowTiming);

            pref.set(Pref.GOLF_MIRROR, mGolfParam.getMirror() == Mirror.ON);
            pref.set(Pref.WIND_NOISE, mWindNoise);
            pref.set(Pref.GRID, mGrid);
            pref.set(Pref.AUTO_COPY_AFTER_SHOOTING, mAutoCopyAfterShooting);
        } else if (isGolfCamera()) {
            mGolfParam.writeToPreferences(pref);
            pref.set(Pref.MOTION_SHUTTER, mMotionShutter == MotionShutter.ON);
            pref.set(Pref.MOVIE_QUALITY, mMovieQuality);
            pref.set(Pref.MOVIE_IMAGE_QUALITY, mMovieImageQuality);
            pref.set(Pref.MOVIE_REC_TIME, mMovieRecTime);
            pref.set(Pref.AUTO_COPY_AFTER_SHOOTING, mAutoCopyAfterShooting);
            pref.set(Pref.VIBRATION_REDUCTION, mVibrationReduction);
            pref.set(Pref.PICT_SIZE, mPictSize);
        } else {
            if (mCameraManager.hasPictSize()) {
                pref.set(Pref.PICT_SIZE, mPictSize);
            }
            if (mCameraManager.hasISOSensitivityLimit()) {
                pref.set(Pref.ISO_SENSITIVITY_LIMIT, mISOSensitivityLimit);
            }
            if (mCameraManager.hasWsky2SaveCommand()) {
                pref.set(Pref.WSKY_2SAVE, mWsky_2Save);
            }
            if (mCameraManager.hasMovieQuality()) {
                pref.set(Pref.MOVIE_QUALITY, mMovieQuality);
            }
            if (mCameraManager.hasVibrationReduction()) {
                pref.set(Pref.VIBRATION_REDUCTION, mVibrationReduction);
            }
            if (mCameraManager.hasLogLegs()) {
                pref.set(Pref.LONG_LEGS, mLongLegs);
            }

            if (mCameraManager.hasAutoCopyAfterShooting()) {
                pref.set(Pref.AUTO_COPY_AFTER_SHOOTING, mAutoCopyAfterShooting);
            }
        }
    }

    // ===========================================================
    // カメラからの通知
    // ===========================================================

    public void onReceiveStartShutter(int countdown) {
        // A positive countdown starts the on-screen countdown only with a self-timer or in a golf
        // BS mode. A countdown of 0 or less marks the capture as finished.
        if (countdown > 0) {
            if (mCamSetting.getSelfTimer() != SelfTimer.OFF || getRecMode().isGolfBs()) {
                startCountdownTimer(countdown);
                if (isValidMotionShutter()) {
                    mIsWaitMotion = false;
                }
                updateUIState();
            }
        } else {
            mIsFinishedStillOrMovie = true;
        }
    }

    /**
     * Notification that the camera began recording by itself. Only the local recording flag and
     * the UI change.
     */
    public void onReceiveStartMTShutter() {
        Log.d(TAG, "onReceiveStartMTShutter()");
        setIsInRecMovie(true);
        updateUIState();
    }

    public void onReceiveStopShutter(Cause cause) {
        // For these four causes the shutter cycle is over, so timers stop and the shutter and mode
        // switch are re-enabled. Memory full, DCIM overflow and OFF also keep the shutter disabled
        // through the no-capacity flag.
        if (cause == Cause.MEMORY_FULL || cause == Cause.DCIM_FOLDER_OVERFLOW || cause == Cause.FAIL_FLASH
                || cause == Cause.OFF) {
            stopCountdownTimer();
            stopCamStatusTimer();
            mIsEnableModeSwitchByShutter = true;
            mIsEnableShutterButtonByShutter = true;
            if (cause == Cause.MEMORY_FULL || cause == Cause.DCIM_FOLDER_OVERFLOW || cause == Cause.OFF) {
                mIsEnableShutterButtonByNoCapacity = false;
            }
            updateUIState();
        }
        offer(Command.GET_CAM_STATUS);
        promptToHandleNextRequest();
        // Every cause ends in an alert. Unlisted causes get the generic capture-failed text.
        switch (cause) {
            case MEMORY_FULL:
            case OFF:
                broadcastAlertInfo(R.string.memory_full);
                break;
            case DCIM_FOLDER_OVERFLOW:
                broadcastAlertInfo(R.string.capture_failed_check_camera);
                break;
            case FAIL_FLASH:
                broadcastAlertInfo(R.string.fail_to_flash);
                break;
            default:
                broadcastAlertInfo(R.string.capture_failed_check_camera);
                break;
        }
        confirmRemainingAmount();
    }

    /**
     * Ends a recording: the countdown and polling stop, the mode switch and shutter are
     * re-enabled, and the recent button is held while an automatic copy is expected.
     */
    public void onReceiveStopRecMovie(Cause cause) {
        stopCountdownTimer();
        stopCamStatusTimer();
        mIsEnableModeSwitchByShutter = true;
        if (cause == Cause.MEMORY_FULL || cause == Cause.OFF || cause == Cause.DCIM_FOLDER_OVERFLOW) {
            mIsEnableShutterButtonByNoCapacity = false;
        }
        mIsEnableShutterButtonByShutter = true;
        if (isValidMotionShutter() && !cause.equals(Cause.CANCEL)) {
            mLastShutter = LastShutter.MOVIE;
        }
        // Kx1541H blocks the recent button unless the stop was a swing failure or a cancel. Other
        // models block it when auto copy follows a capture made without motion shutter or timer;
        // on golf always, and elsewhere only when the last capture was not a movie.
        if (mCameraManager.isKx1541H()) {
            if (!cause.isSwingFailed() && !cause.isCanceled()) {
                mIsEnableRecentButtonByImageGet = false;
            }
        } else if (isAutoCopyAfterShutter() && !isValidMotionShutter() && !isSelfTimer()
                && (mCameraManager.isGolfCamera() || mLastShutter != LastShutter.MOVIE)) {
            mIsEnableRecentButtonByImageGet = false;
        }
        if (isInRecMovie()) {
            setIsInRecMovie(false);
        }
        if (isGolfCamera()) {
            if (mIsVisibleForRecordingMovieMessage) {
                offer(Command.START_LIVE);
                mIsVisibleForRecordingMovieMessage = false;
            }
            // Golf BS modes keep polling after a stop unless a disconnect is pending.
            if (!mIsNeedDisconnect && getRecMode().isGolfBs()) {
                startCamStatusTimer();
            }
        }

        // 停止理由ごとの処理（cause の序数で判定）
        boolean showCaptureFailed = false;
        // Branches on cause.ordinal(), so reordering the Cause constants changes which branch
        // runs. Ordinals without a case show the capture-failed alert and stop motion-shutter
        // re-arming.
        switch (cause.ordinal()) {
            // Ordinals 4 and 5 mark the capture finished on Biz and GZ cameras, and show the
            // failure alert on every model except Biz.
            case 4:
            case 5:
                if (mCameraManager.isBizCamera() || mCameraManager.isGzCamera()) {
                    mIsFinishedStillOrMovie = true;
                    if (!mIsEnableRecentButtonBySaved) {
                        mIsEnableRecentButtonBySaved = true;
                    }
                }
                showCaptureFailed = !mCameraManager.isBizCamera();
                break;
            // Ordinal 0 marks the capture finished. Biz cameras also set the saved condition of
            // the recent button.
            case 0:
                mIsFinishedStillOrMovie = true;
                if (mCameraManager.isBizCamera() && !mIsEnableRecentButtonBySaved) {
                    mIsEnableRecentButtonBySaved = true;
                }
                break;
            // Ordinals 1 and 15 stop motion-shutter re-arming and status polling. Ordinal 11 shows
            // the cooling alert and stops re-arming. Ordinal 12 only marks the capture finished.
            case 1:
                mIsMotionShutterNext = false;
                stopCamStatusTimer();
                break;
            case 11:
                broadcastAlertInfo(R.string.please_wait_for_the_temperature_of_the_camera_to_cool_down);
                mIsMotionShutterNext = false;
                break;
            case 12:
                mIsFinishedStillOrMovie = true;
                break;
            case 14:
                // 動画のトリミング失敗：メッセージ表示中はシャッターを無効にする
                mIsMovieTrimFailed = true;
                mIsEnableShutterButtonByShutter = false;
                mIsFinishedStillOrMovie = true;
                broadcastAlertInfo(R.string.cannot_trim_movie, MOVIE_CUT_FAILED_MESSAGE_MILLISEC);
                // After 2 s, on the main thread, the trim-failure block lifts and GET_CAM_STATUS
                // is queued. That command is dispatched by the next prompt or request completion.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        HandlerUtil.postOnMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                mIsMovieTrimFailed = false;
                                mIsEnableShutterButtonByShutter = true;
                                offer(Command.GET_CAM_STATUS);
                                updateUIState();
                            }
                        });
                    }
                }, MOVIE_CUT_FAILED_MESSAGE_MILLISEC);
                break;
            case 15:
                mIsMotionShutterNext = false;
                stopCamStatusTimer();
                break;
            default:
                showCaptureFailed = true;
                break;
        }
        if (showCaptureFailed) {
            broadcastAlertInfo(R.string.capture_failed_check_camera);
            mIsMotionShutterNext = false;
        }

        // Motion shutter re-arms here unless auto copy is AUTO, in which case the copy completion
        // in actionRecent decides.
        if (mIsMotionShutterNext && !mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.AUTO)) {
            continueWaitMotion();
        }
        // From here a new shutter press can start or stop recording again.
        mIsEnableShutterByStopRecMovie = true;
        updateUIState();
        offer(Command.GET_CAM_STATUS);
        promptToHandleNextRequest();
        confirmRemainingAmount();
    }

    /**
     * Called when the camera reports that slow can be requested during the current recording.
     */
    public void onReceiveEnableSlow() {
        mIsEnableSlow = true;
        updateUIStateForSlow();
    }

    /**
     * カメラのその他パラメータの取得コマンドを積む
     */
    private void offerMiscParams() {
        // Golf cameras always get the full set of queries. Other models query only what
        // CameraManager reports they support.
        if (isGolfCamera()) {
            offer(Command.GET_GOLF_PARAM);
            offer(Command.GET_MOVIE_QUALITY);
            offer(Command.GET_MOVIE_REC_TIME);
            offer(Command.GET_BATTERY_LEVEL);
            offer(Command.GET_POSSIBLE_SHOTS);
            offer(Command.GET_POSSIBLE_REC_TIME);
            offer(Command.GET_AUTO_COPY_AFTER_SHOOTING);
            offer(Command.GET_MOTION_SHUTTER);
            offer(Command.GET_BITRATE);
        } else {
            if (hasCameraRemainingCommand()) {
                offer(Command.GET_BATTERY_LEVEL);
                offer(Command.GET_POSSIBLE_SHOTS);
                offer(Command.GET_POSSIBLE_REC_TIME);
            }
            if (mCameraManager.hasPictSize()) {
                offer(Command.GET_PICT_SIZE);
            }
            if (mCameraManager.hasWsky2SaveCommand()) {
                offer(Command.GET_WSKY_2SAVE);
            }
            if (mCameraManager.hasLogLegs()) {
                offer(Command.GET_LONG_LEGS);
            }
            if (mCameraManager.hasISOSensitivityLimit()) {
                offer(Command.GET_ISO_LIMIT);
            }
            if (mCameraManager.hasMovieQuality()) {
                offer(Command.GET_MOVIE_QUALITY);
            }
            if (mCameraManager.hasVibrationReduction()) {
                offer(Command.GET_VIBRATION_REDUCTION);
            }
            if (mCameraManager.hasAutoCopyAfterShooting()) {
                offer(Command.GET_AUTO_COPY_AFTER_SHOOTING);
            }
        }
    }

    // ===========================================================
    // コマンドキュー
    // ===========================================================

    private LinkedList<CommandInfo> mCommandQueue = new LinkedList<CommandInfo>();

    /**
     * Non-null while WaitConnectedTask polls for the connection. stop() cancels it, and
     * onPostExecute clears it.
     */
    private WaitConnectedTask mWaitConnectedTask;

    /**
     * Queue entry holding one Command.
     */
    private static class CommandInfo {
        private RemoteCaptureManager.Command mCommand;

        public CommandInfo(RemoteCaptureManager.Command command) {
            mCommand = command;
        }

        public RemoteCaptureManager.Command getCommand() {
            return mCommand;
        }
    }

    /**
     * In GZ PAST_CONT the pre-record count is capped by the max continuous count: 30→25, 20→15,
     * 10→5, 5→3. Example: max 20 with pre-record 25 is lowered to 15 and SET_PRE_RECORD_CS_SHOTS
     * is queued. Other max values leave the count unchanged.
     */
    private void correctParamsFromGetParams() {
        if (isGzCamera()) {
            if (getRecMode() == RecMode.PAST_CONT) {
                ContParam.PreRecordCsShots preRecordCsShots = mContParam.getPreRecordCsShots();
                switch (mContParam.getMaxCsShots()) {
                    case SHOTS_30:
                        preRecordCsShots = ContParam.PreRecordCsShots.SHOTS_25;
                        break;
                    case SHOTS_20:
                        preRecordCsShots = ContParam.PreRecordCsShots.SHOTS_15;
                        break;
                    case SHOTS_10:
                        preRecordCsShots = ContParam.PreRecordCsShots.SHOTS_5;
                        break;
                    case SHOTS_5:
                        preRecordCsShots = ContParam.PreRecordCsShots.SHOTS_3;
                        break;
                    default:
                        break;
                }

                if (mContParam.getPreRecordCsShots().intValue() > preRecordCsShots.intValue()) {
                    mContParam.setPreRecordCsShots(preRecordCsShots);
                    offer(Command.SET_PRE_RECORD_CS_SHOTS);
                    Log.i(TAG, "did correct PreRecordCsShots: " + mContParam);
                }
            }
        }
    }

    /**
     * Stores one parameter reported by the camera. Only battery, remaining shots and remaining
     * time refresh the UI here; the other values show at the next UPDATE_UI.
     */
    private void didReceiveResponseFromGetParam(ParamId paramId, int value) {
        switch (paramId) {
            case BATT_LEVEL:
                didNotifyBatteryLevel(BatteryLevel.fromInt(value));
                break;

            case POSSIBLE_SHOTS:
                mPossibleShots = value;
                Log.v(TAG, "Rcv Possible shots: " + mPossibleShots);
                offer(Command.UPDATE_UI);
                promptToHandleNextRequest();
                break;

            case POSSIBLE_REC_TIME:
                mPossibleRecTime = value;
                Log.v(TAG, "Rcv Possible rec time: " + mPossibleRecTime);
                offer(Command.UPDATE_UI);
                promptToHandleNextRequest();
                break;

            case MOVIE_QUALITY:
                mMovieQuality = MovieQuality.fromInt(value);
                Log.v(TAG, "Rcv MovieQuality: " + mMovieQuality);
                break;

            case MOVIE_REC_TIME:
                mMovieRecTime = MovieRecTime.fromInt(value);
                Log.v(TAG, "Rcv MovieRecTime: " + mMovieRecTime);
                break;

            case AUTO_COPY_AFTER_SHOOTING:
                mAutoCopyAfterShooting = AutoCopyAfterShooting.fromInt(value);
                // On GZ cameras the camera's value also rewrites the app's auto-copy preference,
                // which isAutoCopyAfterShutter reads.
                if (mCameraManager.isGzCamera()) {
                    // ペアリング済みで自動照合の場合のみ、撮影後自動コピーを有効にする
                    if (mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO_COLLATE && mHasPairingCamera) {
                        CamPreferences.AUTO_COPY_AFTER_SHUTTER.set(true);
                    } else {
                        CamPreferences.AUTO_COPY_AFTER_SHUTTER.set(false);
                    }
                }
                Log.v(TAG, "Rcv AutoCopyAfterShooting: " + mAutoCopyAfterShooting);
                break;
            case MOTION_SHUTTER:
                mMotionShutter = MotionShutter.fromInt(value);
                Log.i(TAG, "Rcv MotionShutter: " + mMotionShutter);
                break;

            case VIBRATION_REDUCTION:
                mVibrationReduction = VibrationReduction.fromInt(value);
                Log.v(TAG, "Rcv VibrationReduction: " + mVibrationReduction);
                break;

            case PICT_SIZE:
                mPictSize = PictSize.fromInt(value);
                Log.v(TAG, "Rcv PictSize: " + mPictSize);
                break;

            case ISO_SENSITIVITY_LIMIT:
                mISOSensitivityLimit = ISOSensitivity.fromInt(value);
                Log.v(TAG, "Rcv ISOSensitivityLimit: " + mISOSensitivityLimit);
                break;

            case WSKY_2SAVE:
                mWsky_2Save = Wsky_2Save.fromInt(value);
                Log.v(TAG, "Rcv Wsky_2Save: " + mWsky_2Save);
                break;

            case LONG_LEGS:
                mLongLegs = LongLegs.fromInt(value);
                Log.v(TAG, "Rcv LongLegs: " + mLongLegs);
                break;

            case BITRATE:
                mMovieImageQuality = MovieImageQuality.fromInt(value);
                Log.v(TAG, "Rcv BitRate: " + mMovieImageQuality);
                break;

            case GRID:
                mGrid = Grid.fromInt(value);
                Log.v(TAG, "Rcv Grid: " + mGrid);
                break;

            case MAKEUP_COLOR:
                mMakeupColor = MakeupColor.fromInt(value);
                Log.v(TAG, "Rcv MakeupColor: " + mMakeupColor);
                break;

            case MAKEUP_SMOOTH:
                mMakeupSmooth = MakeupSmooth.fromInt(value);
                Log.v(TAG, "Rcv MakeupSmooth: " + mMakeupSmooth);
                break;

            case WIND_NOISE:
                mWindNoise = WindNoise.fromInt(value);
                Log.v(TAG, "Rcv WindNoise: " + mWindNoise);
                break;

            case DRAMATICSLOW_TIME:
                mDramaticSlowTime = DramaticSlowTime.fromInt(value);
                Log.v(TAG, "Rcv DramaticSlowTime: " + mDramaticSlowTime);
                break;

            case DRAMATICSlOW_TIMING:
                mDramaticSlowTiming = DramaticSlowTiming.fromInt(value);
                Log.v(TAG, "Rcv DramaticSlowTiming: " + mDramaticSlowTiming);
                break;

            case TIMELAPSE_INTERVAL:
                mTimeLapseInterval = TimeLapseInterval.fromInt(value);
                Log.v(TAG, "Rcv TimeLapseInterval " + mTimeLapseInterval);
                break;

            case TIMELAPSE_TIME:
                mTimeLapseTime = TimeLapseTime.fromInt(value);
                Log.v(TAG, "Rcv TimeLapseTime: " + mTimeLapseTime);
                break;

            case EV_SHIFT:
                mEvShift = EvShift.fromInt(value);
                Log.v(TAG, "Rcv EvShift: " + mEvShift);
                break;

            // The self-timer uses fromJson rather than fromInt. Setting it locally queues no
            // TIMER.
            case SELFTIMER:
                mCamSetting.setSelfTimer(SelfTimer.fromJson(value));
                Log.v(TAG, "Rcv SelfTimer: " + mCamSetting.getSelfTimer());
                break;

            case WB:
                mWhiteBalance = WhiteBalance.fromInt(value);
                Log.v(TAG, "Rcv WhiteBalance: " + mWhiteBalance);
                break;

            case ISO_SENSITIVITY:
                mIsoSensitivity = ISOSensitivity.fromInt(value);
                Log.v(TAG, "Rcv ISOSensitivity: " + mIsoSensitivity);
                // On GZ cameras, a reported ISO 64 is stored as ISO 80.
                if (isGzCamera()) {
                    // ISO64 は ISO80 として扱う
                    if (mIsoSensitivity == ISOSensitivity.ISO_64) {
                        mIsoSensitivity = ISOSensitivity.ISO_80;
                        Log.d(TAG, "Correct ISOSensitivity: " + mIsoSensitivity);
                    }
                }
                break;
            case HIGH_SPEED_CS_FPS:
                mContParam.setHighSpeedCsFps(ContParam.HighSpeedCsFps.fromInt(value));
                Log.v(TAG, "Rcv HighSpeedCsFps: " + mContParam.getHighSpeedCsFps());
                break;

            case MAX_CS_SHOTS:
                mContParam.setMaxCsShots(ContParam.MaxCsShots.fromInt(value));
                Log.v(TAG, "Rcv MaxCsShots: " + mContParam.getMaxCsShots());
                break;

            case PRE_RECORD_CS_SHOTS:
                mContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.fromInt(value));
                Log.v(TAG, "Rcv PreRecordCsShots: " + mContParam.getPreRecordCsShots());
                break;

            default:
                break;
        }

    }

    /**
     * 最新画像のサムネイルを読み込む.
     */
    private void getLatestThumbnail() {
        // Downloads the newest file's thumbnail outside the queue and decodes it. Nothing changes
        // when the download reports inIsNoneMatched, returns no file, or the bitmap cannot be
        // decoded (decodeFile returns null).
        String path = mLastShutter.equals(LastShutter.MOVIE) ? "latest.mov" : "latest.jpg";

        mCameraManager.getApi().getThumbnail(path,
                new ImageDownloadTask.CompletionHandlerWithFile() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse inResponse, boolean inIsNoneMatched, File inFile, Exception inException) {
                        if (!inIsNoneMatched && inFile != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(inFile.getAbsolutePath());
                            if (bitmap != null) {
                                mLatestThumbnail = new BitmapDrawable(getContext().getResources(),
                                        bitmap);
                                updateUIState();
                            }
                        }
                    }
                });

    }

    /**
     * 最新画像のサムネイルを消去する.
     */
    private void clearLatestThumbnail() {
        // Called before SHUTTER and START_REC_MOVIE requests, so the old thumbnail disappears as
        // soon as a new capture begins.
        mLatestThumbnail = null;
        updateUIState();
    }

    // ===========================================================
    // Network
    // ===========================================================

    private void requestCamSetting() {
        // The request helpers below share one pattern. On a good reply (OK status and non-null
        // JSON) they apply the data and then dispatch the next queued command. Otherwise only
        // handleError runs, and the queue waits for the next prompt.
        mCameraManager.getApi().camSetting(
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && json != null) {
                            // !!正常な応答
                            didGetCamSetting(mCamSetting.fromJson(json));
                            handleNextRequest(response.getURL());
                        } else {
                            handleError(response, e);
                        }
                    }
                });
    }

    private void requestCamStatus() {
        // Also called directly from the status timer, outside the queue. Every reply, polled or
        // queued, dispatches the next queued command.
        mCameraManager.camStatus(new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    didGetCamStatus(mCamStatus.fromJson(json));
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * カメラからパラメータを取得
     */
    private void requestGetParams() {
        mCameraManager.getApi().getParams(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJson, Exception inException) {

                if (HttpURLConnectionResponse.isOK(inResponse) && inJson != null) {
                    // !!正常な応答

                    JSONObject paramsObj = inJson;
                    // Keys are ParamId numbers written as strings. Values of -1 are skipped, and a
                    // key that fails to parse or map is logged and skipped without ending the
                    // loop.
                    for (Iterator<String> i = paramsObj.keys(); i.hasNext();) {
                        String key = i.next();

                        try{
                            ParamId paramId = ParamId.fromInt(Integer.parseInt(key));
                            int value=paramsObj.getInt(key);
                            if (value != -1) {
                                didReceiveResponseFromGetParam(paramId, value);
                            }
                        }catch (Exception e){
                            Log.e(TAG, "Exception caught: " + e);
                        }
                    }
                    // Correction runs after every value is stored, because it needs both the max
                    // and pre-record counts.
                    correctParamsFromGetParams();
                    handleNextRequest(inResponse.getURL());
                } else {
                    // !!通信エラー
                    handleError(inResponse, inException);
                }
            }
        });
    }

    /**
     * カメラにパラメータを設定.
     */
    private void requestSetParams() {
        // GZ only: sends every local parameter in one request.
        HashMap<ParamId, Integer> params = willSendForSetParams();
        mCameraManager.getApi().setParams(params, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJson, Exception inException) {
                if (HttpURLConnectionResponse.isOK(inResponse) && inJson != null) {
                    handleNextRequest(inResponse.getURL());
                } else {
                    handleError(inResponse, inException);
                }
            }
        });
    }

    private void requestGetContParam() {
        mCameraManager.getApi().getContParam(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    didGetContParam(mContParam.fromJson(json));
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }

        });
    }

    /**
     * Sends the three continuous-shooting values of the given ContParam in one request.
     */
    private void requestSetContParam(ContParam param) {
        mCameraManager.getApi().contParam(param.getHighSpeedCsFps(), param.getMaxCsShots(), param.getPreRecordCsShots(),
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && json != null) {
                            // !!正常な応答
                            handleNextRequest(response.getURL());
                        } else {
                            // !!通信エラー
                            handleError(response, e);
                        }
                    }
                });
    }

    private void requestGetIntervalParam() {
        mCameraManager.getApi().getIntervalParams(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {

                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    didGetIntervalParam(mIntervalParam.fromJson(json));
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }

        });
    }

    /**
     * Sends the interval and pattern as their int values.
     */
    private void requestSetIntervalParam(IntervalParam intervalParam) {
        mCameraManager.getApi().setIntervalParams(intervalParam.getInterval().intValue(), intervalParam.getPattern().intValue(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    // [GET]
    private void requestGetGolfParam() {
        mCameraManager.getApi().getGolfParam(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {

                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    didGetGolfParam(mGolfParam.fromJson(json));
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }

        });
    }

    // [SET]
    private void requestSetGolfParam(GolfParam param) {
        // Sends lefty, guide, mirror and trim together; the reply carries no data to apply.
        mCameraManager.getApi().golfParam(param.getLefty(), param.getGuide(), param.getMirror(), param.getTrim(),
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && json != null) {
                            // !!正常な応答
                            handleNextRequest(response.getURL());
                        } else {
                            // !!通信エラー
                            handleError(response, e);
                        }
                    }
                });
    }

    // [SET]
    private void requestCamMode(CamMode camMode) {
        // The mode is saved to preferences before sending, so a restore in start or
        // didGetCamSetting reads it even if the request fails.
        CamPreferences.CAM_MODE.set(camMode);
        mCameraManager.camMode(camMode.intValue(), new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                     JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    didReceiveResponseFromCamMode();
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    private void requestGetParam(final ParamId inParamId) {
        mCameraManager.getApi().getParam(inParamId, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJson, Exception inException) {
                if (HttpURLConnectionResponse.isOK(inResponse) && inJson != null) {
                    // !!正常な応答
                    try {
                        // The reply holds the value under the parameter's numeric id. A missing
                        // key is only printed, and the queue still advances.
                        int value=inJson.getInt(String.valueOf(inParamId.intValue()));
                        didReceiveResponseFromGetParam(inParamId, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleNextRequest(inResponse.getURL());
                } else {
                    // !!通信エラー
                    handleError(inResponse, inException);
                }
            }
        });
    }

    private void requestSetParam(final ParamId inParamId, int inValue) {
        mCameraManager.getApi().setParam(inParamId, inValue, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJson, Exception inException) {
                if (HttpURLConnectionResponse.isOK(inResponse) && inJson != null) {
                    handleNextRequest(inResponse.getURL());
                } else {
                    handleError(inResponse, inException);
                }
            }
        });
    }

    private void requestTimer(SelfTimer selfTimer) {
        mCameraManager.getApi().timer(selfTimer, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    private void requestFlash(Flash flash) {
        mCameraManager.getApi().flash(flash.jsonValue(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    private void requestRecMode(RecMode recMode) {
        // The recording mode is stored in preferences before the request is sent, the same way as
        // requestCamMode.
        CamPreferences.REC_MODE.set(recMode);
        mCameraManager.getApi().recMode(recMode, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    private void requestWideMode(WideMode wideMode) {
        mCameraManager.getApi().wideMode(wideMode, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    private void requestShutter(ShutterAction shutterAction) {
        mCameraManager.getApi().shutter(shutterAction, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Recording start and stop and live start and stop also prompt the queue after an error, so
     * later commands are not held behind a failed request.
     */
    private void requestStartRecMovie() {
        mCameraManager.startRecMovie(new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                     JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                    promptToHandleNextRequest();
                }
            }
        });
    }

    private void requestEndRecMovie(final int inCause) {
        Log.i(TAG, "requestEndRecMovie: inCause = " + inCause);
        // API version 800 and later accept the stop cause. Older cameras get a plain stop.
        if (mCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0) {
            Log.i(TAG, "requestEndRecMovie with MT: will end rec movie");
            mCameraManager.endRecMovie(inCause, new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                         JSONObject json, Exception e) {
                    Log.i(TAG, "requestEndRecMovie with MT: inResponse = " + response + " / json = " + json);

                    if (HttpURLConnectionResponse.isOK(response) && json != null) {
                        // !!正常な応答
                        handleNextRequest(response.getURL());
                    } else {
                        // !!通信エラー
                        handleError(response, e);
                        promptToHandleNextRequest();
                    }
                }
            });
        } else {
            Log.i(TAG, "requestEndRecMovie normal: will end rec movie");
            mCameraManager.endRecMovie(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                         JSONObject json, Exception e) {
                    Log.i(TAG, "requestEndRecMovie normal: inResponse = " + response + " / json = " + json);

                    if (HttpURLConnectionResponse.isOK(response) && json != null) {
                        // !!正常な応答
                        handleNextRequest(response.getURL());
                    } else {
                        // !!通信エラー
                        handleError(response, e);
                        promptToHandleNextRequest();
                    }
                }
            });
        }
    }

    private void requestSlow() {
        mCameraManager.getApi().requestSlow(new JsonHttpURLConnectionTask.CompletionHandler() {

            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Used only for the pseudo PAST points held in mPastParam.
     */
    private void requestFocus(int x, int y) {
        mCameraManager.getApi().focus(x, y, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Public so zoom can be driven directly. Each call is sent at once and does not wait for
     * queued commands.
     */
    public void requestZoom(ZoomSpeed zoomSpeed) {
        mCameraManager.zoom(zoomSpeed.jsonValue(), new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                     JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                }
            }
        });
    }

    private void requestStartLive() {
        // Passes the fixed value 54321 to CameraManager.startLive.
        mCameraManager.startLive(54321, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                     JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                    promptToHandleNextRequest();
                }
            }
        });
    }

    private void requestEndLive() {
        mCameraManager.endLive(new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response,
                                     JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    // !!正常な応答
                    handleNextRequest(response.getURL());
                } else {
                    // !!通信エラー
                    handleError(response, e);
                    promptToHandleNextRequest();
                }
            }
        });
    }

    private void requestDisconnect() {
        // Disconnects with Cause.NORMAL; queued only by endLive when setNeedDisconnect(true) was
        // called.
        mCameraManager.disconnect(Cause.NORMAL,
                new CameraManager.CompletionHandler() {
                    @Override
                    public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && json != null) {
                            // !!正常な応答
                            handleNextRequest(response.getURL());
                        } else {
                            // !!通信エラー
                            handleError(response, e);
                        }
                    }
                });
    }

    // ===========================================================
    // Handling
    // ===========================================================

    private void offer(Command command) {
        // Appends to mCommandQueue without sending. A later promptToHandleNextRequest or a request
        // completion dispatches it. Duplicates are kept and run once each.
        mCommandQueue.offer(new CommandInfo(command));
    }

    private void promptToHandleNextRequest() {
        handleNextRequest(null);
    }

    /**
     * Takes one command and runs it on the main looper. Each call dispatches at most one command,
     * and nothing records whether an earlier request is still running, so every prompt and every
     * completion moves the queue on by one entry.
     */
    private void handleNextRequest(URL url) {
        if (!mCommandQueue.isEmpty()) {
            CommandInfo theCommandInfo = mCommandQueue.poll();
            if (theCommandInfo == null)
                return;

            HandlerUtil.postOnMainLooper(new Runnable() {

                @Override
                public void run() {
                    handleCommand(theCommandInfo.getCommand());
                }
            });
        }
    }

    /**
     * Logs, and shows a debug toast for exceptions. It does not dispatch the next command.
     */
    private void handleError(HttpURLConnectionResponse response, Exception e) {
        if (response != null || e != null)
            Log.w(TAG, "handleError(" + response + ", " + e + ")");

        HttpURLConnectionResponse.isUnavailable(response);

        if (e != null) {
            ToastUtil.debug(mCameraManager.getContext(), "通信エラー: " + e);
        }
    }

    /**
     * Values are read from the fields when the command runs, not when it was queued, so a change
     * made in between is what gets sent.
     */
    private void handleCommand(Command command) {
        switch (command) {
            case GET_CAM_SETTING:
                requestCamSetting();
                break;
            case GET_CAM_STATUS:
                requestCamStatus();
                break;
            case GET_PARAMS:
                requestGetParams();
                break;
            case SET_PARAMS:
                requestSetParams();
                break;
            case GET_CONT_PARAM:
                requestGetContParam();
                break;
            case SET_CONT_PARAM:
                requestSetContParam(mContParam);
                break;
            case GET_INTERVAL_PARAM:
                requestGetIntervalParam();
                break;
            case SET_INTERVAL_PARAM:
                requestSetIntervalParam(mIntervalParam);
                break;
            case GET_GOLF_PARAM:
                requestGetGolfParam();
                break;
            case SET_GOLF_PARAM:
                requestSetGolfParam(mGolfParam);
                break;
            case SET_CAM_MODE:
                requestCamMode(mCamMode);
                break;
            case GET_BATTERY_LEVEL:
                requestGetParam(ParamId.BATT_LEVEL);
                break;
            case GET_POSSIBLE_SHOTS:
                requestGetParam(ParamId.POSSIBLE_SHOTS);
                break;
            case GET_POSSIBLE_REC_TIME:
                requestGetParam(ParamId.POSSIBLE_REC_TIME);
                break;
            case GET_MOVIE_QUALITY:
                requestGetParam(ParamId.MOVIE_QUALITY);
                break;
            case SET_MOVIE_QUALITY:
                requestSetParam(ParamId.MOVIE_QUALITY, mMovieQuality.intValue());
                break;
            case GET_BITRATE:
                requestGetParam(ParamId.BITRATE);
                break;
            case SET_BITRATE:
                requestSetParam(ParamId.BITRATE, mMovieImageQuality.intValue());
                break;
            case GET_MOVIE_REC_TIME:
                requestGetParam(ParamId.MOVIE_REC_TIME);
                break;
            case SET_MOVIE_REC_TIME:
                requestSetParam(ParamId.MOVIE_REC_TIME, mMovieRecTime.intValue());
                break;
            case GET_AUTO_COPY_AFTER_SHOOTING:
                requestGetParam(ParamId.AUTO_COPY_AFTER_SHOOTING);
                break;
            case SET_AUTO_COPY_AFTER_SHOOTING:
                requestSetParam(ParamId.AUTO_COPY_AFTER_SHOOTING, mAutoCopyAfterShooting.intValue());
                break;
            case GET_MOTION_SHUTTER:
                requestGetParam(ParamId.MOTION_SHUTTER);
                break;
            case SET_MOTION_SHUTTER:
                requestSetParam(ParamId.MOTION_SHUTTER, mMotionShutter.intValue());
                break;
            case GET_VIBRATION_REDUCTION:
                requestGetParam(ParamId.VIBRATION_REDUCTION);
                break;
            case SET_VIBRATION_REDUCTION:
                requestSetParam(ParamId.VIBRATION_REDUCTION, mVibrationReduction.intValue());
                break;
            case GET_PICT_SIZE:
                requestGetParam(ParamId.PICT_SIZE);
                break;
            case SET_PICT_SIZE:
                requestSetParam(ParamId.PICT_SIZE, mPictSize.intValue());
                break;
            case GET_ISO:
                requestGetParam(ParamId.ISO_SENSITIVITY);
                break;
            case SET_ISO:
                requestSetParam(ParamId.ISO_SENSITIVITY, mIsoSensitivity.intValue());
                break;
            case GET_ISO_LIMIT:
                requestGetParam(ParamId.ISO_SENSITIVITY_LIMIT);
                break;
            case SET_ISO_LIMIT:
                requestSetParam(ParamId.ISO_SENSITIVITY_LIMIT, mISOSensitivityLimit.intValue());
                break;
            case GET_WSKY_2SAVE:
                requestGetParam(ParamId.WSKY_2SAVE);
                break;
            case SET_WSKY_2SAVE:
                requestSetParam(ParamId.WSKY_2SAVE, mWsky_2Save.intValue());
                break;
            case GET_LONG_LEGS:
                requestGetParam(ParamId.LONG_LEGS);
                break;
            case SET_LONG_LEGS:
                requestSetParam(ParamId.LONG_LEGS, mLongLegs.intValue());
                break;
            case GET_PRE_RECORD_CS_SHOTS:
                requestGetParam(ParamId.PRE_RECORD_CS_SHOTS);
                break;
            case SET_PRE_RECORD_CS_SHOTS:
                requestSetParam(ParamId.PRE_RECORD_CS_SHOTS, mContParam.getPreRecordCsShots().intValue());
                break;
            case TIMER:
                requestTimer(mCamSetting.getSelfTimer());
                break;
            case FLASH:
                requestFlash(mCamSetting.getFlash());
                break;
            case REC_MODE:
                requestRecMode(mCamSetting.getRecMode());
                break;
            case WIDE_MODE:
                requestWideMode(mCamSetting.getWideMode());
                break;
            // SHUTTER and START_REC_MOVIE clear the previous thumbnail before sending.
            case SHUTTER:
                clearLatestThumbnail();
                requestShutter(mShutterAction);
                break;
            case START_REC_MOVIE:
                clearLatestThumbnail();
                requestStartRecMovie();
                break;
            case STOP_REC_MOVIE:
                requestEndRecMovie(mEndRecMovieCause);
                break;
            case REQUEST_SLOW:
                requestSlow();
                break;
            // FOCUS sends the current pseudo PAST point, and ZOOM is always sent as a stop.
            case FOCUS:
                requestFocus(mPastParam.x, mPastParam.y);
                break;
            case ZOOM:
                requestZoom(ZoomSpeed.STOP);
                break;
            case START_LIVE:
                requestStartLive();
                break;
            case END_LIVE:
                requestEndLive();
                break;
            case DISCONNECT:
                requestDisconnect();
                break;
            case WAIT_CONNECTED:
                waitConnected();
                break;
            // Commands with no network request chain straight on to the next command.
            case UPDATE_UI:
                updateUIState();
                promptToHandleNextRequest();
                break;
            case DISABLE_ALL:
                disableUiItems();
                promptToHandleNextRequest();
                break;
            default:
                break;
        }
    }

    /**
     * Units of work for the queue. handleCommand maps each one to a request or to a local UI
     * action.
     */
    private enum Command {
        GET_CAM_SETTING,
        GET_CAM_STATUS,
        GET_PARAMS,
        SET_PARAMS,
        GET_CONT_PARAM,
        SET_CONT_PARAM,
        GET_INTERVAL_PARAM,
        SET_INTERVAL_PARAM,
        GET_GOLF_PARAM,
        SET_GOLF_PARAM,
        SET_CAM_MODE,
        GET_BATTERY_LEVEL,
        GET_POSSIBLE_SHOTS,
        GET_POSSIBLE_REC_TIME,
        GET_MOVIE_QUALITY,
        SET_MOVIE_QUALITY,
        GET_MOVIE_IMAGE_QUALITY,
        GET_BITRATE,
        SET_BITRATE,
        GET_MOVIE_REC_TIME,
        SET_MOVIE_REC_TIME,
        GET_AUTO_COPY_AFTER_SHOOTING,
        SET_AUTO_COPY_AFTER_SHOOTING,
        GET_MOTION_SHUTTER,
        SET_MOTION_SHUTTER,
        GET_VIBRATION_REDUCTION,
        SET_VIBRATION_REDUCTION,
        GET_PICT_SIZE,
        SET_PICT_SIZE,
        GET_ISO,
        SET_ISO,
        GET_ISO_LIMIT,
        SET_ISO_LIMIT,
        GET_WSKY_2SAVE,
        SET_WSKY_2SAVE,
        GET_LONG_LEGS,
        SET_LONG_LEGS,
        GET_PRE_RECORD_CS_SHOTS,
        SET_PRE_RECORD_CS_SHOTS,
        TIMER,
        FLASH,
        REC_MODE,
        WIDE_MODE,
        SHUTTER,
        START_REC_MOVIE,
        STOP_REC_MOVIE,
        REQUEST_SLOW,
        FOCUS,
        ZOOM,
        START_LIVE,
        END_LIVE,
        DISCONNECT,
        WAIT_CONNECTED,
        UPDATE_UI,
        DISABLE_ALL,
    }

    // ===========================================================
    // Paramaters
    // ===========================================================
    private HashMap<ParamId, Integer> willSendForSetParams() {
        // Builds a new map of all 18 GZ parameters from the current fields, for SET_PARAMS.
        HashMap<ParamId, Integer> params = new HashMap<ParamId, Integer>();

        params.put(ParamId.HIGH_SPEED_CS_FPS, mContParam.getHighSpeedCsFps().intValue());
        params.put(ParamId.MAX_CS_SHOTS, mContParam.getMaxCsShots().intValue());
        params.put(ParamId.PRE_RECORD_CS_SHOTS, mContParam.getPreRecordCsShots().intValue());

        params.put(ParamId.MOVIE_QUALITY, mMovieQuality.intValue());
        params.put(ParamId.ISO_SENSITIVITY, mIsoSensitivity.intValue());
        params.put(ParamId.EV_SHIFT, mEvShift.intValue());
        params.put(ParamId.WB, mWhiteBalance.intValue());

        params.put(ParamId.GOLF_MIRROR, mGolfParam.getMirror().intValue());
        params.put(ParamId.AUTO_COPY_AFTER_SHOOTING, mAutoCopyAfterShooting.intValue());
        params.put(ParamId.VIBRATION_REDUCTION, mVibrationReduction.intValue());

        params.put(ParamId.GRID, mGrid.intValue());
        params.put(ParamId.MAKEUP_COLOR, mMakeupColor.intValue());
        params.put(ParamId.MAKEUP_SMOOTH, mMakeupSmooth.intValue());
        params.put(ParamId.WIND_NOISE, mWindNoise.intValue());

        params.put(ParamId.DRAMATICSLOW_TIME, mDramaticSlowTime.intValue());
        params.put(ParamId.DRAMATICSlOW_TIMING, mDramaticSlowTiming.intValue());
        params.put(ParamId.TIMELAPSE_INTERVAL, mTimeLapseInterval.intValue());
        params.put(ParamId.TIMELAPSE_TIME, mTimeLapseTime.intValue());

        return params;
    }

    // ===========================================================
    // Broadcasting
    // ===========================================================

    private void broadcastAlertInfo(int resourceId, long timer) {
        // Posts the alert through LocalBroadcastManager, so only receivers inside this app receive
        // it.
        Intent intent = new Intent(ACTION_ALERT);
        intent.putExtra(EXTRA_ALERT_TYPE, 1);
        intent.putExtra(EXTRA_ALERT_MESSAGE, resourceId);
        intent.putExtra(EXTRA_AUTOMATIC_DISMISS_ALERT_TIMER, timer);
        sendLocalBroadcast(intent);

    }
    private void broadcastAlertInfo(int resourceId) {
        broadcastAlertInfo(resourceId, 0);
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    // ===========================================================
    // UI
    // ===========================================================

    private void updateUIState() {

        // スチル・ムービー

        updateUIStateForStillMovieSwitch();

        // 記録モード

        updateUIStateForRecMode();

        // ワイドモード

        updateUIStateForWideMode();

        // セルフタイマー

        updateUIStateForSelfTimer();

        // フラッシュ

        updateUIStateForFlash();

        // シャッター

        updateUIStateForShutter();

        // PASTボタン

        updateUIStateForPastButton();

        // ズームボタン

        updateUIStateForZoom();

        // 最新画像取得ボタン

        updateUIStateForRecentButton();

        // 待ちメッセージ

        updateUIStateForWaitMessage();

        // モーションシャッター

        updateUIStateForMotionShutter();

        // バッテリ残量

        updateUIStateForBatteryLevel();

        // 残撮影可能枚数

        updateUIStateForPossibleShots();

        // 残時間

        updateUIStateForPossibleRecTime();

        // ライン ガイド

        updateUIStateForLineGuide();

        // 人型ガイド

        updateUIStateForHumanFormGuide();

        // グリッド

        updateUIStateForGrid();

        // The live image view and its mask follow wait messages, the model and the movie quality.
        updateUIStateForThrough();

        updateUIStateForThroughMask();

        // アップボタン

        updateUIStateForHomeAsUp();

        // 設定ボタン

        updateUIStateForSetting();

        // 全画面ボタン

        updateUIStateForFullScreen();

        // Look inボタン

        updateUIStateForLookin();

        // モード切替ボタン

        updateUIStateForModeChange();

        // The remaining buttons share the same idle conditions as the setting button, with small
        // differences per button.
        updateUIStateForAnalyzeOrAlbum();

        updateUIStateForCalibration();

        updateUIStateForOneshot();

        updateUIStateForRealtime();

        updateUIStateForLongLegs();

        updateUIStateForSlow();

        updateUIStateForDispInfo();
    }

    /**
     * スチル/ムービー切り替えの制御
     */
    private void updateUIStateForStillMovieSwitch() {
        // Enabled only when idle: no countdown, recording, wait message, PAST, pending image copy,
        // shutter processing, pending mode reply or trim failure.
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && !isBlinkingPast() && mIsEnableRecentButtonByImageGet && mIsEnableModeSwitchByShutter && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;

      // FR-series cameras block the switch in interval modes. Wide models other than Kx1503 allow
      // it only in TRIM.
      if (mCameraManager.isCameraSeriesFR()) {
          // 記録モードがインターバルの時に無効化
          enable = enable && (!mCamSetting.getRecMode().isInterval());
          // ワイドレンズ機ではトリミング以外のモードで無効化
          if (mCameraManager.isWideCamera() && !isKx1503Camera()) {
              enable = enable && (mCamSetting.getWideMode().equals(WideMode.TRIM));
          }
      }
        // Golf cameras allow switching only in PREMIUM_AUTO_PRO. A golf BS mode forces mCamMode to
        // MOVIE here, without queueing SET_CAM_MODE.
        if (isGolfCamera()) {
            enable = enable && getRecMode() == RecMode.PREMIUM_AUTO_PRO;
            if (getRecMode().isGolfBs()) {
                mCamMode = CamMode.MOVIE;
            }
        }
        // Biz cameras block the switch in PREMIUM_AE_MULTI.
        if (isBizCamera()) {
            enable = enable && (mCamSetting.getRecMode() != RecMode.PREMIUM_AE_MULTI);
        }
        mUIController.update(UIType.STILL_MOVIE_MODE, true, enable, mCamMode.intValue());

    }

    /**
     * 記録モードの制御
     */
    private void updateUIStateForRecMode() {
        // Recording mode can change only when idle, with no copy in progress and no PAST running.
        boolean enable =
                isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && !isBlinkingPast() && !mIsMovieTrimFailed;
        mUIController.update(UIType.REC_MODE, true, enable, mCamSetting.getRecMode().jsonValue());


    }

    /**
     * ワイドモードの制御
     */
    private void updateUIStateForWideMode() {
        boolean enable =
                isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && !isBlinkingPast() && !mIsMovieTrimFailed;
        boolean visibility = isWideCamera();
        mUIController.update(UIType.WIDE_MODE, visibility, enable, mCamSetting.getWideMode().intValue());
    }

    /**
     * セルフタイマーの制御
     */
    private void updateUIStateForSelfTimer() {
        // Timer choices of 2, 5 and 10 s are disabled while PAST is shown or running, and triple
        // is disabled only while it runs. The off choice follows what the camera allows.
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && !mIsMovieTrimFailed && !isValidMotionShutter();
        enable = enable && !isBlinkingPast();
        boolean isBlinkingPast = isBlinkingPast();
        boolean isShowPast = isShowPast();
        boolean moviePressed = isMovieSelected();
        CamSetting.Modes modes = mCamSetting.getModes(moviePressed);
        modes.setEnabledForDelayOff(modes.isEnableDelayOff());
        modes.setEnabledForDelay10Sec(modes.isEnableDelay10Sec() && !isBlinkingPast && !isShowPast);
        modes.setEnabledForDelay2Sec(modes.isEnableDelay2Sec() && !isBlinkingPast && !isShowPast);
        modes.setEnabledForDelay5Sec(modes.isEnableDelay5Sec() && !isBlinkingPast && !isShowPast);
        modes.setEnabledForDelayTriple(modes.isEnableDelayTriple() && !isBlinkingPast);

        boolean visibility;
        // On GZ cameras the timer is hidden when disabled and in PAST_CONT or TIME_LAPSE, but
        // stays visible during a countdown so it can be seen.
        if (isGzCamera()) {
            RecMode recMode = getRecMode();
            visibility = enable && recMode != RecMode.PAST_CONT && (recMode != RecMode.TIME_LAPSE);
            // カウントダウン中は表示を維持する
            if (!isNotCountdown()) {
                visibility = true;
            }
        } else {
            visibility = true;
        }
        String modeText = String.valueOf(modes.getDelayMode());
        mUIController.update(UIType.SELFTIMER, visibility, enable, modeText, mCamSetting.getSelfTimer().jsonValue());


    }

    /**
     * フラッシュの制御
     */
    private void updateUIStateForFlash() {
        boolean enable = (isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet) && !isBlinkingPast();
        // Flash is hidden on golf, wide and FR-series cameras. Auto, on and red-eye are disabled
        // while PAST runs.
        boolean visibility = !isGolfCamera() && !isWideCamera() && !mCameraManager.isCameraSeriesFR();
        boolean isBlinkingPast = isBlinkingPast();
        CamSetting.Modes modes = mCamSetting.getModes(isMovieSelected());
        modes.setEnabledForFlashAuto(modes.isEnableFlashAuto() && !isBlinkingPast);
        modes.setEnabledForFlashOff(modes.isEnableFlashOff());
        modes.setEnabledFoFlashrOn(modes.isEnableFlashOn() && !isBlinkingPast);
        modes.setEnabledForFlashRedEyeReduction(modes.isEnableRedEyeReduction() && !isBlinkingPast);
        String modeText = String.valueOf(mCamSetting.getModes(isMovieSelected()).getFlashMode());
        mUIController.update(UIType.FLASH, visibility, enable, modeText, mCamSetting.getFlash().jsonValue());

    }

    /**
     * シャッターボタンの制御
     */
    private void updateUIStateForShutter() {
        // physical state

        int state = SHUTTER_STILL;
        // Example: movie selected, recording and no countdown gives SHUTTER_IN_REC, while the same
        // state during a countdown gives SHUTTER_MOVIE. In motion-shutter mode, any wait message
        // shows IN_REC.
        if (isMovieSelected()) {
            state = (isInRecMovie() && isNotCountdown()) ? SHUTTER_IN_REC : SHUTTER_MOVIE;
            if (isValidMotionShutter()) {
                state = isNotWaitMsg() ? SHUTTER_MOVIE : SHUTTER_IN_REC;
            }
        } else {
            switch (getRecMode()) {
                case PREMIUM_AE_MULTI:
                    state = SHUTTER_HS;
                    break;
                case PAST_CONT:
                    state = SHUTTER_PAST;
                    break;
                case PREMIUM_AE:
                case PREMIUM_AUTO_PRO:
                case BEAUTY:
                default:
                    state = SHUTTER_STILL;
                    break;
            }
        }

        // Golf cameras take the state from the live-view type instead: a STILL live view shows the
        // movie states, and a MOVIE live view shows SHUTTER_STILL.
        if (isGolfCamera()) {
            if (mCamSetting.getLiveviewType() == CamSetting.LiveviewType.STILL) {
                state = isInRecMovie() ? SHUTTER_IN_REC : SHUTTER_MOVIE;
            } else if (mCamSetting.getLiveviewType() == CamSetting.LiveviewType.MOVIE) {
                state = SHUTTER_STILL;
            }
        }

        // logical state

        boolean enable = mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && isNotWaitMsg() && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;
        // 録画中は待ちメッセージ表示中でも停止できるようにする
        if (!enable && state == SHUTTER_IN_REC && !isNotWaitMsg() && mIsEnableShutterByStopRecMovie) {
            enable = true;
        }
        // On GZ cameras in PAST_CONT, the shutter works only while pseudo PAST is running.
        enable = enable && (!isGzCamera() || getRecMode() != RecMode.PAST_CONT || isBlinkingPast());

        // updateUIState calls this before updateUIStateForRecentButton, which reads this value on
        // GZ cameras, so that order has to stay.
        mIsEnableShutterButtonAtUIState = enable; // 最新画像ボタンの制御の為、記録しておく
        mUIController.update(UIType.SHUTTER, true, enable, state);


    }

    /**
     * PASTボタンの制御
     */
    private void updateUIStateForPastButton() {
        // Index 1 shows the running state and 0 the stopped state. Low capacity, movie mode and
        // busy states disable the button.
        boolean visible = isShowPast();
        boolean enable = (mIsEnablePastButtonByPastButton && !isMovieSelected() && isNotWaitMsg() && mIsEnableShutterButtonByNoCapacity && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && !mIsMovieTrimFailed);
        int index = isBlinkingPast() ? 1 : 0;
        mUIController.update(UIType.PAST, visible, enable, index);


    }

    /**
     * ズームボタンの制御
     */
    private void updateUIStateForZoom() {
        // Golf cameras also disable zoom while recording or in PAST. Non-GZ FR cameras disable it
        // while recording, with long legs on, or in a non-TRIM wide mode. GZ cameras hide it while
        // recording, in PAST or in TIME_LAPSE, and wide cameras always hide it.
        boolean enable = isNotWaitMsg() && isNotCountdown() && !mIsMovieTrimFailed;
        if (isGolfCamera()) {
            enable = !(isInRecMovie() || isBlinkingPast()) && enable;
        } else if (!mCameraManager.isGzCamera() && mCameraManager.isCameraSeriesFR()) {
            // 録画中は無効
            enable = !isInRecMovie() && enable;
            if (mCameraManager.hasLogLegs()) {
                enable = enable && !mLongLegs.isOn();
            }
            // ワイドレンズ機ではトリミング以外のモードで無効
            if (mCameraManager.isWideCamera()) {
                enable = (mCamSetting.getWideMode().equals(WideMode.TRIM)) && enable;
            }
        }
        boolean visible = !isWideCamera();
        visible = !(isGzCamera() && (isInRecMovie() || isBlinkingPast() || getRecMode() == RecMode.TIME_LAPSE)) && visible;
        mUIController.updateVisibilityAndEnabled(UIType.ZOOM, visible, enable);

    }

    /**
     * 最新画像取得ボタンの有効状態
     */
    private boolean isEnableRecentButton() {
        // Every condition must hold: a latest image exists, it was not already saved, the camera
        // allows it, no shutter or copy is in progress, the capture finished, motion shutter is
        // not waiting, and no countdown, wait message or PAST is active. A trim failure also
        // blocks it under manual copy.
        return mIsEnableRecentButtonByLatestImage && mIsEnableRecentButtonBySaved && mIsEnableRecentButtonByShutter && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsFinishedStillOrMovie && !mIsMotionShutterDelay && !isWaitMotion() && isNotCountdown() && isNotWaitMsg() && !isBlinkingPast()
                && !(mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.MANUAL) && isMovieTrimFailed());
    }

    /**
     * 最新画像取得ボタンの制御
     */
    private void updateUIStateForRecentButton() {
        // Hidden whenever some form of automatic copy handles the latest image.
        boolean visibility = !isAutoCopyAfterShutter() && !isAutoCollateOfAutoCopyAfterShooting() && !isAutoWithPreviewOfAutoCopyAfterShooting();
        boolean enable = isEnableRecentButton();
        // GZ cameras are simpler: the button is enabled when a thumbnail exists and the shutter is
        // enabled (in PAST_CONT, when PAST is not running). The saved condition is also forced
        // true here.
        if (mCameraManager.isGzCamera()) {
            boolean tempIsEnableShutterButtonAtUIState = mIsEnableShutterButtonAtUIState;
            if (getRecMode() == RecMode.PAST_CONT) {
                tempIsEnableShutterButtonAtUIState = !isBlinkingPast();
            }
            // サムネイルがあり、シャッターが有効なら有効とする
            enable = (mLatestThumbnail != null) && tempIsEnableShutterButtonAtUIState;
            mIsEnableRecentButtonBySaved = true;
            visibility = true;
        }
        boolean prevIsEnableRecentButton = mPrevIsEnableRecentButton;
        // The previous enabled state is sent as "true" or "false" text.
        String modeText = String.valueOf(prevIsEnableRecentButton);
        // Wide cameras hide the button in interval modes.
        if (mCameraManager.isWideCamera()) {
            // インターバル時は非表示
            visibility = visibility && !(mCamSetting.getRecMode().isInterval());
        }
        mUIController.update(UIType.RECENT, visibility, enable, modeText, 0);


    }

    /**
     * 待ちメッセージに表示するテキストの更新
     */
    private void updateUIStateForWaitMessage() {
        // Anything other than the three handled messages shows an empty string.
        CamStatus.WaitMsg waitMsg = mCamStatus.getWaitMsg();
        // 録画中メッセージを表示する場合は、録画中として扱う
        if (isGolfCamera() && mIsVisibleForRecordingMovieMessage && waitMsg == CamStatus.WaitMsg.NONE && isNotCountdown()) {
            waitMsg = CamStatus.WaitMsg.CAPTURING_VIDEO;
        }

        String message = "";
        switch (waitMsg) {
            case PROCESSING_IMAGE_IN_CAMERA:
                message = getContext().getString(R.string.please_wait_a_moment_processing_image_in_camera);
                break;
            case CAPTURING_VIDEO:
                String recordingMessage = getContext().getString(R.string.recording_movie);
                // The recording message is shown only on the listed models, or on wide cameras in
                // TRIM with a movie quality that needs it. Elsewhere it stays empty.
                if (mCameraManager.isGzCamera() || mCameraManager.isGolfCamera() || mCameraManager.isKx1502Camera() ||
                        mCameraManager.isKx1504Camera() || mCameraManager.isKx1507Camera() || mCameraManager.isBizCamera()
                        || (mCameraManager.isWideCamera() && mMovieQuality.isNeedCapturingVideoMessageWhenKx1503() &&
                        mCamSetting.getWideMode().equals(WideMode.TRIM))) {
                    message = recordingMessage;
                }
                break;
            case PROCESSING_IMAGES:
                message = getContext().getString(R.string.processing_image);
                break;
            default:
                break;
        }
        mUIController.updateStringValue(UIType.WAIT_MESSAGE, message);


    }

    /**
     * ホームアップボタンの制御
     */
    private void updateUIStateForHomeAsUp() {
        // Golf cameras also block going back while the camera processes images, during a trim
        // failure, during PAST or during a countdown. Other models block it only while recording.
        boolean enable = true;
        if (isGolfCamera()) {
            enable = (!(isProcessingImageInCamera() || isMovieTrimFailed() || isInRecMovie() || isBlinkingPast()) && isNotCountdown());
        } else {
            enable = !isInRecMovie();
        }

        mUIController.updateEnabled(UIType.HOME_AS_UP, enable);
    }

    /**
     * カウントダウンテキストの制御
     */
    private void updateUIStateForCountdown() {
        // Example with 3 seconds: golf and GZ show 3, 2 and 1, while other models show only 3,
        // because values of 2 or less are hidden. COUNTDOWN_NONE (-100) hides it everywhere.
        boolean visible = true;
        if (isGolfCamera() || isGzCamera()) {
            visible = (mCountdownValue <= 0) ? false : true;
            mUIController.update(UIType.COUNTDOWN, visible, false, mCountdownValue);
        } else {
            visible = (mCountdownValue <= 2) ? false : true;
            mUIController.update(UIType.COUNTDOWN, visible, false, mCountdownValue);
        }
    }

    /**
     * モーションシャッター表示の制御
     */
    private void updateUIStateForMotionShutter() {
        boolean visible = isValidMotionShutter();
        MotionShutterIcon state = MotionShutterIcon.OFF;
        if (visible) {

            // Blinking during the start delay, waiting while motion is awaited, and on otherwise.
            state = mIsMotionShutterDelay ? MotionShutterIcon.BLINK : mIsWaitMotion ? MotionShutterIcon.WAIT : MotionShutterIcon.ON;

        }
        // Lefty goes in the upper 16 bits and mirror in the lower ones. Example: lefty 1 and
        // mirror 1 give (1 << 16) | 1 = 65537.
        int value = (mGolfParam.getLefty().intValue() << 16) | mGolfParam.getMirror().intValue();
        mUIController.update(UIType.MOTION_SHUTTER, visible, false, String.valueOf(value), state.intValue());


    }

    /**
     * バッテリ残量の制御
     */
    private void updateUIStateForBatteryLevel() {
        // Shown only on models that answer the battery query.
        boolean visible = hasCameraRemainingCommand();
        mUIController.update(UIType.BATTERY_LEVEL, visible, true, mBatteryLevel.intValue());


    }

    /**
     * 残撮影可能枚数の制御
     */
    private void updateUIStateForPossibleShots() {
        // Hidden while recording, during PAST, while PAST is shown and the shutter is busy, and in
        // INTELLIGENT, INTERVAL and INTERVAL_AUTO. GZ cameras show it only in still mode outside
        // TIME_LAPSE.
        boolean visible = hasCameraRemainingCommand() && !isInRecMovie() && !isBlinkingPast() && !(isShowPast() && !mIsEnableShutterButtonByShutter);
        visible &= !(mCamSetting.getRecMode().equals(RecMode.INTELLIGENT) || mCamSetting.getRecMode().equals(RecMode.INTERVAL) || mCamSetting.getRecMode().equals(RecMode.INTERVAL_AUTO));

        visible &= !((isGzCamera() && (mCamMode != CamMode.STILL || getRecMode() == RecMode.TIME_LAPSE)));

        mUIController.update(UIType.POSSIBLE_SHOTS, visible, true, mPossibleShots);


    }

    /**
     * 残録画可能時間の制御
     */
    private void updateUIStateForPossibleRecTime() {
        boolean visible = hasCameraRemainingCommand() && !isInRecMovie() && !isBlinkingPast();

        // GZ cameras show it only in movie mode or TIME_LAPSE. Example: GZ in still mode with
        // PREMIUM_AE hides it.
        visible &= !(isGzCamera() && (mCamMode != CamMode.MOVIE && getRecMode() != RecMode.TIME_LAPSE));
        mUIController.update(UIType.POSSIBLE_REC_TIME, visible, true, mPossibleRecTime);


    }

    /**
     * ライン・ガイドの制御
     */
    private void updateUIStateForLineGuide() {
        // Guides use the same lefty/mirror packing as the motion-shutter icon.
        boolean visible = isGolfCamera();
        int value = (mGolfParam.getLefty().intValue() << 16) | mGolfParam.getMirror().intValue();
        mUIController.update(UIType.LINE_GUIDE, visible, true, String.valueOf(value), mCamSetting.getRecMode().jsonValue());
    }

    /**
     * 人型ガイドの制御
     */
    private void updateUIStateForHumanFormGuide() {
        boolean visible = isGolfCamera() && mGolfParam.getGuide() == Guide.ON;
        int value = (mGolfParam.getLefty().intValue() << 16) | mGolfParam.getMirror().intValue();
        mUIController.update(UIType.HUMAN_FORM_GUIDE, visible, true, String.valueOf(value), mCamSetting.getRecMode().jsonValue());
    }

    /**
     * グリッドの制御
     */
    private void updateUIStateForGrid() {
        boolean visible = (mGrid == Grid.ON);
        mUIController.update(UIType.GRID, visible, false, 0);


    }

    /**
     * スルー制御
     */
    private void updateUIStateForThrough() {
        int bgColor = Color.BLACK;
        boolean visible = true;
        // Kx1502 hides the live image behind a light background while the camera processes images.
        if (isKx1502Camera() && mCamStatus.getWaitMsg().equals(CamStatus.WaitMsg.PROCESSING_IMAGE_IN_CAMERA)) {
            // カメラ内で画像処理中はスルーを隠す
            bgColor = Color.rgb(232, 232, 239); // lightWhite
            visible = false;
        } else {
            visible = true;
            bgColor = Color.BLACK;
        }
        mUIController.update(UIType.THROUGH, visible, false, bgColor);


    }

    /**
     * スルーマスク
     */
    private void updateUIStateForThroughMask() {
        boolean visible ;
        if (isKx1504Camera()) {
            visible = isMovieSelected() && mMovieQuality == MovieQuality.HS240;

        } else {
            // Example: GZ, movie, PREMIUM_AUTO_PRO, not recording and FHD shows the mask. The same
            // state while recording falls to the TIME_LAPSE test and hides it.
            visible = isGzCamera() && ((isMovieSelected() && getRecMode() == RecMode.PREMIUM_AUTO_PRO && !mIsInRecMovie
                    ? mMovieQuality == MovieQuality.FHD || mMovieQuality == MovieQuality.STD
                    : getRecMode() == RecMode.TIME_LAPSE));
        }
        mUIController.update(UIType.THROUGH_MASK, visible, false, 0);


    }

    /**
     * 設定ボタンの制御
     */
    private void updateUIStateForSetting() {
        boolean visible = true;
        // The setting button is always visible and disabled while busy.
        boolean enable = isNotWaitMsg() && isNotCountdown() && !isInRecMovie() && !isBlinkingPast() && !mIsMovieTrimFailed;
        mUIController.updateVisibilityAndEnabled(UIType.SETTING, visible, enable);
    }

    /**
     * 全画面ボタン
     */
    private void updateUIStateForFullScreen() {
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && !isBlinkingPast() && mIsEnableModeSwitchByShutter && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;
        mUIController.updateVisibilityAndEnabled(UIType.FULL_SCREEN, true, enable);
    }

    /**
     * Look inボタン
     */
    private void updateUIStateForLookin() {
        boolean visible = true;
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && !isBlinkingPast() && mIsEnableModeSwitchByShutter && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;
        mUIController.updateVisibilityAndEnabled(UIType.LOOKIN, visible, enable);
    }

    /**
     * モード切替えボタンの制御
     */
    private void updateUIStateForModeChange() {
        boolean visible = true;
        // Unlike the other buttons, recording does not block mode change; only processing wait
        // messages, countdown, shutter processing, pending mode reply and trim failure do.
        boolean enable = isNotCountdown() && mCamStatus.getWaitMsg() != CamStatus.WaitMsg.PROCESSING_IMAGE_IN_CAMERA && mCamStatus.getWaitMsg() != CamStatus.WaitMsg.PROCESSING_IMAGES && mIsEnableModeSwitchByShutter && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;

        mUIController.updateVisibilityAndEnabled(UIType.MODE_CHANGE, visible, enable);


    }

    private void updateUIStateForAnalyzeOrAlbum() {
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && !isBlinkingPast() && mIsEnableModeSwitchByShutter && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;
        mUIController.updateVisibilityAndEnabled(UIType.ANALYZER_OR_ALBUM, true, enable);


    }

    /**
     * 傾き補正ボタンの制御
     */
    private void updateUIStateForCalibration() {
        // Calibration, one-shot and real-time share the idle rule used for recording mode, without
        // the trim check.
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && !isBlinkingPast();
        int value = 0;
        mUIController.update(UIType.CALIBRATION, true, enable, value);


    }

    /**
     * 1回切りボタンの制御
     */
    private void updateUIStateForOneshot() {
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && !isBlinkingPast();
        int value = 0;
        mUIController.update(UIType.ONE_SHOT, true, enable, value);


    }

    /**
     * リアルタイムボタンの制御
     */

    private void updateUIStateForRealtime() {
        boolean visible = true;
        boolean enable = isNotCountdown() && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet && mIsEnableRecentButtonByImageGet && !isBlinkingPast();
        mUIController.update(UIType.REAL_TIME, visible, enable, 0);


    }

    private void updateUIStateForLongLegs() {
        // Shows the long-legs value as an index, always visible and enabled.
        int index = mLongLegs.intValue();
        mUIController.update(UIType.LONG_LEGS, true, true, index);


    }

    private void updateUIStateForSlow() {
        // Visible in movie mode with DRAMATIC_SLOW. Enabled only while recording and after the
        // camera reported that slow is available.
        boolean visible = mCamMode == CamMode.MOVIE && getRecMode() == RecMode.DRAMATIC_SLOW;
        boolean enable = visible && mIsInRecMovie && mIsEnableSlow;
        mUIController.update(UIType.SLOW, visible, enable, mDramaticSlowTiming.intValue());


    }

    private void updateUIStateForDispInfo() {

        // Sends 1 or 0; only the change between calls matters.
        mUIController.update(UIType.DISP_INFO, true, false, mDispInfoValue ? 1 : 0);
    }

    private void disableUiItems() {
        mUIController.disableAllItems();
    }

    // ===========================================================
    //
    // ===========================================================

    /**
     * カメラ設定を受信した
     *
     * @param inCamSetting
     */
    private boolean didGetCamSetting(CamSetting inCamSetting) {
        // Saves the recording mode to preferences. DRAMATIC_SLOW forces movie and resends it if
        // that changed the mode. GZ in PREMIUM_AUTO_PRO restores the saved still/movie choice and
        // always resends it. The mode checks read mCamSetting, and the corrections act on the
        // setting received.
        Log.i(TAG, "didGetCamSetting: " + inCamSetting);
        CamPreferences.REC_MODE.set(getRecMode());
        // ドラマティックスローはムービー固定
        if (getRecMode() == RecMode.DRAMATIC_SLOW) {
            CamMode previousCamMode = mCamMode;
            CamPreferences.CAM_MODE.set(mCamMode = CamMode.MOVIE);
            boolean isChanged2 = mCamMode != previousCamMode;
            if (isChanged2) {
                offer(Command.SET_CAM_MODE);
            }
        }
        if (isGzCamera() && getRecMode() == RecMode.PREMIUM_AUTO_PRO) {
            mCamMode = CamPreferences.CAM_MODE.get();
            offer(Command.SET_CAM_MODE);
        }
        // The still/movie and interval values are rechecked only when correctCamSetting changed
        // something. The return value reports whether it did.
        if (correctCamSetting(inCamSetting)) {
            Log.i(TAG, "correctCamSetting: " + inCamSetting);

            boolean isChanged = false;

            isChanged = correctCamMode(mCamSetting.getRecMode());
            if (mCameraManager.isWideCamera()) {
                // || short-circuits, so correctCamMode(WideMode) does not run when the
                // recording-mode check already changed the mode.
                isChanged = isChanged || correctCamMode(mCamSetting.getWideMode());
            }
            if (isChanged) {
                offer(Command.SET_CAM_MODE);
            }
            boolean isChangedIntervalParam = correctIntervalParams(mIntervalParam);
            if (isChangedIntervalParam) {
                offer(Command.SET_INTERVAL_PARAM);
            }

            // 変更があれば更新
            if (isChanged || isChangedIntervalParam) {
                offer(Command.UPDATE_UI);
            }
            updateUIState();

            return true;
        }

        return false;
    }



    // ------------------------------------------------------------
    // データ受信後処理
    // ------------------------------------------------------------

    private boolean correctCamMode(RecMode inRecMode) {
        // Interval and multi modes force still, and golf BS modes force movie. Returns true only
        // when mCamMode changed.
        if (inRecMode.isInterval() && mCamMode == CamMode.MOVIE) {
            mCamMode = CamMode.STILL;
            return true;
        }
        if (inRecMode.isGolfBs() && mCamMode == CamMode.STILL) {
            mCamMode = CamMode.MOVIE;
            return true;
        }
        if (inRecMode.isMulti() && mCamMode == CamMode.MOVIE) {
            mCamMode = CamMode.STILL;
            return true;
        }
        return false;
    }

    private boolean correctCamMode(WideMode wideMode) {
        // KX1501 ではトリミング以外のワイドモードの場合、CamMode を STILL にする
        if (isKx1501Camera() && !wideMode.equals(WideMode.TRIM)) {
            mCamMode = CamMode.STILL;
            return true;
        }
        return false;
    }

    /**
     * カメラ設定の妥当性をチェックし、おかしな場合は修正
     */
    private boolean correctCamSetting(CamSetting inCamSetting) {
        // Uses the current still/movie choice and PAST visibility.
        return correctCamSetting(inCamSetting, isMovieSelected(), isShowPast());
    }

    /**
     * カメラ設定の妥当性をチェックし、おかしな場合は修正
     *
     * @param inCamSetting
     * @return 修正された場合は true
     */
    private boolean correctCamSetting(CamSetting inCamSetting, boolean inIsMovie, boolean inIsPast) {
        // 現在値
        SelfTimer curSelfTimer = inCamSetting.getSelfTimer();
        // All six current values are captured first, so the final comparison can report any
        // change.
        Flash curFlash = inCamSetting.getFlash();
        int curStillDelay = inCamSetting.getModes(true).getDelayMode();
        int curMovieDelay = inCamSetting.getModes(false).getDelayMode();
        int curStillFlash = inCamSetting.getModes(true).getFlashMode();
        int curMovieFlash = inCamSetting.getModes(false).getFlashMode();

        // 修正後の選択可能モード
        int newDelayMode = 3;
        // Every case must assign newFlashMode before it is used. newDelayMode keeps 3 in the cases
        // that set only the flash: MAKEUP_HDR/VIVID, DRAMATIC_SLOW and the GZ and TR early breaks.
        int newFlashMode;

        // ---------------------------------------------
        // セルフタイマー・フラッシュを、記録モード別に最適化
        // ---------------------------------------------

        switch (inCamSetting.getRecMode()) {
            // Example: non-GZ PREMIUM_AE_MULTI with PAST shown sets the timer and flash OFF with
            // delay mode 1 and flash mode 1. Without PAST, only a triple timer is turned off and
            // the delay mode is 23.
            case PREMIUM_AE_MULTI: {
                if (isGzCamera()) {
                    newFlashMode = 0;
                    break;
                }
                int multiDelayMode = 23;
                if (inIsPast) {
                    inCamSetting.setSelfTimer(SelfTimer.OFF);
                    multiDelayMode = 1;
                } else if (inCamSetting.getSelfTimer() == SelfTimer.ON_TRIPLE) {
                    inCamSetting.setSelfTimer(SelfTimer.OFF);
                }
                inCamSetting.setFlash(Flash.OFF);
                newDelayMode = multiDelayMode;
                newFlashMode = 1;
                break;
            }
            case PAST_CONT:
            case TIME_LAPSE:
                newFlashMode = 0;
                newDelayMode = 1;
                break;
            case PREMIUM_AUTO_PRO:
            case PREMIUM_AE:
                if (isGzCamera()) {
                    newFlashMode = 0;
                    break;
                }
                // TR-series cameras in PREMIUM_AE or PREMIUM_AUTO_PRO set only the flash mode. A
                // movie selection there forces the timer and flash off.
                if (mCameraManager.isCameraSeriesTR()) {
                    newFlashMode = 7;
                    break;
                }
                if (inIsMovie) {
                    if (inCamSetting.getSelfTimer() == SelfTimer.ON_TRIPLE) {
                        inCamSetting.setSelfTimer(SelfTimer.OFF);
                    }
                    inCamSetting.setFlash(Flash.OFF);
                    newFlashMode = 1;
                    newDelayMode = 23;
                    break;
                }
                newFlashMode = 15;
                newDelayMode = 31;
                break;
            case INTERVAL:
            case INTELLIGENT:
            case INTERVAL_AUTO:
                // 全て強制OFF
                inCamSetting.setSelfTimer(SelfTimer.OFF);
                inCamSetting.setFlash(Flash.OFF);
                newFlashMode = 1;
                newDelayMode = 1;
                break;
            case MAKEUP_HDR:
            case MAKEUP_VIVID:
                inCamSetting.setFlash(Flash.OFF);
                newFlashMode = 1;
                break;
            case GOLF_IB:
            case GOLF_IF:
            case GOLF_IF2:
            case GOLF_OB:
            case GOLF_OF:
            case GOLF_OF2:
                newFlashMode = 0;
                newDelayMode = 31;
                break;
            case DRAMATIC_SLOW:
                newFlashMode = 0;
                break;
            // Unknown modes are logged and then handled like BEAUTY.
            default:
                Log.e(TAG, "Unknown recMode: " + inCamSetting.getRecMode());
                // fall through
            case BEAUTY:
                newFlashMode = 0;
                newDelayMode = 0;
                break;
        }

        // 2秒セルフタイマーはサポート外
        if (mCameraManager.isCameraSeriesTR() && inCamSetting.getSelfTimer() == SelfTimer.ON_2SEC) {
            inCamSetting.setSelfTimer(SelfTimer.OFF);
        }
        // The same delay and flash modes go to both the still and the movie Modes.
        inCamSetting.getModes(true).setDelayMode(newDelayMode);
        inCamSetting.getModes(false).setDelayMode(newDelayMode);
        inCamSetting.getModes(true).setFlashMode(newFlashMode);
        inCamSetting.getModes(false).setFlashMode(newFlashMode);

        // ---------------------------------------------
        // 修正後の値をカメラに反映
        // ---------------------------------------------
        if (inCamSetting.getSelfTimer() != curSelfTimer) {
            offer(Command.TIMER);
        }
        if (inCamSetting.getFlash() != curFlash) {
            offer(Command.FLASH);
        }

        // ---------------------------------------------
        // 修正されたかどうか
        // ---------------------------------------------

        return !(inCamSetting.getSelfTimer() == curSelfTimer && inCamSetting.getFlash() == curFlash && inCamSetting.getModes(true).getDelayMode() == curStillDelay && inCamSetting.getModes(false).getDelayMode() == curMovieDelay && inCamSetting.getModes(true).getFlashMode() == curStillFlash && inCamSetting.getModes(false).getFlashMode() == curMovieFlash);
    }

    /**
     * Rebuilds the recent-button and shutter state from a status reply. It decides whether the
     * capture cycle is over, starts a GZ thumbnail download or an automatic copy on the poll where
     * the button becomes enabled, and records this poll's wait message for the next one.
     */
    private void didGetCamStatus(CamStatus inCamStatus) {
        Log.i(TAG, "didGetCamStatus: " + inCamStatus);

        // ステータスから確認した最新画像ボタンの有効状態
        boolean isEnableRecentButton = false;
        if (isGzCamera()) {
            isEnableRecentButton = inCamStatus.isEnableLatestThumb();
        } else {
            isEnableRecentButton = inCamStatus.isEnableLatest();
        }

        // WaitMsgかcontDoneでシャッター有効化の判定
        boolean isStartNonMovingCamera;
        boolean isWaiting;
        // TR-series cameras finish when a latest image is reported and never count as waiting.
        // Other models wait on a wait message or contDone. GZ cameras finish on a latest thumbnail
        // with no wait message, and other models finish on a latest image; contDone also finishes
        // on both.
        if (mCameraManager.isCameraSeriesTR()) {
            isStartNonMovingCamera = isEnableRecentButton;
            isWaiting = false;
        } else {
            boolean isWaitMsg = inCamStatus.getWaitMsg() != CamStatus.WaitMsg.NONE;
            boolean isContDone = inCamStatus.isContDone();
            isWaiting = isWaitMsg || isContDone;
            if (isGzCamera()) {
                isStartNonMovingCamera = (isEnableRecentButton && !isWaitMsg) || isContDone;
            } else {
                isStartNonMovingCamera = isEnableRecentButton || isContDone;
            }
        }
        // && binds tighter than ||, so this reads: not waiting AND (motion shutter with manual
        // copy OR a latest image).
        boolean isEnableByStatus = !isWaiting && (isValidMotionShutter() && mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.MANUAL) || isEnableRecentButton);
        // Golf movie mode also needs no local wait message and a finished capture. GZ uses the
        // status value as it is, Kx1544 uses the combined value, and other models need the last
        // capture to be a still.
        if (mCameraManager.isGolfCamera()) {
            if (isMovieSelected()) {
                isEnableRecentButton = isEnableByStatus && isNotWaitMsg() && mIsFinishedStillOrMovie;
            } else {
                isEnableRecentButton = isEnableByStatus;
            }
        } else if (isGzCamera()) {
            // ステータスの値をそのまま使う
        } else if (mCameraManager.isKx1544()) {
            isEnableRecentButton = isEnableByStatus;
        } else {
            isEnableRecentButton = isEnableRecentButton && mLastShutter == LastShutter.STILL;
        }
        // Both the shutter and latest-image conditions of the recent button take the same
        // status-derived value.
        mIsEnableRecentButtonByShutter = isEnableRecentButton;
        mIsEnableRecentButtonByLatestImage=isEnableRecentButton;

        // Capture finished: polling stops and the shutter works again. In still mode the mode
        // switch reopens and the multi flag is cleared.
        if (isStartNonMovingCamera) {
            stopCamStatusTimer();

            // シャッターを有効にする
            mIsEnableShutterButtonByShutter = true;

            if (!isMovieSelected()) {
                mIsEnableModeSwitchByShutter = true;
                mShutterFlag = false;
            }
        }

        // 最新画像が有効になった時、またはドラマティックスローの処理完了時にサムネイルを取得する
        if (isGzCamera() && (isEnableRecentButton() && !mPrevIsEnableRecentButton && isTouchedShutter
                || getRecMode() == RecMode.DRAMATIC_SLOW && mPrevWaitMsg != CamStatus.WaitMsg.NONE && inCamStatus.getWaitMsg() == CamStatus.WaitMsg.NONE)) {
            // The condition calls isEnableRecentButton(), which combines every recent-button flag,
            // not the local variable of the same name. The dramatic-slow part fires on the poll
            // where the wait message changes from something to NONE.
            getLatestThumbnail();
        }

        // Refreshed before the auto-copy check, so the shutter state recorded by
        // updateUIStateForShutter is current.
        updateUIState();

        if ((isAutoCopyAfterShutter() || isAutoWithPreviewOfAutoCopyAfterShooting()) && !getRecMode().isInterval()) {
            boolean recentButtonEnabled = isEnableRecentButton();

            // Rising edge only: a copy starts on the first poll that enables the button after a
            // shutter press, and it is posted to run after this callback.
            if (recentButtonEnabled && !mPrevIsEnableRecentButton && isTouchedShutter) {
                // 自動コピー：最新画像が有効になったら取得する
                HandlerUtil.postOnMainLooper(new Runnable() {
                    public void run() {
                        actionRecent();
                    }
                });
            }
            mPrevIsEnableRecentButton = recentButtonEnabled;

            // On GZ cameras the previous value is reset every time, so each poll with the button
            // enabled counts as a new edge.
            if (isGzCamera()) {
                mPrevIsEnableRecentButton = false;
            }
            updateUIStateForRecentButton();
        }

        confirmRemainingAmount();

        // Saved last so the next poll can detect a wait message clearing.
        mPrevWaitMsg = inCamStatus.getWaitMsg();
    }

    private void didGetContParam(ContParam inContParam) {
        Log.i(TAG, "didGetContParam: " + inContParam);

        // Preferences are written from mContParam before the correction below.
        mContParam.writeToPreferences(SharedPreferencesUtil.instance());
        // Corrected values are pushed back to the camera through the queue.
        if (correctContParam(inContParam)) {
            offer(Command.SET_CONT_PARAM);
        }
    }

    /**
     * Raises max shots below 20 to 20, turns a 3-shot pre-record into 5, and caps 20 or more at
     * 15. Example: max 10 with pre-record 3 becomes max 20 with pre-record 5, and the result is
     * true.
     */
    private boolean correctContParam(ContParam inContParam) {
        boolean changed = false;

        if (inContParam.getMaxCsShots().intValue() < ContParam.MaxCsShots.SHOTS_20.intValue()) {

            inContParam.setMaxCsShots(ContParam.MaxCsShots.SHOTS_20);
            changed = true;
        }

        if (inContParam.getPreRecordCsShots() == ContParam.PreRecordCsShots.SHOTS_3) {
            inContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.SHOTS_5);
            changed = true;
        } else if (inContParam.getPreRecordCsShots().intValue() >= ContParam.PreRecordCsShots.SHOTS_20.intValue()) {
            inContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.SHOTS_15);
            changed = true;
        }

        // FR-series cameras are fixed at 30 fps and 30 max shots, but only an fps change counts as
        // a change. The FR pre-record preference is cleared here first.
        if (mCameraManager.isCameraSeriesFR()) {
            ContParam.HighSpeedCsFps tmpHighSpeedCsFps = inContParam.getHighSpeedCsFps();
            inContParam.setHighSpeedCsFps(ContParam.HighSpeedCsFps.FPS_30);
            inContParam.setMaxCsShots(ContParam.MaxCsShots.SHOTS_30);
            if (inContParam.getHighSpeedCsFps() != tmpHighSpeedCsFps) {
                changed = true;
            }
            CamPreferences.PRE_RECORD_CS_SHOTS_FR.set(false);
        }

        // Golf cameras allow only 0 or 15 pre-recorded shots, and any other value becomes 0. A
        // pre-record change returns true straight away.
        if (mCameraManager.isGolfCamera()) {
            ContParam.PreRecordCsShots tempValue = inContParam.getPreRecordCsShots();
            if (inContParam.getPreRecordCsShots() != ContParam.PreRecordCsShots.SHOTS_0 && inContParam.getPreRecordCsShots() != ContParam.PreRecordCsShots.SHOTS_15) {
                inContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.SHOTS_0);
            }
            if (inContParam.getPreRecordCsShots() != tempValue) {
                return true;
            }
        } else if (mCameraManager.isCameraSeriesFR()) {
            // FR branch: with the preference off, a non-zero count turns it on. With it on, the
            // pre-record count follows max shots: 20 gives 10 and 30 gives 15.
            ContParam.PreRecordCsShots tempValue = inContParam.getPreRecordCsShots();
            if (!CamPreferences.PRE_RECORD_CS_SHOTS_FR.get()) {
                if (tempValue == ContParam.PreRecordCsShots.SHOTS_0) {
                    inContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.SHOTS_0);
                } else {
                    CamPreferences.PRE_RECORD_CS_SHOTS_FR.set(true);
                }
            } else {
                if (inContParam.getMaxCsShots() == ContParam.MaxCsShots.SHOTS_20) {
                    inContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.SHOTS_10);
                } else if (inContParam.getMaxCsShots() == ContParam.MaxCsShots.SHOTS_30) {
                    inContParam.setPreRecordCsShots(ContParam.PreRecordCsShots.SHOTS_15);
                }
            }
            if (inContParam.getPreRecordCsShots() != tempValue) {
                return true;
            }
        }


        return changed;
    }

    /**
     * Queues the corrected values to be sent through the queue.
     */
    private boolean didGetIntervalParam(IntervalParam inIntervalParam) {
        Log.i(TAG, "didGetIntervalParam: " + inIntervalParam);
        if (correctIntervalParams(inIntervalParam)) {
            offer(Command.SET_INTERVAL_PARAM);
            return true;
        }
        return false;
    }

    private boolean correctIntervalParams(IntervalParam inIntervalParam) {
        // Corrects against the recording mode currently held in mCamSetting.
        return correctIntervalParams(inIntervalParam, mCamSetting.getRecMode());
    }

    /**
     * INTELLIGENT turns a 5 s interval into 15 s, and INTERVAL or INTELLIGENT turn any auto
     * interval into 15 s. INTERVAL_AUTO needs an auto interval, defaulting to 30 min, and cannot
     * use STILL_AND_MOVIE, which becomes STILL. Example: INTERVAL_AUTO with 15 s and
     * STILL_AND_MOVIE gives 30 min and STILL, returning true.
     */
    private boolean correctIntervalParams(IntervalParam inIntervalParam, RecMode inRecMode) {
        boolean changed = false;

        if (inRecMode == RecMode.INTERVAL || inRecMode == RecMode.INTELLIGENT) {
            if (inRecMode == RecMode.INTELLIGENT && inIntervalParam.getInterval() == IntervalParam.Interval.I_5SEC) {
                inIntervalParam.setInterval(IntervalParam.Interval.I_15SEC);
                changed = true;
            }
            // オートインターバルの値が選択されている場合は15秒へ
            if (inIntervalParam.getInterval().isIntervalAuto()) {
                inIntervalParam.setInterval(IntervalParam.Interval.I_15SEC);
                changed = true;
            }
        } else if (inRecMode == RecMode.INTERVAL_AUTO) {
            if (!inIntervalParam.getInterval().isIntervalAuto()) {
                inIntervalParam.setInterval(IntervalParam.Interval.I_30MIN);
                changed = true;
            }
        }

        if (inRecMode == RecMode.INTERVAL_AUTO && inIntervalParam.getPattern() == IntervalParam.Pattern.STILL_AND_MOVIE) {
            inIntervalParam.setPattern(IntervalParam.Pattern.STILL);
            changed = true;
        }
        return changed;
    }

    /**
     * Always reports a correction, so didGetGolfParam always sends the golf parameters back.
     */
    private boolean correctGolfParams(GolfParam param) {
        return true;
    }

    /**
     * Sends mGolfParam at once through requestSetGolfParam instead of queueing SET_GOLF_PARAM.
     */
    private boolean didGetGolfParam(GolfParam inGolfParam) {
        Log.i(TAG, "didGetGolfParam: " + inGolfParam);
        if (correctGolfParams(inGolfParam)) {
            requestSetGolfParam(mGolfParam);
            return true;
        }
        return false;
    }

    /**
     * For PAST, the timer is saved and turned off while PAST runs, and restored when it ends
     * unless nothing was saved. For a switch to movie, the still timer is saved and turned off if
     * movie does not allow it. A switch back to still saves the movie timer and puts nothing back.
     * Only mCamSetting changes.
     */
    private void correctSelfTimer(CorrectMode correctMode) {
        SelfTimer curTimer = mCamSetting.getSelfTimer();
        SelfTimer newTimer = curTimer;

        if (correctMode == CorrectMode.ByPast) {
            if (isBlinkingPast()) {
                mSavedSelfTimerForStill = curTimer;
                newTimer = SelfTimer.OFF;
            } else {
                if (mSavedSelfTimerForStill != SelfTimer.NONE) {
                    newTimer = mSavedSelfTimerForStill;
                }
            }
        } else if (correctMode == CorrectMode.ByCamMode) {
            if (isMovieSelected()) {
                mSavedSelfTimerForStill = curTimer;
                CamSetting.Modes modes = mCamSetting.getModes(isMovieSelected());
                if (!modes.isEnableWithDelay(curTimer)) {
                    newTimer = SelfTimer.OFF;
                }
            } else {
                mSavedSelfTimerForMovie = curTimer;
            }
        }

        if (newTimer != curTimer) {
            Log.i(TAG, "correctViewValue() delay: " + curTimer + " => " + newTimer);
            mCamSetting.setSelfTimer(newTimer);
        }
    }

    /**
     * Same scheme as the timer, but restoring in both directions. Example: still flash ON, first
     * switch to movie where ON is not allowed gives OFF, and switching back to still restores ON.
     */
    private void correctFlash(CorrectMode correctMode) {
        Flash curFlash = mCamSetting.getFlash();
        Flash newFlash = curFlash;

        if (correctMode == CorrectMode.ByPast) {
            if (isBlinkingPast()) {
                mSavedFlashForStill = curFlash;
                newFlash = Flash.OFF;
            } else {
                if (mSavedFlashForStill != Flash.NONE) {
                    newFlash = mSavedFlashForStill;
                }
            }
        } else if (correctMode == CorrectMode.ByCamMode) {
            if (isMovieSelected()) {
                mSavedFlashForStill = curFlash;
                if (mSavedFlashForMovie != Flash.NONE) {
                    newFlash = mSavedFlashForMovie;
                } else {
                    CamSetting.Modes modes = mCamSetting.getModes(isMovieSelected());
                    if (!modes.isEnableWithFlash(curFlash)) {
                        newFlash = Flash.OFF;
                    }
                }
            } else {
                mSavedFlashForMovie = curFlash;
                if (mSavedFlashForStill != Flash.NONE) {
                    newFlash = mSavedFlashForStill;
                }
            }
        }

        if (newFlash != curFlash) {
            Log.i(TAG, "correctViewValue() flash: " + curFlash + " => " + newFlash);
            mCamSetting.setFlash(newFlash);
        }
    }

    /**
     * 記録モードに対して動画画質が妥当か
     * @param inMovieQuality
     * @param inRecMode
     * @return
     */
    private boolean correctMovieQuality(MovieQuality inMovieQuality, RecMode inRecMode) {
        // Checks whether a movie quality fits the recording mode, without changing anything. Golf
        // BS modes accept STD or FHD, and other modes accept HS120 or HS240.
        if (inRecMode.isGolfBs()) {
            return (inMovieQuality == MovieQuality.STD) || (inMovieQuality == MovieQuality.FHD);
        } else {
            return (inMovieQuality == MovieQuality.HS120) || (inMovieQuality == MovieQuality.HS240);
        }
    }

    // ------------------------------------------------------------
    // ISetMode
    // ------------------------------------------------------------

    private void didReceiveResponseFromCamMode() {
        // Ends the block set by actionCamMode once the camera has answered.
        mIsEnableModeSwitchByWaitingResponse = true;
        updateUIState();
    }

    /**
     * Polls every 100 ms on a background thread, first until the camera is connected and then
     * until it reports LIVE mode, stopping early if cancelled.
     */
    private class WaitConnectedTask extends AsyncTask<RemoteCaptureManager, Integer, RemoteCaptureManager> {
        @Override
        protected RemoteCaptureManager doInBackground(RemoteCaptureManager... params) {
            try {
                while (!mCameraManager.isConnected() && !isCancelled()) {
                    ThreadUtil.sleep(100);
                }
                while (mCameraManager.getMode() != ConnectedCameraAppMode.LIVE && !isCancelled()) {
                    ThreadUtil.sleep(100);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught", e);
            }
            // params[0] is the manager passed by waitConnected, so onPostExecute resumes that
            // instance's queue.
            return params[0];
        }

        /**
         * Runs on the main thread, and not at all after cancellation, so a cancelled wait leaves
         * the queue paused.
         */
        @Override
        protected void onPostExecute(RemoteCaptureManager mgr) {
            // 接続とモードが確定したのでコマンド処理を再開
            mgr.promptToHandleNextRequest();
            mWaitConnectedTask = null;
        }
    }

    // ===========================================================
    // Broadcast Receiver
    // ===========================================================

    /** 電池情報ブロードキャストを受信するBroadcastReceiver */
    private class BatteryLevelReceiver extends BroadcastReceiverWithFilter {
        /**
         * Reads the level from the BATTERY_INFO broadcast's serializable extra and handles it like
         * a polled battery value.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BATTERY_INFO": {
                    BatteryLevel level = (BatteryLevel) intent.getSerializableExtra("BATTERY_LEVEL");
                    didNotifyBatteryLevel(level);
                    break;
                }
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("BATTERY_INFO");
        }
    }

    /**
     * The UI is refreshed only on a change. Example: LEVEL2 reported twice refreshes once, and a
     * first LEVEL0 matches the initial value, so it triggers no refresh.
     */
    private void didNotifyBatteryLevel(BatteryLevel level) {
        mBatteryLevel = level;
        Log.v(TAG, "Rcv BatteryLevel: " + mBatteryLevel);
        if (mLastTimeBatteryLevel != mBatteryLevel) {
            mLastTimeBatteryLevel = mBatteryLevel;
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /** 電池情報ブロードキャストを受信するための BroadcastReceiver のインスタンス */
    private BatteryLevelReceiver mBatteryLevelReceiver = new BatteryLevelReceiver();

    // ===========================================================
    // Network APIs sequences
    // ===========================================================

    private void waitConnected() {
        // The queue stays paused until WaitConnectedTask finishes.
        mWaitConnectedTask = new WaitConnectedTask();
        mWaitConnectedTask.execute(this);
    }

    /**
     * Records a capture started outside actionShutter as a movie, so thumbnails and the recent
     * button follow it.
     */
    public void actionMT() {
        isTouchedShutter = true;
        mLastShutter = LastShutter.MOVIE;
    }

    public void setAutoCopyAfterShootingAuto() {
        mAutoCopyAfterShooting = AutoCopyAfterShooting.AUTO;
    }

    /**
     * Reports the flag set by a shutter press in a multi mode until the capture finishes.
     */
    public boolean getShutterFlag() {
        return mShutterFlag;
    }

    // ------------------------------------------------------------
    // Timers
    // ------------------------------------------------------------

    // カメラ通信タイマー実行
    private void startCamStatusTimer() {
        // Replaces any running poll. requestCamStatus runs on the Timer's thread after 1 s and
        // then every second until stopCamStatusTimer.
        stopCamStatusTimer();
        mCamStatusTimer = new Timer();
        mCamStatusTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        requestCamStatus();
                    }
                },
                CAM_STATUS_TIMER_DELAY_MILLISEC,
                CAM_STATUS_TIMER_PERIOD_MILLISEC);
    }

    // カメラ通信タイマー停止
    private void stopCamStatusTimer() {
        if (mCamStatusTimer != null) {
            mCamStatusTimer.cancel();
            mCamStatusTimer = null;
        }
    }

    // カウントダウンタイマー実行関数
    private void countdownTimerFires() {
        // Example with 3: the ticks at 0, 1 and 2 s show 3, 2 and 1 and decrement the value. The
        // tick at 3 s finds 0, marks the capture finished and stops the timer. Runs on the Timer's
        // thread.
        boolean didCountdownFinished = mCountdownValue == 0;

        if (didCountdownFinished) {
            // カウントダウン終了
            mIsFinishedStillOrMovie = true;

            stopCountdownTimer();

            // A recording keeps going: golf cameras may hide the live view for the recording
            // message and start polling. A still blocks the shutter until polling sees the capture
            // finished.
            if (isInRecMovie()) {
                if (isGolfCamera()) {
                    if (mMovieQuality.isNeedCapturingVideoMessage()) {
                        offer(Command.END_LIVE);
                        mIsVisibleForRecordingMovieMessage = true;
                    }
                    // カメラのステータスチェック開始
                    startCamStatusTimer();
                }
            } else {
                // Shutterボタンを無効にし、カメラのステータスチェック開始
                mIsEnableShutterButtonByShutter = false;
                mIsEnableModeSwitchByShutter = false;
                startCamStatusTimer();
            }
            updateUIState();

        } else {
            // カウントダウン中

            updateUIStateForCountdown();

            // カウントダウンしていない場合はカウントを進めない
            if (!isNotCountdown()) {
                mCountdownValue--;
            }
        }
    }

    // カウントダウンタイマー起動
    private void startCountdownTimer(int countdownSeconds) {
        // Any earlier countdown is stopped first, so only one counts at a time.
        stopCountdownTimer();

        mCountdownValue = countdownSeconds;

        mCountdownTimer = new Timer();
        mCountdownTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        countdownTimerFires();
                    }
                },
                COUNTDOWN_TIMER_DELAY_MILLISEC,
                COUNTDOWN_TIMER_PERIOD_MILLISEC);
    }

    /**
     * Public form of the countdown cancel in actionShutter, without its GZ exception.
     */
    public void cancelCountdown() {
        stopCountdownTimer();
        if (isMovieSelected()) {
            offer(Command.STOP_REC_MOVIE);
            if (isGolfCamera()) {
                if (isValidMotionShutter()) {
                    mIsMotionShutterNext = false;
                    mIsWaitMotion = false;
                }
                if (mIsVisibleForRecordingMovieMessage) {
                    offer(Command.START_LIVE);
                    mIsVisibleForRecordingMovieMessage = false;
                }
                offer(Command.UPDATE_UI);
            }
        } else {
            mShutterAction = ShutterAction.CANCEL; // カウントダウンの中止
            offer(Command.SHUTTER);
        }
        offer(Command.GET_CAM_STATUS);
        promptToHandleNextRequest();
    }

    // カウントダウンタイマー停止
    private void stopCountdownTimer() {

        // Resetting to COUNTDOWN_NONE before refreshing hides the countdown, since -100 fails both
        // visibility tests.
        mCountdownValue = COUNTDOWN_NONE;
        updateUIStateForCountdown();

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }

    // モーションシャッタータイマー起動
    private void startMotionShutterTimer(long durationMillis) {
        // Starts the blinking delay. The captured timer lets the posted Runnable ignore a run from
        // a timer that was cancelled or replaced meanwhile.
        stopMotionShutterTimer();

        mIsMotionShutterDelay = true;
        final Timer timer = new Timer();
        mMotionShutterTimer = timer;
        mMotionShutterTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        HandlerUtil.postOnMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                if (mMotionShutterTimer != timer) {
                                    return;
                                }
                                // Runs on the main thread after the delay: it starts polling,
                                // arms the motion wait and starts recording.
                                startCamStatusTimer();

                                mIsMotionShutterNext = true;
                                mIsWaitMotion = true;

                                offer(Command.START_REC_MOVIE);
                                offer(Command.UPDATE_UI);
                                promptToHandleNextRequest();

                                mIsMotionShutterDelay = false;
                                mMotionShutterTimer = null;
                            }
                        });
                    }
                },
                durationMillis);
    }

    // モーションシャッタータイマー停止
    private void stopMotionShutterTimer() {
        // Also stops status polling and clears every motion-shutter flag, so the icon returns to
        // its plain on state.
        stopCamStatusTimer();

        mIsMotionShutterNext = false;
        mIsWaitMotion = false;
        mIsMotionShutterDelay = false;

        if (mMotionShutterTimer != null) {
            mMotionShutterTimer.cancel();
            mMotionShutterTimer = null;
        }
    }

    // ------------------------------------------------------------
    // redundant calls
    // ------------------------------------------------------------

    /**
     * 残撮影可能枚数と記録可能時間をカメラへ確認する
     */
    private void confirmRemainingAmount() {
        // Still mode outside TIME_LAPSE asks for remaining shots, and movie mode or TIME_LAPSE
        // asks for remaining time. Models without the remaining query do nothing and do not prompt
        // the queue.
        if (hasCameraRemainingCommand()) {
            // タイムラプスと動画記録で送信コマンドが異なる
            Command cmd = (!isMovieSelected() && getRecMode() != RecMode.TIME_LAPSE) ? Command.GET_POSSIBLE_SHOTS : Command.GET_POSSIBLE_REC_TIME;
            offer(cmd);
            promptToHandleNextRequest();
        }
    }

    // 指定時間後にstatusを送信する
    private void delayedGetCamStatus(long milliseconds) {
        // Offers GET_CAM_STATUS once from a one-shot Timer thread after the given delay, then
        // prompts the queue.
        Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Log.w(TAG, "delayed GET_CAM_STATUS");
                        offer(Command.GET_CAM_STATUS);
                        promptToHandleNextRequest();
                    }
                },
                milliseconds);
    }

    // 録画停止処理中はシャッター不可
    private boolean mIsEnableShutterByStopRecMovie = true;
}
