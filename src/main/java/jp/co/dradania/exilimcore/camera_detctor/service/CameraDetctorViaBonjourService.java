/*
 * Finds cameras on the local network through Android's DNS-SD service discovery (NsdManager) and
 * turns each discovery event into a prefixed broadcast. Start takes a Wi-Fi multicast lock and
 * begins discovery, and Stop ends it; both run under the service's monitor, shared with
 * releaseMulticastLock and onDiscoveryStopped. While discovery is still running, a further Start
 * only records its service type in mPendingServiceType, and the stopped callback then restarts
 * with it. Each found service is broadcast at once and then resolved, and the resolved result is
 * broadcast as well; a failure to start or stop discovery produces a failure broadcast that
 * carries the service type and the error code.
 */
package jp.co.dradania.exilimcore.camera_detctor.service;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Start and Stop reach this class only through the base class's mIsStarted guard.
 */
public class CameraDetctorViaBonjourService extends CameraDetctorService {
    //-------------------------------------------------------------------------
    // Constants & Variables
    //-------------------------------------------------------------------------

    private static final String TAG = CameraDetctorViaBonjourService.class.getSimpleName();

    /** サービス発見ブロードキャスト */
    public static final String	ACTION_SERVICE_FOUND = "service.CameraDetctorViaBonjourService.SERVICE_FOUND";

    /** サービス喪失ブロードキャスト */
    public static final String	ACTION_SERVICE_LOST = "service.CameraDetctorViaBonjourService.SERVICE_LOST";

    /** サービス解決ブロードキャスト */
    public static final String	ACTION_SERVICE_RESOLVED = "service.CameraDetctorViaBonjourService.SERVICE_RESOLVED";

    /** サービス解決失敗ブロードキャスト */
    public static final String	ACTION_RESOLVE_FAILED = "service.CameraDetctorViaBonjourService.RESOLVE_FAILED";

    /** サービス探索開始失敗ブロードキャスト */
    public static final String	ACTION_START_DISCOVERY_FAILED = "service.CameraDetctorViaBonjourService.START_DISCOVERY_FAILE";

    /** サービス探索停止失敗ブロードキャスト */
    public static final String	ACTION_STOP_DISCOVERY_FAILED = "service.CameraDetctorViaBonjourService.STOP_DISCOVERY_FAILED";

    /** 異常コード */
    public static final String	EXTRA_ERROR_CODE = "CameraDetctorViaBonjourService.ERROR_CODE";

    /**
     * Callbacks arrive from NsdManager and touch the same fields as Start and Stop.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "startDiscoveryFailed(\"" + serviceType + "\", "  + errorCode + ")");
            // Discovery never started, so Stop() will not release the lock that Start() took.
            releaseMulticastLock();
            // The manager is null before onCreate and after onDestroy, and callbacks can still
            // arrive then.
            if (mNsdManager != null) {
                broadcastFail(ACTION_START_DISCOVERY_FAILED, serviceType, errorCode);
                try {
                    // Unregisters the listener so it can be passed to discoverServices again; a
                    // listener the manager does not know makes this throw
                    // IllegalArgumentException, which is logged.
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Listener not registered: " + e);
                }
            } else {
                Log.e(TAG, "mNsdManager is null");
            }
        }

        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "stopDiscoveryFailed(\"" + serviceType + "\", "  + errorCode + ")");
            if (mNsdManager != null) {
                broadcastFail(ACTION_STOP_DISCOVERY_FAILED, serviceType, errorCode);
                try {
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Listener not registered: " + e);
                }
            } else {
                Log.e(TAG, "mNsdManager is null");
            }
        }

        public void onDiscoveryStarted(String serviceType) {
            Log.v(TAG, "discoveryStarted(" + serviceType + ")");
            // Stop checks this flag, so a Stop issued before this callback leaves discovery
            // running.
            mIsDiscoveryStarted = true;
        }

        public void onDiscoveryStopped(String serviceType) {
            Log.v(TAG, "discoveryStopped(" + serviceType + ")");
            // Holds the same monitor as Start and Stop, so no Start or Stop can run between
            // clearing the flag and reading the pending type.
            synchronized (CameraDetctorViaBonjourService.this) {
                mIsDiscoveryStarted = false;
                // A Start that came while discovery was stopping runs now.
                if (mPendingServiceType != null) {
                    Start(mPendingServiceType);
                }
            }
        }

        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Log.v(TAG, "found(" + serviceInfo + ")");
            // The found event is broadcast before resolution so receivers learn of the service
            // even when resolution later fails.
            if (mNsdManager != null) {
                broadcastServiceInfo(ACTION_SERVICE_FOUND, serviceInfo);

                // A new ResolveListener is created for every found service, because one listener
                // object cannot serve several resolutions at the same time.
                mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    // Resolve failures are only logged; unlike discovery failures they produce no
                    // broadcast.
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.w(TAG, "resolveFailed(\"" + serviceInfo + "\", " + errorCode + ")");
                    }

                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Log.v(TAG, "resolved(\"" + serviceInfo + ")");
                        broadcastServiceInfo(ACTION_SERVICE_RESOLVED, serviceInfo);
                    }
                });
            } else {
                Log.e(TAG, "mNsdManager is null");
            }
        }

        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.v(TAG, "lost(" + serviceInfo + ")");
            // A lost service is broadcast even after onDestroy has cleared the manager.
            broadcastServiceInfo(ACTION_SERVICE_LOST, serviceInfo);
        }
    };

    private NsdManager mNsdManager = null;
    private WifiManager mWifiManager = null;
    private WifiManager.MulticastLock mMulticastLock = null;
    /**
     * Set by onDiscoveryStarted and cleared by onDiscoveryStopped, so it follows the manager's
     * callbacks rather than the calls to Start and Stop.
     */
    private Boolean mIsDiscoveryStarted = false;
    /**
     * Service type of a Start that arrived while discovery was running; onDiscoveryStopped uses it
     * to start again, and Stop clears it to cancel that restart.
     */
    private String mPendingServiceType = null;

    //-------------------------------------------------------------------------
    // Methods of Service
    //-------------------------------------------------------------------------
    @Override
    public void onCreate() {
        // The base class onCreate runs first and sets mIsStarted to false before the managers are
        // fetched.
        super.onCreate();

        Log.v(TAG, "onCreate");

        // Bonjourを利用してカメラを検出する。
        mNsdManager = (NsdManager)getSystemService(Context.NSD_SERVICE);
        if ( null == mNsdManager ) {
            Log.w(TAG, "Fail to get NsdManager");
        }
        // Fetched from the application context; Start uses it for the multicast lock without a
        // null check.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The base onDestroy calls Stop while mNsdManager is still set, so discovery is stopped
        // before the manager is cleared below.
        super.onDestroy();

        Log.v(TAG, "onDestroy");

        // After this line Start, Stop and the callbacks that check the manager do nothing.
        mNsdManager = null;
    }

    //-------------------------------------------------------------------------
    // Methods of CameraDetctorService
    //-------------------------------------------------------------------------
    @Override
    protected void Start(String inServiceType)
    {
        synchronized (this) {
            Log.v(TAG, "start");

            if (mNsdManager != null) {
                // Discovery can be called for only while no earlier discovery is reported as
                // running.
                if ( !mIsDiscoveryStarted ) {
                    Log.v(TAG, "Will discoverServices");
                    // A pending type from an earlier call is dropped because a new discovery is
                    // starting now.
                    mPendingServiceType = null;

                    // If you don't acquire multicast lock here, you can't discover serviceInfo services.
                    mMulticastLock = mWifiManager.createMulticastLock(TAG);
                    // With reference counting on, each acquire needs its own release;
                    // releaseMulticastLock releases once and only while the lock is held.
                    mMulticastLock.setReferenceCounted(true);
                    mMulticastLock.acquire();

                    // The result arrives later through the listener: onDiscoveryStarted on
                    // success, or onStartDiscoveryFailed, which releases the lock.
                    mNsdManager.discoverServices(inServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                } else {
                    Log.w(TAG, "Discover already started");
                    // The latest type wins; it is used when onDiscoveryStopped next reports, which
                    // requires a Stop to have been issued.
                    mPendingServiceType = inServiceType;
                }
            }
        }
    }

    @Override
    protected void Stop() {
        synchronized (this) {
            Log.v(TAG, "stop");
            // Clearing the pending type first keeps onDiscoveryStopped from starting discovery
            // again after this Stop.
            mPendingServiceType = null;

            if (mNsdManager != null) {
                if ( mIsDiscoveryStarted ) {
                    Log.v(TAG, "Will stopServiceDiscovery");

                    try {
                        // Any exception is caught so that the lock release below still happens.
                        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception caught in stopServiceDiscovery: " + e);
                        e.printStackTrace();
                    }

                    // The lock is released only when discovery was reported started: a discovery
                    // still starting needs it, and a failed start releases it in its callback.
                    releaseMulticastLock();
                } else {
                    Log.w(TAG, "Discover already stopped");
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    // Internal methods
    //-------------------------------------------------------------------------
    private synchronized void releaseMulticastLock()
    {
        // isHeld keeps a lock that was already released, or never taken, from being released
        // again.
        if (mMulticastLock != null && mMulticastLock.isHeld()) {
            mMulticastLock.release();
        }
    }

    private void broadcastFail(String inFailureActionBroadcast, String inServiceType, int inErrorCode)
    {
        // Sent with the application ID prefix, like the service-info broadcasts.
        Intent	intent = new Intent(actionString(inFailureActionBroadcast));
        intent.putExtra(EXTRA_SERVICE_TYPE, inServiceType);
        intent.putExtra(EXTRA_ERROR_CODE, inErrorCode);
        sendBroadcast(intent);
    }
}
