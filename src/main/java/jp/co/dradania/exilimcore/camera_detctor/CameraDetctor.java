/*
 * Runs camera discovery as one shared object: create builds it once and binds to a Bonjour-based
 * or HTTP-based detector service, start registers a receiver for that service's broadcasts and
 * asks it to detect, and stop undoes both. The receiver maps the service's actions, built with the
 * application id, to this class's ACTION_SERVICE_RESOLVED and ACTION_SERVICE_LOST intents, sent
 * locally with the NsdServiceInfo and optional attributes as extras. In Bonjour mode a lost notice
 * is deferred through a DelayedTask and dropped if a found event arrives first. Detection reaches
 * the service only once its connection callback has stored it.
 */
package jp.co.dradania.exilimcore.camera_detctor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import jp.co.dradania.exilimcore.camera_detctor.service.CameraDetctorService;
import jp.co.dradania.exilimcore.camera_detctor.service.CameraDetctorViaBonjourService;
import jp.co.dradania.exilimcore.camera_detctor.service.CameraDetctorViaHttpService;
import jp.co.dradania.exilimcore.util.DelayedTask;

/**
 * カメラの検出を行う。
 */
public class CameraDetctor {

    /** カメラが見つかった時に送られるIntentのアクション */
    public static final String ACTION_SERVICE_RESOLVED = "CameraDetctor.ACTION_SERVICE_RESOLVED";

    /** カメラが見つかった時のネットワークサービス情報EXTRA_SERVICE_INFOのキー。 */
    public static final String EXTRA_SERVICE_INFO = "CameraDetctor.EXTRA_SERVICE_INFO";

    /** カメラが見つかった時のアトリビュートEXTRA_ATTRIBUTEのキー。 */
    public static final String EXTRA_ATTRIBUTE = "CameraDetctor.EXTRA_ATTRIBUTE";

    /** カメラが見つからなくなった時に送られるIntentのアクション */
    public static final String ACTION_SERVICE_LOST = "CameraDetctor.ACTION_SERVICE_LOST";
    private static final boolean USE_BIND_SERVICE = true;

    /**
     * Only the first call builds the instance and runs onCreate; later calls are ignored even with
     * different arguments, so the service type, application id and Bonjour choice stay fixed once
     * set.
     */
    public static void create(Context context, String serviceType, String applicationId, boolean useBonjour) {
        if (sInstance == null) {
            sInstance = new CameraDetctor(context, serviceType, applicationId, useBonjour);
            sInstance.onCreate();
        }
    }

    /**
     * Returns null until create has run.
     */
    public static CameraDetctor instance() {
        return sInstance;
    }

    /**
     * Chooses the receiver type once, from the same flag bindDetctorService uses to pick the
     * service class, so receiver and service always agree on which action set is in use.
     */
    private CameraDetctor(Context context, String serviceType, String applicationId, boolean useBonjour) {
        mContext = context;
        mServiceType = serviceType;
        mApplicationId = applicationId;
        mUseBonjour = useBonjour;

        if (mUseBonjour) {
            mBroadcastReceiver = new BonjourReceiver();
        } else {
            mBroadcastReceiver = new HttpReceiver();
        }
    }

    /**
     * Builds the connection callback and then binds; create calls this once right after
     * construction.
     */
    public void onCreate() {
        // The service reference only becomes available in this callback, and InitDetect receives
        // the application id as soon as it is stored.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                // The cast needs the binder to be a CameraDetctorService.LocalBinder, which holds
                // only for a service in the same process; otherwise it throws ClassCastException.
                CameraDetctorService.LocalBinder binder = (CameraDetctorService.LocalBinder) service;
                mCameraDetctorService = binder.getService();
                mCameraDetctorService.InitDetect(mApplicationId);
                // Also set when the bind request is made in bindDetctorService().
                mDidBindService = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected");
                // Clearing the reference makes start and stop log a warning instead of calling the
                // lost service; mDidBindService stays true so onTerminate still unbinds.
                mCameraDetctorService = null;
            }
        };
        // The connection arrives asynchronously, so the service may still be null when start is
        // first called.
        bindDetctorService();
    }

    /**
     * Releases only the binding; the receiver registered by start is unregistered by stop.
     */
    public void onTerminate() {
        unbindDetctorService();
    }

    /**
     * ネットワークデバイス検索を開始する。
     */
    public void start () {
        // Any exception from registration or the service call is logged and swallowed, so start
        // never throws to its caller.
        try {
            Log.d(TAG, "start");

            // Each filter action goes through actionString with the application id, and the
            // receivers pass received actions through actionByDeletingApplicationId before
            // matching; the Bonjour filter lists every case BonjourReceiver handles, the HTTP
            // filter only the resolved action.
            if (mUseBonjour) {
                IntentFilter intentFilter = new IntentFilter(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaBonjourService.START_DISCOVERY_FAILE"));
                intentFilter.addAction(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaBonjourService.STOP_DISCOVERY_FAILED"));
                intentFilter.addAction(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaBonjourService.SERVICE_FOUND"));
                intentFilter.addAction(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaBonjourService.SERVICE_LOST"));
                intentFilter.addAction(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaBonjourService.RESOLVE_FAILED"));
                intentFilter.addAction(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaBonjourService.SERVICE_RESOLVED"));
                getContext().registerReceiver(mBroadcastReceiver, intentFilter);

            } else {
                IntentFilter intentFilter = new IntentFilter(CameraDetctorService.actionString(mApplicationId, "service.CameraDetctorViaHttpService.SERVICE_RESOLVED"));

                getContext().registerReceiver(mBroadcastReceiver, intentFilter);
            }

            // If binding has not connected yet, the receiver is registered but no detection
            // starts.
            if (mCameraDetctorService != null) {
                mCameraDetctorService.StartDetect(mServiceType);
            } else {
                Log.w(TAG, "mCameraDetctorService is null in start");
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception caught in start: " + e);
            e.printStackTrace();
        }
    }

    /**
     * ネットワークデバイス検索を停止する。
     */
    public void stop () {
        try {
            Log.d(TAG, "stop");
            try {
                // An IllegalArgumentException here means the receiver was not registered, for
                // example stop without a prior start; it is only logged so the service is still
                // told to stop.
                getContext().unregisterReceiver(mBroadcastReceiver);

            } catch (IllegalArgumentException e) {
                // ignore missing receiver
                Log.w(TAG, "Exception caught in unregisterReceiver: " + e);
            }

            if (mCameraDetctorService != null) {
                mCameraDetctorService.StopDetect();
            } else {
                Log.w(TAG, "mCameraDetctorService is null in stop");
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception caught in stop: " + e);
            e.printStackTrace();
        }
    }

    /** テスト用に故意にネットワークデバイス消滅をブロードキャストする。 */
    public void simulateServiceLost(String serviceName) {
        // The made-up info carries only a service name and is broadcast at once, without the delay
        // used for real lost events and with no attribute extra.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        broadcastWithServiceInfo(ACTION_SERVICE_LOST, serviceInfo);
    }

    // -- Private --

    private void bindDetctorService() {
        // Does nothing until onCreate has built the connection; the service class matches the
        // receiver chosen in the constructor.
        if (mServiceConnection != null) {
            Intent intent = new Intent(getContext(), mUseBonjour ? CameraDetctorViaBonjourService.class : CameraDetctorViaHttpService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running.
            getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // Set when the request is made rather than on connection, so unbindDetctorService can
            // release a binding that never connected.
            mDidBindService = true;
            Log.d(TAG, "Did bindService: mDidBindService=" + mDidBindService);
        }
    }

    private void unbindDetctorService() {
        if (mServiceConnection != null) {
            Log.d(TAG, "Will unbindService: mDidBindService=" + mDidBindService);

            // Skips unbinding when no bind request was made.
            if (mDidBindService) {
                // Cleared before unbinding so a repeated onTerminate does not call unbindService
                // twice, which Android rejects with IllegalArgumentException.
                mDidBindService = false;
                getContext().unbindService(mServiceConnection);
            }
        }
    }

    private Context getContext() {
        return mContext;
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the same application id that built the filter, so the switch can compare
            // against the plain action names.
            String action = CameraDetctorService.actionByDeletingApplicationId(mApplicationId, intent.getAction());

            switch (action) {
                case "service.CameraDetctorViaHttpService.SERVICE_RESOLVED": {
                    // The service info and attribute map arrive under the service's extra keys and
                    // are re-sent under this class's EXTRA_SERVICE_INFO and EXTRA_ATTRIBUTE keys.
                    NsdServiceInfo serviceinfo = (NsdServiceInfo)intent.getParcelableExtra("CameraDetctorViaHttpService.SERVICE_INFO");

                    // If the service sent no attribute extra this is null, and the outgoing intent
                    // then carries no EXTRA_ATTRIBUTE.
                    HashMap<String, String> attribute = (HashMap<String, String>)intent.getSerializableExtra("CameraDetctorViaHttpService.EXTRA_ATTRIBUTE");

                    CameraDetctor.this.broadcastWithServiceInfo(CameraDetctor.ACTION_SERVICE_RESOLVED, serviceinfo, attribute);
                    break;
                }

                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }
    }

    private class BonjourReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = CameraDetctorService.actionByDeletingApplicationId(mApplicationId, intent.getAction());

            switch (action) {
                case "service.CameraDetctorViaBonjourService.SERVICE_FOUND":
                    // A found event cancels any pending lost broadcast, whichever service it was
                    // for, so a camera that drops and reappears within the delay is not reported
                    // lost.
                    if (mDelayedServiceLostTask != null) {
                        mDelayedServiceLostTask.cancelStart();
                        mDelayedServiceLostTask = null;
                    }
                    break;

                case "service.CameraDetctorViaBonjourService.SERVICE_LOST": {
                    // Declared final so the Runnable can capture it for the deferred broadcast.
                    final NsdServiceInfo theServiceInfo = (NsdServiceInfo)intent.getParcelableExtra("CameraDetctorViaHttpService.SERVICE_INFO");

                    // 消滅の通知は遅らせ、その間に再発見されれば取り消す
                    if (mDelayedServiceLostTask != null) {
                        // The earlier pending task gets cancelStart before being replaced, so at
                        // most one lost task is referenced at a time.
                        mDelayedServiceLostTask.cancelStart();
                    }
                    mDelayedServiceLostTask = new DelayedTask();
                    mDelayedServiceLostTask.start(new Runnable() {
                        @Override
                        public void run() {
                            CameraDetctor.this.broadcastWithServiceInfo(CameraDetctor.ACTION_SERVICE_LOST, theServiceInfo);
                        }
                    }, 5000);
                    break;
                }

                case "service.CameraDetctorViaBonjourService.SERVICE_RESOLVED": {
                    // Resolved events are forwarded at once, with no attribute extra.
                    NsdServiceInfo serviceinfo = (NsdServiceInfo)intent.getParcelableExtra("CameraDetctorViaHttpService.SERVICE_INFO");

                    CameraDetctor.this.broadcastWithServiceInfo(CameraDetctor.ACTION_SERVICE_RESOLVED, serviceinfo);
                    break;
                }

                // Failures are accepted by the filter but produce no broadcast.
                case "service.CameraDetctorViaBonjourService.START_DISCOVERY_FAILE":
                case "service.CameraDetctorViaBonjourService.STOP_DISCOVERY_FAILED":
                case "service.CameraDetctorViaBonjourService.RESOLVE_FAILED":
                    break;

                // Logged only; nothing is forwarded.
                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }
    }

    /**
     * Shorthand for events that carry no attribute map.
     */
    private void broadcastWithServiceInfo(String action, NsdServiceInfo serviceInfo) {
        broadcastWithServiceInfo(action, serviceInfo, null);
    }

    private void broadcastWithServiceInfo(String action, NsdServiceInfo serviceInfo, HashMap<String, String> attribute) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SERVICE_INFO, serviceInfo);

        // Only HTTP resolved events pass a map here; for the rest, a lookup of EXTRA_ATTRIBUTE on
        // the receiving side finds nothing.
        if (attribute != null) {
            intent.putExtra(EXTRA_ATTRIBUTE, attribute);
        }

        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Local broadcasts stay inside this app's process, so listeners must register with
        // LocalBroadcastManager rather than with the Context.
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getContext());
        localBroadcaster.sendBroadcast(intent);
    }

    private static final String TAG = CameraDetctor.class.getSimpleName();
    /**
     * Set once by create and never cleared, not even by onTerminate.
     */
    private static CameraDetctor sInstance;
    private final Context mContext;
    /**
     * Passed to StartDetect on each start.
     */
    private final String mServiceType;
    /**
     * Given to the service's InitDetect and used to build and strip every action name the
     * receivers handle.
     */
    private final String mApplicationId;
    private final boolean mUseBonjour;
    /**
     * BonjourReceiver or HttpReceiver, chosen in the constructor and registered on each start.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Built in onCreate; while it is null, binding and unbinding do nothing.
     */
    private ServiceConnection mServiceConnection;
    /**
     * True between a bind request and unbinding.
     */
    private boolean mDidBindService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; null until the asynchronous
     * bind completes.
     */
    private CameraDetctorService mCameraDetctorService;

    /**
     * Pending deferred lost broadcast from BonjourReceiver, or null when none was started or the
     * last one was cancelled by a found event.
     */
    private DelayedTask mDelayedServiceLostTask;
}
