/*
 * Connects to a camera through a CameraManager by chaining asynchronous requests, where each
 * completion handler starts the next step. The steps are: API version check, camera name, an
 * optional battery monitor and clock sync, app-mode polling with an optional mode switch, connect,
 * and an optional analytics request. Progress goes out as local broadcasts under ACTION_PHASE,
 * whose EXTRA_MESSAGE holds one of the MESSAGE_ codes. Failures and completion end through
 * delayedStop, which after 150 ms broadcasts MESSAGE_END and detaches from the CameraManager. A
 * static CameraConnectivity callback, shared by all instances, decides whether a camera is
 * accepted and whether its clock is synced. Two cancel flags let callers abort either at the next
 * guarded step or after connect answers.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.dradania.exilimcore.camera.params.AppMode;
import jp.co.dradania.exilimcore.camera.params.CameraApiVersion;
import jp.co.dradania.exilimcore.camera.params.CameraSeriesType;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.json.JSONObject;

/**
 * カメラとの接続手順を管理する。<br>
 * カメラとの接続確立時の api 呼び出し順序は以下のとおり<br>
 * - {@link CameraManager#getApiVersion(CameraManager.CompletionHandler)}<br>
 * - {@link CameraManager#getCamName(CameraManager.CompletionHandler)}<br>
 * - (Optional) {@link CameraBatteryLevelManager}の起動<br>
 * - {@link CameraManager#getAppMode(CameraManager.CompletionHandler)}<br>
 * - {@link CameraManager#connect(CameraManager.CompletionHandler)}
 * - (Optional) {@link CameraManager#getAnalytics(CameraManager.CompletionHandler)}<br>
 *
 * <div><em>Broadcast receivable intent action</em></div>
 * <table border="1" width="80% cellpadding="3" cellspacing="0">
 *   <tbody>
 *     <tr>
 *       <td nowrap rowspan=2>{@link CameraConnectionManager#ACTION_PHASE}</td>
 *       <td>{@link CameraConnectionManager#MESSAGE_START}</td>
 *       <td>接続処理の開始</td>
 *     </tr>
 *     <tr>
 *       <td>{@link CameraConnectionManager#MESSAGE_END}</td>
 *       <td>接続処理の終了</td>
 *     </tr>
 *   </tbody>
 * </table>
 *
 * @see CameraManager
 */
public class CameraConnectionManager {

    /** このクラスのブロードキャストアクション */
    public final static String ACTION_PHASE = "PHASE";

    /** メッセージのキー */
    public final static String EXTRA_MESSAGE = "MESSAGE";

    /** カメラアドレス情報のキー */
    public final static String EXTRA_ADDRESS = "ADDRESS";

    /** 接続前カメラのキー */
    public final static String EXTRA_PREDECESSOR = "PREDECESSOR";

    /** アプリケーションモードのキー */
    public final static String EXTRA_APP_MODE = "APP_MODE";

    /** モードのキー */
    public final static String EXTRA_MODE = "MODE";

    /** 転送モードのキー */
    public final static String EXTRA_TRANSFER_TYPE = "TRANSFER_TYPE";

    /** 接続処理開始 */
    public static final int MESSAGE_START = 0;

    /** API バージョン確認 OK
     */
    public static final int MESSAGE_API_VERSION_OK = 1;

    /** API バージョン確認 NG
     */
    public static final int MESSAGE_API_VERSION_NG = 2;

    /** アプリケーションモード確認 OK
     */
    public static final int MESSAGE_APP_MODE_OK = 3;

    /** アプリケーションモード確認 PlayBackかPrepareMode
     */
    public static final int MESSAGE_APP_MODE_FREE = 4;

    /** アプリケーションモード確認 起動中（RequestMode）
     */
    public static final int MESSAGE_APP_MODE_REQUEST = 5;

    /** 接続確認 OK
     */
    public static final int MESSAGE_CONNECTION_OK = 6;

    /** 接続確認 NG
     */
    public static final int MESSAGE_CONNECTION_NG = 7;

    /** 接続処理終了
     */
    public static final int MESSAGE_END = 8;

    // ==============================================================
    // Static
    // ==============================================================

    /**
     * チェック要求APIのインタフェース
     */
    public interface CameraConnectivity {
        /**
         * カメラの接続可否をチェックする。
         *
         * @param apiVersion getApiVersion で取得したAPIバージョン情報
         * @param seriesName getCamName で取得したカメラのシリーズ情報
         * @param nickName カメラのニックネーム情報
         * @param corporationCode getCamName で取得したカメラの会社情報
         * @param manager 対象のカメラマネージャ
         * @return 接続を許可する場合は true を、拒否する場合は false を返す。
         */
        boolean check(final CameraApiVersion apiVersion, final CameraSeriesType seriesName,
                      final String nickName, final int corporationCode, final CameraManager manager);

        /**
         * カメラの接続をする場合に、日時を同期するかチェックする
         *
         * @param apiVersion getApiVersion で取得したAPIバージョン情報
         * @param seriesName getCamName で取得したカメラのシリーズ情報
         * @param nickName カメラのニックネーム情報
         * @param corporationCode getCamName で取得したカメラの会社情報
         * @param manager 対象のカメラマネージャ
         * @return 日時を同期する場合は true を、しない場合は false を返す。
         * true を返す場合は、setDateTimeを実行する
         */
        boolean needSyncDate(final CameraApiVersion apiVersion, final CameraSeriesType seriesName,
                      final String nickName, final int corporationCode, final CameraManager manager);
    }

    /* チェック要求コールバック */
    private static CameraConnectivity sCameraConnectivity;

    /**
     * チェック要求コールバックを設定する。
     *
     * @param connectivity チェックを行うコールバック
     *                     コールバックが未設定の場合は接続を許可しない
     */
    public static void setConnectivity(CameraConnectivity connectivity) {
        // Static, so the one callback set here serves every instance. While it is null,
        // checkApiVersion returns false, so every camera is refused at the API version step, and
        // needSyncDate also returns false.
        sCameraConnectivity = connectivity;
    }

    // ==============================================================
    // Constant / Enum / Interface
    // ==============================================================

    private static final String TAG = CameraConnectionManager.class.getSimpleName();

    // ==============================================================
    // Member variables
    // ==============================================================

    private CameraManager mCameraManager;

    /**
     * Mode to switch the camera to while it reports REQUEST. NONE means no switch is requested. It
     * is reset to NONE once setAppMode succeeds, so later polls stop sending the switch.
     */
    private AppMode mAppMode;

    /**
     * Set by cancelImmediate, or once a reserved cancel has finished disconnecting; within this
     * class it is only read through isCancelled, which toString uses.
     */
    private boolean mIsCancelled;

    /**
     * Set by cancel and read only when connect gets its response, so a reserved cancel lets every
     * earlier step run to completion.
     */
    private boolean mIsReserveCancel;

    /**
     * Set by cancelImmediate and checked before getApiVersion, getAppMode, setAppMode and connect
     * send their requests; getCamName, setDateTime and getAnalytics do not check it.
     */
    private boolean mIsCancelImmediate;

    // ==============================================================
    // Constractor
    // ==============================================================

    /**
     * <div><em>Broadcast receivable local intent</em></div>
     * <table border="1" width="80% cellpadding="3" cellspacing="0">
     *   <tbody>
     *     <tr>
     *       <td>{@link CameraConnectionManager#EXTRA_MESSAGE}</td>
     *       <td>int型データ<br>
     *           Messageを格納<br>
     *           <ul>
     *             <li>{MESSAGE_START}</li>
     *             <li>{MESSAGE_END}</li>
     *           </ul>
     *       </td>
     *     </tr>
     *   </tbody>
     * </table>
     *
     */
    public CameraConnectionManager(CameraManager manager) {
        // Starting from NONE means start must be given a mode for any app-mode switch to happen.
        mAppMode = AppMode.NONE;
        mCameraManager = manager;
    }

    // ==============================================================
    // Override / Implements
    // ==============================================================

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[appMode=" + mAppMode
                + ", isCancelled=" + isCancelled()
                + ", isReserveCancel=" + isReserveCancel()
                + "]@" + Integer.toHexString(this.hashCode());
    }

    // ==============================================================
    // Public method
    // ==============================================================

    public boolean isValidAppMode() {
        // True after start was given a mode other than NONE, and until setAppMode succeeds and
        // resets mAppMode to NONE.
        return mAppMode != AppMode.NONE;
    }

    /**
     * 引数 appMode をアプリケーションモードに指定して接続処理を開始する。
     * もし AppMode.NONE を指定した場合はアプリケーションモードの切替えは行わない。
     *
     * @param appMode アプリケーションモードを指定する
     */
    public void start(AppMode appMode) {
        Log.d(TAG, "start(\"" + appMode + "\"): " + this);

        // Passing NONE keeps whatever mode an earlier start stored rather than clearing it.
        if (appMode != AppMode.NONE) mAppMode = appMode;

        // MESSAGE_START goes out before the first request, so listeners see it even when an
        // immediate cancel ends the sequence straight away with MESSAGE_END.
        broadcastMesaage(MESSAGE_START);
        // Only the first request is issued here; the rest of the chain is driven from the
        // completion handlers.
        getApiVersion();
    }

    /**
     * <p>カメラとの接続処理のキャンセル</p>
     * <p>即座にキャンセルできないためConnectの応答を受けた後に
     * 切断して終了します。</p>
     */
    public void cancel() {
        // Only sets a flag. The sequence keeps going until connect answers, then disconnects with
        // Cause.NORMAL and stops without disposing the manager.
        mIsReserveCancel = true;
    }

    /**
     * <p>カメラとの接続処理のキャンセル</p>
     * <p>次の手順の開始時に処理を終了する。</p>
     */
    public void cancelImmediate() {
        // Aborts at the next guarded step. A request already sent still runs its completion
        // handler, which may go on to an unguarded step such as getCamName.
        mIsCancelImmediate = true;
        mIsCancelled = true;
    }

    // ==============================================================
    // Protected method
    // ==============================================================

    protected boolean isCancelled() {
        return mIsCancelled;
    }

    protected boolean isReserveCancel() {
        return mIsReserveCancel;
    }

    protected boolean isCancelImmediate() {
        return mIsCancelImmediate;
    }

    // ==============================================================
    // Private method
    // ==============================================================

    /*
     * カメラの APIバージョンを取得する
     */
    private void getApiVersion() {
        // An immediate cancel ends the chain here with delayedStop(false), keeping the
        // CameraManager.
        if (isCancelImmediate()) {
            delayedStop();
            return;
        }
        try {
            mCameraManager.getApiVersion(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager,
                                         HttpURLConnectionResponse response,
                                         JSONObject result,
                                         Exception exception) {
                    try {
                        if (HttpURLConnectionResponse.isOK(response)) {
                            // Acceptance is left to the static CameraConnectivity; with none set
                            // this is false and the NG branch runs.
                            if (checkApiVersion(manager.getApiVersion(), manager.getSeriesName())) {
                                broadcastMesaage(MESSAGE_API_VERSION_OK);
                                getCamName();
                            }
                            else {
                                broadcastMesaage(MESSAGE_API_VERSION_NG);
                                // A refused camera is stopped with disposeCameraManager true, so
                                // the manager is dropped as well.
                                delayedStop(true);
                            }
                        }
                        else {
                            // A failed response disposes the manager only when an exception came
                            // with it; a plain error status stops the sequence but keeps the
                            // manager.
                            delayedStop(exception != null);
                        }
                    } catch(Exception e) {
                        // Any exception thrown while handling the response stops the sequence and
                        // disposes the manager.
                        delayedStop(true);
                    }
                }
            });
        }
        catch (Exception e) {
            // A synchronous throw while sending the request stops without disposing, unlike an
            // exception thrown inside the handler.
            delayedStop();
            Log.w(TAG, "Exception caught in getApiVersion", e);
        }
    }

    /*
     * カメラのカメラ名を取得する。
     */
    private void getCamName() {
        try {
            mCameraManager.getCamName(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager,
                                         HttpURLConnectionResponse response,
                                         JSONObject result,
                                         Exception exception) {
                    try {
                        if (HttpURLConnectionResponse.isOK(response)) {
                            didGetCamName(manager);
                        }
                        else {
                            delayedStop(exception != null);
                        }
                    } catch(Exception e) {
                        delayedStop(true);
                    }
                }
            });
        }
        catch (Exception e) {
            delayedStop();
            Log.w(TAG, "Exception caught in getCamName", e);
        }
    }

    /**
     * カメラ名取得コールバック
     *
     * @param manager カメラ名取得が完了したカメラマネージャ
     */
    private void didGetCamName(CameraManager manager) {
        // The battery level manager is started only for cameras reporting isGzCamera, and before
        // the app-mode step begins.
        if (manager.isGzCamera()) {
            manager.startBatteryLevelManager();
        }
        // ゴルフカメラの場合、日時設定を無条件に実行する
        if (manager.isGolfCamera() || needSyncDate())
            setDateTime();
        else
            getAppMode();
    }

    /**
     * カメラに日時を設定する
     */
    private void setDateTime() {
        // 現在時刻を調べる
        Calendar c = Calendar.getInstance();
        // Local time is sent in the pattern yyyy:MM:dd kk:mm:ss; appending an empty string turns
        // the CharSequence into a String. The offset that follows is in seconds, taken from the
        // default zone's raw offset, which leaves out daylight saving: for UTC+9 it is 32400000 /
        // 1000 = 32400. Cameras without a time-zone field get the fixed value 90000.
        String dateString = DateFormat.format("yyyy:MM:dd kk:mm:ss", c) + "";
        // GMT offset
        int timeZoneOffset = mCameraManager.hasTimeZoneField()?
                TimeZone.getDefault().getRawOffset() / 1000 : 90000;
        if (mCameraManager != null) {
            try {
                // Only an OK response continues to getAppMode. The sync is not retried, and a
                // failure stops the sequence, disposing the manager when an exception came with
                // it.
                mCameraManager.getApi().setDateTime(dateString, timeZoneOffset,
                        new JsonHttpURLConnectionTask.CompletionHandler () {
                            @Override
                            public void onResponse(HttpURLConnectionResponse response,
                                                   JSONObject result, Exception error) {
                                try {
                                    if (HttpURLConnectionResponse.isOK(response))
                                        // 成功
                                        getAppMode();
                                    else
                                        delayedStop(error != null);
                                } catch (Exception e) {
                                    delayedStop(true);
                                }
                            }
                        });
            } catch (Exception e) {
                delayedStop();
                Log.w(TAG, "Exception caught in setDateTime", e);
            }
        }
        else {
            Log.e(TAG, "cameraService is null");
        }
    }

    /*
     * カメラのアプリモードを取得する。
     */
    private void getAppMode() {
        // Checked again on every poll, so cancelImmediate also ends the REQUEST and FREE retry
        // loops below.
        if (isCancelImmediate()) {
            delayedStop();
            return;
        }
        try {
            mCameraManager.getAppMode(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager,
                                         HttpURLConnectionResponse response,
                                         JSONObject result,
                                         Exception exception) {
                    try {
                        if (HttpURLConnectionResponse.isOK(response)) {
                            // An OK response without a JSON body starts no further step.
                            if (result != null) {
                                AppMode mode = manager.getAppMode();
                                // Switches on the mode the manager parsed from this response; only
                                // the three running modes go on to connect.
                                switch (manager.getAppMode()) {
                                    case LIVEVIEW:
                                    case IMAGEPUSH:
                                    case WEBSERVER:
                                        broadcastAppMode(MESSAGE_APP_MODE_OK, mode);
                                        connect();
                                        break;

                                    // REQUEST is reported while the camera's app is still
                                    // starting. If start was given a mode, setAppMode is sent. The
                                    // camera is then polled again every 1000 ms, with
                                    // MESSAGE_APP_MODE_REQUEST on each poll, until it reports a
                                    // running mode.
                                    case REQUEST:
                                        // set app mode only when other mode designated
                                        if (mAppMode != AppMode.NONE) setAppMode();
                                        broadcastMesaage(MESSAGE_APP_MODE_REQUEST);
                                        HandlerUtil.postOnMainLooper(new Runnable() {
                                            @Override
                                            public void run() {
                                                getAppMode();
                                            }
                                        }, 1000);
                                        break;

                                    // No switch is sent from FREE. The camera is polled every 1000
                                    // ms, broadcasting MESSAGE_APP_MODE_FREE each time, until its
                                    // mode changes.
                                    case FREE:
                                        broadcastMesaage(MESSAGE_APP_MODE_FREE);
                                        HandlerUtil.postOnMainLooper(new Runnable() {
                                            @Override
                                            public void run() {
                                                getAppMode();
                                            }
                                        }, 1000);
                                        break;

                                    // Any other mode starts no further request.
                                    default:
                                        // should NOT be here
                                        break;
                                }
                            }
                        }
                        else {
                            // A forbidden response is neither retried nor stopped here; any other
                            // failure stops the sequence as in the earlier steps.
                            if (!HttpURLConnectionResponse.isForbidden(response)) {
                                delayedStop(exception != null);
                            }
                        }
                    } catch(Exception e) {
                        delayedStop(true);
                    }
                }
            });
        }
        catch (Exception e) {
            delayedStop();
            Log.w(TAG, "Exception caught in getAppMode", e);
        }
    }

    /*
     * カメラのアプリモードを変更する。
     * 成功でも失敗でもリトライはしない（次のsetAppModeはgetAppModeから開始）。
     */
    private void setAppMode() {
        if (isCancelImmediate()) {
            delayedStop();
            return;
        }
        try {
            mCameraManager.getApi().setAppMode(
                    mAppMode, new JsonHttpURLConnectionTask.CompletionHandler() {
                        @Override
                        public void onResponse(HttpURLConnectionResponse response, JSONObject result,
                                               Exception error) {
                            try {
                                // Reset so that later REQUEST polls do not send the switch again
                                // and isValidAppMode turns false. No next step is started here;
                                // the running getAppMode poll loop picks up the new mode.
                                if (HttpURLConnectionResponse.isOK(response)) {
                                    // Initialize with none.
                                    mAppMode = AppMode.NONE;
                                }
                                else {
                                    delayedStop(error != null);
                                }
                            } catch (Exception e) {
                                delayedStop(true);
                            }
                        }
                    });
        }
        catch (Exception e) {
            delayedStop();
            Log.w(TAG, "Exception caught in setAppMode", e);
        }
    }

    /*
     * カメラとの connect を行う。
     */
    private void connect() {
        // Also guards each 1000 ms reconnect retry, so cancelImmediate ends the retry loop.
        if (isCancelImmediate()) {
            delayedStop();
            return;
        }
        try {
            mCameraManager.connect(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager,
                                         HttpURLConnectionResponse response,
                                         JSONObject result,
                                         Exception exception) {
                    // まず Cancel されていないかチェックする
                    if (isReserveCancel()) {
                        // The reserved cancel is honoured only here, after connect has answered,
                        // whatever the answer was. The camera is disconnected, and the sequence
                        // ends without disposing the manager once the disconnect completes.
                        mCameraManager.disconnect(Cause.NORMAL, new CameraManager.CompletionHandler() {
                            @Override
                            public void onCompletion(CameraManager manager,
                                                     HttpURLConnectionResponse response,
                                                     JSONObject result,
                                                     Exception exception) {
                                // Set when the disconnect answers, whether or not it succeeded.
                                mIsCancelled = true;
                                delayedStop();
                            }
                        });
                    }
                    else {
                        try {
                            // A connected manager goes straight to the analytics step with its own
                            // address, mode and transfer type.
                            if (manager.isConnected()) {
                                getAnalytics(
                                        manager.getCameraAddressInfo(),
                                        manager.getMode(),
                                        manager.getTransferType());
                            }
                            else {
                                // 以下のイベントが発生することがある
                                // bit9(Predecessor) = 1
                                //   bit6(ControlConnect) = 0
                                //   bit5(AppMode Live) = 1
                                // 他の端末が接続中の場合は接続NGを通知し、再度 connect を試みる。
                                String previousCamera = manager.getPredecessor();

                                // When not connected, the reported predecessor picks the path:
                                // treat the connection as already held by this device, report
                                // another holder, or simply retry.
                                if (previousCamera != null) {
                                    // The camera names this device as its previous controller. Its
                                    // running app mode is mapped to a connection mode, and the
                                    // connection is treated as already made.
                                    if (previousCamera.equals(CameraManager.getDeviceName())) {
                                        // The predecessor is this device itself:
                                        //bit9(Predecessor = 1)
                                        //bit6(ControlConnected = 0)
                                        //bit5(AppMode Live = 1)
                                        ConnectedCameraAppMode mode = null;
                                        switch (manager.getAppMode()) {
                                            case LIVEVIEW:
                                                mode = ConnectedCameraAppMode.LIVE;
                                                break;
                                            case IMAGEPUSH:
                                                mode = ConnectedCameraAppMode.PUSH;
                                                break;
                                            case WEBSERVER:
                                                mode = ConnectedCameraAppMode.WEB;
                                                break;
                                        }
                                        // For app modes other than the three mapped ones, mode
                                        // stays null and nothing further happens.
                                        if (mode != null) {
                                            // received above event. try to emulate ConnectOK for this event
                                            Log.w(TAG, "# Try emulate ConnectionOk (as " + mode.getString() + ")");
                                            // The manager is marked connected before analytics
                                            // runs, and the transfer type is passed as null on
                                            // this path.
                                            manager.didConnect(mode);
                                            getAnalytics(manager.getCameraAddressInfo(), mode, null);
                                        }
                                    }
                                    else {
                                        // Another device holds the camera. MESSAGE_CONNECTION_NG
                                        // carries that device's name, and connect is retried every
                                        // 1000 ms until the device lets go or a cancel is seen.
                                        broadcastPredecessor(manager.getPredecessor());
                                        HandlerUtil.postOnMainLooper(new Runnable() {
                                            @Override
                                            public void run() {
                                                connect();
                                            }
                                        }, 1000);
                                    }
                                }
                                else {
                                    // No predecessor given: connect is retried every 1000 ms
                                    // without a broadcast.
                                    HandlerUtil.postOnMainLooper(new Runnable() {
                                        @Override
                                        public void run() {
                                            connect();
                                        }
                                    }, 1000);
                                }
                            }
                        } catch (Exception e) {
                            delayedStop(true);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            delayedStop();
            Log.w(TAG, "Exception caught in connect", e);
        }
    }

    /*
     * 解析用情報を取得して接続完了とする。
     *
     * @param inCameraAddressInfo カメラアドレス情報
     * @param inMode カメラ接続モード情報
     * @param inTransferType 転送モード情報
     */
    private void getAnalytics(final CameraAddressInfo inCameraAddressInfo,
                              final ConnectedCameraAppMode inMode,
                              final ImagePushTransferType inTransferType) {
        // Cameras without the analytics command finish right after connecting, and no request is
        // sent.
        if (!mCameraManager.hasAnalyticsCommand()) {
            didConnect(inCameraAddressInfo, inMode, inTransferType);
            delayedStop();
            return;
        }

        try {
            mCameraManager.getAnalytics(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager,
                                         HttpURLConnectionResponse response,
                                         JSONObject result,
                                         Exception exception) {
                    try {
                        // Both success outcomes stop with disposeCameraManager false, keeping the
                        // connected manager for the caller.
                        if (HttpURLConnectionResponse.isOK(response)
                                || HttpURLConnectionResponse.isForbidden(response)) {
                            // Forbidden でも接続成功とする
                            didConnect(inCameraAddressInfo, inMode, inTransferType);
                            delayedStop();
                        }
                        else {
                            delayedStop(exception != null);
                        }
                    } catch(Exception e) {
                        delayedStop(true);
                    }
                }
            });
        }
        catch (Exception e) {
            delayedStop();
            Log.w(TAG, "Exception caught in getAnalytics", e);
        }
    }

    /**
     * カメラの接続を成功にする。
     *
     * @param inCameraAddressInfo カメラアドレス情報
     * @param inMode カメラ接続モード情報
     * @param inTransferType 転送モード情報
     */
    private void didConnect(final CameraAddressInfo inCameraAddressInfo,
                            final ConnectedCameraAppMode inMode,
                            final ImagePushTransferType inTransferType)
    {
        // 接続完了したらカメラ接続履歴に追加
        CameraConnectionHistoryManager.shared().append(mCameraManager.getCamName());

        // The camera name is already in the shared history when listeners receive
        // MESSAGE_CONNECTION_OK.
        broadcastConnectionOk(inCameraAddressInfo, inMode, inTransferType);
    }

    /*
     * 150ミリ秒後に接続処理を終了する。
     * CameraManagerは破棄しない。
     */
    private void delayedStop() {
        // Stops while keeping the manager; used for cancellations, synchronous request failures
        // and successful completion.
        delayedStop(false);
    }

    /*
     * 150ミリ秒後に接続処理を終了する。
     *
     * @param disposeCameraManager CameraManagerを破棄する場合は true を指定する。
     */
    private void delayedStop(final boolean disposeCameraManager) {
        // stop runs from a runnable posted through HandlerUtil with a 150 ms delay, not inline in
        // the handler that asked for it.
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                stop(disposeCameraManager);
            }
        }, 150);
    }

    private void stop(boolean disposeCameraManager) {
        // Makes stop idempotent: the first call nulls mCameraManager, so any later scheduled stop
        // does nothing and MESSAGE_END is broadcast once.
        if (mCameraManager == null) return;
        // MESSAGE_END is broadcast before mCameraManager is cleared, because broadcasting reads
        // the manager's address and context.
        broadcastMesaage(MESSAGE_END);
        // The manager receives this instance and the dispose flag and handles detaching and any
        // disposal itself.
        mCameraManager.clearConnectionManager(this, disposeCameraManager);
        mCameraManager = null;
    }

    /**
     * 接続完了前にAPIバージョンおよびシリーズ名をチェックする
     * @param apiVersion APIバージョン
     * @param seriesName シリーズ名
     * @return 接続を許可するか否か
     */
    private boolean checkApiVersion(CameraApiVersion apiVersion, CameraSeriesType seriesName) {
        // Returns false when no callback is set. Apart from apiVersion, the series name, nickname
        // and corporation code are all read from mCameraManager at call time.
        return (sCameraConnectivity != null) && sCameraConnectivity.check(apiVersion,
                mCameraManager.getSeriesName(), mCameraManager.getNickName(), mCameraManager.getCorporationCode(), mCameraManager);
    }

    /**
     * Same pattern as checkApiVersion: no callback means no date sync. It is called only from
     * didGetCamName, so the camera name data has already been fetched.
     */
    private boolean needSyncDate() {
        return (sCameraConnectivity != null) && sCameraConnectivity.needSyncDate(
                mCameraManager.getApiVersion(),
                mCameraManager.getSeriesName(),
                mCameraManager.getNickName(),
                mCameraManager.getCorporationCode(),
                mCameraManager);
    }

    // Broadcast

    private void broadcastConnectionOk(CameraAddressInfo inCameraAddressInfo,
                                       ConnectedCameraAppMode inMode,
                                       ImagePushTransferType inTransferType) {
        // Carries the address, connection mode and transfer type; the transfer type is null on the
        // predecessor emulation path.
        Intent intent = new Intent(ACTION_PHASE);
        intent.putExtra(EXTRA_MESSAGE, MESSAGE_CONNECTION_OK);
        intent.putExtra(EXTRA_ADDRESS, inCameraAddressInfo);
        intent.putExtra(EXTRA_MODE, inMode);
        intent.putExtra(EXTRA_TRANSFER_TYPE, inTransferType);
        sendLocalBroadcast(intent);
    }

    private void broadcastPredecessor(String predecessor) {
        Intent intent = new Intent(ACTION_PHASE);
        intent.putExtra(EXTRA_MESSAGE, MESSAGE_CONNECTION_NG);
        intent.putExtra(EXTRA_PREDECESSOR, predecessor);
        sendLocalBroadcast(intent);
    }

    /**
     * Used for MESSAGE_APP_MODE_OK, adding the app mode the camera reported alongside its address.
     */
    private void broadcastAppMode(int message, AppMode mode) {
        Intent intent = new Intent(ACTION_PHASE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
        intent.putExtra(EXTRA_APP_MODE, mode);
        sendLocalBroadcast(intent);
    }

    /**
     * Base broadcast carrying the message code and the camera address. It needs a non-null
     * mCameraManager, which stop ensures by broadcasting before clearing it.
     */
    private void broadcastMesaage(int message) {
        Intent intent = new Intent(ACTION_PHASE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Delivered only within the process through LocalBroadcastManager, using the manager's
        // context.
        LocalBroadcastManager.getInstance(mCameraManager.getContext()).sendBroadcast(intent);
    }
}
