/*
 * Provides the base Android service for camera discovery: it takes start and stop commands, either
 * from intents delivered through onStartCommand or from bound clients through LocalBinder, and
 * forwards them once each to the Start and Stop hooks that subclasses override. The flag
 * mIsStarted sits between the two, so a repeated start or stop does not reach the hook again.
 * Results go out as broadcasts whose action is the stored application ID, a dot, and the
 * subclass's action name.
 */
package jp.co.dradania.exilimcore.camera_detctor.service;

import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

/**
 * CameraDetctorSrviceクラス
 * <p/>
 * <p>
 * カメラを検出するためのベースサービスクラス。
 * サブクラスでカメラを検出するサービスを派生。
 * </p>
 */
public class CameraDetctorService extends Service{

    /** スタートコマンド */
    public static final int CMD_START = 1;

    /** 停止コマンド */
    public static final int CMD_STOP = 2;

    /** エクストラ・コマンド */
    public static final String EXTRA_COMMAND = "CameraDetctorViaHttpService.COMMAND";

    /** エクストラ・サービスタイプ */
    public static final String EXTRA_SERVICE_TYPE = "CameraDetctorViaHttpService.SERVICE_TYPE";

    /** エクストラ・サービス情報 */
    public static final String EXTRA_SERVICE_INFO = "CameraDetctorViaHttpService.SERVICE_INFO";

    /** エクストラ・アトリビュート */
    public static final String EXTRA_ATTRIBUTE = "CameraDetctorViaHttpService.EXTRA_ATTRIBUTE";

    /** エクストラ・アプリケーションID */
    public static final String EXTRA_APPLICATION_ID = "CameraDetctorViaHttpService.APPLICATION_ID";

    //-------------------------------------------------------------------------
    // Constants & Variables
    //-------------------------------------------------------------------------

    private static final String TAG = CameraDetctorService.class.getSimpleName();
    /**
     * Returned from every onBind call, so all bound clients share one binder that hands back this
     * service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /** アプリケーションID。*/
    private String mApplicationId;

    /** サービスの開始状態を示すフラグ。*/
    private boolean mIsStarted;

    //-------------------------------------------------------------------------
    // Static methods
    //-------------------------------------------------------------------------
    public static String actionString(String applicationId, String action) {
        // For example, applicationId "app" and action "FOUND" give "app.FOUND"; a null
        // applicationId is concatenated as the text null.
        return applicationId + "." + action;
    }

    /**
     * Reverses actionString: with applicationId "app", "app.FOUND" becomes "FOUND", while
     * "other.FOUND" is returned unchanged.
     */
    public static String actionByDeletingApplicationId(
            String applicationId, String action) {
        String result = action;
        String applicationIdDot = applicationId + ".";
        // The dot is part of the prefix, so an ID such as "app" does not strip a prefix from
        // "apple.X".
        if (action.startsWith(applicationIdDot)) {
            result = action.substring(applicationIdDot.length());
        }
        return result;
    }

    //-------------------------------------------------------------------------
    // Methods of Service
    //-------------------------------------------------------------------------
    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        // Start and Stop are not yet running when the service is created.
        mIsStarted = false;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Stops a running subclass detection when the service goes away; if nothing was started
        // this does nothing.
        stopIf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand(" + intent +
                ", flags=" + flags +
                ", startId=" + startId + ")");
        // The first intent that supplies an ID is kept and later intents do not replace it; only
        // InitDetect can overwrite it.
        if (mApplicationId == null) {
            mApplicationId = intent.getStringExtra(EXTRA_APPLICATION_ID);
        }
        // An intent without a command extra yields 0, which falls into the default branch and is
        // only logged.
        int command = intent.getIntExtra(EXTRA_COMMAND, 0);
        switch (command) {
            case CMD_START:
                String type = intent.getStringExtra(EXTRA_SERVICE_TYPE);
                startIf(type);
                break;
            case CMD_STOP:
                stopIf();
                break;
            default:
                Log.w(TAG, "Unknown command=" + command);
                break;
        }
        // The system does not recreate the service with these commands after killing it.
        return START_NOT_STICKY;
    }

    //-------------------------------------------------------------------------
    // Methods of CameraDetctorService
    //-------------------------------------------------------------------------
    public void InitDetect(String inApplicationId)
    {
        Log.v(TAG, "InitDetect");
        // Unlike onStartCommand, this replaces any ID that is already stored.
        mApplicationId = inApplicationId;
    }

    public void StartDetect(String inServiceType)
    {
        Log.v(TAG, "StartDetect");
        startIf(inServiceType);
    }

    public void StopDetect()
    {
        Log.v(TAG, "StopDetect");
        stopIf();
    }

    private void startIf(String inServiceType)
    {
        // The flag is set only after Start returns, so a Start that throws leaves the service
        // marked as not started.
        if ( mIsStarted != true ) {
            Start(inServiceType);
            mIsStarted = true;
        }
    }

    private void stopIf()
    {
        // Stop runs only if an earlier start went through, so calls from onStartCommand,
        // StopDetect and onDestroy can overlap without stopping twice.
        if ( mIsStarted == true ) {
            Stop();
            mIsStarted = false;
        }
    }

    /**
     * Hook for subclasses; in this class starting and stopping do nothing apart from flipping the
     * flag.
     */
    protected void Start(String inServiceType)
    {
    }

    protected void Stop()
    {
    }

    //-------------------------------------------------------------------------
    // Internal methods (Protected)
    //-------------------------------------------------------------------------
    protected void broadcastServiceInfo(String inResolveActionBroadcast, NsdServiceInfo inServiceInfo) {
        // Sends the broadcast without the attribute extra.
        broadcastServiceInfo(inResolveActionBroadcast, inServiceInfo, null);
    }

    protected void broadcastServiceInfo(String inResolveActionBroadcast, NsdServiceInfo inServiceInfo,
                                        HashMap<String,String> inAttribute) {
        // The action gets the application ID prefix, so receivers must listen for the prefixed
        // name.
        Intent	intent = new Intent(actionString(inResolveActionBroadcast));
        intent.putExtra(EXTRA_SERVICE_INFO, inServiceInfo);
        // When there are no attributes the extra is left out entirely instead of holding null.
        if (inAttribute != null)
        {
            intent.putExtra(EXTRA_ATTRIBUTE, inAttribute);
        }
        sendBroadcast(intent);
    }

    protected String actionString(String action) {
        // Uses the ID stored by InitDetect or by the first intent, so a broadcast sent before
        // either of these gets the null prefix.
        return actionString(mApplicationId, action);
    }

    //-------------------------------------------------------------------------
    // Class
    //-------------------------------------------------------------------------
    public class LocalBinder extends Binder
    {
        /**
         * Lets clients in the same process call InitDetect, StartDetect and StopDetect directly on
         * the running service.
         */
        public CameraDetctorService getService()
        {
            return CameraDetctorService.this;
        }
    }
};
