/*
 * Downloads the resource at the URL passed as the first execute() argument on an AsyncTask worker
 * thread, over a connection that HttpURLConnectionUtil creates for the given Network and timeout.
 * On HTTP 200 the body is streamed into a File when a file handler was supplied, or decoded into a
 * Bitmap when a bitmap handler was supplied. doInBackground and saveToFile record the response and
 * any exception in mResponse and mException, which the UI-thread callbacks onPostExecute or
 * onCancelled then pass to the handler. Optional handler subinterfaces add a veto before
 * execution, throttled progress reports and a custom output stream for saving.
 */
package jp.co.dradania.exilimcore.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 画像コンテンツをダウンロードするタスククラスです。
 */
public class ImageDownloadTask extends AsyncTask<String, Long, Object> {

    /**
     * onResponse is called from onPostExecute with the File returned by doInBackground (null when
     * nothing was saved), and from onCancelled with mFile whether or not anything was written.
     */
    public interface CompletionHandlerWithFile {

        /**
         * {@link ImageDownloadTask}の実行結果コールバックですが、アクセス失敗した場合でもコールバックが呼び出されます。
         *
         * @param res ImageDownloadTaskの実行結果
         * @param isCancelled タスクがキャンセルされた場合true, そうでなければfalse
         * @param file ダウンロードしたファイル
         * @param e タスク実行中に例外が発生した場合にその例外オブジェクトが格納されています。
         */
        public void onResponse(HttpURLConnectionResponse res, boolean isCancelled, File file, Exception e);
    }

    /**
     * Only onPostExecute calls this handler, so it gets no callback when the task is cancelled;
     * bitmap is null on a non-200 status, an exception or a failed decode.
     */
    public interface CompletionHandlerWithBitmap {
        public void onResponse(HttpURLConnectionResponse res, Bitmap bitmap, Exception e);
    }

    /**
     * The constructor checks once whether the handler implements this interface and stores the
     * answer in mIsWithProgress. That flag enables byte counting, progress publishing and
     * mid-download cancellation checks in saveToFile.
     */
    public interface CompletionHandlerWithFileWithProgress extends CompletionHandlerWithFile {
        /**
         * 進捗通知イベントです。
         *
         * @param file ダウンロードしたファイル
         * @param progress 0 - totalLengthまでの進捗状態
         * @param totalLength ダウンロードの総サイズ
         */
        public void onProgress(File file, long progress, long totalLength);
    }

    /**
     * Both methods are called from saveToFile, so they run on the worker thread, not the UI
     * thread. The task closes whatever stream onWillSave returns, after onDidSave has run.
     * onDidSave is skipped when writing throws.
     */
    public interface CompletionHandlerWithFileWithProgressWithSaveProcs extends CompletionHandlerWithFileWithProgress {
        /**
         * 保存処理の途中で呼ばれます。
         *
         * ダウンロードしたファイルを特定のOutputStreamにエンコードする等の処理を行うことができます。
         * OutputStreamがnullの場合、ImageDownloadTask側で保存処理を行います。
         *
         * @see #onDidSave(File, boolean)
         * @param file ダウンロードするファイル
         * @param mimeType ダウンロードするファイルのMime Type
         * @return ダウンロードしたファイルを保存するOutputStream
         * @throws FileNotFoundException ファイルが存在しない場合
         */
        public OutputStream onWillSave(File file, String mimeType) throws FileNotFoundException;

        /**
         * 保存処理の完了後にコールバックされます。ファイルが保存される前にはコールバックされません。
         *
         * @see #onWillSave(File, String)
         * @param file 保存されたファイル
         * @param isCancelled タスクがキャンセルされたらtrueが、それ以外はfalseが渡されます
         */
        public void onDidSave(File file, boolean isCancelled);
    }

    /**
     * isExecute is asked twice: in onPreExecute on the UI thread, where false cancels the task,
     * and again at the start of doInBackground, where false returns null with no response and no
     * exception set.
     */
    public interface CompletionHandlerWithPreExecute extends CompletionHandlerWithFile {
        /**
         * 実行が可能か問い合わせがあります。
         *
         * onPreExecute()およびdoInBackground()の開始時に呼び出される。falseを応答すると実行を中止する。
         *
         * @param task 対象のインスタンス
         * @return 実行可能ならtrue, 実行禁止ならfalse
         */
        public boolean isExecute(ImageDownloadTask task);
    }

    /**
     * onPreExecute is called before the isExecute veto. onPostExecute is called from a finally
     * block, so it runs even if the completion handler throws. Neither method is called on the
     * cancellation path.
     */
    public interface PreAndPostExecuteHandler {
        /**
         * onPreExecute()の中で呼び出される。
         *
         * @param task 対象のインスタンス
         */
        public void onPreExecute(ImageDownloadTask task);

        /**
         * onPostExecute()の最後に呼び出される。
         *
         * @param task 対象のインスタンス
         */
        public void onPostExecute(ImageDownloadTask task);
    }

    private static final String TAG = ImageDownloadTask.class.getSimpleName();

    /**
     * Destination file; null when the bitmap constructor is used. It is also the file reported to
     * onProgress and to onResponse from onCancelled.
     */
    private File mFile;
    private final Network mNetwork;
    private int mTimeoutMilliseconds;
    private CompletionHandlerWithFile mCompletionHandlerWithFile;
    private CompletionHandlerWithBitmap mCompletionHandlerWithBitmap;
    private boolean mIsWithProgress;

    /** doInBackground()の結果が保存されるクラス */
    private HttpURLConnectionResponse mResponse;
    // NOTE: onPostExecuteの内部で利用されます。
    private Exception mException;
    /**
     * Must be set before execute() for onPreExecute to be delivered, because onPreExecute reads it
     * on the UI thread when the task starts.
     */
    private PreAndPostExecuteHandler mPreAndPostExecuteHandler;

    /**
     * コンストラクタ
     *
     * @param file ダウンロードしたファイルが保存されるFile
     * @param timeoutMilliseconds 接続のタイムアウト時間
     * @param h {@link ImageDownloadTask.CompletionHandlerWithFile}の実装クラス
     */
    public ImageDownloadTask(File file, Network network, int timeoutMilliseconds, CompletionHandlerWithFile h) {
        // File mode: the bitmap handler stays null, so doInBackground takes the save-to-file
        // branch on HTTP 200.
        this(file, network, timeoutMilliseconds, h, null);
    }

    public ImageDownloadTask(Network network, int timeoutMilliseconds, CompletionHandlerWithBitmap h) {
        // Bitmap mode: mFile and the file handler are null, so doInBackground decodes the body
        // instead of saving it.
        this(null, network, timeoutMilliseconds, null, h);
    }

    /**
     * If both handlers are non-null, the file handler takes precedence in doInBackground and in
     * onPostExecute.
     */
    private ImageDownloadTask(File file, Network network, int timeoutMilliseconds, CompletionHandlerWithFile h, CompletionHandlerWithBitmap hbitmap) {
        mFile = file;
        mNetwork = network;
        mTimeoutMilliseconds = timeoutMilliseconds;
        mCompletionHandlerWithFile = h;
        if (mCompletionHandlerWithFile != null && mCompletionHandlerWithFile instanceof CompletionHandlerWithFileWithProgress) {
            mIsWithProgress = true;
        }

        mCompletionHandlerWithBitmap = hbitmap;
    }

    public void setPreAndPostExecuteHandler(PreAndPostExecuteHandler preAndPostExecuteHander) {
        this.mPreAndPostExecuteHandler = preAndPostExecuteHander;
    }

    /**
     * Returns the saved File, a decoded Bitmap, or null. Null is returned on cancellation, a veto,
     * a missing argument, a malformed URL, a non-200 status, an exception, or when no handler is
     * set.
     */
    @Override
    protected Object doInBackground(String... params) {
        // キャンセル済みの場合は何もしない
        if (this.isCancelled()) { return null; }
        // 実行前にコールバックが必要な場合はコール
        if (mCompletionHandlerWithFile != null && mCompletionHandlerWithFile instanceof CompletionHandlerWithPreExecute) {
            if (!((CompletionHandlerWithPreExecute) mCompletionHandlerWithFile).isExecute(this)) {
                // 実行禁止の場合は処理を行わない
                return null;
            }
        }

        // 引数がnullの場合、何もせずに返す。
        if (params == null || params.length < 1) {
            return null;
        }

        // パラメータはURL
        URL url = null;
        try {
            // Only params[0] is used; any further arguments are ignored.
            url = new URL(params[0]);
        } catch (MalformedURLException e) {
            // NOTE: パラメータが不正なURLの場合は途中で処理を中断する。
            Log.e(TAG, "invalid URL : " + params[0], e);
            return null;
        }

        // ファイルダウンロード処理を実行する。
        HttpURLConnection conn = null;
        try {
            // confgureConnection, called next, makes the request a GET with a Connection: close
            // header.
            conn = HttpURLConnectionUtil.createConnection(url, mNetwork, mTimeoutMilliseconds);

            // URLに接続する
            confgureConnection(conn);
            if (url.getQuery() != null) {
                Log.v(TAG, ">>\t" + conn.getRequestMethod() + " " + url.getPath() + "?" + url.getQuery());
            } else {
                Log.v(TAG, ">>\t" + conn.getRequestMethod() + " " + url.getPath());
            }
            conn.connect();
            // For HttpURLConnection, getResponseCode returns -1 when no valid HTTP status line is
            // received; that case is handled below.
            int code = conn.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {

                String contentType = conn.getContentType();

                // This value becomes totalLength in every progress report.
                long contentLength = HttpURLConnectionUtil.getContentLength(conn);

                Log.v(TAG, "ContentLength=" + contentLength +", ContentType=" + contentType);

                // 応答データの生成
                HashMap<String, Object> headerFields = HttpURLConnectionUtil.readHeaderFields(conn);
                // mResponse must be set before saveToFile runs, because saveToFile reads its MIME
                // type and URL.
                mResponse = new HttpURLConnectionResponse(url, contentType, code, headerFields);
                if (mCompletionHandlerWithFile != null) {
                    // ファイル保存
                    File file = saveToFile(mFile, contentLength,
                            new BufferedInputStream(conn.getInputStream()));
                    // saveToFile returns mFile even when writing failed, so a non-null result does
                    // not mean success; onResponse also receives mException.
                    return file;
                } else if (mCompletionHandlerWithBitmap != null) {
                    // Bitmap保存
                    if (contentType == null || !contentType.startsWith("image/")) {
                        // A non-image content type is only logged; decoding is still attempted.
                        Log.e(TAG, "# Illegal contentType=" + contentType);
                    }
                    // BitmapFactory.decodeStream returns null when the data cannot be decoded.
                    Bitmap bitmap = saveToBitmap(new BufferedInputStream(conn.getInputStream()));
                    return bitmap;
                } else {
                    // 応答を返すのみ
                    return null;
                }

            } else {
                // Throwing here routes the case to the catch below, so it is reported through
                // mException with mResponse left null.
                if (code == -1) {
                    // NOTE: HttpUrlConnectionインスタンスからコードが取得できない場合は、IOExceptionをスローする。
                    throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                }
                // タスク処理結果が正常以外の場合。
                Log.e(TAG, "Error=" + code + " " + conn.getRequestMethod() + " " + url);
                HashMap<String, Object> headerFields = HttpURLConnectionUtil.readHeaderFields(conn);
                // Error responses are recorded without a content type; the method then returns
                // null.
                mResponse = new HttpURLConnectionResponse(url, null, code, headerFields);
            }
        } catch (Exception e) {
            // 例外発生時はログを出力する。
            Log.e(TAG, "Exception caught", e);
            // mResponse may already be set when the exception comes after the status was read.
            mException = e;
        } finally {
            if (conn != null) {
                try {
                    // The finally block also runs after the file or bitmap returns above, by which
                    // time the body has been fully consumed.
                    conn.disconnect();
                } catch (Exception e) {
                    // 無視する
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // saveToFile always publishes two values: bytes read so far and the content length.
        long progress = values[0];
        long totalLength = values[1];
        // 進捗状態を通知する
        if (mIsWithProgress) {
            ((CompletionHandlerWithFileWithProgress) mCompletionHandlerWithFile).onProgress(mFile, progress, totalLength);
        }
    }

    @Override
    protected void onCancelled() {
        // On a cancelled task, AsyncTask calls this instead of onPostExecute. Only the file
        // handler is notified, with isCancelled true; the bitmap handler and
        // PreAndPostExecuteHandler.onPostExecute are not called.
        Log.v(TAG, "onCancelled()");
        try {
            if (mCompletionHandlerWithFile != null) {
                mCompletionHandlerWithFile.onResponse(mResponse, this.isCancelled(), mFile, mException);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onCancelled", e);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mPreAndPostExecuteHandler != null) {
            mPreAndPostExecuteHandler.onPreExecute(this);
        }

        // 実行禁止の場合はキャンセル処理を行う。
        // 実行可能な場合はコンストラクタ通りの処理が継続される。
        if (mCompletionHandlerWithFile != null && mCompletionHandlerWithFile instanceof CompletionHandlerWithPreExecute) {
            if (!((CompletionHandlerWithPreExecute) mCompletionHandlerWithFile).isExecute(this)) {
                // cancel(false) does not interrupt the worker; if doInBackground still runs, its
                // first isCancelled check returns null.
                this.cancel(false);
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            if (result != null) {
                Log.v(TAG, "onPostExecute(" + result + ")");
            } else {
                Log.w(TAG, "onPostExecute(null object)");
            }
            if (mCompletionHandlerWithFile != null) {
                // AsyncTask does not invoke onPostExecute on a cancelled task, so the isCancelled
                // argument here is false in practice.
                mCompletionHandlerWithFile.onResponse(mResponse, this.isCancelled(), (File)result, mException);
            } else if (mCompletionHandlerWithBitmap != null) {
                // The cast matches because doInBackground returns a Bitmap only in the bitmap
                // branch, and otherwise null.
                mCompletionHandlerWithBitmap.onResponse(mResponse, (Bitmap)result, mException);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in onPostExecute", e);
        } finally {
            if (mPreAndPostExecuteHandler != null) {
                mPreAndPostExecuteHandler.onPostExecute(this);
            }
        }
    }

    /**
     * Always returns destFile, even after a null stream or a write failure. Failures are logged or
     * stored in mException rather than thrown.
     */
    private File saveToFile(File destFile, long contentLength, InputStream is) {
        if (is != null) {
            if (destFile != null) {
                /** 保存ストリーム*/
                OutputStream os = null;
                final CompletionHandlerWithFileWithProgressWithSaveProcs mWithProgressWithSaveProcs;
                if (mCompletionHandlerWithFile instanceof CompletionHandlerWithFileWithProgressWithSaveProcs) {
                    mWithProgressWithSaveProcs = (CompletionHandlerWithFileWithProgressWithSaveProcs)mCompletionHandlerWithFile;
                } else {
                    mWithProgressWithSaveProcs = null;
                }

                try {
                    if (mWithProgressWithSaveProcs != null) {
                        // mResponse is non-null here because doInBackground sets it before calling
                        // this method.
                        os = mWithProgressWithSaveProcs.onWillSave(destFile, this.mResponse.getMIMEType());
                    }
                    if (os == null) {
                        // Fallback when there is no save-procs handler or onWillSave returned
                        // null; FileOutputStream replaces any existing file content.
                        os = openOutputStream(destFile);
                    }

                    if (os != null) {
                        int nread = 0;
                        long total_read = 0;
                        long last_notify_progress = 0;
                        // Copies the body in 32 KB chunks until read() returns -1.
                        final byte[] buff = new byte[32 * 1024];

                        String fileName = destFile.getName();

                        long startTime = System.currentTimeMillis();

                        // ファイル保存処理を開始
                        while((nread = is.read(buff)) != -1) {
                            if (nread > 0) {
                                os.write(buff, 0, nread);
                                // Bytes are counted only with a progress handler, so without one
                                // total_read stays 0 in the summary log.
                                if (mIsWithProgress) {
                                    total_read += nread;
                                    // 進捗通知は300msec間隔で行う
                                    final long indicator_current_time = System.currentTimeMillis();
                                    // Throttles reports to one per 300 ms. Example: a chunk at
                                    // t=1000 publishes and sets the next allowed time to 1300;
                                    // chunks at 1100 and 1200 are skipped; a chunk at 1300
                                    // publishes again. Cancellation is checked only at these
                                    // points, so it is detected only when a progress handler is
                                    // set.
                                    if (indicator_current_time >= last_notify_progress) {
                                        last_notify_progress = indicator_current_time + 300;
                                        // 進捗状態を通知
                                        this.publishProgress(total_read, contentLength);

                                        if (this.isCancelled()) {
                                            Log.i(TAG, "Download cancelled: \"" + fileName + "\"");
                                            // Stops early, leaving a partly written file; the
                                            // stream is still flushed, and onDidSave receives
                                            // isCancelled true.
                                            break;
                                        }
                                    }
                                }
                            }
                        };

                        long endTime = System.currentTimeMillis();
                        long elapse = endTime - startTime;
                        // Bytes per millisecond roughly equal KB per second. Example: 640000 bytes
                        // in 2000 ms logs 320.0; with 0 ms elapsed the float division gives
                        // Infinity or NaN.
                        Log.i(TAG, "TotalRead: " + total_read + "[byte], Elapsed: " + elapse + "[msec], Throughput:" + ((float)total_read / elapse) + "[KB/sec]");

                        final URL url = mResponse.getURL();
                        if (url.getQuery() != null) {
                            Log.v(TAG, "<<\t" + url.getPath() + "?" + url.getQuery() + " " + destFile.length() +"/" + contentLength);
                        } else {
                            Log.v(TAG, "<<\t" + url.getPath() + " " + destFile.length() +"/" + contentLength);
                        }
                        if (mIsWithProgress) {
                            // 完了を通知する
                            this.publishProgress(total_read, contentLength);
                        }

                        // Flushes before onDidSave; the stream is closed afterwards, in the
                        // finally block.
                        os.flush();
                        if (mWithProgressWithSaveProcs != null) {
                            // 保存完了通知
                            mWithProgressWithSaveProcs.onDidSave(destFile, this.isCancelled());
                        }
                    }

                } catch(Exception e) {
                    Log.e(TAG, "Exception caught", e);
                    // onDidSave is skipped, and onResponse later receives this exception.
                    mException = e;
                } finally {
                    if (os != null) {
                        try {
                            // The task closes the stream, including one returned by onWillSave.
                            os.close();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e(TAG, "saveToFile(File is null)");
            }
        } else {
            Log.e(TAG, "saveToFile(InputStream is null)");
        }
        return destFile;
    }

    /**
     * Throws FileNotFoundException when the file cannot be opened; saveToFile catches it and
     * stores it in mException.
     */
    private OutputStream openOutputStream(File destFile) throws FileNotFoundException {
        // 保存先のファイルを開く
        return new FileOutputStream(destFile);
    }

    private Bitmap saveToBitmap(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    private void confgureConnection(HttpURLConnection conn) throws Exception {
        conn.setRequestProperty("Connection", "close");
        conn.setRequestMethod("GET");
    }

}
