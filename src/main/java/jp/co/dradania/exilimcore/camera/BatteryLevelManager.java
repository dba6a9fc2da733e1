/*
 * Polls the connected camera's battery level on a java.util.Timer and republishes each reading as
 * a local broadcast. Every timer tick posts work to the main looper, where check picks a query
 * from the camera state: a parameter read in live mode, a dedicated battery request when
 * isGzCamera is true, or no query at all. The timer thread then waits on a latch until the chosen
 * HTTP callback, or the no-query branch, counts it down. Callers pair start with stop, and the
 * delay and period fixed at construction control the timing.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.dradania.exilimcore.camera.params.BatteryLevel;
import jp.co.dradania.exilimcore.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimcore.camera.params.ParamId;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryLevelManager {

    private static final String TAG = BatteryLevelManager.class.getSimpleName();

    /**
     * Action of the battery broadcast; receivers read the BatteryLevel under EXTRA_BATTERY_LEVEL.
     */
    public static final String ACTION_BATTERY_INFO = "BATTERY_INFO";
    public static final String EXTRA_BATTERY_LEVEL = "BATTERY_LEVEL";
    private final Context mContext;

    /**
     * Parameter read in live mode; its intValue, written as a decimal string, is also the JSON key
     * of the reply.
     */
    private static final ParamId PARAM_ID = ParamId.BATT_LEVEL;

    private final long mDelayMilliseconds;
    private final long mPeriodMilliseconds;

    private final CameraManager mCameraManager;

    private Timer mTimer;

    /**
     * The delay before the first poll and the period between polls are in milliseconds and go
     * straight to Timer.schedule.
     */
    public BatteryLevelManager(Context context, CameraManager cameraManager, long delayMilliseconds, long periodMilliseconds) {
        mContext = context;
        mCameraManager = cameraManager;
        mDelayMilliseconds = delayMilliseconds;
        mPeriodMilliseconds = periodMilliseconds;
    }

    /**
     * Timer.schedule with a period runs with fixed delay, so the first tick comes after
     * mDelayMilliseconds and each later tick comes mPeriodMilliseconds after the previous one ran.
     */
    public void start() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkInUiThread();
            }
        }, mDelayMilliseconds, mPeriodMilliseconds);
    }

    /**
     * Nulling the field lets a later start create a fresh Timer, because a cancelled Timer cannot
     * be rescheduled.
     */
    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the timer thread. The latch starts at 1 and is released once by whichever branch
     * check takes, so this tick does not return until the reply has been handled.
     */
    private void checkInUiThread() {
        final CountDownLatch theCompLatch = new CountDownLatch(1);
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                BatteryLevelManager.this.check(theCompLatch);
            }
        });

        try {
            theCompLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void check(final CountDownLatch latch) {

        try {
            if (mCameraManager.isConnected()
                    && mCameraManager.getMode() == ConnectedCameraAppMode.LIVE) {
                /*-- ライブモードの時 --*/
                getParam(latch);
            } else if (mCameraManager.isGzCamera()) {
                /*-- ライブモード以外の時 (更新機種のみ) --*/
                getBatteryLevel(latch);
            } else {
                // The camera is neither live-connected nor a camera that takes the battery
                // request, so the waiting timer thread is released with no request made.
                latch.countDown();
            }
        } catch (Exception e) {
            // Any exception thrown while the camera is queried stops all further polling.
            stop();
            Log.w(TAG, "Exception caught in check", e);
            e.printStackTrace();
        }
    }

    private void getBatteryLevel(final CountDownLatch inCompLatch) {
        mCameraManager.getApi().getBatteryLevel(
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse res,
                                           JSONObject jsonObject,
                                           Exception e)
                    {
                        // A response that is not OK broadcasts nothing, and neither does a JSON
                        // parse failure below.
                        if (HttpURLConnectionResponse.isOK(res)) {
                            try {
                                int respByInt = CameraServiceApi.getRespByInt(jsonObject);
                                broadcastBatteryLevel(BatteryLevel.fromInt(respByInt));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // Counted down on every response path, including parse errors, so the
                        // timer thread resumes once a reply arrives.
                        inCompLatch.countDown();
                    }
                });
    }

    private void getParam(final CountDownLatch inCompLatch) {
        mCameraManager.getApi().getParam(
                PARAM_ID,
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse res,
                                           JSONObject jsonObject,
                                           Exception e)
                    {
                        if (HttpURLConnectionResponse.isOK(res)) {
                            try {
                                // For example, if PARAM_ID.intValue() were 5, the value would be
                                // read from the key "5" of the reply.
                                int value = jsonObject.getInt(String.valueOf(PARAM_ID.intValue()));
                                broadcastBatteryLevel(BatteryLevel.fromInt(value));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        inCompLatch.countDown();
                    }
                });
    }

    private void broadcastBatteryLevel(BatteryLevel level) {
        Intent intent = new Intent(ACTION_BATTERY_INFO);
        intent.putExtra(EXTRA_BATTERY_LEVEL, level);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(final Intent intent) {
        // LocalBroadcastManager delivers the intent only to receivers registered inside this app
        // process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
