/*
 * Checks at a fixed rate whether a camera answers at a fixed address and port over HTTP, and
 * broadcasts it as a resolved service when it does. Start schedules examine on a Timer and Stop
 * cancels it. Each examine builds a fresh CameraServiceApi, asks for the API version, and waits on
 * a latch until that single reply arrives. A successful version reply leads to a camera-name
 * request, and its reply fills an NsdServiceInfo and a TYP and MDL attribute map for the
 * broadcast. The version step stores mIsApiVersion4Later, mTYP and mMDL, and the name step reads
 * them later.
 */
package jp.co.dradania.exilimcore.camera_detctor.service;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.dradania.exilimcore.camera.CameraServiceApi;
import jp.co.dradania.exilimcore.camera.params.CameraApiVersion;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.WiFiSwitchManager;

import org.json.JSONObject;

/**
 * CameraDetctorViaHttpServiceクラス
 * <p/>
 * <p>
 * カメラの検出にHttpを使用するクラス。
 * </p>
 */
public class CameraDetctorViaHttpService extends CameraDetctorService {
    //-------------------------------------------------------------------------
    // Constants & Variables
    //-------------------------------------------------------------------------
    private static final long EXAMINE_PERIOD = 1500;
    /**
     * Half the period: 1500 >> 1 gives a first check 750 ms after Start and then one every 1500
     * ms.
     */
    private static final long EXAMINE_DELAY = (EXAMINE_PERIOD >> 1);
    private static final String CAMERA_IP = "192.168.100.2";
    private static final int CAMERA_PORT = 80; // Port for http connection
    private static final boolean USE_HTTPS = false;

    /** サービス解決ブロードキャスト */
    public static final String	ACTION_SERVICE_RESOLVED = "service.CameraDetctorViaHttpService.SERVICE_RESOLVED";

    /**
     * Null whenever no polling is running; Start and Stop use this to tell whether polling is
     * already scheduled.
     */
    private Timer mTimer;
    private CameraServiceApi mApi;
    private String mServiceType;
    /**
     * Set by each version reply and read by the later camera-name reply to decide where TYP and
     * MDL come from.
     */
    private boolean mIsApiVersion4Later;
    private String mTYP;
    private String mMDL;

    //-------------------------------------------------------------------------
    // Methods of CameraDetctorService
    //-------------------------------------------------------------------------
    @Override
    protected void Start(final String inServiceType)
    {
        // A second Start while the timer exists is ignored, together with its service type.
        if ( mTimer == null ) {
            mTimer = new Timer();
            // Timer runs its tasks on one thread, so while examine waits on its latch no other
            // check can start.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    examine(inServiceType);
                }
            }, EXAMINE_DELAY, EXAMINE_PERIOD);
        }
    }

    @Override
    protected void Stop() {
        if ( mTimer != null ) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next Start
            // creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    //-------------------------------------------------------------------------
    // Internal methods
    //-------------------------------------------------------------------------
    private void examine(String inServiceType) {
        // Only the first service type is kept; later starts with another type still report the
        // first.
        if ( mServiceType == null ) {
            mServiceType = inServiceType;
        }
        final String connectPoint = CAMERA_IP;
        // A new API object is built on every tick, with the current network from
        // WiFiSwitchManager.
        mApi = new CameraServiceApi(
                connectPoint, CAMERA_PORT,
                WiFiSwitchManager.instance().getNetwork(),
                getApplicationContext(), "dummy", new Object()
        );

        // Counted down in the version callback on every path, including failed responses and parse
        // errors.
        final CountDownLatch compLatch = new CountDownLatch(1);
        getApiVersion(compLatch);

        try {
            // Waits only for the version reply; the camera-name request is started inside that
            // callback and is not awaited.
            compLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void getApiVersion(final CountDownLatch inCompLatch) {
        mApi.getApiVersion(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject obj, Exception e) {

                // A non-OK response or an empty body ends this tick without a broadcast.
                if (HttpURLConnectionResponse.isOK(response) && obj!=null) {

                    try {
                        CameraApiVersion ver = CameraApiVersion.fromString(CameraServiceApi.getRespString(obj));
                        // A version that cannot be parsed counts as below 4.00, and the
                        // camera-name request is then skipped.
                        mIsApiVersion4Later = (ver != null) && (ver.compareTo(CameraApiVersion.VERSION_400) >= 0);
                        // From version 4.00 on, TYP and MDL are read from the version reply; a
                        // missing key throws, the catch below handles it and no name request is
                        // sent.
                        mTYP = (mIsApiVersion4Later) ? obj.getString("TYP") : null;
                        mMDL = (mIsApiVersion4Later) ? obj.getString("MDL") : null;
                        // With a parsed version below 4.00, TYP and MDL are left to be derived
                        // from the camera name.
                        if ( ver != null )
                        {
                            getCamName();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // Runs after the parse attempt whether it succeeded or not, so examine never stays
                // blocked on a reply that did arrive.
                inCompLatch.countDown();
            }
        });
    }

    private void getCamName() {
        mApi.getCamName(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject obj, Exception e) {

                if (HttpURLConnectionResponse.isOK(response) && obj!=null) {

                    try {
                        String camName = CameraServiceApi.getRespString(obj);
                        // For example, the name "XY100-1" gives TYP "XY" and MDL "XY100".
                        if ( mIsApiVersion4Later == false )
                        {
                            // A name shorter than two characters throws here, and the catch skips
                            // the broadcast.
                            mTYP = camName.substring(0,2);
                            int pos = camName.lastIndexOf('-');
                            // Without a hyphen, mMDL keeps whatever value an earlier reply left in
                            // it.
                            if ( pos != -1 ) {
                                mMDL = camName.substring(0, pos);
                            }
                        }
                        // The camera is reported in the same NsdServiceInfo form that Bonjour
                        // discovery uses, so receivers can handle both paths the same way.
                        NsdServiceInfo	serviceInfo = new NsdServiceInfo();
                        serviceInfo.setServiceName(camName);
                        serviceInfo.setServiceType(mServiceType);
                        serviceInfo.setPort(mApi.getPort());
                        // A remote address that cannot be resolved throws UnknownHostException,
                        // and no broadcast is sent.
                        serviceInfo.setHost(InetAddress.getByName(mApi.getRemoteAddress()));

                        // TYP and MDL can be null here, and are put into the map as null values.
                        HashMap<String,String>	attribute = new HashMap<String, String>();
                        attribute.put("TYP", mTYP);
                        attribute.put("MDL", mMDL);
                        broadcastServiceInfo(ACTION_SERVICE_RESOLVED, serviceInfo, attribute);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }
}
