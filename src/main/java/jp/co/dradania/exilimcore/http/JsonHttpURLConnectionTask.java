/*
 * Sends one HTTP request on an AsyncTask worker: a POST of a JSON body when the constructor
 * receives a JSONObject, otherwise a GET. An HTTP 200 body is parsed into a JSONObject.
 * doInBackground calls doSession repeatedly, retrying after an EOF, a socket timeout, 503 or 500.
 * Each session runs while holding a lock shared between tasks, so tasks with the same lock send
 * their requests one at a time. mResponse and mException keep the outcome of the last attempt, and
 * onPostExecute passes them with the JSON to the handler.
 */
package jp.co.dradania.exilimcore.http;

import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import jp.co.dradania.exilimcore.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http GET/POSTを行い、応答結果をJSON形式で受信するタスク
 */
public class JsonHttpURLConnectionTask extends AsyncTask<String, Integer, JSONObject> {

    /**
     * Called only from onPostExecute; the task gives no callback on cancellation. res is null when
     * no HTTP status was obtained.
     */
    public interface CompletionHandler {
        /**
         * タスク完了をObserverに通知します。
         *
         * @param res タスク実行結果
         * @param json サーバーからの応答
         * @param e タスク実行中に例外が発生した場合にその例外オブジェクトが格納されています。
         */
        public void onResponse(HttpURLConnectionResponse res, JSONObject json, Exception e);
    }

    /**
     * タスク実行前に実行可否を問い合わせる{@link CompletionHandler}です。
     *
     */
    public interface CompletionHandlerWithPreExecute extends CompletionHandler {
        /**
         * 実行が可能か問い合わせがあります。
         *
         * doInBackground()の開始時に呼び出される。falseを応答すると通信を行わずに
         * {@link #onResponse(HttpURLConnectionResponse, JSONObject, Exception)}を呼び出す。
         *
         * @param task 対象のインスタンス
         * @return 実行可能ならtrue, 実行禁止ならfalse
         */
        public boolean isExecute(JsonHttpURLConnectionTask task);
    }

    // @formatter:off
    /** 再試行回数 */
    private static final int RETRY_COUNT = 3;
    private static final String TAG = JsonHttpURLConnectionTask.class.getSimpleName();

    private final Network mNetwork;
    private final String mPostBody;  // HTTP-GETの場合はnull.
    private final int mTimeoutMilliseconds;
    /**
     * Either the caller's lock or the class-wide sLock, so every task constructed with a null lock
     * is serialized with every other such task.
     */
    private final Object mLock;
    // @formatter:on
    private CompletionHandler mCompletionHandler;

    // NOTE: onPostExecuteの内部で利用されます。
    private Exception mException;
    private HttpURLConnectionResponse mResponse;
    private static final Object sLock = new Object();

    public JsonHttpURLConnectionTask(JSONObject postObject, Network network, int timeoutMilliseconds, Object lock, CompletionHandler completionHandler) {
        // The body is serialized once here; changes to postObject after construction are not sent.
        this.mPostBody = postObject != null ? postObject.toString() : null;
        this.mNetwork = network;
        this.mTimeoutMilliseconds = timeoutMilliseconds;
        this.mLock = lock != null ? lock : sLock;
        this.setCompletionHandler(completionHandler);
    }

    /**
     * CompletionHandlerのセッターです。
     * 本関数呼び出し以降の、特定のタイミングでコールバックが呼び出されます。
     *
     * @param h CompletionHandlerインターフェイス
     */
    public void setCompletionHandler(CompletionHandler h) {
        // The handler is read in doInBackground (for isExecute) and in onPostExecute, so replacing
        // it after execute() changes who receives those calls.
        this.mCompletionHandler = h;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // 引数がnullの場合、何もせずに返す。
        if (params == null || params.length < 1) {
            // onPostExecute still reports, with a null response, null JSON and no exception.
            return null;
        }
        // 実行前にコールバックが必要な場合はコール
        if (mCompletionHandler != null && mCompletionHandler instanceof CompletionHandlerWithPreExecute) {
            // When vetoed, onResponse still runs, with a null response and no exception.
            if (!((CompletionHandlerWithPreExecute) mCompletionHandler).isExecute(this)) {
                // 実行禁止の場合は通信を行わない
                return null;
            }
        }

        // パラメータはURL
        URL url = null;
        try {
            url = new URL(params[0]);
        } catch (MalformedURLException e) {
            // NOTE: パラメータが不正なURLの場合は途中で処理を中断する。
            Log.e(TAG, "invalid URL : " + params[0], e);
            return null;
        }

        JSONObject object = null;
        // loop counts the retries still allowed; on the first pass it equals RETRY_COUNT, so the
        // retry log line is skipped.
        int loop = RETRY_COUNT;
        while (true) {
            if (loop < RETRY_COUNT) Log.w(TAG, "Retry \"" + url + "\" (will retry " + loop + " times)");
            // doSession clears mResponse and mException, so after the loop they describe only the
            // last attempt.
            object = this.doSession(url);

            // NOTE:503の場合のみ100msecスリープします。
            if (HttpURLConnectionResponse.isUnavailable(mResponse)) ThreadUtil.sleep(100);

            // mResponse is cleared at the start of each attempt. After an attempt that failed before
            // getting a status, it is null.
            if ((object == null && mException instanceof EOFException)
                    || (object == null && mException instanceof SocketTimeoutException)
                    || HttpURLConnectionResponse.isUnavailable(mResponse) // HttpURLConnection.HTTP_UNAVAILABLE
                    || HttpURLConnectionResponse.isInternalError(mResponse) // HttpURLConnection.HTTP_INTERNAL_ERROR
                ) {
                // 初回実行に加えてRETRY_COUNT回まで再試行する
                if (loop-- <= 0) {
                    // Trace: after failures the test sees loop 3, 2, 1 and continues each time; at
                    // 0 it breaks. That gives four attempts in total.
                    break;
                }
            } else {
                // Success, 4xx statuses, JSON errors and other exceptions end the loop at once.
                break;
            }
        }

        return object;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            if (result == null) {
                Log.w(TAG, "onPostExecute(null)");
            }
            if (mCompletionHandler != null) {
                // Delivers the last attempt's response and exception together with the parsed
                // JSON, or null.
                mCompletionHandler.onResponse(mResponse, result, mException);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onPostExecute", e);
        }
    }

    private JSONObject doSession(URL url) {

        HttpURLConnection conn = null;
        try {
            // 同一のロックを共有するセッションは排他的に実行する。
            synchronized (mLock) {
                // Cleared inside the lock, so state from an earlier attempt never leaks into this
                // one.
                mException = null;
                mResponse = null;

                // Checked on every attempt, so a cancellation between retries stops further
                // requests; it returns null with no exception set.
                if (this.isCancelled()) {
                    Log.i(TAG, "Session canceled : " + url);
                    return null;
                }

                conn = HttpURLConnectionUtil.createConnection(url, mNetwork, mTimeoutMilliseconds);

                // URLに接続する
                confgureConnection(conn);
                if (mPostBody != null) {
                    Log.v(TAG, ">>\t" + conn.getRequestMethod() + " " + url.getPath() + " " + mPostBody);
                } else {
                    if (url.getQuery() != null) {
                        Log.v(TAG, ">>\t" + conn.getRequestMethod() + " " + url.getPath() + "?" + url.getQuery());
                    } else {
                        Log.v(TAG, ">>\t" + conn.getRequestMethod() + " " + url.getPath());
                    }
                }
                conn.connect();
                int code = conn.getResponseCode();
                String contentType = conn.getContentType();
                HashMap<String, Object> headerFields = HttpURLConnectionUtil.readHeaderFields(conn);
                // Recorded for every status before the body is read, so a JSON parse failure still
                // carries the 200 response.
                mResponse = new HttpURLConnectionResponse(url, contentType, code, headerFields);
                if (code == HttpURLConnection.HTTP_OK) {
                    // JSON解析の実行
                    String responseString = HttpURLConnectionUtil.readContent(conn);
                    if (responseString != null) {
                        JSONObject jsonObject = new JSONObject(responseString);

                        Log.v(TAG, "<<\t" + jsonObject.toString());

                        return jsonObject;
                    } else {
                        // Returns null with no exception and a non-retryable status, so the caller
                        // does not retry.
                        Log.e(TAG, "Failed to read response body.");
                    }
                } else {
                    // 200 OKの場合のみ、値取得処理を行う。
                    if (code == -1) {
                        // NOTE: HttpUrlConnectionインスタンスからコードが取得できない場合は、IOExceptionをスローする。
                        throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                    }
                    // 500 and 503 land here and are retried by doInBackground; other statuses are
                    // not.
                    Log.e(TAG, "Error=" + code + " " + conn.getRequestMethod() + " " + url);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to get content : " + url, e);
            // EOFException and SocketTimeoutException are IOExceptions; storing them here is what
            // triggers a retry.
            mException = e;
        } catch (JSONException e) {
            Log.e(TAG, "invalid JSON String", e);
            mException = e;
        } catch (Exception e) {
            // 例外発生時はログを出力する。
            Log.e(TAG, "Exception caught", e);
            mException = e;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // 無視する
                }
            }
        }

        return null;
    }

    /**
     * For a POST, the body is written here, before connect() and while the lock is held. The fixed
     * length is the UTF-8 byte count, not the character count: for example, "é" is 1 character but
     * 2 bytes.
     */
    private void confgureConnection(HttpURLConnection conn) throws Exception {
        conn.setRequestProperty("Connection", "close");
        if (mPostBody != null) {
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            byte[] outputBytes = mPostBody.getBytes("utf-8");
            conn.setFixedLengthStreamingMode(outputBytes.length);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(outputBytes);
            os.close();
        } else {
            conn.setRequestMethod("GET");
        }
    }

}
