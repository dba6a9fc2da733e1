package jp.co.dradania.exilimcore.camera;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.dradania.exilimcore.camera.params.AppMode;
import jp.co.dradania.exilimcore.camera.params.AutoTransferFileType;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ContParam;
import jp.co.dradania.exilimcore.camera.params.GolfRecMode;
import jp.co.dradania.exilimcore.camera.params.Guide;
import jp.co.dradania.exilimcore.camera.params.LedSetting;
import jp.co.dradania.exilimcore.camera.params.Lefty;
import jp.co.dradania.exilimcore.camera.params.Mirror;
import jp.co.dradania.exilimcore.camera.params.ParamId;
import jp.co.dradania.exilimcore.camera.params.ProgressPushType;
import jp.co.dradania.exilimcore.camera.params.RecMode;
import jp.co.dradania.exilimcore.camera.params.Resp;
import jp.co.dradania.exilimcore.camera.params.RotateImage;
import jp.co.dradania.exilimcore.camera.params.RotateLock;
import jp.co.dradania.exilimcore.camera.params.SearchTarget;
import jp.co.dradania.exilimcore.camera.params.SelfTimer;
import jp.co.dradania.exilimcore.camera.params.ShutterAction;
import jp.co.dradania.exilimcore.camera.params.SleepTime;
import jp.co.dradania.exilimcore.camera.params.TransferSize;
import jp.co.dradania.exilimcore.camera.params.Trim;
import jp.co.dradania.exilimcore.camera.params.Volume;
import jp.co.dradania.exilimcore.camera.params.WideMode;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.ImageDownloadTask;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client class that makes it easy to handle the CameraLink API.
 */
public class CameraServiceApi {

    /**
     * Server port number for receiving LiveView images with UDP.
     */
    public static final int UDP_LIVEVIEW_IMAGE_PORT = 54321;

    /**
     * HTTP server port number.
     */
    public static final int HTTP_SERVER_PORT = 8081;

    /**
     * We can use a Maximum of 30 frames for a frame rate.
     */
    public static final int MAX_FRAME_RATE = 30;

    /**
     * The file name for the latest image saved in SD memory.
     */
    public static final String LATEST_PHOTO_NAME = "latest";

    /**
     * The file name for the latest image saved in SD memory.
     */
    public static final String LATEST_JPG_NAME = "latest.jpg";

    /**
     * The file name for the latest image saved in SD memory.
     */
    public static final String LATEST_MOV_NAME = "latest.mov";

    /**
     * The file name for profile image saved in SD memory.
     */
    public static final String PROFILE_PHOTO_NAME = "profile";

    /**
     * The key name for the NetApl state received from the server.
     */
    public static final String NETAPL_STATE = "state";

    /**
     * The key name for the application info received from the server.
     */
    public static final String APP_MODE = "app_mode";

    /**
     * The key name "CO" received from the server.
     */
    public static final String CO = "CO";

    /**
     * The key name for the model type received from the server.
     */
    public static final String TYP = "TYP";

    /**
     * The key name for the model name received from the server.
     */
    public static final String MDL = "MDL";

    /**
     * The key name for mode received from the server.
     */
    public static final String MODE = "mode";

    /**
     * The key name for the file list received from the server.
     */
    public static final String FILE_LIST = "filelist";

    /**
     * The key name for the transfer type received from the server.
     */
    public static final String TRANSFER_TYPE = "type";

    /**
     * Time zone value for which setDateTime sends no time zone.
     */
    public static final int NONE_RAW_OFFSET = 90000;

    // Timeouts
    private static final int SHORT_TIMEOUT = 2000;              // Short timeout
    /**
     * Used for getPushList, progressPush and the image downloads. Because commands run one at a
     * time, a command with this timeout can delay all later ones by this much.
     */
    private static final int LONG_TIMEOUT = 300000;             // Long timeout
    private static final int TIMEOUT = 5000;                    // Default type timeout

    /**
     * The key name for the receive result from the server.
     */
    private static final String RESP = "resp";

    /**
     * Heartbeat timeout.
     */
    private static final int HEART_BEAT_TIMEOUT = 500;        // Heartbeat timeout

    /**
     * Gap in milliseconds since the last counted command, beyond which isNeedSendHeartbeat asks
     * for a heartbeat.
     */
    private static final int HEART_TIME_SINCE_LAST_COMMAND = 1000;        // Heartbeat transmission interval

    /**
     * Serial executor for commands.
     * Commands other than heartBeat are run one at a time through this executor,
     * while heartBeat is sent in parallel on AsyncTask.THREAD_POOL_EXECUTOR.
     */
    // SerialExecuter
    private MySerialExecutor mSerialExecutor = new MySerialExecutor();

    /** IP address of the connected camera. */
    private String mRemoteAddress;

    /** Port of the connected camera. */
    private final int mPort;

    /** Time the last command was sent. */
    private long mLastSendTime;

    /** URL scheme ("http" or "https"). */
    private final String mProtocol;

    /** Name of the subdirectory where downloaded images are saved */
    private final String mAlbumName;

    /** Context object. */
    private Context mContext;

    /** WiFi network object. */
    private final Network mNetwork;

    /**
     * Passed unchanged to every JsonHttpURLConnectionTask. This class never locks on it itself.
     */
    private Object mLock;

    /** Array of JSonHttpURLConnectionTask objects. */
    private final ArrayList<JsonHttpURLConnectionTask> mTaskArray;

    /** Array of ImageDownloadTask objects. */
    private final ArrayList<ImageDownloadTask> mDownloadTasks;

    /**
     * Constructor.
     * @param inRemoteAddress   IP address of the connection target.
     * @param inPort            Port number of the connection target.
     * @param inNetwork         WiFi network object.
     * @param inAlbumName       Subdirectory name where the images are saved.
     */
    public CameraServiceApi(String inRemoteAddress,
                            int inPort,
                            Network inNetwork,
                            Context context,
                            String inAlbumName,
                            Object inLock) {
        // Only the address is checked. The other arguments are stored as given.
        if (inRemoteAddress == null) {
            throw new IllegalArgumentException("RemoteAddress is null");
        }

        mRemoteAddress = inRemoteAddress;
        mPort = inPort;
        mNetwork = inNetwork;
        mContext = context;
        mAlbumName = inAlbumName; // nullable
        mLock = inLock;

        mTaskArray = new ArrayList<>();
        mDownloadTasks = new ArrayList<>();
        // The scheme is fixed here from the port: only port 443 gives "https". Both fields are
        // final, so the scheme and port cannot drift apart later.
        mProtocol = isHttps() ? "https" : "http";
    }

    /**
     * Checks whether the command response reports success.
     * @param inJsonObject  Command response(JSONObject)
     * @return              Result of the command.
     */
    public static boolean isRespOK(JSONObject inJsonObject) throws Exception {
        // Any JSONException from a missing or unreadable "resp" reaches the caller. It is not
        // reported as failure.
        return getResp(inJsonObject).isSuccess();
    }

    public static Resp getResp(JSONObject json) throws Exception {
        return Resp.fromInt(getRespByInt(json));
    }

    /**
     * Throws JSONException when "resp" is missing or cannot be read as a number. A numeric string
     * such as "0" is accepted.
     */
    public static int getRespByInt(JSONObject json) throws JSONException {
        return json.getInt(RESP);
    }

    /**
     * getString turns non-string values into text, so a numeric resp of 0 comes back as "0". A
     * missing key throws JSONException.
     */
    public static String getRespString(JSONObject json) throws Exception {
        return json.getString(RESP);
    }

    /**
     * The generic value goes to JSONObject.put(String, Object), with ints boxed. Failures are
     * logged and turn into a null return, but every caller ignores the return and keeps using its
     * own object. With org.json, a null value removes the key instead of sending JSON null.
     */
    private static <T> JSONObject put(JSONObject json, String key, T value) {
        JSONObject newJson = null;
        try {
            newJson = json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "JSONObject.put failed. " + e);
        }
        return newJson;
    }

    /**
     * Obtain the IP address of the target for connection.
     * @return Address of the target for connection.
     */
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    /**
     * Obtain the port number of the target for connection.
     * @return Port number of the target of connection.
     */
    public int getPort() {
        return mPort;
    }

    /**
     * Obtain the Wi-Fi communications mode.
     * @return If using SSL for communications, returns true.
     */
    private boolean isHttps() {
        return mPort == 443;
    }

    /**
     * Cancel all tasks under API execution.
     */
    public void cancelApi() {
        // Cancels every command task still listed, whether running or queued in mSerialExecutor. A
        // queued task's background work is skipped once cancelled, and the serial wrapper still
        // moves on to the next one. Heartbeats are never listed and are not touched.
        synchronized (mTaskArray) {
            for (int i = 0; i < mTaskArray.size(); ++i) {
                JsonHttpURLConnectionTask task = mTaskArray.get(i);
                task.cancel(true);
            }
            // Clearing here leaves later wrapper removals for these tasks with nothing to remove.
            mTaskArray.clear();
        }
        // Downloads are tracked in their own list and cancelled after the commands.
        cancelDownload();
    }

    public boolean isNeedSendHeartbeat(long currentTime) {
        // Strictly greater than: 1000 ms after the last send is still too soon, and 1001 ms is
        // not. mLastSendTime starts at 0, so this is true until the first command has been sent.
        return (currentTime - mLastSendTime) > HEART_TIME_SINCE_LAST_COMMAND;
    }

    //==================== camlink commands =============================

    //----------------------------------- General commands ---------------------------------
    /**
     * Send the getApiVersion command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getApiVersion(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getApiVersion", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getCamName command.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getCamName(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getCamName", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getMacAddress command.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getMacAddress(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getMacAddress", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getDhcpIpList command.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getDhcpIpList(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getDhcpIpList", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getBatteryLevel command.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getBatteryLevel(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getBatteryLevel", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getAppMode command.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getAppMode(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getAppMode", SHORT_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setAppMode command.
     * The command uses {@link #APP_MODE}.
     * @param inAppMode            AppMode object.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setAppMode(AppMode inAppMode, JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inAppMode != null) {
            put(reqObj, APP_MODE, inAppMode.getString());
        }
        postWithCommand("setAppMode", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the changeAppMode command.
     * The command uses {@link #APP_MODE}.
     * @param inAppMode            AppMode object.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void changeAppMode(AppMode inAppMode, JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inAppMode != null) {
            put(reqObj, APP_MODE, inAppMode.getString());
        }
        postWithCommand("changeAppMode", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the changeOperationDevice command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void changeOperationDevice(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("changeOperationDevice", SHORT_TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Connection commands ---------------------------------
    /**
     * Send the connect command.
     * The command uses "name", "port".
     * @param inName               Name of the destination PC.
     * @param inPort               Port number of the destination PC.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void connect(String inName,
                        int inPort,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "name", inName);
        put(reqObj, "port", inPort);
        postWithCommand("connect", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the disconnect command.
     * The command uses "cause".
     * @param inCause              Value for cause of disconnection.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void disconnect(Cause inCause,
                           JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // inCause must not be null. intValue() is called on it without a check.
        put(reqObj, "cause", inCause.intValue());
        postWithCommand("disconnect", reqObj, SHORT_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the wifiOff command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void wifiOff(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("wifiOff", SHORT_TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ LiveView commands ---------------------------------
    /**
     * Send the startLive command.
     * The command uses "rate", "port".
     * @param inRate               Maximum frame rate per second.
     * @param inPort               Port number of the destination PC.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void startLive(int inRate,
                          int inPort,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // A negative rate or port leaves that key out of the request; it is not sent as a negative
        // number.
        if (inRate >= 0) {
            put(reqObj, "rate", inRate);
        }
        if (inPort >= 0) {
            put(reqObj, "port", inPort);
        }
        postWithCommand("startLive", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the endLive command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void endLive(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("endLive", SHORT_TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ PlayMovie commands ---------------------------------
    /**
     * Send the startPlayMovie command.
     *
     * The command uses "file", "rate", "port".
     *
     * @param inFile               Dir/file name (absolute path) for playing.
     * @param inRate               Maximum frame rate per second.
     * @param inPort               Port number of the destination PC.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void startPlayMovie(String inFile,
                               int inRate,
                               int inPort,
                               JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "file", inFile);
        put(reqObj, "rate", inRate);
        put(reqObj, "port", inPort);
        postWithCommand("startPlayMovie", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the endPlayMovie command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void endPlayMovie(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("endPlayMovie", SHORT_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setPlayMovieSpeed command.
     * The command uses "speed".
     * @param inSpeed              Playing speed factor.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setPlayMovieSpeed(int inSpeed,
                                  JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "speed", inSpeed);
        postWithCommand("setPlayMovieSpeed", reqObj, TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Setting commands ---------------------------------
    /**
     * Send the camMode command.
     * The command uses {@link #MODE}.
     * @param inMode               Camera mode setting value.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void camMode(int inMode,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, MODE, inMode);
        postWithCommand("camMode", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * The recMode command is sent.
     * The command uses {@link #MODE}.
     * @param inRecord             RecMode object
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void recMode(RecMode inRecord,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inRecord != null) {
            put(reqObj, MODE, inRecord.recModeString());
        }
        postWithCommand("recMode", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * The wideMode command is sent.
     * The command uses {@link #MODE}.
     * @param inWide               WideMode object
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void wideMode(WideMode inWide,
                         JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inWide != null) {
            put(reqObj, MODE, inWide.stringValue());
        }
        postWithCommand("wideMode", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * The golfRecMode command is sent.
     * The command uses {@link #MODE}.
     * @param inGolfMode           GolfRecMode object
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setGolfRecMode(GolfRecMode inGolfMode,
                               JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inGolfMode != null) {
            put(reqObj, MODE, inGolfMode);
        }
        postWithCommand("golfRecMode", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * The camSetting command is sent.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void camSetting(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("camSetting", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the camStatus command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void camStatus(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("camStatus", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getParam command.
     * The command uses "param_id".
     * @param inParamId            Value of Param ID you want to get.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getParam(ParamId inParamId,
                         JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "param_id", inParamId.intValue());
        postWithCommand("getParam", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setParam command.
     * The command uses "param_id", "param_val".
     * @param inParamId            Value of Param ID you want to set.
     * @param inParamVal           Value of Param VALUE you want to set.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setParam(ParamId inParamId,
                         int inParamVal,
                         JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "param_id", inParamId.intValue());
        put(reqObj, "param_val", inParamVal);
        postWithCommand("setParam", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getParams command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getParams(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("getParams", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setParams command.
     * This command sets the multiple parameters at once.
     * @param inParamDic           Value of Param IDs and VALUEs you want to set.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setParams(HashMap<ParamId, Integer> inParamDic,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();

        Set<Map.Entry<ParamId, Integer>> entrySet = inParamDic.entrySet();
        for (Iterator<Map.Entry<ParamId, Integer>> it = entrySet.iterator(); it.hasNext(); ) {
            Map.Entry<ParamId, Integer> entry = it.next();
            // The camera expects each parameter ID as a decimal string key. ID 12 with value 3 is
            // sent as {"12":3}. An empty map sends {}. A null map or null value throws
            // NullPointerException. An entry whose put fails is logged and left out.
            String key = String.valueOf(entry.getKey().intValue());
            Integer value = entry.getValue();
            try {
                reqObj.put(key, value.intValue());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        postWithCommand("setParams", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * The getContParam command is sent.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getContParam(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("getContParam", TIMEOUT, inCompletionHandler);
    }

    /**
     * The contParam command is sent.
     * The command uses "fps", "max", "past".
     * @param inFps                   Frame rate of high-speed shooting.
     * @param inMax                   Number of shots for high-speed shooting.
     * @param inPast                  Number of images taken (or recorded) in the past.
     * @param inCompletionHandler     Callback is called after receiving a response.
     */
    public void contParam(ContParam.HighSpeedCsFps inFps,
                          ContParam.MaxCsShots inMax,
                          ContParam.PreRecordCsShots inPast,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "fps", inFps.intValue());
        put(reqObj, "max", inMax.intValue());
        put(reqObj, "past", inPast.intValue());
        postWithCommand("contParam", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getIntervalParams commands.
     * This acquires the setting values for the interval function.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getIntervalParams(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getIntervalParams", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setIntervalParams commands.
     * This sets the interval function setting value.
     * @param inInterval          The interval for shooting
     * @param inPattern           Shooting pattern
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void setIntervalParams(int inInterval,
                                  int inPattern,
                                  JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "interval", inInterval);
        put(reqObj, "pattern", inPattern);
        postWithCommand("setIntervalParams", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * The getGolfParam command is sent.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getGolfParam(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("getGolfParam", TIMEOUT, inCompletionHandler);
    }

    /**
     * The golfParam command is sent.
     * The command uses "lefty", "guide", "mirror", "trim".
     * @param inLefty                 Lefty object
     * @param inGuide                 Guide object.
     * @param inMirror                Mirror object.
     * @param inTrim                  Trim object.
     * @param inCompletionHandler     Callback is called after receiving a response.
     */
    public void golfParam(Lefty inLefty,
                          Guide inGuide,
                          Mirror inMirror,
                          Trim inTrim,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "lefty", inLefty.intValue());
        put(reqObj, "guide", inGuide.intValue());
        put(reqObj, "mirror", inMirror.intValue());
        put(reqObj, "trim", inTrim.intValue());
        postWithCommand("golfParam", reqObj, TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Shutter commands ---------------------------------
    /**
     * Send the shutter command.
     * @param inAction             Shutter action command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void shutter(ShutterAction inAction,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        shutter(inAction, -1, inCompletionHandler);
    }

    /**
     * Send the shutter command.
     * The command uses "action", "delay".
     * @param inAction             Shutter action command.
     * @param inDelay              Time to wait for shutter.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void shutter(ShutterAction inAction,
                        int inDelay,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "action", inAction.jsonValue());
        // The one-argument overload passes -1, so by default "delay" is left out. Any value of 0
        // or more is sent, 0 included.
        if (inDelay >= 0) {
            put(reqObj, "delay", inDelay);
        }
        postWithCommand("shutter", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the startRecMovie command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void startRecMovie(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        startRecMovie(-1, inCompletionHandler);
    }

    /**
     * Send the startRecMovie command.
     * The command uses "delay".
     * @param inDelay              Delay before recording starts.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void startRecMovie(int inDelay, JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inDelay >= 0) {
            put(reqObj, "delay", inDelay);
        }
        postWithCommand("startRecMovie", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the endRecMovie command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void endRecMovie(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("endRecMovie", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the endRecMovie command.
     * The command uses "cause".
     * @param inCause              Cause of canceling video recording.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void endRecMovie(int inCause,
                            JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "cause", inCause);
        postWithCommand("endRecMovie", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the requestSlow command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void requestSlow(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("requestSlow", TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Optical commands ---------------------------------
    /**
     * Send the focus command.
     * The command uses "xpos", "ypos".
     * @param inXpos               X coordinate of the focused point in the screen.
     * @param inYpos               Y coordinate of the focused point in the screen.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void focus(int inXpos,
                      int inYpos,
                      JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "xpos", inXpos);
        put(reqObj, "ypos", inYpos);
        postWithCommand("focus", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the zoom command.
     * The command uses "speed".
     * @param inSpeed              Zoom speed.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void zoom(int inSpeed,
                     JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "speed", inSpeed);
        postWithCommand("zoom", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the timer command.
     * The command uses "delay".
     * @param inTimer              SelfTimer.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void timer(SelfTimer inTimer,
                      JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "delay", inTimer.jsonValue());
        postWithCommand("timer", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the flash command.
     * The command uses "flash".
     * @param inEnable    To enable flash, true. Otherwise, false.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void flash(boolean inEnable,
                      JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        flash(inEnable ? 1 : 0, inCompletionHandler);
    }

    /**
     * Send the flash command.
     * The command uses "flash".
     * @param inEnable             Value of flash setting.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void flash(int inEnable,
                      JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "flash", inEnable);
        postWithCommand("flash", reqObj, TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Transfer commands ---------------------------------
    /**
     * Send the getPushList command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getPushList(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getPushList", LONG_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the endPush command.
     * The command uses "cause".
     * @param inCause              Cause of push ending
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void endPush(Cause inCause,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "cause", inCause.intValue());
        postWithCommand("endPush", reqObj, SHORT_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the waitPush command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void waitPush(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("waitPush", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the progressPush command.
     * The command uses "type", "name", "size".
     * @param inType               ProgressPushType of reception progress to be sent.
     * @param inName               File name for data transmission.
     * @param inSize               Size of the data already received.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void progressPush(
                         ProgressPushType inType,
                         String inName,
                         long inSize,
                         JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "type", inType.getNumber());
        // "type" and "size" are always sent. "name" is added only when not null.
        if (inName != null) {
            put(reqObj, "name", inName);
        }
        put(reqObj, "size", inSize);
        postWithCommand("progressPush", reqObj, LONG_TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Auto Transfer data commands ---------------------------------
    /**
     * Send the cancelAutoTransfer command.
     * The command uses "time".
     * @param inTime               Time value.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void cancelAutoTransfer(int inTime,
                                   JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "time", inTime);
        postWithCommand("cancelAutoTransfer", reqObj, TIMEOUT, inCompletionHandler);
    }

    // ------------------------------------ Data view commands ---------------------------------
    /**
     * Send the getTotal command.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getTotal(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getTotal", null, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getList command.
     * @param inParamDic           Query parameters.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getList(HashMap<String, String> inParamDic,
                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getList", inParamDic, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setTarget command.
     * The command uses "target".
     * @param inTarget             Acquisition SearchTarget.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setTarget(SearchTarget inTarget,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "target", inTarget.intValue());
        postWithCommand("setTarget", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the deleteImage command.
     * The command uses "file".
     * @param inFileName              Dir/file name (absolute path) to be deleted.
     * @param inCompletionHandler     Callback is called after receiving a response.
     */
    public void deleteImage(String inFileName,
                            JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "file", inFileName);
        postWithCommand("deleteImage", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the protectImage command.
     * The command uses "file", "protect".
     * @param inFileName           Dir/file name (absolute path) you want to protect/unprotect.
     * @param inProtect            Protect: true, Unprotect: false.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void protectImage(String inFileName,
                             boolean inProtect,
                             JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "file", inFileName);
        put(reqObj, "protect", inProtect ? 1 : 0);
        postWithCommand("protectImage", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the "setFavorite" command to set a file as a favorite in the device.
     * @param inFileName           Dir/file name (absolute path) you want to set/unset favorite.
     * @param inFavorite           Set favorite: true, Unset: false.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setFavorite(String inFileName,
                            boolean inFavorite,
                            JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "file", inFileName);
        put(reqObj, "favorite", inFavorite ? 1 : 0);
        postWithCommand("setFavorite", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the rotateImage command.
     * The command uses "file", "rotate".
     * @param inFileName           Dir/file name (absolute path) you want to rotate.
     * @param inRotate             RotateImage rotation value.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void rotateImage(String inFileName,
                            RotateImage inRotate,
                            JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "file", inFileName);
        put(reqObj, "rotate", inRotate.intValue());
        postWithCommand("rotateImage", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getPreviewInfo command.
     * The command uses "file".
     * @param inFileName           Dir/file name (absolute path) you want to get.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getPreviewInfo(String inFileName,
                               JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        // The file name goes in the query string. A null name makes the query builder throw
        // NullPointerException.
        HashMap<String, String> paramDic = new HashMap<>();
        paramDic.put("file", inFileName);
        getWithCommand("getPreviewInfo", paramDic, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getThumbnail command.
     * The command uses "file".
     * @param inFileName            Dir/file name (absolute path) you want to get.
     * @param inCompletionHandler   Callback is called after receiving a response.
     */
    public void getThumbnail(String inFileName,
                             ImageDownloadTask.CompletionHandlerWithFile inCompletionHandler) {
        downloadWithCommand("getThumbnail", true, inFileName, LONG_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getPreview command.
     * The command uses "file".
     * @param inFileName            Dir/file name (absolute path) you want to get.
     * @param inCompletionHandler   Callback is called after receiving a response.
     */
    public void getPreview(String inFileName,
                           ImageDownloadTask.CompletionHandlerWithFile inCompletionHandler) {
        downloadWithCommand("getPreview", true, inFileName, LONG_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getImage command.
     * The command uses "file".
     * @param inFileName            Dir/file name (absolute path) you want to get.
     * @param inCompletionHandler   Callback is called after receiving a response.
     */
    public void getImage(String inFileName,
                         ImageDownloadTask.CompletionHandlerWithFile inCompletionHandler) {
        downloadWithCommand("getImage", false, inFileName, LONG_TIMEOUT, inCompletionHandler);
    }

    public void getNetAplLog(String inFileName,
                             ImageDownloadTask.CompletionHandlerWithFile inCompletionHandler) {
        // With fMakeUnique true, getFileFromFileName ignores its directory argument. The log is
        // saved in the album root under the first free name. The request URL carries no query, so
        // inFileName only names the local file. This task gets no pre/post handler, so
        // cancelDownload never sees it.
        File file = getFileFromFileName("getNetAplLog", inFileName, null, true);
        String urlString = getUri("getNetAplLog");
        new ImageDownloadTask(file, mNetwork, LONG_TIMEOUT, inCompletionHandler)
                .execute(urlString);
    }

    /**
     * Cancel all Download tasks under API execution.
     */
    public void cancelDownload() {
        // Holds only download tasks whose onPreExecute has run and whose onPostExecute has not.
        // Tasks not yet started, and getNetAplLog tasks, which have no such handler, are not
        // cancelled here.
        synchronized (mDownloadTasks) {
            for (int i = 0; i < mDownloadTasks.size(); ++i) {
                ImageDownloadTask task = mDownloadTasks.get(i);
                task.cancel(true);
            }
            mDownloadTasks.clear();
        }
    }

    // ------------------------------------ ETC commands ---------------------------------
    /**
     * Send the heartBeat commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void heartBeat(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        heartBeat(-1, inCompletionHandler);
    }

    /**
     * Send the heartBeat commands.
     * The command uses "rate".
     * @param inRate               Frame rate
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void heartBeat(int inRate,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // The parameterless overload passes -1, which sends an empty body.
        if (inRate >= 0) {
            put(reqObj, "rate", inRate);
        }
        // Over HTTPS the heartbeat waits the default TIMEOUT. Over plain HTTP it waits only
        // HEART_BEAT_TIMEOUT, so a missing camera is noticed within half of the heartbeat
        // interval.
        postWithCommand("heartBeat", reqObj, isHttps() ? TIMEOUT : HEART_BEAT_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getSettings commands.
     * @param inCompletionHandler Callback is called after receiving a response.
     */
    public void getSettings(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getSettings", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setSettings commands.
     * @param inLedSetting         The LED setting value.
     * @param inLockSetting        The rotation lock setting value.
     * @param inPushVolumeSetting  The operation sound setting value.
     * @param inAutoTransfer       The automatic transfer setting value.
     * @param inTransferData       The automatic transfer data type.
     * @param inSizeSetting        The automatic transfer size setting value.
     * @param inLocationSetting    The location setting value.
     * @param inCompletionHandler  Called after a response is received.
     */
    public void setSettings(LedSetting inLedSetting,
                            RotateLock inLockSetting,
                            Volume inPushVolumeSetting,
                            boolean inAutoTransfer,
                            AutoTransferFileType inTransferData,
                            TransferSize inSizeSetting,
                            boolean inLocationSetting,
                            JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // Every enum argument is dereferenced, so none may be null. The two booleans are sent as 1
        // or 0.
        put(reqObj, "led", inLedSetting.intValue());
        put(reqObj, "rotate", inLockSetting.intValue());
        put(reqObj, "volume", inPushVolumeSetting.intValue());
        put(reqObj, "autoTransferEnabled", inAutoTransfer ? 1 : 0);
        put(reqObj, "autoTransferFile", inTransferData.intValue());
        put(reqObj, "autoTransferSize", inSizeSetting.intValue());
        put(reqObj, "location", inLocationSetting ? 1 : 0);

        // setSettings uses the same timeout choice as heartBeat, so over plain HTTP it gets
        // HEART_BEAT_TIMEOUT instead of the default.
        postWithCommand("setSettings", reqObj, isHttps() ? TIMEOUT : HEART_BEAT_TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getAutoTransfer commands.
     * @param inCompletionHandler Called after a response is received.
     */
    public void getAutoTransfer(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getAutoTransfer", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setAutoTransfer commands.
     * The command uses "enable".
     * @param inEnable             Automatic transfer is valid?(YES: Valid)
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setAutoTransfer(boolean inEnable,
                                JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "enable", inEnable ? 1 : 0);
        postWithCommand("setAutoTransfer", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getVolume commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getVolume(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getVolume", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setVolume commands.
     * The command uses "volume".
     * @param inVolume             Volume object. If null is specified, the value is not sent.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setVolume(Volume inVolume,
                          JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // null sends an empty body, which lets the command run without a volume value.
        if (inVolume != null) {
            put(reqObj, "volume", inVolume.intValue());
        }
        postWithCommand("setVolume", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the GetTransferSize commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getTransferSize(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getTransferSize", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setTransferSize commands.
     * The command uses "resize".
     * @param inSize               TransferSize object. If null is specified, the value is not sent.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setTransferSize(TransferSize inSize,
                                JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inSize != null) {
            put(reqObj, "resize", inSize.intValue());
        }
        postWithCommand("setTransferSize", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getSleepTime commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getSleepTime(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getSleepTime", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setSleepTime commands.
     * The command uses "sec".
     * @param inTime               SleepTime object. If null is specified, the value is not sent.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setSleepTime(SleepTime inTime,
                             JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        if (inTime != null) {
            put(reqObj, "sec", inTime.intValue());
        }
        postWithCommand("setSleepTime", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the GetLocationSetting commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getLocationSetting(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getLocationSetting", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setLocationSetting commands.
     * This sets the location setting values.
     * @param inEnable             Is location enabled? (Yes: enabled)
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setLocationSetting(boolean inEnable,
                                   JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        put(reqObj, "enable", inEnable ? 1 : 0);
        postWithCommand("setLocationSetting", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the paramReset commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void paramReset(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("paramReset", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getParamReset commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getParamReset(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getParamReset", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the sdFormat commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void sdFormat(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("sdFormat", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getSdFormat commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getSdFormat(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getSdFormat", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getCamVersion commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getCamVersion(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getCamVersion", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getDateTime commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getDateTime(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        getWithCommand("getDateTime", TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setDateTime commands.
     * The command uses "TimeStamp", "TimeZone".
     * @param inTimeStamp          Time stamp. If null is specified, neither value is sent.
     * @param inTimeZone           The time zone. Not sent when it is {@link #NONE_RAW_OFFSET}.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setDateTime(String inTimeStamp,
                            int inTimeZone,
                            JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // TimeZone is sent only together with TimeStamp. A null time stamp gives an empty body no
        // matter what the zone is.
        if (inTimeStamp != null) {
            put(reqObj, "TimeStamp", inTimeStamp);
            // NONE_RAW_OFFSET is the sentinel meaning "send no zone"; every other int, negative
            // ones included, is sent as given.
            if (inTimeZone != NONE_RAW_OFFSET) {
                put(reqObj, "TimeZone", inTimeZone);
            }
        }
        postWithCommand("setDateTime", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the setWiFiPassword commands.
     * @param inPassword           WiFi network password.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void setWiFiPassword(String inPassword,
                                JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JSONObject reqObj = new JSONObject();
        // A null password sends an empty body and no "password" key.
        if (inPassword != null) {
            put(reqObj, "password", inPassword);
        }
        postWithCommand("setWiFiPassword", reqObj, TIMEOUT, inCompletionHandler);
    }

    /**
     * Send the getAnalytics commands.
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    public void getAnalytics(JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        postWithCommandNoParam("getAnalytics", TIMEOUT, inCompletionHandler);
    }

    //===================privates===================

    //--------------------- HTTP Client method ------------------------
    /**
     * Send a command with GET.
     *
     * @param inCommand            Command for asynchronous.
     * @param inTimeout            Timeout
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    private void getWithCommand(String inCommand,
                                int inTimeout,
                                JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        // null query parameters mean a bare command URL with no "?".
        getWithCommand(inCommand, null, inTimeout, inCompletionHandler);
    }

    /**
     * Send a command with POST and an empty JSON body.
     *
     * @param inCommand            Command for asynchronous.
     * @param inTimeout            Timeout
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    private void postWithCommandNoParam(String inCommand,
                                        int inTimeout,
                                        JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        // Even parameterless commands are POSTed with a body, the empty JSON object {}.
        postWithCommand(inCommand, new JSONObject(), inTimeout, inCompletionHandler);
    }

    /**
     * Send a command with GET.
     *
     * @param inCommand            Command for asynchronous.
     * @param inParamDic           Query parameters (nullable).
     * @param inTimeout            Timeout
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    private void getWithCommand(String inCommand,
                                HashMap<String, String> inParamDic,
                                int inTimeout,
                                JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        // A null body makes this task a GET. A query string, if any, is added to the URL below.
        JsonHttpURLConnectionTask task = new JsonHttpURLConnectionTask(null, mNetwork, inTimeout, mLock, null);
        String urlString = getUri(inCommand);
        // The empty-map test matters because queryStringFromDictionary returns null for an empty
        // map. Without it the URL would end in "?null".
        if (inParamDic != null && ! inParamDic.isEmpty()) {
            String paramStr = queryStringFromDictionary(inParamDic);
            urlString += "?" + paramStr;
        }
        enqueueCommand(task, urlString, inCompletionHandler);
    }

    /**
     * Send a command with POST.
     *
     * @param inCommand            Command for asynchronous.
     * @param inJsonObject         Parameter specified by POST
     * @param inTimeout            Timeout
     * @param inCompletionHandler  Callback is called after receiving a response.
     */
    private void postWithCommand(String inCommand,
                                 JSONObject inJsonObject,
                                 int inTimeout,
                                 JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        JsonHttpURLConnectionTask task = new JsonHttpURLConnectionTask(inJsonObject, mNetwork, inTimeout, mLock, null);
        enqueueCommand(task, getUri(inCommand), inCompletionHandler);
    }

    /**
     * The HTTP message is sent to the connection target depending on the method specified by the calling entity.
     *
     * @param inCommand            Request URL.
     * @param inTask               JsonHttpURLConnectionTask object.
     * @param inCompletionHandler  Called after receiving a response.
     */
    private void enqueueCommand(final JsonHttpURLConnectionTask inTask,
                                final String inCommand,
                                final JsonHttpURLConnectionTask.CompletionHandler inCompletionHandler) {
        // Never true for tasks built by this class's own callers. The check only protects against
        // a null argument.
        if (inTask == null) {
            return;
        }

        // Data-view commands (getTotal, getList, getPreviewInfo, setTarget) do not reset the
        // heartbeat clock, so browsing the camera's files does not put off the next heartbeat. The
        // test is a substring match on the whole URL, query string included. Any other command
        // whose URL contains one of these names is skipped too.
        if (! (inCommand.contains("getTotal") || inCommand.contains("getList") ||
                inCommand.contains("getPreviewInfo") || inCommand.contains("setTarget"))) {
            renewLastSendDate();
        }

        // heartBeat send directly
        if (inCommand.contains("heartBeat")) {
            // heartBeat skips both the serial queue and mTaskArray. It is never stuck behind a
            // queued command, even getPushList or progressPush with LONG_TIMEOUT, and cancelApi
            // never cancels it. It runs on the platform's AsyncTask.THREAD_POOL_EXECUTOR, not on
            // this class's THREAD_POOL_EXECUTOR. Its completion handler is passed through
            // unwrapped.
            inTask.setCompletionHandler(inCompletionHandler);
            inTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inCommand);
            return;
        }

        // It is included in the execution list.
        synchronized (mTaskArray) {
            mTaskArray.add(inTask);
        }

        // The instanceof test already rejects null. A handler that also implements
        // CompletionHandlerWithPreExecute gets a wrapper of the same type, so the task still sees
        // and asks isExecute.
        if (inCompletionHandler != null && inCompletionHandler instanceof JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute) {
            final JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute theHandler =
                    (JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute) inCompletionHandler;
            JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute newhandler =
                    new JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute() {
                        @Override
                        public boolean isExecute(JsonHttpURLConnectionTask task) {
                            // theHandler cannot be null here, so this always delegates to the
                            // caller's isExecute.
                            return theHandler == null || theHandler.isExecute(task);
                        }

                        @Override
                        public void onResponse(HttpURLConnectionResponse inResponse,
                                               JSONObject inJsonObject,
                                               Exception inException) {

                            // The caller's handler runs before the task leaves mTaskArray. A
                            // cancelApi call made from inside the callback therefore also cancels
                            // and clears this finishing task. The remove that follows is then a
                            // no-op.
                            if (inCompletionHandler != null) {
                                inCompletionHandler.onResponse(inResponse, inJsonObject, inException);
                            }

                            // Removal happens only through these wrappers or through cancelApi's
                            // clear, so a task stays listed from enqueue until its handler has
                            // run.
                            synchronized (mTaskArray) {
                                mTaskArray.remove(inTask);
                            }

                        }
                    };
            inTask.setCompletionHandler(newhandler);
        } else {
            JsonHttpURLConnectionTask.CompletionHandler inInhandler = new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse inResponse,
                                       JSONObject inJsonObject,
                                       Exception inException) {

                    if (inCompletionHandler != null) {
                        inCompletionHandler.onResponse(inResponse, inJsonObject, inException);
                    }

                    synchronized (mTaskArray) {
                        mTaskArray.remove(inTask);
                    }

                }
            };
            inTask.setCompletionHandler(inInhandler);
        }
        // Every non-heartbeat command goes through mSerialExecutor, so only one is in flight at a
        // time. A command waits until all earlier ones finish or time out. One getPushList can
        // hold the queue for up to LONG_TIMEOUT.
        executeTask(inTask, inCommand);
    }

    /**
     * Runs the task on the serial executor.
     *
     * @param inCommand            Request URL.
     * @param inTask               JsonHttpURLConnectionTask object.
     */
    private void executeTask(final JsonHttpURLConnectionTask inTask, final String inCommand) {
        inTask.executeOnExecutor(mSerialExecutor, inCommand);
    }

    //----------------------------------- Download methods ---------------------------------
    private void downloadWithCommand(String inCommand,
                                     boolean fUseCache,
                                     String inFileName,
                                     int inTimeout,
                                     ImageDownloadTask.CompletionHandlerWithFile inCompletionHandler) {
        // Thumbnails and previews go to the app's internal files directory, under a folder named
        // after the command, and each download reuses the same path for the same camera file. Full
        // images go to external storage under a new, unused name, so earlier downloads are never
        // overwritten.
        File file = fUseCache ? getTmpFileFromFileName(inCommand, inFileName)
                              : getFileFromFileName(null, inFileName, null, true);
        ImageDownloadTask task = new ImageDownloadTask(file, mNetwork, inTimeout, inCompletionHandler);
        executeDownloadTask(task, inFileName, inCommand);
    }

    private void downloadWithCommand(String inFileName,
                                     String inCommand,
                                     int inTimeout,
                                     ImageDownloadTask.CompletionHandlerWithBitmap inCompletionHandler) {
        ImageDownloadTask task = new ImageDownloadTask(mNetwork, inTimeout, inCompletionHandler);
        executeDownloadTask(task, inFileName, inCommand);
    }

    private void executeDownloadTask(
            final ImageDownloadTask inTask,
            String inFileName,
            String inCommand) {
        if (inTask == null) {
            return;
        }

        String urlString = getUri(inCommand);
        // Only the "file" parameter is sent. A null name gives the bare command URL.
        if (inFileName != null) {
            HashMap<String, String> paramDic = new HashMap<>();
            paramDic.put("file", inFileName);
            String paramStr = queryStringFromDictionary(paramDic);
            urlString += "?" + paramStr;
        }

        // Tracking is tied to the task's own pre/post execute, so a task enters the list only once
        // it actually starts. It leaves the list when it finishes. The lock is needed because
        // cancelDownload can run on another thread.
        inTask.setPreAndPostExecuteHandler(new ImageDownloadTask.PreAndPostExecuteHandler() {
            @Override
            public void onPreExecute(ImageDownloadTask task) {
                synchronized (mDownloadTasks) {
                    mDownloadTasks.add(inTask);
                }
            }

            @Override
            public void onPostExecute(ImageDownloadTask task) {
                synchronized (mDownloadTasks) {
                    mDownloadTasks.remove(inTask);
                }
            }
        });

        // AsyncTask.execute uses the platform's default executor, not mSerialExecutor. Downloads
        // are ordered separately from camera commands and do not wait behind them.
        inTask.execute(urlString);
    }

    /**
     * Update the time the last command was sent.
     */
    private void renewLastSendDate() {
        // Wall-clock time, compared only with the currentTime passed to isNeedSendHeartbeat. The
        // caller must pass System.currentTimeMillis() too.
        mLastSendTime = System.currentTimeMillis();
    }

    private static final String TAG = CameraServiceApi.class.getSimpleName();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Sized from the processor count. With 4 processors, CORE_POOL_SIZE is 5 and MAXIMUM_POOL_SIZE
     * is 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Thread names count up from "AsyncTask #1" and are numbered across all threads this
            // factory makes.
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    /**
     * Shared by every CameraServiceApi instance. ThreadPoolExecutor adds threads beyond
     * CORE_POOL_SIZE only after the 128-slot queue is full. Past MAXIMUM_POOL_SIZE threads with a
     * full queue, execute throws RejectedExecutionException. Non-core threads end after KEEP_ALIVE
     * seconds idle.
     */
    public static final ExecutorService THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Runs submitted tasks one at a time, in order, on THREAD_POOL_EXECUTOR.
     */
    private static class MySerialExecutor implements Executor {
        /**
         * Queue of wrapped runnables waiting for the one active slot. mActive is the wrapper now
         * submitted to the pool, or null when idle. Both are guarded by this executor's monitor,
         * because execute runs on the caller's thread and scheduleNext runs on the pool thread.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        public synchronized void execute (final Runnable r) {
            // The finally makes sure the next queued task is started even when the current one
            // throws. Without it, one failing task would stall every later command.
            mTasks.offer(new Runnable() {
                public void run () {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Start a task right away only when nothing is active. Otherwise it waits until the
            // running wrapper's finally calls scheduleNext.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Polling an empty deque returns null and leaves mActive null, which lets the next
            // execute call start work again. Each instance hands the pool at most one task at a
            // time.
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    };

    // -------------------------------  Utility methods  -------------------------------------

    private File getFileFromFileName(String inDirName,
                                     String inFileName,
                                     String inLastPathForCmd,
                                     boolean fMakeUnique) {
        if (inFileName != null) {
            String state = Environment.getExternalStorageState();
            // Saving needs mounted external storage. If it is not mounted, or the album folder
            // cannot be created, the method returns null.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File f = new File(Environment.getExternalStorageDirectory(), mAlbumName);
                if (f.mkdirs() || f.isDirectory()) {
                    File fileFrom = new File(inFileName);
                    int ctr = 0;

                    // The unique branch puts the file straight into the album folder. inDirName
                    // and inLastPathForCmd are not used.
                    if (fMakeUnique) {
                        String shortName = FileUtil.stringByDeletingPathExtension(fileFrom);
                        String ext = FileUtil.pathExtension(fileFrom);
                        String name = shortName;
                        if (ext != null) {
                            name += "." + ext;
                        }
                        // Counts up until a name is free. If "B.JPG" exists, it tries "B 1.JPG",
                        // then "B 2.JPG", and so on. The loop ends only when it finds an unused
                        // name.
                        while (true) {
                            File file = new File(f, name);
                            if (! file.exists()) {
                                return file;
                            }
                            ctr ++;
                            name = shortName + " " + ctr;
                            if (ext != null) {
                                name += "." + ext;
                            }
                        }
                    } else {
                        // albumDir keeps the album root for the containment check, since f is
                        // about to be extended with the command folder and the camera's own folder
                        // path.
                        File albumDir = f;
                        if (inDirName != null) {
                            f = new File(f, inDirName);
                            if (!f.mkdirs() && !f.isDirectory()) {
                                return null;
                            }
                        }
                        String cameraDirName = fileFrom.getParent();
                        if (cameraDirName != null) {
                            f = new File(f, cameraDirName);
                        }
                        // Only the last name part of inLastPathForCmd is appended as one more
                        // folder level.
                        if (inLastPathForCmd != null) {
                            File fc = new File(inLastPathForCmd);
                            f = new File(f, fc.getName());
                        }
                        // The check runs before mkdirs, so no folder is created outside the album
                        // for a path that climbs out with "..".
                        if (!isWithinDirectory(albumDir, f)) {
                            return null;
                        }
                        if (!f.mkdirs() && !f.isDirectory()) {
                            return null;
                        }

                        String shortName = FileUtil.stringByDeletingPathExtension(fileFrom);
                        String ext = FileUtil.pathExtension(fileFrom);
                        String name = shortName;
                        if (ext != null) {
                            name += "." + ext;
                        }
                        // use next available
                        while (true) {
                            File file = new File(f, name);
                            if (!file.exists()) {
                                return file;
                            }
                            ctr++;
                            name = shortName + " " + ctr;
                            if (ext != null) {
                                name += "." + ext;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private File getTmpFileFromFileName(String inDirName,
                                        String inFileName) {
        if (inFileName != null) {
            File f = new File(mContext.getFilesDir(), inDirName);
            if (f.mkdirs() || f.isDirectory()) {
                File base = f;
                // A camera path such as "/DCIM/A/B.JPG" is joined below the command folder, giving
                // <files>/getThumbnail/DCIM/A/B.JPG.
                f = new File(f, inFileName);
                // The canonical check rejects names whose ".." parts or links lead outside the
                // command folder. The equality check rejects a name that resolves to the folder
                // itself, so the caller never gets a directory to write into.
                if (!isWithinDirectory(base, f) || f.equals(base)) {
                    return null;
                }
                // Camera subfolders are created on demand. null is returned if they cannot be
                // created.
                File p = f.getParentFile();
                if (p.mkdirs() || p.isDirectory()) {
                    return f;
                }
            }
        }
        return null;
    }


    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the comparison. Appending the
            // separator keeps "/x/album2" from passing as inside "/x/album". An IOException counts
            // as outside.
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String getUri(String inCommand) {
        return mProtocol + "://" + mRemoteAddress + ":" + mPort + "/camlink/" + inCommand;
    }

    // Change a parameter into a query string.
    private String queryStringFromDictionary(HashMap<String, String> paramDic) {
        // null or empty input gives null, not an empty string. Callers must test for this before
        // appending "?".
        if (paramDic == null || paramDic.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Set<String> keySet = paramDic.keySet();
        Iterator<String> it = keySet.iterator();

        while(it.hasNext()) {
            String key = it.next();

            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys are appended without encoding, and pairs follow HashMap iteration order, not
            // insertion order. Values are UTF-8 form-encoded, so {"file": "/DCIM/A/B.JPG"} becomes
            // "file=%2FDCIM%2FA%2FB.JPG", and a space becomes '+'.
            sb.append(key);
            sb.append('=');
            try {
                String value = paramDic.get(key);
                // A null value makes URLEncoder.encode throw NullPointerException. If UTF-8 were
                // unsupported, the pair would be sent as "key=" with no value.
                String encoded = URLEncoder.encode(value, "UTF-8");
                sb.append(encoded);
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "Exception caught in URLEncoder.encode", ex);
            }
        }
        return sb.toString();
    }
}
