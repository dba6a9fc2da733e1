/*
 * Periodically sends heartbeat requests to a camera through CameraServiceApi and counts failures,
 * stopping itself and reporting Cause.HEART_BEAT_ERROR once the count reaches the configured
 * maximum. start schedules a Timer task with the given delay and period. Each tick posts the send
 * onto the Handler made in the constructor and blocks the timer thread on a latch. The latch is
 * released either by the response callback or by the skip path, so ticks never overlap. The
 * requested frame rate is shared between threads under the object lock and passed with every
 * heartbeat.
 */
package jp.co.dradania.exilimcore.camera;

import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;

import org.json.JSONObject;

public class HeartBeatManager {
    /**
     * Sentinel set by the constructor until a caller requests a real rate.
     */
    public static final int FRAME_RATE_NONE = -1;

    private static final String TAG = HeartBeatManager.class.getSimpleName();

    private final long mDelayMilliseconds;
    private final long mPeriodMilliseconds;
    private final int mMaxErrorCount;

    private ErrorHandler mErrorHandler;

    private CameraServiceApi mApi;
    private Handler mHandler;
    private Timer mTimer;
    private int mRequestFrameRate;
    /**
     * Number of consecutive failures; reset to zero by start and by every successful response.
     */
    private int mErrorCount;

    public interface ErrorHandler {
        void onError(Cause cause);
    }

    public HeartBeatManager(CameraServiceApi api,
                            final long delayMilliseconds,
                            final long periodMilliseconds,
                            final int maxErrorCount,
                            ErrorHandler inErrorHandler) {
        mApi = api;
        setRequestFrameRate(FRAME_RATE_NONE);
        mErrorHandler = inErrorHandler;

        mDelayMilliseconds = delayMilliseconds;
        mPeriodMilliseconds = periodMilliseconds;
        mMaxErrorCount = maxErrorCount;

        // A Handler built with no arguments binds to the constructing thread's looper, so that
        // thread must have one, and every heartbeat is sent there.
        mHandler = new Handler();
    }

    public int getRequestFrameRate() {
        synchronized(this) {
            return mRequestFrameRate;
        }
    }

    public void setRequestFrameRate(int inRate) {
        synchronized(this) {
            mRequestFrameRate = inRate;
        }
    }

    public int getErrorCount() {
        return mErrorCount;
    }

    public void start() {
        mErrorCount = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartBeatInUiThread();
            }
        }, mDelayMilliseconds, mPeriodMilliseconds);
    }

    /**
     * Also called from the response callback when the error limit is hit, so it must tolerate
     * running on the handler thread.
     */
    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The timer thread waits here until the posted send finishes, so a slow request delays the
     * next tick instead of running in parallel with it.
     */
    private void sendHeartBeatInUiThread() {
        if (mHandler != null) {
            final CountDownLatch theCompLatch = new CountDownLatch(1);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HeartBeatManager.this.sendHeartBeat(theCompLatch);
                }
            });
            try {
                theCompLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendHeartBeat(final CountDownLatch inCompLatch) {
        // A skipped tick releases the latch at once and leaves the error count unchanged.
        if (mApi.isNeedSendHeartbeat(System.currentTimeMillis()) == false) {
            inCompLatch.countDown();
            return;
        }

        mApi.heartBeat(getRequestFrameRate(),
                       new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse,
                                   JSONObject inReponseData,
                                   Exception inError) {
                // A null response, a non-200 status, a null body, an unsuccessful resp or a parse
                // exception each add one failure; only a successful resp resets the count. With a
                // maximum of 3, two failures and then a success return the count to 0, while three
                // failures in a row trigger the stop.
                if (inResponse != null) {
                    int statusCode = inResponse.getStatusCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (inReponseData != null) {
                            try {
                                if (CameraServiceApi.getResp(inReponseData).isSuccess() == false) {
                                    Log.w(TAG, "sendHeartBeat response: " + inReponseData);
                                    mErrorCount++;
                                } else {
                                    mErrorCount = 0;
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Exception caught in sendHeartBeat.");
                                e.printStackTrace();
                                mErrorCount++;
                            }
                        } else {
                            Log.w(TAG, "sendHeartBeat inResponseData null.");
                            mErrorCount++;
                        }
                    } else {
                        Log.w(TAG, "sendHeartBeat http response: " + statusCode);
                        mErrorCount++;
                    }
                } else {
                    Log.w(TAG, "sendHeartBeat inResponse null.");
                    mErrorCount++;
                }

                // The latch is still counted down after stop, so the timer thread blocked in
                // sendHeartBeatInUiThread is released.
                if (mErrorCount >= mMaxErrorCount) {
                    Log.e(TAG, "heartBeat stop.");
                    stop();
                    if (mErrorHandler != null) {
                        mErrorHandler.onError(Cause.HEART_BEAT_ERROR);
                    }
                }
                inCompLatch.countDown();
            }
        });
    }
}
