/*
 * Controls one network camera. Outgoing requests go through a CameraServiceApi. The class tracks
 * connection, live-view, recording, heartbeat and battery-polling state, and decides which
 * features are available from the API version, series type and model nickname the camera reports.
 * The usual order is: getApiVersion stores the version, series, nickname and corporation code;
 * connect stores the camera mode and calls didConnect, which starts the heartbeat, the battery
 * poller when the model and mode allow, and a wake lock. disconnect, wifiOff and changeAppMode run
 * cleanupBreforeDisconnect before the request and cleanupAfterDisconnect in its callback. Calls
 * coming from the camera enter through onResponseFromCamera, which dispatches by path to private
 * handlers; these update the sub-managers and send local Command broadcasts.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.dradania.exilimcore.camera.imagepush.ImageDeleteManager;
import jp.co.dradania.exilimcore.camera.imagepush.ImageProtectManager;
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushManager;
import jp.co.dradania.exilimcore.camera.imagepush.ImageRotateManager;
import jp.co.dradania.exilimcore.camera.imagepush.ImageSetFavoriteManager;
import jp.co.dradania.exilimcore.camera.liveview.FrameDrawer;
import jp.co.dradania.exilimcore.camera.liveview.LiveViewManager;
import jp.co.dradania.exilimcore.camera.params.AnalyticsItem;
import jp.co.dradania.exilimcore.camera.params.AppMode;
import jp.co.dradania.exilimcore.camera.params.CameraApiVersion;
import jp.co.dradania.exilimcore.camera.params.CameraSeriesType;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimcore.camera.params.CorporationCode;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimcore.camera.params.PlayMovieEvent;
import jp.co.dradania.exilimcore.camera.params.Resp;
import jp.co.dradania.exilimcore.camera.params.SelfTimer;
import jp.co.dradania.exilimcore.camera_detctor.CameraDetctor;
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.ImageDownloadTask;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.powermanager.WakeLockManager;
import jp.co.dradania.exilimcore.util.DelayedTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;
import jp.co.dradania.exilimcore.util.ThreadUtil;

import org.json.JSONObject;

/**
 * モデルクラス：カメラを1台操作します。
 */
public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private static final Object sLock = new Object();

    /**
     * Action of the local broadcast sent for each notification handled from the camera. Every such
     * intent carries EXTRA_COMMAND (a Command) and EXTRA_ADDRESS (this camera's
     * CameraAddressInfo). It carries EXTRA_CAUSE or EXTRA_COUNT_DOWN only for the commands whose
     * handler has one.
     */
    public static final String ACTION_COMMAND_FROM_CAMERA = "COMMAND_FROM_CAMERA";
    public static final String EXTRA_COMMAND = "COMMAND";
    public static final String EXTRA_ADDRESS = "ADDRESS";
    public static final String EXTRA_CAUSE = "CAUSE";
    public static final String EXTRA_COUNT_DOWN = "COUNT_DOWN";

    /**
     * Broadcast after every assignment of the connection manager, including clearing it to null.
     * EXTRA_IS_CONNECTING holds isConnecting() as it stands after the assignment.
     */
    public static final String ACTION_CONNECTION_STATUS_CHANGED = "CONNECTION_STATUS_CHANGED";
    public static final String EXTRA_IS_CONNECTING = "IS_CONNECTING";

    /**
     * Values placed in EXTRA_COMMAND by the broadcast helpers, one per kind of notification
     * handled from the camera.
     */
    public enum Command {
        TERMINATE,
        START_SHUTTER,
        STOP_SHUTTER,
        STOP_REC_MOVIE,
        STOP_PUSH,
        START_PUSH,
        CLOSE_PUSH,
        ENABLE_SLOW,
        NOTIFY_PLAY_MOVIE_EVENT,
        COMP_SYNC,
        NOTIFY_SYNC_ACTION,
        FAIL_SYNC,
        NOTIFY_DELAY,
        SET_PARAM_ERROR,
        STOP_PARAM_RESET,
        STOP_SD_FORMAT,
        START_MT_SHUTTER,
    }

    /**
     * Handed to HeartBeatManager in the constructor as its period (3000 ms) and error count. When
     * that manager reports an error through its ErrorHandler, this manager runs terminate.
     */
    private static final long HEART_BEAT_PERIOD_MILLISECONDS = 3000L; // ミリ秒
    private static final int MAX_ERROR_COUNT = 10;

    /**
     * Handed to BatteryLevelManager as its delay (1000 ms) and period (30 × 1000 = 30000 ms).
     */
    private static final long BATTERY_LEVEL_DELAY_MILLISECONDS = 1000L; // ミリ秒
    private static final long BATTERY_LEVEL_PERIOD_MILLISECONDS = 30 * 1000L; // ミリ秒

    private ContextWrapper mContext;
    private CameraAddressInfo mCameraAddressInfo;
    /**
     * Single request object for this camera. cleanupAfterDisconnect calls cancelApi on it, and it
     * is never replaced after the constructor.
     */
    private CameraServiceApi mApi;
    private HeartBeatManager mHeartBeatManager;
    private BatteryLevelManager mBatteryLevelManager;
    private LiveViewManager mLiveViewManager;
    /**
     * Non-null exactly while a connection attempt object exists. isConnecting, isCancelled and
     * isReserveCancel all read only this field.
     */
    private CameraConnectionManager mConnectionManager;
    /**
     * Created lazily by startRemoteCapture and set back to null by stopRemoteCapture.
     */
    private RemoteCaptureManager mRemoteCaptureManager;
    /**
     * Created lazily by startLookIn and dropped by stopLookIn(true) or clearLookInManager.
     */
    private LookInManager mLookInManager;
    /**
     * Holds the current push, delete, protect, favorite or rotate operation. A non-null value
     * means isInImagePush() is true; only clearImagePushManager sets it back to null.
     */
    private ImagePushManager mImagePushManager;

    /**
     * Null until getApiVersion gets a good reply. Capability checks that test for null return
     * false before then.
     */
    private CameraApiVersion mApiVersion;
    private String mCamName;
    /**
     * Starts from the address info in the constructor and is overwritten by the "TYP" field in
     * getApiVersion.
     */
    private CameraSeriesType mSeriesName = CameraSeriesType.NONE;
    /**
     * Filled from the "MDL" field in getApiVersion. All nickname-based model checks return false
     * while it is null.
     */
    private String mNickName;
    /**
     * Overwritten by the integer "CO" field in getApiVersion when that field is present.
     */
    private int mCorporationCode = CorporationCode.NONE.intValue();
    private AppMode mAppMode = AppMode.NONE;
    /**
     * Set from the connect reply's "mode" or by didConnect(mode). Reset to NONE by
     * cleanupBreforeDisconnect.
     */
    private ConnectedCameraAppMode mMode = ConnectedCameraAppMode.NONE;
    /**
     * Assigned only when the connect reply has a "type" field, so an earlier value stays when a
     * later reply lacks it.
     */
    private ImagePushTransferType mTransferType;
    /**
     * Assigned only when a connect reply is not OK. A later successful connect does not clear it.
     */
    private String mPredecessor; // 接続失敗時に"name"として返る接続済み機器名

    /**
     * Set in didConnect and cleared first thing in cleanupBreforeDisconnect.
     */
    private boolean mIsConnected;
    /**
     * Set by terminate. Nothing in this class clears it.
     */
    private boolean mIsTerminated;
    /**
     * Shared by live view and movie playback, so only one of them can be marked started at a time.
     */
    private boolean mIsStartLive;
    private boolean mIsStartRecMovie;
    /**
     * These two flags make the start and stop helpers idempotent: a repeated call only logs.
     */
    private boolean mIsHeartBeat;
    private boolean mIsStartBatteryLevelManager;

    /**
     * Model and device joined by a space. connect sends this as the client's name.
     */
    public static String getDeviceName() {
        return Build.MODEL + " " + Build.DEVICE;
    }

    // ---------
    // Property
    // ---------

    public CameraAddressInfo getCameraAddressInfo() {
        return mCameraAddressInfo;
    }

    public ContextWrapper getContext() {
        return mContext;
    }

    public CameraServiceApi getApi() {
        return mApi;
    }

    public CameraApiVersion getApiVersion() {
        return mApiVersion;
    }

    public String getCamName() {
        // Until getCamName(handler) has stored a reply, this falls back to the name held in the
        // address info.
        return mCamName != null ? mCamName : getCameraAddressInfo().getCameraName();
    }

    public String getMacAddress() {
        return getCameraAddressInfo().getMacAddress();
    }

    public CameraSeriesType getSeriesName(){
        return this.mSeriesName;
    }

    public String getNickName(){
        return this.mNickName;
    }

    public int getCorporationCode() {
        return mCorporationCode;
    }

    public ConnectedCameraAppMode getMode() {
        return mMode;
    }
    private void setMode(ConnectedCameraAppMode mode) {
        mMode = mode;
    }

    public ImagePushTransferType getTransferType() {
        return mTransferType;
    }

    public AppMode getAppMode() {
        return mAppMode;
    }

    public String getPredecessor() {
        return mPredecessor;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isTerminated() {
        return mIsTerminated;
    }

    public boolean isStartLive() {
        return mIsStartLive;
    }

    public boolean isStartRecMovie() {
        return mIsStartRecMovie;
    }
    private void setIsStartRecMovie(boolean flag) {
        mIsStartRecMovie = flag;
    }

    public boolean isAppModeFree() {
        // True for both FREE and REQUEST app modes.
        return (getAppMode() == AppMode.FREE || getAppMode() == AppMode.REQUEST);
    }

    private void setCameraConnectionManager(CameraConnectionManager connectionManager) {
        // Broadcasting after the assignment lets receivers see the new state, for example false
        // right after the manager is cleared.
        mConnectionManager = connectionManager;
        broadcastIsConnecting(isConnecting());
    }

    public boolean isGolfCamera() {
        // Nickname checks compare against fixed model strings. Before getApiVersion has stored
        // "MDL" the nickname is null and they return false.
        if (getNickName() != null) {
            return getNickName().equals("SA10G");
        }else {
            return false;
        }
    }

    public boolean isBizCamera() {
        if (getNickName() != null) {
            return (getNickName().equals("FR100KT") || getNickName().equals("FR100SP"));
        }else {
            return false;
        }
    }

    public boolean isWideCamera() {
        if(getNickName() != null){
            return getNickName().startsWith("FR200");
        } else {
            return false;
        }
    }

    public boolean isGzCamera() {
        // Compares against the series type, which is known from the constructor even before
        // getApiVersion.
        if (getSeriesName() != null) {
            return getSeriesName() == CameraSeriesType.GZE;
        } else {
            return false;
        }
    }

    public boolean isKx1501Camera() {
        // The Kx predicates combine a nickname test with an API version test. Here and in
        // isKx1507Camera, isKx1541, isKx1541H, isKx1544 and isKx1500H the version must be equal.
        // isKx1502Camera, isKx1503Camera and isKx1504Camera accept that version or any later
        // constant, because enum compareTo follows declaration order.
        return isWideCamera() && (getApiVersion() == CameraApiVersion.VERSION_400);
    }

    public boolean isKx1503Camera() {
        // Unlike the equality checks, this calls compareTo on the version, so it needs
        // getApiVersion to have stored a version first.
        return isWideCamera() && (getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0);
    }

    public boolean isKx1502Camera() {
        if (getNickName() != null) {
            return getNickName().equals("FR100") &&
                    (getApiVersion().compareTo(CameraApiVersion.VERSION_700) >= 0);
        } else {
            return false;
        }
    }

    public boolean isKx1504Camera() {
        if (getNickName() != null) {
            return getNickName().equals("FR110H") &&
                    (getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0);
        } else {
            return false;
        }
    }

    public boolean isKx1507Camera() {
        if(getNickName() != null){
            return (getNickName().equals("FR100") || getNickName().equals("FR100L")) &&
                    (getApiVersion() == CameraApiVersion.VERSION_900);
        }else{
            return false;
        }
    }

    public boolean isKx1541() {
        return isGolfCamera() && (getApiVersion() == CameraApiVersion.VERSION_600);
    }

    public boolean isKx1541H() {
        return isGolfCamera() && (getApiVersion() == CameraApiVersion.VERSION_800);
    }

    public boolean isKx1544() {
        return isBizCamera() && (getApiVersion() == CameraApiVersion.VERSION_900);
    }

    public boolean isKx1500H() {
        return (getNickName()!=null)?getNickName().equals("FR100") && (getApiVersion() == CameraApiVersion.VERSION_901):false;
    }

    public boolean isKx1506() {
        if (getNickName() != null) {
            return getNickName().equals("GZE-1");
        }else {
            return false;
        }
    }

    public CameraSeriesType getSeriesType() {
        // Order decides overlaps. VERSION_100 is caught by TR first. An FC series reaches
        // isCameraSeriesFC before isCameraSeriesEXorZR, which would also accept it. EX and EP, or
        // an unmatched series on VERSION_110, end as ZR. For example, series EP with version 400
        // fails TR, FR and FC, passes EXorZR, and returns ZR.
        if (isCameraSeriesTR()) {
            return CameraSeriesType.TR;
        } else if (isCameraSeriesFR()) {
            return CameraSeriesType.FR;
        } else if (isCameraSeriesFC()) {
            return CameraSeriesType.FC;
        } else if (isCameraSeriesEXorZR()) {
            return CameraSeriesType.ZR;
        } else {
            return CameraSeriesType.NONE;
        }
    }

    public boolean isCameraSeriesTR() {
        // A missing version makes every series check false, even when the series name itself is
        // known.
        if (getApiVersion() == null) {
            return false;
        }

        // VERSION_100 alone is enough for TR; any other version also needs the series to be TR.
        if (getApiVersion() == CameraApiVersion.VERSION_100) {
            return true;
        }

        return getSeriesName() == null || getSeriesName() != CameraSeriesType.TR ? false : true;
    }
    public boolean isCameraSeriesEXorZR() {
        if (getApiVersion() == null) {
            return false;
        }

        // VERSION_100 is rejected before the series is looked at, so an EX series on that version
        // is not EX or ZR.
        if (getApiVersion() == CameraApiVersion.VERSION_100) {
            return false;
        }

        if (getSeriesName() != null) {
            if (getSeriesName() == CameraSeriesType.EX
                    || getSeriesName() == CameraSeriesType.ZR
                    || getSeriesName() == CameraSeriesType.EP
                    || getSeriesName() == CameraSeriesType.FC) {
                return true;
            } else if (getSeriesName() == CameraSeriesType.TR) {
                return false;
            }
        }

        // For a null series, or one outside the lists above, the version alone decides: only
        // VERSION_110 counts.
        return getApiVersion() == CameraApiVersion.VERSION_110 ? true : false;
    }
    public boolean isCameraSeriesFR() {
        if (getApiVersion() == null) {
            return false;
        }

        // FR and FC each need a known version and an exact series match.
        return getSeriesName() == null || getSeriesName() != CameraSeriesType.FR ? false : true;
    }

    public boolean isCameraSeriesFC() {
        if (getApiVersion() == null) {
            return false;
        }

        return getSeriesName() == null || getSeriesName() != CameraSeriesType.FC ? false : true;
    }

    public boolean hasDeleteAndProtectAtBrowser() {
        // The has* gates below compare the version by enum order, e.g. VERSION_400 or later; a
        // null version always gives false.
        CameraApiVersion version = getApiVersion();
        return version != null && (version.compareTo(CameraApiVersion.VERSION_400) >= 0);
    }

    public boolean hasCameraSetupMenu() {
        CameraApiVersion version = getApiVersion();
        return version != null && (version.compareTo(CameraApiVersion.VERSION_400) >= 0);
    }

    public boolean hasCamVersionCommand() {
        CameraApiVersion version = getApiVersion();
        return version != null && (version.compareTo(CameraApiVersion.VERSION_600) >= 0);
    }

    public boolean hasTimeZoneField() {
        CameraApiVersion version = getApiVersion();
        // A wide camera qualifies at any version, but the version must still be non-null.
        return version != null &&
                (version.compareTo(CameraApiVersion.VERSION_600) >= 0 || isWideCamera());
    }

    public boolean hasVolumeCommand() {
        CameraApiVersion version = getApiVersion();
        // Needs both the FR series and VERSION_700 or later.
        return version != null && isCameraSeriesFR() &&
                (version.compareTo(CameraApiVersion.VERSION_700) >= 0);
    }

    public boolean hasSleepCommand() {
        // The gates from here on depend only on the model predicates above, so they become
        // meaningful only after getApiVersion has stored the nickname and version.
        return isKx1544();
    }

    public boolean hasTransferSize() {
        return isKx1544();
    }

    public boolean hasLocationSetting() {
        return isKx1500H();
    }

    public boolean hasAutoCopyAfterShooting() {
        return isGolfCamera() || isBizCamera();
    }

    public boolean hasAnalyticsCommand() {
        CameraApiVersion version = getApiVersion();
        // getAnalytics checks this gate and sends no request when it is false: below VERSION_700,
        // on golf cameras, or on wide cameras.
        return version != null &&
                (version.compareTo(CameraApiVersion.VERSION_700) >= 0) &&
                !isGolfCamera() &&
                !isWideCamera();
    }

    public boolean hasPictSize() {
        return isKx1502Camera() || isKx1507Camera();
    }

    public boolean hasISOSensitivityLimit() {
        return isKx1504Camera();
    }

    public boolean hasLogLegs() {
        return isKx1507Camera();
    }

    public boolean hasWsky2SaveCommand() {
        return isKx1503Camera();
    }

    public boolean hasMovieQuality() {
        return isKx1502Camera() || isKx1503Camera() || isKx1504Camera() || isKx1507Camera() ||
                isKx1544();
    }

    public boolean hasVibrationReduction() {
        return isKx1502Camera() || isKx1503Camera() || isKx1504Camera() || isKx1507Camera();
    }

    public boolean hasCameraRemainingCommand() {
        return isGzCamera() || isKx1502Camera() || isKx1503Camera() || isKx1504Camera() || isKx1507Camera() ||
                isKx1544();
    }

    public boolean hasSetTarget() {
        return isGzCamera();
    }

    @Override
    public String toString() {
        // Used throughout the log messages of this class; the hash code tells instances for the
        // same camera apart.
        return this.getClass().getSimpleName() + "[" + getCamName() + ", " +
                "connected=" + isConnected() + ", " +
                "startLive=" + isStartLive() + "]" +
                "@" + Integer.toHexString(hashCode());
    }

    // ---------------
    // Public Methods
    // ---------------

    /**
     * コンストラクタ：CameraManagerのインスタンスを生成します。
     *
     * @param context
     * @param addressInfo
     * @param network
     * @param ssid
     */
    public CameraManager(ContextWrapper context,
                         CameraAddressInfo addressInfo,
                         Network network,
                         String ssid) {
        // Rejected early because getCamName's fallback, getMacAddress and every broadcast read the
        // address info without a null check.
        if (addressInfo == null) {
            throw new IllegalArgumentException("CameraAddressInfo is null");
        }

        mContext = context;
        mCameraAddressInfo = addressInfo;
        // The series known from address discovery is used until getApiVersion replaces it.
        mSeriesName = CameraSeriesType.fromString(addressInfo.getSeriesName());

        // The API is bound to the camera's address and port, the given Network and the SSID for
        // the whole life of this manager.
        mApi = new CameraServiceApi(addressInfo.getAddress(), addressInfo.getPort(), network, context, ssid, new Object());

        // Heartbeat failures go through the same terminate path as a terminate notification from
        // the camera: cleanup, then a TERMINATE broadcast with the cause.
        mHeartBeatManager = new HeartBeatManager(mApi, 300L, HEART_BEAT_PERIOD_MILLISECONDS, MAX_ERROR_COUNT,
                // ErrorHandler
                new HeartBeatManager.ErrorHandler() {
                    @Override
                    public void onError(Cause cause) {
                        terminate(cause);
                    }
                });
        mBatteryLevelManager = new BatteryLevelManager(context, this, BATTERY_LEVEL_DELAY_MILLISECONDS, BATTERY_LEVEL_PERIOD_MILLISECONDS);
        // The live-view manager is given the same heartbeat manager instance that this class
        // starts and stops.
        mLiveViewManager = new LiveViewManager(mHeartBeatManager);
    }

    /**
     * 接続処理を開始します。
     *
     * @param appMode
     */
    public void startConnect(AppMode appMode) {
        // Does nothing once connected. A running attempt that is not being cancelled is replaced
        // by a new one started with the new appMode. An attempt already being cancelled is left
        // alone, and that appMode is dropped.
        if (isConnected()) {
            Log.w(TAG, "Will not connect: already connected " + this);
            return;
        }

        // 接続中？
        if (isConnecting()) {
            // isValidAppMode affects only whether this log line is written.
            if (mConnectionManager.isValidAppMode()) {
                Log.i(TAG, mConnectionManager + " connecting..");
            }

            // キャンセル中でなければ接続をやり直す
            if (!mConnectionManager.isReserveCancel() &&
                    !mConnectionManager.isCancelImmediate()) {
                Log.d(TAG, "Restart connect (appMode: " + appMode + ")");
                // Cancels the old manager while the field still points at it; after the
                // replacement, cancelConnectImmediate would act on the new one.
                cancelConnectImmediate();
                setCameraConnectionManager(new CameraConnectionManager(this));
                mConnectionManager.start(appMode);
            } else {
                Log.i(TAG, mConnectionManager + " canceling..");
            }
        } else {
            Log.d(TAG, "Start connect (appMode: " + appMode + ")");
            setCameraConnectionManager(new CameraConnectionManager(this));
            mConnectionManager.start(appMode);
        }
    }

    /**
     * 接続処理をキャンセルします。
     */
    public void cancelConnect() {
        // Both cancel variants do nothing when no attempt exists.
        if (isConnecting()) {
            mConnectionManager.cancel();
        }
    }

    /**
     * 即座に接続処理をキャンセルします。
     */
    public void cancelConnectImmediate() {
        if (isConnecting()) {
            mConnectionManager.cancelImmediate();
        }
    }

    /**
     * 接続をキャンセルしたかどうかを取得します。
     *
     * @return true:接続をキャンセルした場合
     */
    public boolean isCancelled() {
        // With no attempt in progress this reports true, whereas isReserveCancel reports false.
        return isConnecting() ? mConnectionManager.isCancelled() : true;
    }

    /**
     * 接続をキャンセルを予約しているかどうかを取得します。
     *
     * @return true:接続をキャンセルを予約している場合
     */
    public boolean isReserveCancel() {
        return isConnecting() ? mConnectionManager.isReserveCancel() : false;
    }

    /**
     * 接続オブジェクトをクリアします。
     *
     * @param connectionManager
     * @param isSimulateServiceLost
     */
    public void clearConnectionManager(final CameraConnectionManager connectionManager, final boolean isSimulateServiceLost) {
        Log.d(TAG, "clearConnectionManager(" + connectionManager + ", " + isSimulateServiceLost + ")");

        // The identity check means a late call from a manager that startConnect has already
        // replaced does not drop the current one; it only logs.
        if (connectionManager == mConnectionManager) {
            setCameraConnectionManager(null);

            if (isSimulateServiceLost) {
                // The simulated loss is posted to the main looper with the camera name, not run on
                // the caller's thread.
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        CameraDetctor.instance().simulateServiceLost(mCameraAddressInfo.getCameraName());
                    }
                });
            }
        } else {
            Log.w(TAG, "clearConnectionManager(" + connectionManager + "): mConnectionManager=" + mConnectionManager);
        }
    }

    /**
     * 接続オブジェクトをクリアします。
     */
    public void clearConnectionManager() {
        // The current manager always matches itself. When it is already null, null == null still
        // passes, so this clears again and broadcasts false once more.
        clearConnectionManager(mConnectionManager, false);
    }

    /**
     * 接続中かどうかを取得します。
     *
     * @return true:接続中の場合
     */
    public boolean isConnecting() {
        return (mConnectionManager != null);
    }

    /**
     * リモートキャプチャーマネージャを取得します。
     *
     * @return RemoteCaptureManager
     */
    public RemoteCaptureManager getRemoteCaptureManager() {
        return mRemoteCaptureManager;
    }

    /**
     * リモートキャプチャーを開始します。
     */
    public void startRemoteCapture(boolean zoomInitize) {
        if (mRemoteCaptureManager == null) {
            // An existing manager is reused, but doPostCreate runs on every call.
            mRemoteCaptureManager = new RemoteCaptureManager(this);
        }
        mRemoteCaptureManager.doPostCreate();

        // GA: ファーム情報 - リモート撮影
        if (isBizCamera() && CorporationCode.isValid(getCorporationCode())) {
            GoogleAnalyticsSender.sendGAEvent("\u30d5\u30a1\u30fc\u30e0\u60c5\u5831",
                    "\u30ea\u30e2\u30fc\u30c8\u64ae\u5f71", String.valueOf(getCorporationCode()));
        }
    }

    /**
     * リモートキャプチャーを停止します。
     */
    public void stopRemoteCapture() {
        if (mRemoteCaptureManager != null) {
            // stop runs before the reference is dropped, so the next startRemoteCapture builds a
            // fresh manager.
            mRemoteCaptureManager.stop();
            mRemoteCaptureManager = null;
        }
    }

    /**
     * ルックインマネージャを取得します。
     *
     * @return ルックインマネージャ
     */
    public LookInManager getLookInManager() {
        return mLookInManager;
    }

    public void clearLookInManager() {
        // Drops the reference without calling stop on it.
        mLookInManager = null;
    }

    /**
     * ルックインを開始します。
     *
     * @param forceGetAllList
     * @param insertCompletionHandler 1件のオブジェクトをリストに追加した後に返る
     */
    public void startLookIn(boolean forceGetAllList, LookInManager.InsertCompletionHandler insertCompletionHandler) {
        // An existing manager is reused with the caller's forceGetAllList; only a new manager
        // overrides it to false.
        if (mLookInManager == null) {
            forceGetAllList = false; // ルックインマネージャ生成時は全件取得になる
            mLookInManager = new LookInManager(this);
        }
        mLookInManager.start(forceGetAllList, insertCompletionHandler);
    }

    /**
     * ルックインを開始します。
     *
     * @param forceGetAllList
     * @param insertCompletionHandler 1件のオブジェクトをリストに追加した後に返る
     * @param noFileExistHandler      撮影ファイル無しで返る
     */
    public void startLookIn(boolean forceGetAllList, LookInManager.InsertCompletionHandler insertCompletionHandler,
                            LookInManager.NoFileExistHandler noFileExistHandler) {
        // Same as the two-argument overload, but also passes the handler for the case with no
        // files.
        if (mLookInManager == null) {
            forceGetAllList = false; // ルックインマネージャ生成時は全件取得になる
            mLookInManager = new LookInManager(this);
        }
        mLookInManager.start(forceGetAllList, insertCompletionHandler, noFileExistHandler);
    }

    /**
     * ルックインを停止します。
     *
     * @param clearInstance マネージャインスタンスを破棄する場合は true
     */
    public void stopLookIn(boolean clearInstance) {
        if (mLookInManager != null) {
            // stop always runs. The reference is kept unless clearInstance is true, so a later
            // startLookIn reuses the stopped instance.
            mLookInManager.stop(clearInstance);
            if (clearInstance) {
                mLookInManager = null;
            }
        }
    }

    /**
     * ルックインマネージャに対してリスト取得をリクエストします。
     *
     * @param startIndex 取得開始位置
     * @param maxImages  最大件数
     */
    public void requestGetList(int startIndex, int maxImages) {
        // List and preview requests are silently ignored while no look-in manager exists.
        if (mLookInManager != null) {
            mLookInManager.requestGetList(startIndex, maxImages);
        }
    }

    /**
     * ルックインマネージャに対してプレビューをリクエストします。
     *
     * @param fileNo ファイル番号
     */
    public void requestPreview(String fileNo) {
        if (mLookInManager != null) {
            mLookInManager.requestPreview(fileNo);
        }
    }

    /**
     * イメージプッシュをします。
     *
     * @param client    クライアント区分
     * @param fileInfos イメージプッシュするファイル情報
     */
    public void startCopyImage(ImagePushManager.Client client, List<ImageFileInfo> fileInfos) {
        // Each start assigns a new manager to the shared field, so isInImagePush stays true until
        // clearImagePushManager runs.
        mImagePushManager = new ImagePushManager(this);
        mImagePushManager.start(client, fileInfos);
    }

    /**
     * イメージプッシュをします。
     *
     * @param client                クライアント区分
     * @param fileInfos             イメージプッシュするファイル情報
     * @param didCompleteCallback   イメージプッシュ完了時の処理
     */
    public void startCopyImage(ImagePushManager.Client client, List<ImageFileInfo> fileInfos, ImagePushManager.ImagePushManagerDidCompleteCallback didCompleteCallback) {
        mImagePushManager = new ImagePushManager(this);
        // The callback is set before start, so it is in place before the operation begins.
        mImagePushManager.setDidCompleteCallback(didCompleteCallback);
        mImagePushManager.start(client, fileInfos);
    }

    /**
     * イメージプッシュ制御で、ファイルを削除します。
     */
    public void startDeleteImage(List<ImageFileInfo> fileInfos) {
        // Delete, protect, favorite and rotate use the same field and are all started with
        // Client.NONE, so only one push-type operation is tracked at a time.
        mImagePushManager = new ImageDeleteManager(this);
        mImagePushManager.start(ImagePushManager.Client.NONE, fileInfos);
    }

    /**
     * イメージプッシュ制御で、画像ファイルをプロテクトします。
     */
    public void startProtectImage(List<ImageFileInfo> fileInfos) {
        mImagePushManager = new ImageProtectManager(this);
        mImagePushManager.start(ImagePushManager.Client.NONE, fileInfos);
    }

    /**
     * イメージプッシュ制御で、ファイルへレーティング処理を行います。
     */
    public void startSetFavoriteImage(List<ImageFileInfo> fileInfos) {
        mImagePushManager = new ImageSetFavoriteManager(this);
        mImagePushManager.start(ImagePushManager.Client.NONE, fileInfos);
    }

    /**
     * イメージプッシュ制御で、画像データを回転します。
     */
    public void startRotateImage(List<ImageFileInfo> fileInfos) {
        mImagePushManager = new ImageRotateManager(this);
        mImagePushManager.start(ImagePushManager.Client.NONE, fileInfos);
    }

    /**
     * イメージプッシュ中？
     */
    public boolean isInImagePush() {
        return (mImagePushManager != null);
    }

    /**
     * イメージプッシュをキャンセルします。
     */
    public void cancelImagePush() {
        if (mImagePushManager != null) {
            mImagePushManager.cancel();
        }
    }

    /**
     * イメージプッシュマネージャをクリアします。
     */
    public void clearImagePushManager() {
        // After the operation ends, live view is resumed only when the camera is in LIVE mode and
        // a remote capture manager exists.
        mImagePushManager = null;

        // カメラがライブで待ち受け中の場合
        if (getMode() == ConnectedCameraAppMode.LIVE) {
            RemoteCaptureManager mgr = getRemoteCaptureManager();
            if (mgr != null) {
                mgr.startLive();
            }
        }
    }

    /**
     * イメージプッシュのステータスをクリアします。
     */
    public void clearImagePushStatus() {
        // Stored push status is removed through the static removeAll with this context;
        // cleanupBreforeConnect calls it before every connect.
        ImagePushManager.removeAll(getContext());
    }

    /**
     * 操作デバイスを変更＆WiFiをOFFにします。
     *
     * @param inCompletionHandler
     */
    public void changeOperationDeviceAndWifiOff(final CompletionHandler inCompletionHandler) {
        // Runs disconnect, a 100 ms wait, changeOperationDevice, a 500 ms wait, wifiOff, then the
        // caller's handler. No step checks the result of the previous one, and if not connected,
        // disconnect calls back at once and the chain continues.
        disconnect(Cause.NORMAL, new CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager,
                                     HttpURLConnectionResponse response,
                                     JSONObject json,
                                     Exception e) {
                new WaitTask(100L).execute(new WaitCompletion() {
                    @Override
                    public void onCompletion() {
                        mApi.changeOperationDevice(new JsonHttpURLConnectionTask.CompletionHandler() {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject json,
                                                   Exception e) {
                                new WaitTask(500L).execute(new WaitCompletion() {
                                    @Override
                                    public void onCompletion() {
                                        wifiOff(new CompletionHandler() {
                                            @Override
                                            public void onCompletion(CameraManager manager,
                                                                     HttpURLConnectionResponse response,
                                                                     JSONObject json,
                                                                     Exception e) {
                                                // The caller always receives null response, json and
                                                // exception, whatever happened in the chain.
                                                invokeCompletionHandler(inCompletionHandler, null, null, null);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * マネージャのクリーンアップをします。
     */
    public void cleanup() {
        // Runs both cleanup halves without sending any request; terminate uses this when the
        // camera has already ended the session.
        cleanupBreforeDisconnect();
        cleanupAfterDisconnect();
    }

    /**
     * APIバージョン取得エンドポイントを実行します。
     *
     * @param inCompletionHandler
     */
    public void getApiVersion(final CompletionHandler inCompletionHandler) {
        mApi.getApiVersion(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response,
                                   JSONObject json,
                                   Exception e) {
                // Fields are stored one by one, so a parse failure keeps those set before it. For
                // example, a valid version, TYP and MDL but a non-integer "CO" keep the first
                // three and leave mCorporationCode unchanged; the handler gets the JSONException.
                if (HttpURLConnectionResponse.isOK(response) && (json != null)) {
                    try {
                        mApiVersion = CameraApiVersion.fromString(CameraServiceApi.getRespString(json));

                        if (json.has("TYP")) {
                            mSeriesName = CameraSeriesType.fromString(json.getString("TYP"));
                        }
                        if (json.has("MDL")) {
                            mNickName = json.getString("MDL");
                        }
                        if (json.has("CO")) {
                            mCorporationCode = json.getInt("CO");
                        }

                        invokeCompletionHandler(inCompletionHandler, response, json, e);
                    } catch (Exception e1) {
                        invokeCompletionHandler(inCompletionHandler, response, json, e1);
                        e1.printStackTrace();
                    }
                } else {
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            }
        });
    }

    /**
     * カメラ名称取得をします。
     *
     * @param inCompletionHandler
     */
    public void getCamName(final CompletionHandler inCompletionHandler) {
        mApi.getCamName(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response,
                                   JSONObject json,
                                   Exception e) {
                // On a failed reply mCamName is left as it was, so getCamName() keeps falling back
                // to the address info.
                if (HttpURLConnectionResponse.isOK(response)) {
                    try {
                        mCamName = CameraServiceApi.getRespString(json);
                        invokeCompletionHandler(inCompletionHandler, response, json, e);
                    } catch (Exception e1) {
                        invokeCompletionHandler(inCompletionHandler, response, json, e1);
                        e1.printStackTrace();
                    }
                } else {
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            }
        });
    }

    /**
     * アプリケーションモードを取得します。
     *
     * @param inCompletionHandler
     */
    public void getAppMode(final CompletionHandler inCompletionHandler) {
        mApi.getAppMode(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response,
                                   JSONObject json,
                                   Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && (json != null)) {
                    try {
                        String str = json.getString("app_mode");
                        mAppMode = AppMode.fromString(str);
                    } catch (Exception e1) {
                        // A parse failure replaces the request's exception, so the handler sees it
                        // and mAppMode keeps its earlier value.
                        e = e1;
                        e.printStackTrace();
                    }
                }
                invokeCompletionHandler(inCompletionHandler, response, json, e);
            }
        });
    }

    /**
     * 接続処理をします。
     *
     * @param inCompletionHandler
     */
    public void connect(final CompletionHandler inCompletionHandler) {
        if (!isConnected()) {
            // Stored push status is cleared before the connect request is sent.
            cleanupBreforeConnect();

            Log.d(TAG, "Will connect.");

            // Sends the device name from getDeviceName and the fixed value 8081.
            mApi.connect(getDeviceName(), 8081, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            // An HTTP OK whose body is not OK means connection refused; the
                            // camera's "name" field is kept as the predecessor. Both outcomes call
                            // the handler with the same arguments, so callers learn the result
                            // from isConnected().
                            if (CameraServiceApi.isRespOK(json)) {
                                setMode(ConnectedCameraAppMode.fromString(json.getString("mode")));
                                if(json.has("type")){
                                    mTransferType = ImagePushTransferType.fromString(json.getString("type"));
                                }
                                Log.d(TAG, "Did connect (mode=" + getMode() + ")");
                                // Null keeps the mode that setMode stored just above.
                                didConnect(null);
                            } else {
                                mPredecessor = json.getString("name");
                                Log.d(TAG, "Fail connect (" + json + ")");
                            }
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.d(TAG, "Already connected " + this);
            // When already connected, the handler runs at once with all arguments null and no
            // request is sent.
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * 接続完了処理をします。
     *
     * @param mode
     */
    public void didConnect(ConnectedCameraAppMode mode) {

        // Public, so a caller can also mark the camera connected with a mode learned elsewhere; a
        // non-null mode overwrites mMode.
        mIsConnected = true;

        if (mode != null) {
            setMode(mode);
        }

        startHeartBeat();

        // The battery poller starts only for golf cameras or models with the remaining command,
        // and only in LIVE mode.
        if (isGolfCamera() || hasCameraRemainingCommand()) {
            if(getMode() == ConnectedCameraAppMode.LIVE) {
                startBatteryLevelManager();
            }
        }

        // The wake lock taken here is released in cleanupAfterDisconnect.
        WakeLockManager.getInstance().acquire();
    }

    /**
     * カメラとの切断処理をします。
     *
     * @param inCompletionHandler
     * @param cause               切断要因
     */
    public void disconnect(Cause cause, final CompletionHandler inCompletionHandler) {
        if (isConnected()) {
            // Local state, including the heartbeat, is torn down before the request is sent, not
            // after the reply.
            cleanupBreforeDisconnect();

            Log.d(TAG, "Will disconnect.");
            mApi.disconnect(cause, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did disconnect: resp=" + resp);
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    // Runs whatever the outcome of the request: it cancels pending API calls and
                    // releases the wake lock.
                    cleanupAfterDisconnect();

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            // When not connected, no request is sent and cleanupAfterDisconnect is not run; the
            // handler gets nulls.
            Log.d(TAG, "Already disconnected " + this);
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * Wi-Fi OFF 処理をします。
     *
     * @param inCompletionHandler
     */
    public void wifiOff(final CompletionHandler inCompletionHandler) {
        // Unlike disconnect, the request is sent even when not connected; only the pre-request
        // cleanup depends on isConnected().
        if (isConnected()) {
            cleanupBreforeDisconnect();
        }

        Log.d(TAG, "Will wifiOff.");

        mApi.wifiOff(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response,
                                   JSONObject json,
                                   Exception e) {

                if (HttpURLConnectionResponse.isOK(response)) {
                    try {
                        Resp resp = CameraServiceApi.getResp(json);
                        Log.d(TAG, "Did wifiOff: resp=" + resp);
                    } catch (Exception e1) {
                        e = e1;
                        e.printStackTrace();
                    }
                }

                // Pending API calls are cancelled and the wake lock is released whether or not the
                // camera accepted the request.
                cleanupAfterDisconnect();

                invokeCompletionHandler(inCompletionHandler, response, json, e);
            }
        });
    }

    /**
     * アプリケーションモード変更をします。
     *
     * @param inAppMode
     * @param inCompletionHandler
     */
    public void changeAppMode(AppMode inAppMode, final CompletionHandler inCompletionHandler) {
        // Follows the same pattern as wifiOff: conditional cleanup before, unconditional cleanup
        // after.
        if (isConnected()) {
            cleanupBreforeDisconnect();
        }

        Log.d(TAG, "Will changeAppMode.");

        mApi.changeAppMode(inAppMode, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response,
                                   JSONObject json,
                                   Exception e) {

                if (HttpURLConnectionResponse.isOK(response)) {
                    try {
                        Resp resp = CameraServiceApi.getResp(json);
                        Log.d(TAG, "Did changeAppMode: resp=" + resp);
                    } catch (Exception e1) {
                        e = e1;
                        e.printStackTrace();
                    }
                }

                cleanupAfterDisconnect();

                invokeCompletionHandler(inCompletionHandler, response, json, e);
            }
        });
    }

    /**
     * ライブビュー開始をします。
     */
    public void startLive(final int port, final CompletionHandler inCompletionHandler) {
        // The flag is set before the request, so a second call while the reply is pending takes
        // the else branch. Not being connected also takes that branch.
        if (isConnected() && !isStartLive()) {
            Log.d(TAG, "Will startLive (port=" + port + ")");

            mIsStartLive = true;
            
            // ライブビュー開始
            mLiveViewManager.startLive(port, mApi.getRemoteAddress(), 30);

            // カメラにライブビュー開始コマンドを送信
            mApi.startLive(30, port, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    boolean isStartLive = false;
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did startLive: resp=" + resp);
                            isStartLive = resp.isSuccess();
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }

                    // A non-OK reply, a parse error or an unsuccessful Resp all stop the local
                    // receiver and leave mIsStartLive false.
                    if (!isStartLive) {
                        mLiveViewManager.endLive();
                    }
                    mIsStartLive = isStartLive;

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "Already live started.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }
    /**
     * ライブビュー停止をします。
     */
    public void endLive(final CompletionHandler inCompletionHandler) {
        if (isConnected() && isStartLive()) {
            Log.d(TAG, "Will endLive.");

            mApi.endLive(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did endLive: resp=" + resp);
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    mLiveViewManager.endLive();
                    mIsStartLive = false;

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.d(TAG, "Already live ended.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * 動画再生を開始します。
     */
    public void startPlayMovie(final String movieFileName, final int port, final CompletionHandler inCompletionHandler) {
        // Gated only on the shared live flag; the connection state is not checked.
        if (!isStartLive()) {
            Log.d(TAG, "Will startPlayMovie (port=" + port + ")");

            mIsStartLive = true;

            // 動画再生開始
            mLiveViewManager.startLive(port, mApi.getRemoteAddress(), 30);

            // カメラにプレイムービー開始コマンドを送信
            mApi.startPlayMovie(movieFileName, 30, port, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    boolean isStartPlayMovie = false;
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did startPlayMovie: resp=" + resp);
                            isStartPlayMovie = resp.isSuccess();
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }

                    // On a failed reply only the flag is reset here.
                    mIsStartLive = isStartPlayMovie;

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "Already play-movie started.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * 動画再生を終了します。
     */
    public void endPlayMovie(final CompletionHandler inCompletionHandler) {
        if (isStartLive()) {
            Log.d(TAG, "Will endPlayMovie.");

            // Cleared before the request, so a repeated call logs "already ended".
            mIsStartLive = false;

            mApi.endPlayMovie(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did endPlayMovie: resp=" + resp);
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    // Stops the local receiver whatever the camera answered.
                    didEndPlayMovie();

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.d(TAG, "Already play-movie ended.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * 動画再生終了時の処理をします。
     */
    public void didEndPlayMovie() {
        // Public, so playback can also be ended locally without a request, for example after a
        // play-movie event from the camera.
        mIsStartLive = false;
        mLiveViewManager.endLive();
    }

    /**
     * ライブビューのタイムスタンプを取得します。
     *
     * @return ライブビューのタイムスタンプ
     */
    public long getLiveViewTimestamp() {
        return mLiveViewManager.getTimestamp();
    }

    /**
     * 録画開始をします。
     */
    public void startRecMovie(final CompletionHandler inCompletionHandler) {
        // The flag becomes true only when the camera reports success.
        if (!isStartRecMovie()) {
            Log.d(TAG, "Will startRecMovie.");

            mApi.startRecMovie(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did startRecMovie: resp=" + resp);

                            if (resp.isSuccess()) {
                                setIsStartRecMovie(true);
                            }
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "Already startRecMovie.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * 録画終了をします。
     */
    public void endRecMovie(final CompletionHandler inCompletionHandler) {
        if (isStartRecMovie()) {
            // Both endRecMovie overloads clear the flag before the request, so it stays cleared
            // even if the camera rejects it.
            setIsStartRecMovie(false);

            Log.d(TAG, "Will endRecMovie.");

            mApi.endRecMovie(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did endRecMovie: resp=" + resp);
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "Already endRecMovie.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * 録画終了をします。
     */
    public void endRecMovie(int upload, final CompletionHandler inCompletionHandler) {
        if (isStartRecMovie()) {
            setIsStartRecMovie(false);

            Log.d(TAG, "Will endRecMovie.");

            // Same as the single-argument overload, with the upload value passed through to the
            // request.
            mApi.endRecMovie(upload, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            Log.d(TAG, "Did endRecMovie: resp=" + resp);
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "Already endRecMovie.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * パラメータ変更をします。
     */
    public void camMode(int paramID, final CompletionHandler inCompletionHandler) {
        // camMode and camStatus pass the raw reply to the handler without parsing it; when not
        // connected, the handler gets nulls.
        if (isConnected()) {
            mApi.camMode(paramID, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "camMode: not connected.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * カメラステータス取得をします。
     */
    public void camStatus(final CompletionHandler inCompletionHandler) {
        if (isConnected()) {
            mApi.camStatus(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "camStatus: not connected.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    public void zoom(int zoom, final CompletionHandler inCompletionHandler) {
        if (isConnected()) {
            mApi.zoom(zoom, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    // zoom and timer only log an unsuccessful Resp. The handler still gets the
                    // reply, and an exception only when parsing failed.
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            if (!resp.isSuccess()) {
                                Log.e(TAG, "zoom resp=" + resp);
                            }
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "zoom: not connected.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    public void timer(SelfTimer selfTime, final CompletionHandler inCompletionHandler) {
        if (isConnected()) {
            mApi.timer(selfTime, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,
                                       JSONObject json,
                                       Exception e) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        try {
                            Resp resp = CameraServiceApi.getResp(json);
                            if (!resp.isSuccess()) {
                                Log.e(TAG, "timer resp=" + resp);
                            }
                        } catch (Exception e1) {
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });
        } else {
            Log.w(TAG, "timer: not connected.");
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * カメラ操作アナリティクスを取得します。
     */
    public void getAnalytics(final CompletionHandler inCompletionHandler) {
        // Unsupported models send no request, and the handler gets nulls.
        if (hasAnalyticsCommand()) {
            getApi().getAnalytics(new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                    try {
                        if (HttpURLConnectionResponse.isOK(response)) {
                            ArrayList<AnalyticsItem> list = new ArrayList<>();

                            // Each key other than "version" becomes an item with its integer value
                            // and the shared version, which is 0 when absent. For example,
                            // {"version":2,"a":5,"b":7} gives items (a,5,2) and (b,7,2) in key
                            // iteration order.
                            int version = 0;
                            if (json.has("version")) {
                                version = json.getInt("version");
                            }

                            Iterator<String> iterator = json.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (!key.equals("version")) {
                                    int value = json.getInt(key);
                                    list.add(new AnalyticsItem(key, value, version));
                                }
                            }

                            GoogleAnalyticsSender.sendGACameraAnalyticsItems(getNickName(), list);

                        } else {
                            Log.e(TAG, "getAnalytics fail");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    invokeCompletionHandler(inCompletionHandler, response, json, e);
                }
            });

        } else {
            invokeCompletionHandler(inCompletionHandler, null, null, null);
        }
    }

    /**
     * カメラのlogファイルを取得します。
     */
    public void getNetAplLog() {
        // The log file name comes from the current time in the default time zone, e.g. a name
        // ending in "_14:05:09.log".
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HH:mm:ss");
        Date me = new Date();
        String str = sdfDate.format(me) + ".log";

        mApi.getNetAplLog(str, new ImageDownloadTask.CompletionHandlerWithFile() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, boolean isMainThread, File file, Exception e) {
                // The download result is only logged; no caller is notified.
                Log.i(TAG, "onResponse(" + response + ", " + isMainThread + ", " + file + ", " + e + ")");
            }
        });
    }

    // ------------------
    // HeartBeat Methods
    // ------------------

    /**
     * ハートビートをスタートします。
     */
    public void startHeartBeat() {
        // The flag keeps HeartBeatManager.start from running twice; stopHeartBeat clears it.
        if (!mIsHeartBeat) {
            mHeartBeatManager.start();
            mIsHeartBeat = true;
        } else {
            Log.d(TAG, "Heart beat already started: " + this);
        }
    }

    /**
     * ハートビートをストップします。
     */
    public void stopHeartBeat() {
        if (mIsHeartBeat) {
            mHeartBeatManager.stop();
            mIsHeartBeat = false;
        } else {
            Log.d(TAG, "Heart beat already stopped: " + this);
        }
    }

    /**
     * カメラからの終了通知受信時の処理をします。
     */
    private void terminate(Cause cause) {

        Log.d(TAG, "terminate(" + cause + ")");

        // Set before cleanup so that code running during cleanup or the broadcast already sees the
        // terminated state.
        mIsTerminated = true;

        if (mImagePushManager != null) {
            // A running push is cancelled with TERMINATE_BY_CAMERA whatever the incoming cause,
            // including a heartbeat error. The field is not cleared here.
            mImagePushManager.cancel(Cause.TERMINATE_BY_CAMERA);
        }

        cleanup();
        // The broadcast carries the original cause, not the one given to the push cancel.
        broadcastCommandWithCause(Command.TERMINATE, cause);
    }

    /**
     * カメラからのシャッター開始通知受信時の処理をします。
     *
     * @param countDown カウントダウン
     */
    private void startShutter(int countDown) {
        Log.d(TAG, "startShutter(" + countDown + ")");
        if (mRemoteCaptureManager != null) {
            // The remote capture manager is told first, then the broadcast with the countdown is
            // sent.
            mRemoteCaptureManager.onReceiveStartShutter(countDown);
        }

        broadcastCommandWithCountdown(Command.START_SHUTTER, countDown);
    }

    /**
     * カメラからのシャッター停止通知受信時の処理をします。
     */
    private void stopShutter(Cause cause) {
        Log.d(TAG, "stopShutter(" + cause + ")");
        if (mRemoteCaptureManager != null) {
            mRemoteCaptureManager.onReceiveStopShutter(cause);
        }

        broadcastCommandWithCause(Command.STOP_SHUTTER, cause);
    }

    /**
     * カメラからの録画終了通知受信時の処理をします。
     */
    private void stopRecMovie(Cause cause) {
        Log.d(TAG, "stopRecMovie(" + cause + ")");

        // Cleared before anything else so that a later endRecMovie takes its "already ended"
        // branch.
        setIsStartRecMovie(false);

        if (mRemoteCaptureManager != null) {
            mRemoteCaptureManager.onReceiveStopRecMovie(cause);
        }

        broadcastCommandWithCause(Command.STOP_REC_MOVIE, cause);
    }

    /**
     * カメラからのPUSH停止通知受信時の処理をします。
     */
    private void stopPush(Cause cause) {
        Log.d(TAG, "stopPush(" + cause + ")");

        // Unlike the other handlers, the broadcast goes out before the push manager is cancelled
        // with the camera's cause.
        broadcastCommandWithCause(Command.STOP_PUSH, cause);

        if (mImagePushManager != null) {
            mImagePushManager.cancel(cause);
        }
    }

    /**
     * カメラからのパラメータリセット終了通知受信時の処理をします。
     */
    private void stopParamReset(Cause cause) {
        Log.d(TAG, "stopParamReset(" + cause + ")");

        broadcastCommandWithCause(Command.STOP_PARAM_RESET, cause);
    }

    /**
     * カメラからのSDフォーマット終了通知受信時の処理をします。
     */
    private void stopSdFormat(Cause cause) {
        Log.d(TAG, "stopSdFormat(" + cause + ")");

        broadcastCommandWithCause(Command.STOP_SD_FORMAT, cause);
    }

    /**
     * カメラからのPUSH開始コマンドの受信時の処理をします。
     */
    private void startPush() {
        Log.d(TAG, "startPush()");

        // 150ミリ秒後にイメージプッシュを開始する
        new DelayedTask().start(new Runnable() {
            @Override
            public void run() {
                broadcastCommand(Command.START_PUSH);
                // The manager is created inside the delayed task, so isInImagePush stays false
                // during the delay.
                mImagePushManager = new ImagePushManager(CameraManager.this);
                mImagePushManager.start();
            }
        }, 150);
    }

    /**
     * カメラからのPUSH終了コマンドの受信時の処理をします。
     */
    private void closePush() {
        Log.d(TAG, "closePush()");
        broadcastCommand(Command.CLOSE_PUSH);
    }
    /**
     * カメラからMTシャッター通知受信時の処理をします。
     */
    private void startMTShutter() {
        // Marks recording as started so that a later endRecMovie sends its request.
        setIsStartRecMovie(true);
        if (mRemoteCaptureManager != null) {
            mRemoteCaptureManager.onReceiveStartMTShutter();
        }
        broadcastCommand(Command.START_MT_SHUTTER);
    }
    /**
     * カメラからEnableSlow通知受信時の処理をします。
     */
    private void enableSlow() {
        Log.d(TAG, "enableSlow()");
        if (mRemoteCaptureManager != null) {
            mRemoteCaptureManager.onReceiveEnableSlow();
        }
        broadcastCommand(Command.ENABLE_SLOW);
    }
    /**
     * カメラからnotifyPlayMovieEvent通知受信時の処理をします。
     * @param notifyEvent
     */
    private void notifyPlayMovieEvent(PlayMovieEvent notifyEvent) {
        Log.d(TAG, "notifyPlayMovieEvent(" + notifyEvent + ")");

        // The event reaches the look-in manager only if one exists; the broadcast does not carry
        // the event value.
        if (mLookInManager != null) {
            mLookInManager.onReceiveNotifyPlayMovieEvent(notifyEvent);
        }
        broadcastCommand(Command.NOTIFY_PLAY_MOVIE_EVENT);
    }

    /**
     * カメラからの通知を受け付け、処理結果を示すレスポンスを返します。
     *
     * @param requestPath
     * @param requestData
     */
    public ResponseForCamera onResponseFromCamera(String requestPath,
                                                  JSONObject requestData) {
        // Every reply uses Resp.success(); the outcome is in the status code. A bad or missing
        // integer field gives 400, and that includes null requestData, since the resulting
        // exception is caught. An unknown path gives 404, and a handled path gives 200.
        final Cause cause;

        // 各レスポンスごとにJSONキー値を判別
        if (requestPath.equals("/camlink/terminate") ||
            requestPath.equals("/camlink/stopShutter") ||
            requestPath.equals("/camlink/stopRecMovie") ||
            requestPath.equals("/camlink/stopPush") ||
            requestPath.equals("/camlink/stopParamReset") ||
            requestPath.equals("/camlink/stopSdFormat")) {
            try {
                // Only the six paths in this group need an integer "cause".
                cause = Cause.fromInt(requestData.getInt("cause"));
            }catch (Exception e) {
                // NG
                Log.e(TAG, "inRequestData.getInt(\"cause\") failed. " + e);
                return new ResponseForCamera(Resp.success(), 400);
            }
            if (requestPath.equals("/camlink/terminate")) {
                terminate(cause);
            } else if (requestPath.equals("/camlink/stopShutter")) {
                stopShutter(cause);
            } else if (requestPath.equals("/camlink/stopRecMovie")) {
                // 300ミリ秒待機してから録画終了処理を行う
                new WaitTask(300L).execute(new WaitCompletion() {
                    @Override
                    public void onCompletion() {
                        // The reply is returned before this runs, so the camera gets 200 before
                        // the recording flag is cleared.
                        stopRecMovie(cause);
                    }
                });
            } else if(requestPath.equals("/camlink/stopPush")){
                stopPush(cause);
            } else if(requestPath.equals("/camlink/stopParamReset")){
                stopParamReset(cause);
            } else if(requestPath.equals("/camlink/stopSdFormat")){
                stopSdFormat(cause);
            }
        } else if (requestPath.equals("/camlink/startShutter")) {
            int countDown;
            try {
                countDown = requestData.getInt("countdown");
            } catch (Exception e) {
                Log.e(TAG, "startShutter\u3000inRequestData.getInt(\"countdown\") failed. " + e);
                return new ResponseForCamera(Resp.success(), 400);
            }
            startShutter(countDown);
        } else if (requestPath.equals("/camlink/startPush")){
            // startPush also defers its work, so the 200 reply precedes the push manager's start.
            startPush();
        } else if (requestPath.equals("/camlink/closePush")){
            closePush();
        } else if (requestPath.equals("/camlink/startMTShutter")){
            Log.d(TAG, "startMTShutter inRequestData ="+requestData);
            startMTShutter();
        } else if (requestPath.equals("/camlink/enableSlow")){
            enableSlow();
        } else if (requestPath.equals("/camlink/notifyPlayMovieEvent")){
            int playMovieEvent;
            try {
                playMovieEvent = requestData.getInt("event");
            } catch (Exception e) {
                Log.e(TAG, "notifyPlayMovieEvent\u3000json.getInt(\"event\") failed. " + e);
                return new ResponseForCamera(Resp.success(), 400);
            }
            notifyPlayMovieEvent(PlayMovieEvent.fromInt(playMovieEvent));
        } else {
            // 該当Api存在なし→404返す
            return new ResponseForCamera(Resp.success(), 404);
        }
        return new ResponseForCamera(Resp.success(), 200);
    }

    /**
     * カメラへ返すレスポンスです。
     */
    public static class ResponseForCamera {
        private int mResp;
        private int mStatusCode;

        public ResponseForCamera(int resp, int statusCode) {
            mResp = resp;
            mStatusCode = statusCode;
        }

        public int getResp() {
            return mResp;
        }

        public int getStatusCode() {
            return mStatusCode;
        }
    }


    /**
     * カメラへ接続中かどうかの変化をブロードキャストします。
     *
     * @param broadcastFlg ブロードキャストフラグ :IS_CONNECTING
     */
    private void broadcastIsConnecting(Boolean broadcastFlg) {
        Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
        intent.putExtra(EXTRA_IS_CONNECTING, broadcastFlg);
        sendLocalBroadcast(intent);
    }

    /**
     * 理由付きコマンドをブロードキャストします。
     *
     * @param command 命令種別 :START_SHUTTER
     * @param cause   処理理由
     */
    private void broadcastCommandWithCause(Command command, Cause cause) {
        Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
        intent.putExtra(EXTRA_COMMAND, command);
        // Receivers can tell which camera sent the command from the address extra.
        intent.putExtra(EXTRA_ADDRESS, mCameraAddressInfo);
        intent.putExtra(EXTRA_CAUSE, cause);
        sendLocalBroadcast(intent);
    }

    /**
     * カウントダウン付きコマンドをブロードキャストします。
     *
     * @param command   命令種別 :START_SHUTTER
     * @param countDown countDown
     */
    private void broadcastCommandWithCountdown(Command command, int countDown) {
        Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_ADDRESS, mCameraAddressInfo);
        intent.putExtra(EXTRA_COUNT_DOWN, countDown);
        sendLocalBroadcast(intent);
    }

    /**
     * コマンドをブロードキャストします。
     *
     * @param command 命令種別 :STOP_PUSH
     */
    private void broadcastCommand(Command command) {
        Intent intent = new Intent(ACTION_COMMAND_FROM_CAMERA);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_ADDRESS, mCameraAddressInfo);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // -----------------
    // Internal Classes
    // -----------------

    interface WaitCompletion {
        void onCompletion();
    }

    /**
     * 指定したミリ秒待ってコールバックを返すクラスです。
     *
     */
    class WaitTask extends AsyncTask<WaitCompletion, Void, WaitCompletion>{
        private long mWaitMsecs;
        WaitTask(long waitMsecs) {
            mWaitMsecs = waitMsecs;
        }

        @Override
        protected WaitCompletion doInBackground(WaitCompletion... completions){
            ThreadUtil.sleep(mWaitMsecs);
            return completions[0];
        }

        @Override
        protected void onPostExecute(WaitCompletion completion){
            if (completion != null){
                try {
                    // Exceptions from the completion are printed and swallowed, so they do not
                    // reach the main looper.
                    completion.onCompletion();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used by every asynchronous method. Short-circuit paths, such as already connected or not
     * connected, call it with null response, json and exception.
     */
    public interface CompletionHandler {
        void onCompletion(CameraManager manager,
                          HttpURLConnectionResponse response,
                          JSONObject json,
                          Exception e);
    }


    /**
     * 接続前クリーンアップ
     */
    private void cleanupBreforeConnect() {
        clearImagePushStatus();
    }

    /**
     * 切断前クリーンアップ
     */
    private void cleanupBreforeDisconnect() {
        // The connected flag and the mode are reset first; then the heartbeat and battery poller
        // stop, and any local live view ends.
        mIsConnected = false;

        setMode(ConnectedCameraAppMode.NONE);

        stopHeartBeat();

        stopBatteryLevelManager();

        // This stops the local viewer and clears mIsStartLive.
        if (mIsStartLive) {
            mLiveViewManager.endLive();
            mIsStartLive = false;
        }
    }

    /**
     * 切断後クリーンアップ
     */
    private void cleanupAfterDisconnect() {
        // Cancels outstanding API requests and releases the wake lock taken in didConnect.
        getApi().cancelApi();

        WakeLockManager.getInstance().release();
    }



    /**
     * コールバックを返します。
     *
     * @param handler
     * @param response
     * @param json
     * @param exception
     */
    private void invokeCompletionHandler(CompletionHandler handler,
                                         HttpURLConnectionResponse response,
                                         JSONObject json,
                                         Exception exception) {
        // A null handler is allowed. An exception thrown by the handler is printed and not
        // rethrown, so the callback chains in this class keep going.
        if (handler != null) {
            try {
                handler.onCompletion(this, response, json, exception);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void startBatteryLevelManager() {
        // The flag keeps BatteryLevelManager.start from running twice; didConnect calls this only
        // for qualifying models in LIVE mode.
        if (!mIsStartBatteryLevelManager) {
            mBatteryLevelManager.start();
            mIsStartBatteryLevelManager = true;
        } else {
            Log.d(TAG, "BatteryLevel already started: " + this);
        }
    }

    public void stopBatteryLevelManager() {
        // Also called by cleanupBreforeDisconnect, where the flag makes it harmless when polling
        // never started.
        if (mIsStartBatteryLevelManager) {
            mBatteryLevelManager.stop();
            mIsStartBatteryLevelManager = false;
        } else {
            Log.d(TAG, "BatteryLevel already stopped: " + this);
        }
    }

    public void setupSurfaceView(SurfaceView surfaceView, int surfaceWidth, int surfaceHeight) {
        // A null view is ignored. The width and height are only logged; drawing follows the
        // live-view manager's holder callback.
        if (surfaceView != null) {
            Log.i(TAG, "setupSurfaceView(" + surfaceWidth + " x " + surfaceHeight + ")");
            SurfaceHolder.Callback surfaceHolderCallback = mLiveViewManager.getSurfaceHolderCallback();
            surfaceView.getHolder().addCallback(surfaceHolderCallback);
        }
    }

    /**
     * フレームアスペクト比変更コールバックを設定します。
     */
    public void setFrameAspectRatioChangedCallback(final FrameDrawer.FrameAspectRatioChangedCallback frameAspectRatioChangedCallback) {
        // Passed straight to the live-view manager, which keeps the callback.
        mLiveViewManager.setFrameAspectRatioChangedCallback(frameAspectRatioChangedCallback);
    }

    /**
     * ライブビュー画像回転角度をセットします。
     */
    public void setFrameRotate(Float rotate) {
        // The rotation value is passed as given, null included.
        mLiveViewManager.setFrameRotate(rotate);
    }
}
