/*
 * Stand-in for the camera, written from the app's code (test class path only): the camera's
 * Wi-Fi side, read from exilimcore/camera/CameraServiceApi.java and its callers (summed up in the
 * camera contract notes). One small HTTP server on 127.0.0.1 and a free port answers
 * /camlink/<command> and keeps the camera's state (app mode, connection, files, params, settings,
 * jobs); it POSTs the camera's events to the app's server (port from connect, 8081) and sends
 * live-view frames by UDP (LiveSender). Every request is logged for tests.
 */
package jp.co.dradania.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInCamera {

    /** The address the app must be given (it matches camera→app requests by this literal). */
    public static final String ADDRESS = "127.0.0.1";

    private static final String PREFIX = "/camlink/";
    private static final String LATEST = "latest";
    private static final int JOB_POLLS = 2;
    /** RecMode strings by the int camSetting reports (exilimcore/camera/params/RecMode.java). */
    private static final List<String> REC_MODES = Arrays.asList("PAP", "P", "P_CONT", "", "", "",
            "", "", "", "", "INTERVAL", "INTELLIGENT", "INTERVAL_AUTO", "GOLF_IB", "GOLF_IF",
            "GOLF_IF2", "GOLF_OB", "GOLF_OF", "GOLF_OF2", "GOLF_MT", "MAKEUP_HDR", "MAKEUP_VIVID",
            "TIME_LAPSE", "DRAMATIC_SLOW", "PAST_CONT", "BEAUTY");

    /** One request as the camera received it. */
    public static final class Request {
        public final String method;
        /** the part after /camlink/, e.g. "getList" */
        public final String command;
        public final Map<String, String> query;
        public final String body;

        Request(String inMethod, String inCommand, Map<String, String> inQuery, String inBody) {
            method = inMethod;
            command = inCommand;
            query = inQuery;
            body = inBody;
        }

        /** The body as JSON ({} when empty). */
        public JSONObject json() {
            try {
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                throw new IllegalStateException("body is not JSON: " + body, e);
            }
        }

        @Override
        public String toString() {
            return method + " " + command + " " + query + " " + body;
        }
    }

    private static final class CamFile {
        final String name;
        final int type; // 1 jpeg, 2 movie (ImageFileType)
        final String ctime;
        final long rectime;
        final byte[] thumbnail;
        final byte[] preview;
        final byte[] data;
        int attr;
        int orientation = 1;

        CamFile(String inName, int inType, long inRectime, byte[] inThumbnail, byte[] inPreview,
                byte[] inData) {
            name = inName;
            type = inType;
            ctime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
            rectime = inRectime;
            thumbnail = inThumbnail;
            preview = inPreview;
            data = inType == 1 ? StandInMedia.dated(inData, ctime) : inData;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("name", name).put("mtime", ctime).put("ctime", ctime)
                    .put("size", data.length).put("type", type).put("attr", attr)
                    .put("orientation", orientation).put("rectime", rectime).put("filetype", 0);
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int inStatus, String inContentType, byte[] inBody) {
            status = inStatus;
            contentType = inContentType;
            body = inBody;
        }
    }

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandInCamera");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    private ServerSocket mServerSocket;

    // identity and switches a test may change
    private String mApiVersion = "9.0.0";
    private String mType = "GZE";
    private String mModel = "GZE-1";
    private String mCamName = "GZE-0001";
    private String mHeldBy;
    private String mPushType = "usersel";
    private int mChangeOperationDeviceResp = 0;

    // camera state
    private String mAppMode = "LIVEVIEW";
    private boolean mConnected;
    private InetAddress mClientAddress;
    private int mClientPort = 8081;
    private int mRate = 30;
    private final List<CamFile> mFiles = new ArrayList<>();
    private int mFileNumber;
    private int mTarget;
    private final Map<String, Integer> mParams = new TreeMap<>();
    private final JSONObject mSettings = new JSONObject();
    private int mRecMode = 1;
    private int mCamMode;
    private int mDelay;
    private int mFlash;
    private int mZoom;
    private long mRecStart = -1;
    private List<String> mPushList;
    private int mSdFormatPolls = -1;
    private int mParamResetPolls = -1;
    private int mJobEndResp;
    private String mWiFiPassword = "";
    private LiveSender mLive;
    private boolean mMemoryFull;

    public StandInCamera() {
        resetParams();
    }

    /** Starts the server on 127.0.0.1 and a free port. */
    public StandInCamera start() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName(ADDRESS));
        Thread acceptor = new Thread(() -> {
            while (!mServerSocket.isClosed()) {
                try {
                    final Socket socket = mServerSocket.accept();
                    mExecutor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "StandInCamera-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            stopLive();
        }
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public synchronized String getCamName() {
        return mCamName;
    }

    public synchronized String getType() {
        return mType;
    }

    public synchronized String getModel() {
        return mModel;
    }

    public synchronized void setApiVersion(String inVersion) {
        mApiVersion = inVersion;
    }

    /** TYP of getApiVersion ("GZE" by default); the app accepts only "GZE". */
    public synchronized void setType(String inType) {
        mType = inType;
    }

    /** When not null, connect is refused with this name as the phone holding the camera. */
    public synchronized void setHeldBy(String inPhoneName) {
        mHeldBy = inPhoneName;
    }

    /** The push "type" connect reports in IMAGEPUSH mode ("usersel" by default). */
    public synchronized void setPushType(String inType) {
        mPushType = inType;
    }

    public synchronized void setChangeOperationDeviceResp(int inResp) {
        mChangeOperationDeviceResp = inResp;
    }

    /** The mode the camera's own menu selected: LIVEVIEW, IMAGEPUSH, WEBSERVER, REQUEST, FREE. */
    public synchronized void setAppMode(String inAppMode) {
        mAppMode = inAppMode;
    }

    public synchronized String getAppMode() {
        return mAppMode;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    /** What getSdFormat and getParamReset report once the job has run (0 done; e.g. -12 failed). */
    public synchronized void setJobEndResp(int inResp) {
        mJobEndResp = inResp;
    }

    public synchronized String getWiFiPassword() {
        return mWiFiPassword;
    }

    /** A param as the camera's own menu sets it (getParams / getParam report it). */
    public synchronized void setParam(int inId, int inValue) {
        mParams.put(String.valueOf(inId), inValue);
    }

    public synchronized Integer getParam(int inId) {
        return mParams.get(String.valueOf(inId));
    }

    /** A setting changed in the camera's own menu (the keys of getSettings, e.g. "location"). */
    public synchronized void setSetting(String inKey, int inValue) throws JSONException {
        mSettings.put(inKey, inValue);
    }

    /** With no room left, camStatus reports captureEnable 0 and a shutter stores nothing: the camera answers with stopShutter (MEMORY_FULL). */
    public synchronized void setMemoryFull(boolean inFull) {
        mMemoryFull = inFull;
    }

    /** Frames sent by the current or last live view / movie play. */
    public synchronized int getLiveFramesSent() {
        return mLive == null ? 0 : mLive.getFramesSent();
    }

    /** Takes a still as the camera's own shutter would; returns its name. */
    public synchronized String addImage() {
        int n = ++mFileNumber;
        CamFile file = new CamFile(String.format(Locale.US, "/DCIM/100CAMRA/CIMG%04d.JPG", n), 1,
                0, StandInMedia.jpeg(n, 160, 120), StandInMedia.jpeg(n, 320, 240),
                StandInMedia.jpeg(n, 640, 480));
        mFiles.add(file);
        return file.name;
    }

    /**
     * The capture time of a file as the camera's BLE notice carries it: the camera's clock
     * (its DateTimeOriginal) read as UTC, in seconds.
     */
    public synchronized long getCaptureTime(String inName) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.parse(find(inName).ctime).getTime() / 1000L;
    }

    /** Records a movie of inSeconds; returns its name. */
    public synchronized String addMovie(int inSeconds) {
        int n = ++mFileNumber;
        CamFile file = new CamFile(String.format(Locale.US, "/DCIM/100CAMRA/CIMG%04d.MOV", n), 2,
                Math.max(1, inSeconds), StandInMedia.jpeg(n, 160, 120),
                StandInMedia.jpeg(n, 320, 240), StandInMedia.mov(n, inSeconds, 160, 120));
        mFiles.add(file);
        return file.name;
    }

    public synchronized List<String> getFileNames() {
        List<String> names = new ArrayList<>();
        for (CamFile file : mFiles) {
            names.add(file.name);
        }
        return names;
    }

    /** attr (bit0 protected, bit6 favorite) and orientation of a file, or null. */
    public synchronized int[] getFileAttrAndOrientation(String inName) {
        CamFile file = find(inName);
        return file == null ? null : new int[] {file.attr, file.orientation};
    }

    public List<Request> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public List<String> getCommands() {
        List<String> commands = new ArrayList<>();
        for (Request request : getRequests()) {
            commands.add(request.command);
        }
        return commands;
    }

    /** The last request of that command, or null. */
    public Request getLast(String inCommand) {
        List<Request> requests = getRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).command.equals(inCommand)) {
                return requests.get(i);
            }
        }
        return null;
    }

    //==================== camera → app ==========================================================

    /** Queues files for push (all files when none are given) and tells the app to fetch them. */
    public int startPush(String... inNames) {
        synchronized (this) {
            mPushList = new ArrayList<>(inNames.length > 0 ? Arrays.asList(inNames) : getFileNames());
        }
        return postToApp("startPush", new JSONObject());
    }

    public int stopPush(int inCause) {
        synchronized (this) {
            mPushList = null;
        }
        return postToApp("stopPush", object("cause", inCause));
    }

    public int closePush() {
        synchronized (this) {
            mPushList = null;
        }
        return postToApp("closePush", new JSONObject());
    }

    /** The camera ends the session (e.g. its power button). */
    public int terminate(int inCause) {
        synchronized (this) {
            mConnected = false;
            stopLive();
        }
        return postToApp("terminate", object("cause", inCause));
    }

    public int stopRecMovie(int inCause) {
        return postToApp("stopRecMovie", object("cause", inCause));
    }

    public int stopShutter(int inCause) {
        return postToApp("stopShutter", object("cause", inCause));
    }

    public int startShutter(int inCountdown) {
        return postToApp("startShutter", object("countdown", inCountdown));
    }

    public int notifyPlayMovieEvent(int inEvent) {
        return postToApp("notifyPlayMovieEvent", object("event", inEvent));
    }

    public int enableSlow() {
        return postToApp("enableSlow", new JSONObject());
    }

    /**
     * POSTs inBody to http://<app>:<port from connect>/camlink/<inEvent> from 127.0.0.1 and
     * returns the app's HTTP status (the app answers without Content-Length and closes).
     */
    public int postToApp(String inEvent, JSONObject inBody) {
        InetAddress address;
        int port;
        synchronized (this) {
            address = mClientAddress;
            port = mClientPort;
        }
        byte[] body = inBody.toString().getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket()) {
            socket.bind(new java.net.InetSocketAddress(ADDRESS, 0));
            socket.connect(new java.net.InetSocketAddress(
                    address != null ? address : InetAddress.getByName(ADDRESS), port), 5000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(("POST " + PREFIX + inEvent + " HTTP/1.1\r\nHost: " + ADDRESS + ":" + port
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            String reply = new String(readAll(socket.getInputStream()), StandardCharsets.ISO_8859_1);
            return Integer.parseInt(reply.split(" ", 3)[1]);
        } catch (IOException e) {
            throw new UncheckedIOException("camera → app " + inEvent, e);
        }
    }

    private void postLater(final String inEvent, final JSONObject inBody) {
        mExecutor.execute(() -> {
            try {
                postToApp(inEvent, inBody);
            } catch (UncheckedIOException e) {
                // the app's server is gone
            }
        });
    }

    //==================== app → camera ==========================================================

    private void serve(Socket inSocket) {
        try (Socket socket = inSocket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] head = readHead(in).split("\r\n");
            String[] requestLine = head[0].split(" ");
            int length = 0;
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                if (colon > 0 && head[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(head[i].substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            Reply reply;
            if (path.startsWith(PREFIX)) {
                Request request = new Request(requestLine[0], path.substring(PREFIX.length()), query,
                        new String(body, StandardCharsets.UTF_8));
                mRequests.add(request);
                reply = handle(request, socket.getInetAddress());
            } else {
                reply = new Reply(404, "application/json", new byte[0]);
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + reason(reply.status)
                    + "\r\nContent-Type: " + reply.contentType
                    + "\r\nContent-Length: " + reply.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the app gave up on this request (timeout) or sent something unreadable
        }
    }

    private synchronized Reply handle(Request inRequest, InetAddress inFrom) {
        try {
            JSONObject in = inRequest.json();
            JSONObject out = new JSONObject().put("resp", 0);
            switch (inRequest.command) {
                case "getApiVersion":
                    return json(out.put("resp", mApiVersion).put("TYP", mType).put("MDL", mModel)
                            .put("CO", 0));
                case "getCamName":
                    return json(out.put("resp", mCamName));
                case "getAnalytics":
                    // operation counters keyed by hex ids; a fresh camera has none
                    return json(new JSONObject().put("version", 1));
                case "getCamVersion":
                    return json(out.put("resp", "1.00"));
                case "setDateTime":
                case "focus":
                case "requestSlow":
                case "wideMode":
                case "progressPush":
                case "cancelAutoTransfer":
                    return json(out);
                case "getAppMode":
                    return json(out.put("app_mode", mAppMode).put("state", mConnected ? "READY" : "IDLE"));
                case "setAppMode":
                    mAppMode = in.getString("app_mode");
                    return json(out);
                case "changeAppMode":
                    mAppMode = in.getString("app_mode");
                    disconnect();
                    return json(out);
                case "connect":
                    return connect(in, inFrom, out);
                case "heartBeat":
                    mRate = in.optInt("rate", mRate);
                    return json(out);
                case "disconnect":
                case "wifiOff":
                    disconnect();
                    return json(out);
                case "changeOperationDevice":
                    if (mChangeOperationDeviceResp == 0) {
                        disconnect();
                    }
                    return json(out.put("resp", mChangeOperationDeviceResp));
                case "getBatteryLevel":
                    return json(out.put("resp", mParams.get("16")));
                case "camSetting":
                    JSONObject modes = new JSONObject().put("past-mode", 0).put("zoom-mode", 0)
                            .put("delay-mode", 0).put("flash-mode", 0);
                    return json(out.put("rec-mode", mRecMode).put("zoom", mZoom).put("delay", mDelay)
                            .put("flash", mFlash).put("still", modes).put("movie", modes));
                case "getParams":
                    for (Map.Entry<String, Integer> param : mParams.entrySet()) {
                        out.put(param.getKey(), param.getValue());
                    }
                    return json(out);
                case "setParams":
                    for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        mParams.put(key, in.getInt(key));
                    }
                    return json(out);
                case "getParam":
                    String id = String.valueOf(in.getInt("param_id"));
                    return json(mParams.containsKey(id) ? out.put(id, mParams.get(id)) : out.put("resp", -13));
                case "setParam":
                    mParams.put(String.valueOf(in.getInt("param_id")), in.getInt("param_val"));
                    return json(out);
                case "camStatus":
                    int latest = mFiles.isEmpty() ? 0 : 1;
                    return json(out.put("zoom", mZoom).put("delay", mDelay).put("flash", mFlash)
                            .put("latest-thumb", latest).put("latest-image", latest).put("cont-done", 0)
                            .put("wait-msg", 0).put("captureEnable", mMemoryFull ? 0 : 1));
                case "camMode":
                    mCamMode = in.getInt("mode");
                    return json(out);
                case "recMode":
                    int recMode = REC_MODES.indexOf(in.getString("mode"));
                    if (recMode < 0) {
                        return json(out.put("resp", -13));
                    }
                    mRecMode = recMode;
                    return json(out);
                case "timer":
                    mDelay = in.getInt("delay");
                    return json(out);
                case "flash":
                    mFlash = in.getInt("flash");
                    return json(out);
                case "zoom":
                    mZoom = Math.max(0, Math.min(100, mZoom + in.getInt("speed")));
                    return json(out);
                case "shutter":
                    if (in.getInt("action") == 1 && mMemoryFull) {
                        postLater("stopShutter", object("cause", 4)); // MEMORY_FULL
                    } else if (in.getInt("action") == 1) {
                        addImage();
                        // the camera announces the capture (after its self-timer countdown, if set)
                        postLater("startShutter", object("countdown", mDelay));
                    }
                    return json(out);
                case "startRecMovie":
                    if (mRecStart >= 0) {
                        return json(out.put("resp", -10));
                    }
                    mRecStart = System.currentTimeMillis();
                    return json(out);
                case "endRecMovie":
                    if (mRecStart < 0) {
                        return json(out.put("resp", -10));
                    }
                    addMovie((int) ((System.currentTimeMillis() - mRecStart) / 1000L));
                    mRecStart = -1;
                    postLater("stopRecMovie", object("cause", 0));
                    return json(out);
                case "startLive":
                    stopLive();
                    byte[][] frames = new byte[4][];
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = StandInMedia.jpeg(i, 320, 240);
                    }
                    mRate = Math.min(mRate, in.optInt("rate", 30));
                    startLive(inFrom, in.getInt("port"), frames, -1, null);
                    return json(out);
                case "startPlayMovie":
                    CamFile movie = find(in.getString("file"));
                    if (movie == null || movie.type != 2) {
                        return json(out.put("resp", -6));
                    }
                    stopLive();
                    mRate = Math.min(mRate, in.optInt("rate", 30));
                    startLive(inFrom, in.getInt("port"), new byte[][] {movie.preview},
                            (int) movie.rectime * mRate,
                            () -> postLater("notifyPlayMovieEvent", object("event", 1)));
                    postLater("notifyPlayMovieEvent", object("event", 0));
                    return json(out);
                case "endLive":
                case "endPlayMovie":
                    stopLive();
                    return json(out);
                case "setTarget":
                    mTarget = in.getInt("target");
                    return json(out);
                case "getTotal":
                    return json(out.put("images", targetFiles().size()));
                case "getList":
                    return getList(inRequest.query, out);
                case "getThumbnail":
                case "getPreview":
                case "getImage":
                    return download(inRequest.command, inRequest.query.get("file"));
                case "getPreviewInfo":
                    CamFile info = find(inRequest.query.get("file"));
                    if (info == null) {
                        return json(out.put("resp", -6));
                    }
                    return json(out.put("size", info.data.length).put("camera", mModel).put("exposure", 0)
                            .put("wb", 0).put("iso", 100).put("shutterspeed", "1/60")
                            .put("movietime", info.rectime).put("moviequality", 0));
                case "deleteImage":
                    CamFile deleted = find(in.getString("file"));
                    if (deleted == null) {
                        return json(out.put("resp", -6));
                    }
                    if ((deleted.attr & 0x01) != 0) {
                        return json(out.put("resp", -7));
                    }
                    mFiles.remove(deleted);
                    return json(out);
                case "protectImage":
                    return setAttr(in.getString("file"), 0x01, in.getInt("protect"), out);
                case "setFavorite":
                    return setAttr(in.getString("file"), 0x40, in.getInt("favorite"), out);
                case "rotateImage":
                    return rotate(in.getString("file"), in.getInt("rotate"), out);
                case "getPushList":
                    if (mPushList == null) {
                        return new Reply(403, "application/json", out.put("resp", -7).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    JSONArray pushFiles = new JSONArray();
                    for (String name : mPushList) {
                        pushFiles.put(new JSONObject().put("name", name));
                    }
                    return json(out.put("images", pushFiles.length()).put("files", pushFiles));
                case "endPush":
                    mPushList = null;
                    return json(out);
                case "sdFormat":
                    mFiles.clear();
                    mSdFormatPolls = JOB_POLLS;
                    return json(out);
                case "getSdFormat":
                    return json(out.put("resp", mSdFormatPolls-- > 0 ? 1 : mJobEndResp));
                case "paramReset":
                    resetParams();
                    mParamResetPolls = JOB_POLLS;
                    return json(out);
                case "getParamReset":
                    return json(out.put("resp", mParamResetPolls-- > 0 ? 1 : mJobEndResp));
                case "getSettings":
                    for (Iterator<String> keys = mSettings.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        out.put(key, mSettings.get(key));
                    }
                    return json(out);
                case "setSettings":
                    for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        mSettings.put(key, in.getInt(key));
                    }
                    return json(out);
                case "getAutoTransfer":
                    return json(out.put("resp", mSettings.getInt("autoTransferEnabled")));
                case "getLocationSetting":
                    return json(out.put("resp", mSettings.getInt("location")));
                case "setWiFiPassword":
                    mWiFiPassword = in.optString("password", mWiFiPassword);
                    return json(out);
                default:
                    return json(out.put("resp", -14));
            }
        } catch (JSONException | RuntimeException e) {
            return json(object("resp", -13));
        }
    }

    private Reply connect(JSONObject inBody, InetAddress inFrom, JSONObject inOut) throws JSONException {
        if (mHeldBy != null) {
            return json(inOut.put("resp", -1).put("name", mHeldBy));
        }
        String mode = mAppMode.equals("LIVEVIEW") ? "live" : mAppMode.equals("IMAGEPUSH") ? "push"
                : mAppMode.equals("WEBSERVER") ? "web" : null;
        if (mode == null) {
            return json(inOut.put("resp", -2).put("name", ""));
        }
        mConnected = true;
        mClientAddress = inFrom;
        mClientPort = inBody.optInt("port", 8081);
        inOut.put("mode", mode);
        if (mode.equals("push")) {
            inOut.put("type", mPushType);
        }
        return json(inOut);
    }

    private void disconnect() {
        mConnected = false;
        stopLive();
    }

    private void startLive(InetAddress inTo, int inPort, byte[][] inFrames, int inLimit, Runnable inOnEnd) {
        mLive = new LiveSender(inTo, inPort, () -> {
            synchronized (StandInCamera.this) {
                return mRate;
            }
        }, inFrames, inLimit, inOnEnd);
        mLive.start();
    }

    private void stopLive() {
        if (mLive != null) {
            mLive.halt();
        }
    }

    private Reply getList(Map<String, String> inQuery, JSONObject inOut) throws JSONException {
        List<CamFile> files = targetFiles();
        if ("1".equals(inQuery.get("sort"))) {
            Collections.reverse(files); // newest first
        }
        int pos = Integer.parseInt(inQuery.getOrDefault("pos", "0"));
        int num = Integer.parseInt(inQuery.getOrDefault("num", String.valueOf(files.size())));
        JSONArray list = new JSONArray();
        for (int i = pos; i < Math.min(files.size(), pos + num); i++) {
            list.put(files.get(i).toJson());
        }
        return json(inOut.put("images", list.length()).put("files", list));
    }

    /** The files of the setTarget search (SearchTarget: ALL, STILL, MOVIE, FAVORITE, DRAMATICSLOW, TODAY). */
    private List<CamFile> targetFiles() {
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        List<CamFile> files = new ArrayList<>();
        for (CamFile file : mFiles) {
            if (mTarget == 0 || (mTarget == 1 && file.type == 1) || (mTarget == 2 && file.type == 2)
                    || (mTarget == 3 && (file.attr & 0x40) != 0)
                    || (mTarget == 5 && file.ctime.startsWith(today))) {
                files.add(file);
            }
        }
        return files;
    }

    private Reply download(String inCommand, String inName) {
        CamFile file = find(inName);
        if (file == null) {
            return new Reply(404, "application/json", new byte[0]);
        }
        if (inCommand.equals("getImage")) {
            return new Reply(200, file.type == 2 ? "video/quicktime" : "image/jpeg", file.data);
        }
        return new Reply(200, "image/jpeg", inCommand.equals("getThumbnail") ? file.thumbnail : file.preview);
    }

    /** A file by name; "latest.jpg" / "latest.mov" is the newest still / movie. */
    private CamFile find(String inName) {
        if (inName == null) {
            return null;
        }
        for (int i = mFiles.size() - 1; i >= 0; i--) {
            CamFile file = mFiles.get(i);
            if (file.name.equals(inName) || (inName.toLowerCase(Locale.US).startsWith(LATEST + ".")
                    && file.name.toLowerCase(Locale.US).endsWith(inName.substring(LATEST.length()).toLowerCase(Locale.US)))) {
                return file;
            }
        }
        return null;
    }

    private Reply setAttr(String inName, int inBit, int inOn, JSONObject inOut) throws JSONException {
        CamFile file = find(inName);
        if (file == null) {
            return json(inOut.put("resp", -6));
        }
        file.attr = inOn != 0 ? file.attr | inBit : file.attr & ~inBit;
        return json(inOut);
    }

    /** RotateImage 0..3 set 0/90/180/270 degrees, 4 and 5 turn right/left (EXIF orientation 1,6,3,8). */
    private Reply rotate(String inName, int inRotate, JSONObject inOut) throws JSONException {
        CamFile file = find(inName);
        List<Integer> turns = Arrays.asList(1, 6, 3, 8);
        if (file == null || inRotate < 0 || inRotate > 5) {
            return json(inOut.put("resp", file == null ? -6 : -13));
        }
        int current = Math.max(0, turns.indexOf(file.orientation));
        int index = inRotate <= 3 ? inRotate : (current + (inRotate == 4 ? 1 : 3)) % 4;
        file.orientation = turns.get(index);
        return json(inOut);
    }

    private void resetParams() {
        mParams.clear();
        mParams.put("0", 1);
        mParams.put("4", 0);
        mParams.put("16", 4);
        mParams.put("23", 999);
        mParams.put("25", 3600);
        try {
            mSettings.put("led", 1).put("rotate", 0).put("volume", 1).put("autoTransferEnabled", 0)
                    .put("autoTransferFile", 0).put("autoTransferSize", 0).put("location", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    //==================== helpers ===============================================================

    private static Reply json(JSONObject inJson) {
        return new Reply(200, "application/json", inJson.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject object(String inKey, int inValue) {
        try {
            return new JSONObject().put(inKey, inValue);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reason(int inStatus) {
        return inStatus == 200 ? "OK" : inStatus == 403 ? "Forbidden" : "Not Found";
    }

    private static Map<String, String> parseQuery(String inQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : inQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String readHead(InputStream inStream) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int c;
        while (matched < 4 && (c = inStream.read()) >= 0) {
            head.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream inStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = inStream.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
