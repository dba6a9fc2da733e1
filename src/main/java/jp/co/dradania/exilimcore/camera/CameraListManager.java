/*
 * Keeps one process-wide list of CameraManager objects, one per camera address, and announces each
 * addition and removal through local broadcasts that carry the address under EXTRA_ADDRESS. While
 * the list has entries, an HTTP server on port 8081 runs. Its handler routes each request to the
 * manager whose host address matches the client and wraps that manager's reply as JSON. A receiver
 * for "COMMAND_FROM_CAMERA" broadcasts is also active, so a TERMINATE command removes that
 * camera's manager on the main looper. create must run before instance returns anything but null,
 * and removing the last manager or calling clear stops both the server and the receiver.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.dradania.exilimcore.http.HttpServer;
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.apache.http.HttpRequest;
import org.json.JSONObject;

/**
 * The comparator orders managers by their MAC address strings; the list itself keeps insertion
 * order.
 */
public class CameraListManager implements Comparator<CameraManager> {
    /* Notification */
    public final static String ACTION_DID_APPEND_CAMERA_MANAGER = "CameraListManager.DID_APPEND_CAMERA_MANAGER";
    public final static String ACTION_WILL_REMOVE_CAMERA_MANAGER = "CameraListManager.WILL_REMOVE_CAMERA_MANAGER";
    public final static String ACTION_DID_REMOVE_CAMERA_MANAGER = "CameraListManager.DID_REMOVE_CAMERA_MANAGER";
    /* EXTRAS KEY */
    public final static String EXTRA_ADDRESS = "ADDRESS";

    private final static String TAG = CameraListManager.class.getSimpleName();

    /**
     * Set once by create and then shared by every caller of instance.
     */
    private static CameraListManager sInstance;

    private ContextWrapper mContext;
    private ArrayList<CameraManager> mCameraManagerList;

    private HttpServer mHttpServer;
    private boolean mIsHttpServerStarted;
    /**
     * Registered each time a manager is added and unregistered once the list becomes empty, so it
     * only listens while cameras are known.
     */
    private BroadcastReceiverWithFilter mTerminateFromCameraReceiver = 
            new TerminateFromCameraReceiver();

    public CameraListManager(ContextWrapper inContext) {
        mContext = inContext;
        mCameraManagerList = new ArrayList<CameraManager>();
        // The server is built here but does not start until the first manager is added.
        mHttpServer = new HttpServer(8081, getRequestHandler());
    }

    public static void create(ContextWrapper inContext) {
        // Only the first call builds the instance; later calls, even with another context, are
        // ignored.
        if (sInstance == null) {
            sInstance = new CameraListManager(inContext);
        }
    }

    public static CameraListManager instance() {
        return sInstance;
    }

    @Override
    public int compare(CameraManager cameraManager1, CameraManager cameraManager2) {
        return cameraManager1.getMacAddress().compareTo(cameraManager2.getMacAddress());
    }

    public boolean isEmpty() {
        return mCameraManagerList.isEmpty();
    }

    /**
     * Returns null on an empty list, otherwise the earliest added manager still present.
     */
    public CameraManager firstCameraManager() {
        CameraManager cameraManager = null;
        if (isEmpty() == false) {
            cameraManager = mCameraManagerList.get(0);
        }
        return cameraManager;
    }

    /**
     * Deduplicates by address info: if an equal entry exists, nothing is created or broadcast and
     * false is returned. The append broadcast follows the list update, so receivers can already
     * find the new manager.
     */
    public boolean addCameraManagerIfNeed(CameraAddressInfo inAddress, Network inNetwork,
                                          String inMacAddress) {
        boolean result = false;
        CameraManager cameraManager = 
            findWithCameraAddressInfo(inAddress);
        if (cameraManager == null) {
            cameraManager = new CameraManager(mContext, inAddress, inNetwork, inMacAddress);
            addCameraManager(cameraManager);

            broatcastWithAddress(ACTION_DID_APPEND_CAMERA_MANAGER, inAddress);
            result = true;
            Log.d(TAG, "Did append " + cameraManager);
        } else {
            Log.w(TAG, "Already exists CameraManager of " + inAddress);
        }
        return result;
    }

    /**
     * The argument is matched as a camera name. The WILL broadcast goes out while the manager is
     * still listed and the DID broadcast after it is gone; the removed address info is returned,
     * or null if nothing matched.
     */
    public CameraAddressInfo removeCameraManagerIfNeed(String inPassword) {
        CameraAddressInfo result = null;
        CameraManager cameraManager = findWithCameraName(inPassword);
        if (cameraManager != null) {
            result = cameraManager.getCameraAddressInfo();

            broatcastWithAddress(ACTION_WILL_REMOVE_CAMERA_MANAGER, result);
            removeCameraManager(cameraManager);
            broatcastWithAddress(ACTION_DID_REMOVE_CAMERA_MANAGER, result);
            Log.d(TAG, "Did remove CameraManager of " + result);
        } else {
            Log.w(TAG, "Not foind in list: " + inPassword);
        }
        return result;
    }

    /**
     * Returns null for a null input. Addresses with no manager are skipped, so the result keeps
     * input order but may be shorter, e.g. three addresses with one unknown give two managers.
     */
    public List<CameraManager> cameraManagerListFromCameraAddressList(
            List<CameraAddressInfo> inCameraAddressList) {
        List<CameraManager> result = null;
        if (inCameraAddressList != null) {
            result = new ArrayList<CameraManager>();
            for (CameraAddressInfo info : inCameraAddressList) {
                CameraManager cameraManager = findWithCameraAddressInfo(info);
                if (cameraManager != null) {
                    result.add(cameraManager);
                }
            }
        }
        return result;
    }

    /**
     * Addresses are copied first so both broadcast rounds cover exactly the managers that were
     * present before the list was emptied.
     */
    public void clear() {
        ArrayList<CameraAddressInfo> addressList = new ArrayList<CameraAddressInfo>();
        for (CameraManager manager : mCameraManagerList) {
            addressList.add(manager.getCameraAddressInfo());
        }

        for (CameraAddressInfo addressInfo : addressList) {
            broatcastWithAddress(ACTION_WILL_REMOVE_CAMERA_MANAGER, addressInfo);
        }

        synchronized (mCameraManagerList) {
            mCameraManagerList.clear();
        }

        for (CameraAddressInfo addressInfo : addressList) {
            broatcastWithAddress(ACTION_DID_REMOVE_CAMERA_MANAGER, addressInfo);
        }

        Log.d(TAG, "Did clear CameraManager list.");
        stopHttpServer();
        // The receiver is unregistered only when there were entries, because only addCameraManager
        // registers it; the server stop is already guarded by its own flag.
        if (!addressList.isEmpty()) {
            mTerminateFromCameraReceiver.unregister(mContext);
        }
    }

    /**
     * Linear search where the first match wins; unlike findWithHostAddress, it does not take the
     * list lock.
     */
    public CameraManager findWithCameraName(String inCameraName) {
        CameraManager result = null;
        for (CameraManager cameraManager : mCameraManagerList) {
            boolean isEqual = cameraManager.getCameraAddressInfo().
                                isEqualWithCameraName(inCameraName);
            if (isEqual) {
                result = cameraManager;
                break;
            }
        }
        return result;
    }

    public CameraManager findWithCameraAddressInfo(CameraAddressInfo inCameraAddressInfo) {
        CameraManager result = null;
        for (CameraManager cameraManager : mCameraManagerList) {
            boolean isEqual = cameraManager.getCameraAddressInfo().
                                isEqualAddressInfo(inCameraAddressInfo);
            if (isEqual) {
                result = cameraManager;
                break;
            }
        }
        return result;
    }

    /**
     * False on an empty list; stops at the first manager that reports a connection.
     */
    public boolean existsConnectedCamera() {
        boolean result = false;
        for (CameraManager cameraManager : mCameraManagerList) {
            if (cameraManager.isConnected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void cancelCameraConnectionSequence() {
        for (CameraManager cameraManager : mCameraManagerList) {
            cameraManager.cancelConnect();
        }
    }

    /**
     * Removal is posted to the main looper and matched by the terminating camera's name; if no
     * manager matches, removeCameraManagerIfNeed only logs a warning.
     */
    private void onTerminateFromCamera(CameraAddressInfo inAddress) {
        final CameraAddressInfo terminateAddress = inAddress;
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                String name = terminateAddress.getCameraName();
                removeCameraManagerIfNeed(name);
            }
        });
    }

    private void addCameraManager(CameraManager inCameraManager) {
        synchronized (mCameraManagerList) {
            mCameraManagerList.add(inCameraManager);
        }

        // Right after an add the list is never empty, so this always runs; repeated starts are
        // absorbed by the started flag.
        if (!isEmpty()) {
            startHttpServer();
            mTerminateFromCameraReceiver.register(mContext);
        }
    }

    private void removeCameraManager(CameraManager inCameraManager) {
        synchronized (mCameraManagerList) {
            mCameraManagerList.remove(inCameraManager);
        }

        // Only removing the last manager stops the server and unregisters the receiver.
        if (isEmpty()) {
            stopHttpServer();
            mTerminateFromCameraReceiver.unregister(mContext);
        }
    }

    private void startHttpServer() {
        // The flag makes start and stop idempotent, so add, remove and clear can call them freely.
        if (!mIsHttpServerStarted) {
            Log.v(TAG, "httpd will start.");
            mHttpServer.start();
            mIsHttpServerStarted = true;
        } else {
            Log.d(TAG, "httpd already started.");
        }
    }

    private void stopHttpServer() {
        if (mIsHttpServerStarted) {
            Log.v(TAG, "httpd will stop.");
            mHttpServer.stop();
            mIsHttpServerStarted = false;
        } else {
            Log.d(TAG, "httpd already stopped.");
        }
    }

    private void broatcastWithAddress(String inAction,
                                      CameraAddressInfo inAddress) {
        Intent intent = new Intent(inAction);
        intent.putExtra(EXTRA_ADDRESS, inAddress);
        send(intent);
    }

    private void send(Intent inIntent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(inIntent);
    }

    /**
     * Outcomes: an unknown client gets 404 with an empty body; a known manager that returns null
     * or throws gives 500 with an empty body; otherwise the body holds "resp" with the manager's
     * own status code.
     */
    private HttpServer.RequestHandler getRequestHandler() {
        return new HttpServer.RequestHandler() {
            @Override
            public HttpServer.ResponseInfo onResponse(InetAddress inClientAddress,
                                                      HttpRequest inRequest,
                                                      String inResourcePath,
                                                      JSONObject inJsonBody) {
                JSONObject body = new JSONObject();
                CameraManager cameraManager = findWithHostAddress(inClientAddress.getHostAddress());
                // Stays 500 unless the camera manager supplies a response
                int statusCode = 500;
                if (cameraManager != null) {
                    try {
                        CameraManager.ResponseForCamera response = 
                            cameraManager.onResponseFromCamera(inResourcePath, inJsonBody);
                        if (response != null) {
                            body.put("resp", response.getResp());
                            statusCode = response.getStatusCode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    statusCode = 404;
                }
                return new HttpServer.ResponseInfo(body, statusCode);
            }
        };
    }

    /**
     * Iterates under the list lock, the same lock that adds, removals and clear take.
     */
    private CameraManager findWithHostAddress(String inHostAddress) {
        CameraManager result = null;
        synchronized (mCameraManagerList) {
            for (CameraManager cameraManager : mCameraManagerList) {
                boolean isEqual = cameraManager.getCameraAddressInfo().
                                    isEqualWithHostAddress(inHostAddress);
                if (isEqual) {
                    result = cameraManager;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Acts only on "COMMAND_FROM_CAMERA" broadcasts whose COMMAND extra is TERMINATE; any other
     * command is ignored.
     */
    private class TerminateFromCameraReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "COMMAND_FROM_CAMERA":
                    CameraManager.Command command = 
                        (CameraManager.Command)intent.getSerializableExtra("COMMAND");
                    CameraAddressInfo addressInfo = 
                        (CameraAddressInfo)intent.getParcelableExtra(EXTRA_ADDRESS);
                    if (command == CameraManager.Command.TERMINATE) {
                        onTerminateFromCamera(addressInfo);
                    }
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("COMMAND_FROM_CAMERA");
        }
    }
}
