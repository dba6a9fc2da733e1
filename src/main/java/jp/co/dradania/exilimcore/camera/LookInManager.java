/*
 * Keeps a local content-provider table of the files stored on a camera in step with the camera's
 * own list, and drives thumbnail downloads, preview downloads and movie playback for that list.
 * start optionally clears the table, calls setTarget and then requestGetTotal, which inserts
 * placeholder rows for new files and reports progress to an InsertCompletionHandler. The UI then
 * calls requestGetList for a window of positions; each returned file goes through GetListTask,
 * which binds it to a ui_index row, and then through requestThumbnail and GetThumbnailTask, which
 * store the thumbnail bytes. The shared fields mTotal, mFutureTotal, mRange and mIsStop gate every
 * one of these steps, and stop() halts pending work. Preview requests queue on a single-thread
 * executor and, for gz cameras, behind a one-permit semaphore; play-movie events are rebroadcast
 * locally.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.ImageOrientation;
import jp.co.dradania.exilimcore.camera.params.PlayMovieEvent;
import jp.co.dradania.exilimcore.camera.params.SearchTarget;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.ImageDownloadTask;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to control manage utility of LookIn service.
 * <p/>
 */
public class LookInManager {
    /**
     * Tag for log.
     */
    private static final String TAG = LookInManager.class.getSimpleName();

    /**
     * The Uri to access the data like content provider.
     */
    private static final Uri CONTENT_URI = LookInProvider.getContentURI();

    /**
     * Value representing that count is indefinite.
     */
    private static final int INDEFINITE_COUNT = -1;

    /**
     * The {@link CameraManager} object.
     */
    private CameraManager mCameraManager;

    /**
     * Handler stored by start and used by the no-argument requestGetTotal to report row-insert
     * progress; it may be null, and each call site checks for that.
     */
    private InsertCompletionHandler mInsertCompletionHandler;

    /**
     * Set only by the three-argument start. It is called with true when a delete brings mTotal to
     * zero or below, and with false when the camera reports a total of zero or less.
     */
    private NoFileExistHandler mNoFileExistHandler = null;

    /**
     * Holds one permit, which is acquired before each preview request only for gz cameras, so they
     * run one download at a time. The permit is released when a request is skipped, when the
     * download hits the cache or returns no file, or when the preview-info response arrives.
     */
    private Semaphore mPreviewSemaphore = new Semaphore(1);

    /**
     * Single thread, so the blocking semaphore acquire never runs on the main thread and preview
     * requests are handled in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Set by stop and cleared by start. isContinue and the getList pre-execute check read it, so
     * background work still pending after stop drops its results.
     */
    private boolean mIsStop;

    /**
     * The {@link SearchTarget} object to search inside camera.
     */
    private SearchTarget mTarget = SearchTarget.ALL;

    /**
     * The RangeParam object to get range for list UI.
     */
    private RangeParam mRange = new RangeParam(0, 0);

    /**
     * The names which has requested preview.
     */
    private List<String> mPreviewFileNames = new ArrayList<String>();

    /**
     * Action of the local broadcast sent for every play-movie event; EXTRA_EVENT is the key that
     * carries the PlayMovieEvent value.
     */
    public static final String ACTION_LOOK_IN_MANAGER = "LOOK_IN_MANAGER";

    public static final String EXTRA_EVENT = "EVENT";

    /**
     * Whether if it's waiting notification of {@link PlayMovieEvent}.
     *
     * @see #startPlayMovie(String)
     * @see #endPlayMovie()
     */
    private boolean mIsWaitingPlayMovieEvent;

    /**
     * {@link PlayMovieEvent} received from camera.
     */
    private PlayMovieEvent mPlayMovieEvent = PlayMovieEvent.STOP;

    /**
     * Expected {@link PlayMovieEvent}.
     *
     * @see #onReceiveNotifyPlayMovieEvent(PlayMovieEvent)
     */
    private PlayMovieEvent mExpectedPlayMovieEvent = PlayMovieEvent.STOP;

    /**
     * The number of items.
     *
     * @see #mFutureTotal
     * @see #mIsStop
     */
    private int mTotal;

    /**
     * Expected total once pending deletes finish. noticeDeleteCount sets it to mTotal minus the
     * count, and requestGetTotal resets it to mTotal. When it is zero or less, queued list
     * requests do not execute: with mTotal 3, noticeDeleteCount(3) gives 0.
     */
    private int mFutureTotal;

    /**
     * Interface definition for a callback to be invoked when a insert is complete.
     */
    public interface InsertCompletionHandler {

        /**
         * Called on the main thread with progress pairs every 100 inserted rows, with (count,
         * count) when inserting ends, and with (0, total) when the camera reports no files.
         */
        public void onInserted(int index, int count);
    }

    /**
     * Interface definition for a callback to be invoked when no file exists.
     */
    public interface NoFileExistHandler {

        /**
         * Called when no file exist.
         * @param deleted
         */
        public void onNoFileExist(boolean deleted);
    }

    /**
     * Interface definition for a callback to be invoked when an existence check is complete.
     */
    private interface IsExistHandler {

        /**
         * Called when query is complete.
         * @param rowFound
         * @param hasValue
         */
        public void onQueryComplete(boolean rowFound, boolean hasValue);
    }

    /**
     * The parameter class for {@link GetListTask}.
     */
    public class GetListTaskParam {

        private String mFileName;

        private int mUiIndex;

        private JSONObject mFileInfo;

        /**
         * When the JSON has no "name", getString throws, the exception is only printed, and
         * mFileName stays null.
         */
        public GetListTaskParam(int uiIndex, JSONObject fileInfo) {
            mFileInfo = fileInfo;
            mUiIndex = uiIndex;

            try {
                mFileName = fileInfo.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getFileName() {
            return mFileName;
        }

        public int getUiIndex() {
            return mUiIndex;
        }

        public JSONObject getFileInfo() {
            return mFileInfo;
        }
    }

    /**
     * The parameter class for {@link GetThumbnailTask}.
     */
    public class GetThumbnailTaskParam {

        File mFile;

        String mFileName;

        public GetThumbnailTaskParam(File file, String fileName) {
            mFile = file;
            mFileName = fileName;
        }

        public File getFile() {
            return mFile;
        }

        public String getFileName() {
            return mFileName;
        }
    }

    /**
     * The task to get file list.
     */
    public class GetListTask extends AsyncTask<GetListTaskParam,  Void, GetListTaskParam> {

        /**
         * {@inheritDoc}
         */
        protected GetListTaskParam doInBackground(GetListTaskParam... params) {
            // Binds one listed file to the row at the requested ui_index. If a row already has
            // this name, the row currently at inUiIndex is moved to that row's old index and the
            // named row gets the new values. Otherwise the unnamed placeholder with the lowest
            // ui_index is filled. Returning null suppresses the thumbnail request.
            final GetListTaskParam param = params[0];
            final String inFileName = param.getFileName();
            final int inUiIndex = param.getUiIndex();
            // fileValues always contains ui_index = inUiIndex, so each update below also moves the
            // row to the requested slot.
            final ContentValues fileValues = contentValuesFromFileInfo(param.getFileInfo(), inUiIndex);

            // isContinue is rechecked between provider steps because the UI may change the range,
            // or stop, while this runs in the background; results outside the range are dropped.
            if (isContinue(inUiIndex)) {
                boolean found = false;
                int uiIndex = -1;
                int id = -1;
                Cursor cursor = getContentResolver().query(
                        CONTENT_URI, new String[] { "_id", "ui_index"},
                        "name=?",
                        new String[] { inFileName },
                        null
                );
                // A null cursor is treated the same as no row found, so the placeholder path is
                // taken.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        found = true;
                        int columnIndex = cursor.getColumnIndex("ui_index");
                        uiIndex = cursor.getInt(columnIndex);
                    }
                    cursor.close();
                }

                if (found) {
                    Log.v(TAG, "Found " + inFileName + ", UI_INDEX=" + uiIndex);
                    if (isContinue(inUiIndex)) {
                        // false means any row at the slot counts, named or placeholder. Example:
                        // file A sits at 7 and is requested at 3; the row at 3 is relabelled 7,
                        // then A's row is updated to 3.
                        if (isExistWithFileUiIndex(inUiIndex, false)) {
                            Log.i(TAG, "isExist UI_INDEX=" + uiIndex + " -> " + inUiIndex);
                            updateWithFileUiIndex(inUiIndex, uiIndex);
                        }
                        getContentResolver().update(
                                CONTENT_URI, fileValues,
                                "name=?",
                                new String[] { inFileName }
                        );
                    } else {
                        return null;
                    }
                } else {
                    Log.v(TAG, "Not found " + inFileName);
                    if (isContinue(inUiIndex)) {
                        // Picks the first free placeholder; "LIMIT 1" is appended to the
                        // sort-order string to return a single row.
                        cursor = getContentResolver().query(
                                CONTENT_URI, new String[] { "_id", "ui_index"},
                                "name is null",
                                null,
                                "ui_index ASC LIMIT 1"
                        );
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex("ui_index");
                                uiIndex = cursor.getInt(columnIndex);
                                columnIndex = cursor.getColumnIndex("_id");
                                id = cursor.getInt(columnIndex);
                            }
                            cursor.close();
                        }
                        if (isContinue(inUiIndex)) {
                            // uiIndex is still -1, the same value as INDEFINITE_COUNT, when no
                            // placeholder row exists; nothing is written then, but param is still
                            // returned.
                            if (uiIndex != INDEFINITE_COUNT) {
                                // The placeholder already occupies the requested slot, so it is
                                // simply filled in by _id.
                                if (inUiIndex == uiIndex) {
                                    Log.i(TAG, "ID=" + id + ": ui_index " + inUiIndex);
                                    getContentResolver().update(
                                            CONTENT_URI, fileValues,
                                            "_id=?",
                                            new String[] { String.valueOf(id) }
                                    );
                                } else {
                                    // Example: the placeholder is at 5 and the request is for 2.
                                    // The row at 2 is relabelled 5, then the placeholder, found by
                                    // _id, gets the file values and ui_index 2.
                                    if (isExistWithFileUiIndex(inUiIndex, false)) {
                                        updateWithFileUiIndex(inUiIndex, uiIndex);
                                    }
                                    Log.i(TAG, "ID=" + id + ": ui_index " + inUiIndex + " <- " + uiIndex);
                                    getContentResolver().update(
                                            CONTENT_URI, fileValues,
                                            "_id=?",
                                            new String[] { String.valueOf(id) }
                                    );
                                }
                            }
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }

            // Reached only when every isContinue check passed.
            return param;
        }

        /**
         * {@inheritDoc}
         */
        protected void onPostExecute(GetListTaskParam param) {
            // null means the range check failed or the manager stopped, so no thumbnail is
            // fetched.
            if (param != null) {
                requestThumbnail(param.getFileName(), param.getUiIndex());
            }
        }
    }

    /**
     * The task to get thumbnail.
     */
    class GetThumbnailTask extends AsyncTask<GetThumbnailTaskParam,  Void, Integer> {

        /**
         * {@inheritDoc}
         */
        protected Integer doInBackground(GetThumbnailTaskParam... params) {
            // Reads the whole downloaded thumbnail into a buffer sized to the file length and
            // stores it on the row with this name. Returns the number of updated rows, or null for
            // an empty file or an I/O error.
            final GetThumbnailTaskParam param = params[0];
            final File file = param.getFile();
            final String fileName = param.getFileName();
            Integer resultCount = null;
            FileInputStream fin = null;

            try {
                if (file.length() > 0L) {
                    byte[] bytes = new byte[(int)file.length()];
                    fin = new FileInputStream(file);
                    fin.read(bytes);
                    ContentValues values = new ContentValues();
                    // HasThumbnail set to true is what isExistWithFileName checks, so a later
                    // requestThumbnail for this name skips the download.
                    values.put("HasThumbnail", true);
                    values.put("Thumbnail", bytes);
                    resultCount = getContentResolver().update(
                            CONTENT_URI, values,
                            "name=?",
                            new String[] { fileName }
                    );
                } else {
                    Log.w(TAG, "GetThumbnailTask: " + file + " file length is 0.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                resultCount = null;
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return resultCount;
        }

        /**
         * {@inheritDoc}
         */
        protected void onPostExecute(Integer inCount) {}
    }

    /**
     * Constructor.
     */
    public LookInManager(CameraManager inCameraManager) {
        // The camera manager supplies the context, the HTTP API and the live/gz state that every
        // method here reads.
        mCameraManager = inCameraManager;
    }

    /**
     * Gets the {@link ContentResolver} object of {@link CameraManager#getContext()}.
     * @return The ContentResolver object of camera.
     */
    private ContentResolver getContentResolver() {
        return mCameraManager.getContext().getContentResolver();
    }

// Public methods(Start)
    /**
     * The total amount of items stored in {@link LookInProvider}.
     */
    public int getTotal() {
        // Can be -1 (INDEFINITE_COUNT) after removeAll or when the camera reported zero images.
        return mTotal;
    }

    /**
     * List range for list UI requested this time.
     * @return the end of the requested range.
     */
    public int getListRange() {
        // Exclusive end of the current window: pos 20 with num 10 returns 30.
        return mRange.mPos + mRange.mNum;
    }

    /**
     * 「Movie」を再生中のイベント
     * @return {@link PlayMovieEvent}
     */
    public PlayMovieEvent getPlayMovieEvent() {
        return mPlayMovieEvent;
    }

    /**
     * 「Movie」を再生中かどうか(PlayMovieEvent)
     *
     * @return 再生していたらtrue
     */
    public boolean isPlayMovieStarted() {
        // True while live view is started or while the last received movie event is anything other
        // than STOP.
        return (mCameraManager.isStartLive() || (getPlayMovieEvent() != PlayMovieEvent.STOP));
    }

    /**
     * Whether it's waiting {@link PlayMovieEvent} for now.
     * @return whether it's waiting.
     */
    public boolean isWaitingPlayMovieEvent() {
        return mIsWaitingPlayMovieEvent;
    }

    /**
     * Starts the process of loading {@link LookInProvider}.
     * @param needRestoreParams
     * @param inCompletionHandler
     */
    public void start(boolean needRestoreParams, InsertCompletionHandler inCompletionHandler) {
        // Resetting the range to (0, 0) makes isContinue reject every index until requestGetList
        // sets a window. Without restore, the table is cleared synchronously before the target is
        // sent.
        Log.v(TAG, "start(needRestoreParams=" + needRestoreParams + ")");
        // false in both branches, so the setTarget response never clears the table again; a fresh
        // start already cleared it through removeAll.
        Boolean deleteItems = false;
        mRange = new RangeParam(0, 0);
        mInsertCompletionHandler = inCompletionHandler;
        mIsStop = false;
        if (!needRestoreParams) {
            removeAll();
            setTarget(deleteItems);
        } else {
            setTarget(deleteItems);
        }
    }

    /**
     * Starts the process of loading {@link LookInProvider}.
     *
     * @param needRestoreParams
     * @param inCompletionHandler
     * @param inNoFileExistHandler
     */
    public void start(boolean needRestoreParams, InsertCompletionHandler inCompletionHandler, NoFileExistHandler inNoFileExistHandler) {
        // Stored before delegating because the total request started by start may report that no
        // files exist.
        mNoFileExistHandler = inNoFileExistHandler;
        start(needRestoreParams, inCompletionHandler);
    }

    /**
     * Set flag to stop the insertion into {@link LookInProvider}.
     */
    public void stop(boolean disconnect) {
        Log.v(TAG, "stop(" + disconnect + ")");
        // The flag is set before downloads are cancelled, so pre-execute checks of tasks already
        // queued fail.
        mIsStop = true;
        mCameraManager.getApi().cancelDownload();
        if (disconnect) {
            requestDisconnect(Cause.NORMAL);
        }
    }

    public void setSearchTarget(SearchTarget searchTarget) {
        // Clearing the names lets previews be requested again. setTarget(true) clears the table
        // and refetches the total once the camera accepts the new target.
        mTarget = searchTarget;
        mPreviewFileNames.clear();
        setTarget(true);
    }

    /**
     * Sets favorite of {@link ImageFileInfo}.
     * @param inFileInfo
     * @return If the file is not favorite when the search target is {@link SearchTarget#FAVORITE}, returns true.
     */
    public boolean setFavoriteWithFileInfo(ImageFileInfo inFileInfo) {
        boolean isDeleted = false;

        // In the FAVORITE view, a file that is no longer a favorite is removed rather than
        // updated, so the list matches the filter.
        if (mTarget == SearchTarget.FAVORITE && !inFileInfo.isFavorite()) {
            Log.i(TAG, "UnsetFavorite(" + inFileInfo.getName() + ") will delete");
            deleteWithFileInfo(inFileInfo);
            isDeleted = true;
        } else {
            updateWithFileInfo(inFileInfo);
        }

        return isDeleted;
    }

    public void updateWithFileInfo(ImageFileInfo inFileInfo) {
        // Only attr and orientation are written, through an asynchronous update by name.
        ContentValues values = new ContentValues();
        values.put("attr", inFileInfo.getAttr());
        values.put("orientation", inFileInfo.getOrientation().jsonValue());
        updateWithName(inFileInfo.getName(), values);
    }

    /**
     * 削除
     *
     * @param inFileInfo
     */
    public void deleteWithFileInfo(ImageFileInfo inFileInfo) {
        // Runs synchronously on the calling thread, unlike updateWithName.
        int resultCount = getContentResolver().delete(
                CONTENT_URI,
                "name=?",
                new String[] { inFileInfo.getName() }
        );

        if (resultCount > 0) {
            Log.v(TAG, "deleted " + resultCount + " rows (name=" + inFileInfo.getName() + ").");
            // Decremented by one per call that removed any rows. Example: mTotal 1 becomes 0,
            // which calls onNoFileExist(true).
            mTotal--;
            if (mTotal <= 0) {
                if (mNoFileExistHandler != null) {
                    mNoFileExistHandler.onNoFileExist(true);
                }
            }
        }
    }

    /**
     * @param inDeleteCount
     */
    public void noticeDeleteCount(int inDeleteCount) {
        // Example: mTotal 10 with 4 pending deletes gives 6. mTotal itself is unchanged until the
        // next total request.
        mFutureTotal = mTotal - inDeleteCount;
    }

    /**
     * Requests the list of saved data files.
     *
     * @param inPos The starting position in the range of acquisition.
     * @param inNum Number to acquire.
     */
    public void requestGetList(final int inPos, final int inNum) {

        if (mIsStop) {
            return ;
        }

        // An mTotal of -1 or 0 means the total is unknown or zero, so only a warning is logged.
        if (mTotal > 0) {
            // The range is stored before the request, so tasks for this window pass isContinue and
            // tasks for any earlier window are dropped.
            mRange = new RangeParam(inPos, inNum);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pos", String.valueOf(inPos));
            map.put("num", String.valueOf(inNum));
            map.put("sort", "1");
            mCameraManager.getApi().getList(map, new JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute() {

                @Override
                public boolean isExecute(JsonHttpURLConnectionTask jsonHttpURLConnectionTask) {
                    // Checked just before the HTTP request runs; it refuses when stopped or when
                    // pending deletes leave nothing to list.
                    return (!mIsStop && mFutureTotal > 0 && mTotal > 0);
                }

                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception ex) {
                    if (json == null) {
                        return;
                    }

                    try {
                        int imageCount = json.getInt("images");
                        JSONArray filesArray = json.getJSONArray("files");
                        for (int i = 0; i < filesArray.length(); i++) {
                            JSONObject fileInfo = filesArray.getJSONObject(i);
                            // File i of the response maps to slot inPos + i: with pos 40, the
                            // third file goes to 42.
                            new GetListTask().execute(new GetListTaskParam(inPos + i, fileInfo));
                        }

                        // A mismatch is only logged; the files array length decides how many tasks
                        // run.
                        if (imageCount != filesArray.length()) {
                            Log.w(TAG, "images: " + imageCount + ", files.length: " + filesArray.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.w(TAG, "requestGetList(pos: " + inPos + ", num: " + inNum + ") mTotal=" + mTotal);
        }
    }

    /**
     * 「Image」のプレビュー画像ダウンロードリクエスト
     *
     * @param inFileName
     * @see #requestGetPreviewInfo(String)
     */
    public void requestPreview(final String inFileName) {

        // A null name produces no request at all.
        if (inFileName == null) {
            return ;
        }

        // Proceeds only when the row exists and its _data column is still null, that is, when no
        // preview path has been stored yet.
        isExistWithFileName(inFileName, "_data", new IsExistHandler() {

            @Override
            public void onQueryComplete(boolean rowFound, boolean hasValue) {
                if (rowFound && !hasValue) {

                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mCameraManager.isGzCamera()) {
                                    // Blocks this executor thread until the previous gz preview
                                    // has finished, so later submissions wait in order.
                                    mPreviewSemaphore.acquire();
                                }

                                // The checks and the name-list update run on the main looper.
                                HandlerUtil.postOnMainLooper(new Runnable() {
                                    public void run() {
                                        // During live view the preview is skipped, and the permit
                                        // is released so queued requests are not stalled.
                                        if (mCameraManager.isStartLive()) {
                                            Log.w(TAG, "Will not request preview for " + inFileName);
                                            if (mCameraManager.isGzCamera()) {
                                                mPreviewSemaphore.release();
                                            }
                                        } else {
                                            // Deduplicates by name. A name stays listed until
                                            // removePreviewFile, setSearchTarget or removeAll
                                            // clears it.
                                            if (!mPreviewFileNames.contains(inFileName)) {
                                                mPreviewFileNames.add(inFileName);
                                                mCameraManager.getApi().getPreview(inFileName, new ImageDownloadTask.CompletionHandlerWithFile() {
                                                    @Override
                                                    public void onResponse(HttpURLConnectionResponse resp, boolean cache, File outFile, Exception ex) {
                                                        // On a cache hit or when no file was returned, the
                                                        // row is left unchanged and the permit is released
                                                        // here. On success the permit is released in
                                                        // requestGetPreviewInfo's response instead.
                                                        if (cache || (outFile == null)) {
                                                            if (mCameraManager.isGzCamera()) {
                                                                mPreviewSemaphore.release();
                                                            }
                                                        } else {
                                                            try {
                                                                ContentValues values = new ContentValues();
                                                                // Storing the path in _data makes later
                                                                // requestPreview calls for this name no-ops, because
                                                                // hasValue becomes true.
                                                                values.put("_data", outFile.getAbsolutePath());
                                                                updateWithName(inFileName, values);

                                                                requestGetPreviewInfo(inFileName);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                Log.w(TAG, "Already requested preview for " + inFileName);
                                                if (mCameraManager.isGzCamera()) {
                                                    mPreviewSemaphore.release();
                                                }
                                            }
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Removing the name allows a new preview request for this file.
     */
    public void removePreviewFile(final String inFileName) {
        mPreviewFileNames.remove(inFileName);
    }

    /**
     * 「Movie」 再生開始をコール<br />
     * {@link #onReceiveNotifyPlayMovieEvent(PlayMovieEvent)}に結果を通知<br />
     */
    public void startPlayMovie(String fileName) {
        // The waiting flag stays set until onReceiveNotifyPlayMovieEvent receives PLAY.
        mIsWaitingPlayMovieEvent = true;
        mExpectedPlayMovieEvent = PlayMovieEvent.PLAY;

        // 再生中にあるサムネイルのダウンロードを中断する
        mCameraManager.getApi().cancelDownload();

        mCameraManager.startPlayMovie(fileName, 54321, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager cm, HttpURLConnectionResponse response, JSONObject json, Exception ex) {
                HttpURLConnectionResponse.isOK(response);
            }
        });
    }

    /**
     * 「Movie」 再生終了をコール<br />
     * {@link #onReceiveNotifyPlayMovieEvent(PlayMovieEvent)}に結果を通知
     */
    public void endPlayMovie() {
        // The waiting flag stays set until a STOP event arrives.
        mIsWaitingPlayMovieEvent = true;
        mExpectedPlayMovieEvent = PlayMovieEvent.STOP;
        mCameraManager.endPlayMovie(new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager cm, HttpURLConnectionResponse response, JSONObject json, Exception ex) {
                HttpURLConnectionResponse.isOK(response);
            }
        });
    }

    public void forceEndPlayMovie() {
        // Calls didEndPlayMovie directly, without contacting the camera or changing
        // mPlayMovieEvent or the waiting flag.
        mCameraManager.didEndPlayMovie();
    }

    /**
     * 「Movie」の再生速度を変更をcallする。
     */
    public void setPlayMovieSpeed(final int playRate) {
        Log.d(TAG, "setPlayMovieSpeed(" + playRate + ")");

        // The camera's response is ignored.
        mCameraManager.getApi().setPlayMovieSpeed(playRate, new JsonHttpURLConnectionTask.CompletionHandler() {

            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception ex) {}
        });
    }

    /**
     * {@link PlayMovieEvent}を通知。
     */
    public void onReceiveNotifyPlayMovieEvent(PlayMovieEvent event) {
        // Every event is stored, but waiting ends only on the expected one. Example: after
        // startPlayMovie, a STOP event leaves waiting true yet still calls didEndPlayMovie.
        mPlayMovieEvent = event;
        if (event == mExpectedPlayMovieEvent) {
            mIsWaitingPlayMovieEvent = false;
        }
        if (event == PlayMovieEvent.STOP) {
            mCameraManager.didEndPlayMovie();
        }

        // Every event is rebroadcast in-process, not only the expected one.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOOK_IN_MANAGER);
        intent.putExtra(EXTRA_EVENT, event);
        sendLocalBroadcast(intent);
    }

    /**
     * 「ui_index」IDの順番を付け直す。
     */
    public void fixUiIndex() {
        // Rows are read in ascending ui_index order and renumbered 0, 1, 2 and so on: values 0, 3,
        // 7 become 0, 1, 2.
        final Cursor cursor = getContentResolver().query(
                CONTENT_URI,
                new String[]{"_id", "ui_index"},
                null,null,
                "ui_index ASC"
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    final int uiIndex = cursor.getInt(cursor.getColumnIndex("ui_index"));
                    // The update matches rows by their old ui_index value, and a call where the
                    // old and new index are equal returns without writing.
                    updateWithFileUiIndex(uiIndex, index);
                    ++index;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
    // Public methods(End)

    private void sendLocalBroadcast(Intent intent) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mCameraManager.getContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets files information inside camera.
     */
    private void setTarget(final Boolean deleteItems) {
        // If the camera supports setting a target, the total is fetched only after an OK HTTP
        // status and an OK body; on failure the total is not refreshed. Otherwise the total is
        // fetched directly.
        if (mCameraManager.hasSetTarget()) {
            mCameraManager.getApi().setTarget(mTarget, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception ex) {
                    try {
                        if (HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(jsonObject)) {
                            if (deleteItems) {
                                removeAll();
                                requestGetTotal();
                            } else {
                                requestGetTotal();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            requestGetTotal();
        }
    }

    /**
     * Requests the data of thumbnail.
     * @param inFileName
     * @param inUiIndex
     */
    private void requestThumbnail(final String inFileName, final int inUiIndex) {
        // Downloads only when the row exists, HasThumbnail is not 1, and live view is off.
        isExistWithFileName(inFileName, "HasThumbnail", new IsExistHandler() {

            @Override
            public void onQueryComplete(boolean rowFound, boolean hasValue) {
                if (rowFound && !hasValue) {
                    if(mCameraManager.isStartLive()) {
                        Log.w(TAG, "Will not request thumbnail for " + inFileName);
                    }else {
                        mCameraManager.getApi().getThumbnail(inFileName, new ImageDownloadTask.CompletionHandlerWithPreExecute() {

                            @Override
                            public boolean isExecute(ImageDownloadTask task) {
                                // Skips the download if the slot has left the current window or
                                // the manager stopped while the request was queued.
                                return isContinue(inUiIndex);
                            }

                            @Override
                            public void onResponse(HttpURLConnectionResponse resp, boolean cache, File outFile, Exception ex) {
                                if (!cache && (outFile != null)) {
                                    // Runs on the thread-pool executor, so thumbnail writes can
                                    // proceed in parallel instead of queuing on the default serial
                                    // executor.
                                    new GetThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetThumbnailTaskParam(outFile, inFileName));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

// Private methods(Start)
    private void requestGetTotal() {
        // Uses the handler stored by start.
        requestGetTotal(mInsertCompletionHandler);
    }

    /**
     * ファイル全量のデータをcallする。
     */
    private void requestGetTotal(final InsertCompletionHandler inCompletionHandler) {
        mCameraManager.getApi().getTotal(new JsonHttpURLConnectionTask.CompletionHandler() {

            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception ex) {
                try {
                    // A response without "images" leaves mTotal and mFutureTotal unchanged.
                    if ((json != null) && json.has("images")) {

                        int total = json.getInt("images");

                        // A total of 0 sets mTotal to -1 before the comparison, so 0 > -1 holds
                        // and the handler gets onInserted(0, 0) on the main looper.
                        if (total == 0) {
                            mTotal = INDEFINITE_COUNT;
                        }

                        // Only growth inserts rows; a smaller or equal total is only logged, and
                        // no rows are removed here.
                        if (total > mTotal) {
                            final int theTotal = total;

                            if (total <= 0) {
                                HandlerUtil.postOnMainLooper(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (inCompletionHandler != null) {
                                            inCompletionHandler.onInserted(0, theTotal);
                                        }
                                    }

                                });
                            } else {
                                // Examples: mTotal -1 and total 25 give start 0 and count 25;
                                // mTotal 25 and total 30 give start 25 and count 5.
                                final int theStart = mTotal == INDEFINITE_COUNT ? 0 : mTotal;
                                final int theInsertCount = mTotal == INDEFINITE_COUNT ? total : total - mTotal;

                                Log.i(TAG, "total: " + mTotal + " => " + total);
                                Log.i(TAG, "start: " + theStart + ", insertCount: " + theInsertCount);

                                new AsyncTask<Void, Integer, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Inserts the placeholder rows off the main thread;
                                        // progress is published whenever inCount is a multiple of
                                        // 100.
                                        LookInProvider.insertDefaultValues(mCameraManager.getContext(), theStart, theInsertCount, new LookInProvider.InsertHandler() {

                                            @Override
                                            public void onInserted(int inCount, int inInsertCount) {
                                                if (inCount % 100 == 0) {
                                                    publishProgress(inCount, inInsertCount);
                                                }
                                            }
                                        });
                                        return null;
                                    }

                                    // Progress and completion callbacks are delivered on the main
                                    // thread through AsyncTask.
                                    protected void onProgressUpdate(Integer... values) {
                                        if (inCompletionHandler != null) {
                                            inCompletionHandler.onInserted(values[0], values[1]);
                                        }
                                    }

                                    protected void onPostExecute(Void inVoid) {
                                        if (inCompletionHandler != null) {
                                            // Passing the insert count twice signals that
                                            // inserting has finished.
                                            inCompletionHandler.onInserted(theInsertCount, theInsertCount);
                                        }
                                    }
                                }.execute();
                            }
                        } else if (total < mTotal) {
                            Log.v(TAG, "total: " + mTotal + " => " + total);
                        } else {
                            Log.v(TAG, "total: " + mTotal + " == " + total);
                        }

                        // mTotal changes as soon as the insert is scheduled, before its rows
                        // exist, so getTotal can exceed the row count during inserting.
                        mTotal = total == 0 ? INDEFINITE_COUNT : total;
                        // Resynchronizing here discards any adjustment made by noticeDeleteCount.
                        mFutureTotal = getTotal();

                        // Covers both a total of zero and a negative total.
                        if (total <= 0) {
                            if (mNoFileExistHandler != null) {
                                mNoFileExistHandler.onNoFileExist(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Acts only for gz cameras; for other cameras the method does nothing.
     */
    private void requestGetPreviewInfo(final String inFileName) {

        // 現時点では、gzのみ対応
        if (mCameraManager.isGzCamera()) {
            mCameraManager.getApi().getPreviewInfo(inFileName, new JsonHttpURLConnectionTask.CompletionHandler() {

                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception ex) {
                    try {
                        // The permit is released first, so the next queued preview proceeds even
                        // if parsing or the update fails.
                        mPreviewSemaphore.release();

                        if (HttpURLConnectionResponse.isOK(response)) {
                            if (json != null) {
                                ContentValues contentValues = contentValuesFromPreviewInfo(json);
                                updateWithName(inFileName, contentValues);
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * カメラから切断する。
     *
     * @see CameraManager#disconnect(Cause, CameraManager.CompletionHandler)
     */
    private void requestDisconnect(final Cause cause) {
        // The disconnect result is not acted on.
        mCameraManager.disconnect(cause, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager cm, HttpURLConnectionResponse response, JSONObject json, Exception ex) {
                HttpURLConnectionResponse.isOK(response);
            }
        });
    }

    /**
     * With range pos 20 and num 10, indexes 20 to 29 pass and 30 fails. After start, the range (0,
     * 0) rejects every index.
     */
    private boolean isContinue(int inUiIndex) {
        return (!mIsStop && mRange.inRange(inUiIndex));
    }

    /**
     * 該当ファイル名のデータが存在するかどうかを判定する。
     *
     * @param inFileName      ファイル名
     * @param inColumnName    カラム名
     * @param inIsExistHandler コールバッククラス
     */
    private void isExistWithFileName(final String inFileName, final String inColumnName, final IsExistHandler inIsExistHandler) {
        // AsyncQueryHandler delivers onQueryComplete on the thread that created it, which must
        // have a Looper.
        if (inFileName != null) {
            new AsyncQueryHandler(getContentResolver()) {

                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                    boolean rowFound = false;
                    boolean hasValue = false;

                    if (cursor != null) {
                        // Only the first row matching the name is examined.
                        if (cursor.moveToNext()) {
                            rowFound = true;
                            int columnIndex = cursor.getColumnIndex(inColumnName);
                            if (columnIndex != -1) {
                                int type = cursor.getType(columnIndex);
                                // A blob counts as present only when it is longer than one byte.
                                if (type == Cursor.FIELD_TYPE_BLOB) {
                                    byte[] blob = cursor.getBlob(columnIndex);
                                    hasValue = (blob.length > 1);
                                } else {
                                    // HasThumbnail counts as present only when it equals 1; any
                                    // other column counts when it is not null.
                                    if (!inColumnName.equals("HasThumbnail")) {
                                        hasValue = !cursor.isNull(columnIndex);
                                    } else {
                                        hasValue = (cursor.getInt(columnIndex) == 1) ? true : false;
                                    }
                                }
                            } else {
                                Log.w(TAG, "isExistWithFileName(" + inFileName + ", " + inColumnName + "): getColumnIndex returns -1");
                            }
                        } else {
                            Log.w(TAG, "Fail to moveToNext: isExistWithFileName(" + inFileName + ", " + inColumnName + ")");
                        }
                        cursor.close();
                    } else {
                        Log.w(TAG, "Cursor is null: isExistWithFileName(" + inFileName + ", " + inColumnName + ")");
                    }
                    // The handler is called even when the cursor is null or no row matched, with
                    // the flags left false.
                    if (inIsExistHandler != null) {
                        inIsExistHandler.onQueryComplete(rowFound, hasValue);
                    }
                }
            }.startQuery(0, null, CONTENT_URI, null, "name=?", new String[] { inFileName }, null);
        } else {
            // For a null name the callback fires synchronously with false, false.
            Log.w(TAG, "isExistWithFileName(" + inFileName + ", " + inColumnName + ")");
            if (inIsExistHandler != null) {
                inIsExistHandler.onQueryComplete(false, false);
            }
        }
    }

    /**
     * @param inUiIndex
     * @param isCheckFileName
     */
    private boolean isExistWithFileUiIndex(int inUiIndex, boolean isCheckFileName) {
        // Runs a synchronous query. With isCheckFileName true, the row must also have a non-null
        // name; the callers here pass false.
        boolean isExist = false;
        Cursor cursor = getContentResolver().query(
                CONTENT_URI,
                null,
                "ui_index=?",
                new String[] { String.valueOf(inUiIndex) },
                null
        );
        if (cursor != null) {
            if (cursor.moveToNext()) {
                isExist = true;
                if (isCheckFileName) {
                    int nameIndex = cursor.getColumnIndex("name");
                    isExist = !cursor.isNull(nameIndex);
                }
            }
            cursor.close();
        }
        return isExist;
    }

    /**
     * IDの交換を行なう。
     * @param inUiIndex1
     * @param inUiIndex2
     */
    private void updateWithFileUiIndex(final int inUiIndex1, final int inUiIndex2) {
        // One-directional: rows at inUiIndex1 are relabelled inUiIndex2, and the row already at
        // inUiIndex2 is left alone, so callers move the other row themselves right afterwards.
        if (inUiIndex2 == inUiIndex1) {
            return;
        }

        String where = "ui_index=?";
        String whereArg = String.valueOf(inUiIndex1);

        ContentValues values = new ContentValues();
        values.put("ui_index", inUiIndex2);
        int updateCount = getContentResolver().update(CONTENT_URI, values, where, new String[] { whereArg });
        if (updateCount > 0) {
            // More than one row updated is only logged.
            if (updateCount > 1) {
                Log.w(TAG, updateCount + " updated UI_INDEX " + inUiIndex1 + " -> " + inUiIndex2);
            }
        }
    }

    /**
     * プロパティの更新を行なう。
     *
     * @param inFileName     ファイル名
     * @param inValues 設定する値
     */
    public void updateWithName(String inFileName, ContentValues inValues) {
        // The update is asynchronous with no callback, so this returns before the write lands.
        new AsyncQueryHandler(getContentResolver()) {}.startUpdate(0, null, CONTENT_URI, inValues, "name=?", new String[]{inFileName});
    }

    /**
     * {@link LookInProvider}の全データを削除する。
     */
    private void removeAll() {
        // -1 equals INDEFINITE_COUNT, so the next total request treats every camera file as new
        // and inserts rows starting at 0.
        mTotal = -1;
        getContentResolver().delete(CONTENT_URI, null, null);
        mPreviewFileNames.clear();
    }

    /**
     * Gets the number of records in {@link LookInProvider}.
     * @return number of records.
     */
    private int getCount() {
        // The count(*) projection returns one row; the result is 0 when the cursor is null or
        // empty.
        Cursor cursor = getContentResolver().query(
                CONTENT_URI,
                new String[]{"count(*) AS count"},
                null, null, null
        );
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * ContentValuesを生成する。
     * @param inFileInfo
     * @param inUiIndex
     */
    private ContentValues contentValuesFromFileInfo(JSONObject inFileInfo, int inUiIndex) {
        // Returns null for null input. ui_index is always set, and a missing orientation defaults
        // to horizontal; an exception stops parsing and returns the values filled so far.
        ContentValues values = null;

        if (inFileInfo != null) {
            values = new ContentValues();
            try {
                values.put("ui_index", inUiIndex);
                if(inFileInfo.has("name")) {
                    values.put("name", inFileInfo.getString("name"));
                }
                if (inFileInfo.has("mtime")) {
                    values.put("mtime", inFileInfo.getString("mtime"));
                }
                if (inFileInfo.has("ctime")) {
                    values.put("ctime", inFileInfo.getString("ctime"));
                }
                if (inFileInfo.has("size")) {
                    values.put("size", inFileInfo.getLong("size"));
                }
                if (inFileInfo.has("type")) {
                    values.put("type", inFileInfo.getInt("type"));
                }
                if (inFileInfo.has("attr")) {
                    values.put("attr", inFileInfo.getInt("attr"));
                }
                if (inFileInfo.has("orientation")) {
                    values.put("orientation", inFileInfo.getInt("orientation"));
                } else {
                    values.put("orientation", ImageOrientation.HORIZONTAL.jsonValue());
                }
                if (inFileInfo.has("rectime")) {
                    values.put("rectime", inFileInfo.getLong("rectime"));
                }
                if (inFileInfo.has("filetype")) {
                    values.put("filetype", inFileInfo.getInt("filetype"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return values;
    }

    /**
     * プレビュー情報からContentValuesを生成する。
     * <pre>
     *     size, camera, exposure, wb, iso, shutterspeed, movietime, moviequality
     * </pre>
     *
     * @param inPreviewInfo
     */
    private ContentValues contentValuesFromPreviewInfo(JSONObject inPreviewInfo) {
        // The preview's size goes into preview_size rather than size, so the list's size column is
        // not overwritten.
        ContentValues values = null;

        if (inPreviewInfo != null) {
            values = new ContentValues();
            try {
                if(inPreviewInfo.has("size")) {
                    values.put("preview_size", inPreviewInfo.getLong("size"));
                }
                if (inPreviewInfo.has("camera")) {
                    values.put("camera", inPreviewInfo.getString("camera"));
                }
                if (inPreviewInfo.has("exposure")) {
                    values.put("exposure", inPreviewInfo.getInt("exposure"));
                }
                if (inPreviewInfo.has("wb")) {
                    values.put("wb", inPreviewInfo.getInt("wb"));
                }
                if (inPreviewInfo.has("iso")) {
                    values.put("iso", inPreviewInfo.getInt("iso"));
                }
                if (inPreviewInfo.has("shutterspeed")) {
                    values.put("shutterspeed", inPreviewInfo.getString("shutterspeed"));
                }
                if (inPreviewInfo.has("movietime")) {
                    values.put("movietime", inPreviewInfo.getInt("movietime"));
                }
                if (inPreviewInfo.has("moviequality")) {
                    values.put("moviequality", inPreviewInfo.getInt("moviequality"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return values;
    }
// Private methods(End)

// Inner class(Start)
    private class RangeParam {

        /**
         * Start of the window, as a ui_index.
         */
        final int mPos;

        /**
         * Window length; 0 makes the window empty.
         */
        final int mNum;

        /**
         * The constructor.
         */
        public RangeParam(int inPos, int inNum) {
            mPos = inPos;
            mNum = inNum;
        }

        public boolean inRange(int inUiIndex) {
            // Half-open window [mPos, mPos + mNum), written as a difference: pos 5 and num 3
            // accept 5, 6 and 7 but reject 8.
            return inUiIndex >= mPos && inUiIndex - mPos < mNum;
        }
    }
// Inner class(End)
}
