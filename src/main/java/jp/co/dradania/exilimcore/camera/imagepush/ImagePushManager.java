/*
 * Runs one image-push session from a connected camera: it gets the list of file names (from the
 * camera via getPushList, or from the caller in the copy variant of start), optionally fetches
 * every thumbnail, then downloads each image and saves it to device storage or the app roll. Each
 * request is issued from the completion handler of the one before, so control passes start →
 * startReceiveImage → downloadThumbnail chain → downloadImage chain → endPush → didComplete, with
 * one file in flight at a time. Progress is written to two content providers: one row per file
 * keyed by ui_index, and one phase row that every phase update rewrites with a null selection.
 * cancel() records mCancelCause, which downloadImage checks before each request, and cancelSelf
 * picks how the session winds down. willSave and didSave share mImageInserter for the file being
 * written, and didComplete detaches the manager from CameraManager.
 */
package jp.co.dradania.exilimcore.camera.imagepush;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.camera.CameraManager;
import jp.co.dradania.exilimcore.camera.CameraServiceApi;
import jp.co.dradania.exilimcore.camera.approll.AppRollManager;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.ImagePushDestination;
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimcore.camera.params.ProgressPushType;
import jp.co.dradania.exilimcore.camera.params.Resp;
import jp.co.dradania.exilimcore.externalapp.scene.SceneAlbumManager;
import jp.co.dradania.exilimcore.externalapp.snapstory.SnapStory;
import jp.co.dradania.exilimcore.geotag.GeoTagMgr;
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.ImageDownloadTask;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.media.TranscodeManager;
import jp.co.dradania.exilimcore.operationhistory.OperationHistoryMgr;
import jp.co.dradania.exilimcore.preferences.CamPreferences;
import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil;
import jp.co.dradania.exilimcore.util.FileUtil;
import jp.co.dradania.exilimcore.util.GeoTagUtil;
import jp.co.dradania.exilimcore.util.HandlerUtil;
import jp.co.dradania.exilimcore.util.LocationUpdater;
import jp.co.dradania.exilimcore.util.NotificationUtil;
import jp.co.dradania.exilimcore.util.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage Image push
 */
public class ImagePushManager {
    /**
     * Broadcast by didComplete only when the client is AUTO and at least one image arrived.
     * EXTRA_CLIENT carries the Client enum, which travels as a Serializable extra.
     */
    public static final String ACTION_COMPLTE = "ImagePushManager.COMPLTE";
    public static final String EXTRA_CLIENT = "ImagePushManager.CLIENT";

    /**
     * Who started the session. isPush decides whether progress and end messages go back to the
     * camera, isAddLocation whether live device location is passed to ImageInserter, and
     * isSaveMatchedLocation whether a capture-time location lookup is tried.
     */
    public enum Client {
        NONE,
        RECEIVE_IMAGE,
        AUTO,
        MULTI_OR_SINGLE_VIEW,
        RECENT;

        /**
         * Only these two camera-initiated clients trigger progressPush and endPush requests. All
         * other clients finish locally without telling the camera.
         */
        public boolean isPush() {
            return this.equals(RECEIVE_IMAGE) || this.equals(AUTO);
        }

        /**
         * Only RECENT passes the current device location to ImageInserter in willSave.
         */
        public boolean isAddLocation() {
            return this.equals(RECENT);
        }

        /**
         * True for every client except NONE and RECENT.
         */
        public boolean isSaveMatchedLocation() {
            return this.equals(RECEIVE_IMAGE) || this.equals(AUTO) || this.equals(MULTI_OR_SINGLE_VIEW);
        }

        /**
         * NONE and RECENT both fall through to "ReceiveImage", the label passed to operation
         * history.
         */
        public String getOperationTypeString() {
            String type = "ReceiveImage";
            switch (this) {
                case AUTO:
                    type = "AutoReceive";
                    break;
                case MULTI_OR_SINGLE_VIEW:
                    type = "ReceiveInBrowser";
                    break;
            }
            return type;
        }
    }

    /**
     * Each value is stored in the "phase" column of both providers, and readers map the stored
     * number back with fromInt.
     */
    public enum Phase {
        NONE(0),
        PREPARE_START(1),
        START(2),
        THUMBNAIL_OPEN(3),
        THUMBNAIL_CLOSE(4),
        IMAGE_OPEN(5),
        IMAGE_PROGRESS(6),
        IMAGE_CLOSE(7),
        END(8),
        CANCELED(9),
        COMPLETE(10);
        private final int mValue;

        Phase(int value) {
            mValue = value;
        }

        /**
         * Linear search over the values. A stored number with no match, e.g. 42, returns NONE
         * rather than throwing.
         */
        static public Phase fromInt(int n) {
            for (Phase phase : Phase.values()) {
                if (n == phase.mValue) {
                    return phase;
                }
            }
            return NONE;
        }

        /**
         * Get Value
         */
        public int intValue() {
            return mValue;
        }

        /**
         * START and the thumbnail phases do not count as started, and neither does CANCELED.
         */
        public boolean isStarted() {
            return this == IMAGE_OPEN || this == IMAGE_PROGRESS || this == IMAGE_CLOSE || this == END || this == COMPLETE;
        }

        public boolean isCanceled() {
            return this == CANCELED;
        }

        /**
         * True only while an image download is open or reporting progress.
         */
        public boolean isCopying() {
            return this == IMAGE_OPEN || this == IMAGE_PROGRESS;
        }
    }

    /**
     * Stored in the "error_code" column of the phase row by the phase updates.
     */
    public enum Error {
        SUCCEEDED(0),
        FAILED(1),
        STORAGE_FULL(2),
        NO_STORAGE(3),
        IMAGE_NO_DATE(4),
        DOWNLOAD_THUMBNAIL_FAILED(404);
        private final int mValue;

        Error(int value) {
            mValue = value;
        }

        /**
         * Unmatched numbers fall back to SUCCEEDED. For example, fromInt(404) gives
         * DOWNLOAD_THUMBNAIL_FAILED, but fromInt(5) gives SUCCEEDED.
         */
        static public Error fromInt(int n) {
            for (Error elem : Error.values()) {
                if (n == elem.mValue) {
                    return elem;
                }
            }
            return SUCCEEDED;
        }

        public int intValue() {
            return mValue;
        }
    }

    private static final String TAG = ImagePushManager.class.getSimpleName();

    /**
     * Per-file rows, selected by "ui_index" in the update methods.
     */
    private static final Uri CONTENT_URI = ImagePushProvider.getContentURI();
    /**
     * Phase row. Updates pass a null selection, so they rewrite every row there; start and the
     * copy variant keep it to one row by calling removeAll first.
     */
    private static final Uri PHASE_CONTENT_URI = ImagePushPhaseProvider.getContentURI();

    public interface ImagePushManagerDidCompleteCallback {
        /**
         * Called when complete
         *
         * @param aCause cause
         */
        void onDidComplete(Cause aCause);
    }

    /**
     * 5 * 60 = 300 seconds, passed to cancelAutoTransfer in cancelSelf.
     */
    private static final int CANCEL_AUTO_TRANSFER_INTERVAL_SEC = 5 * 60;

    /**
     * Static, so it is shared by every instance. Read in didSave to decide whether a saved still
     * is handed to SnapStory.
     */
    private static boolean sIsUseSnapStoryForStill = false;

    /**
     * Static. When set, didSave passes each saved video path to TranscodeManager.
     */
    private static boolean sIsTranscodeVideo = false;

    /**
     * Configure ImagePush
     */
    public static void configure(boolean aIsUseSnapStoryForStill,
                                 boolean aIsTranscodeVideo) {
        // Settings apply to every later didSave in any instance, including one already running.
        sIsUseSnapStoryForStill = aIsUseSnapStoryForStill;

        sIsTranscodeVideo = aIsTranscodeVideo;
    }

    /**
     * remove all ImagePush data
     */
    static public void removeAll(Context aContext) {
        // A null selection deletes every row, first the per-file table and then the phase table.
        aContext.getContentResolver()
                .delete(CONTENT_URI, null, null);
        aContext.getContentResolver()
                .delete(PHASE_CONTENT_URI, null, null);
    }

    /**
     * Starts as NORMAL. cancel() changes it only while isCancelled is false; cancelSelf resets it
     * in one branch. didComplete reports its final value.
     */
    protected Cause mCancelCause = Cause.NORMAL;

    /**
     * Stays null except in the copy variant of start. While it is COPY, updatePhaseWithNumOfImages
     * writes transfer_type COPY on every update.
     */
    private ImagePushTransferType mImagePushTransferOfCopy;
    private Client mClient = Client.NONE;
    private Error mError = Error.SUCCEEDED;
    /**
     * Set from the list size in startReceiveImage and reported as num_to_receive at completion.
     */
    protected int mNumOfImagesToReceive;
    /**
     * Increased only when an image download succeeds without cancellation. It drives the
     * notification, analytics and operation-history counts.
     */
    protected int mNumOfImagesInReceived;
    protected CameraManager mCameraManager;
    private ImagePushManagerDidCompleteCallback mDidCompleteCallback;
    /**
     * Created in willSave for the file being written and cleared at the end of didSave. This is
     * why the sequential download chain matters: a second download in parallel would replace it.
     */
    private ImageInserter mImageInserter;
    /**
     * Makes sure the cancelAutoTransfer request goes out at most once per manager.
     */
    private boolean mIsSentCancelAutoTransfer;

    /**
     * Set once any saved file gets a geotag. It makes the completion notification text include the
     * with_geo_tag string.
     */
    protected boolean mIsExistsFilesIsGeoTagSaved;

    /**
     * ImagePush Manager
     *
     * @param aCameraManager CameraManager instance
     */
    public ImagePushManager(CameraManager aCameraManager) {
        mCameraManager = aCameraManager;
    }

    /**
     * start
     */
    public void start() {
        // Blocks the calling thread, polling every 150 ms, until CameraManager knows the transfer
        // type. Every later step here depends on that type.
        while (mCameraManager.getTransferType() == null) {
            Log.w(TAG, "Wait transferType..");
            ThreadUtil.sleep(150);
        }

        // Clears both tables before inserting the new phase row, so the null-selection phase
        // updates touch only this session's row.
        removeAll();
        insertPhase(Phase.PREPARE_START, mCameraManager.getTransferType());

        // Both results are push clients. AUTO later skips thumbnails, while RECEIVE_IMAGE fetches
        // them first.
        if (mCameraManager.getTransferType() == ImagePushTransferType.AUTO) {
            mClient = Client.AUTO;
        } else {
            mClient = Client.RECEIVE_IMAGE;
        }
        getPushList();
    }

    /**
     * Start ImagePush for Copy
     *
     * @param aClient       ImagePushManager.Client
     * @param aPushFileList file list
     */
    public void start(Client aClient, List<ImageFileInfo> aPushFileList) {
        // The copy variant makes no push-list request. The caller's list order becomes ui_index
        // order, and an empty list ends the session at once in startReceiveImage.
        removeAll();
        insertPhase(Phase.PREPARE_START, ImagePushTransferType.COPY);

        // Set before any phase update after the insert, so each one carries transfer_type COPY.
        mImagePushTransferOfCopy = ImagePushTransferType.COPY;

        List<String> fileNameList = new ArrayList<>(aPushFileList.size());
        for (ImageFileInfo info : aPushFileList) {
            fileNameList.add(info.getName());
        }

        mClient = aClient;
        startReceiveImage(fileNameList);
    }

    /**
     * Cancel
     */
    public void cancel() {
        // Convenience form that records USER_CANCELLED as the cause.
        cancel(Cause.USER_CANCELLED);
    }

    /**
     * Cancel
     *
     * @param aCause cause
     */
    public void cancel(Cause aCause) {
        // Only the first cancelling cause takes effect. Later calls just log the cause already
        // stored.
        if (!isCancelled()) {
            Log.w(TAG, "cancel(" + aCause + ")");

            mCancelCause = aCause;

            // Checked again because aCause may be one that neither isCanceled nor equals
            // FILE_NOTEXIST. Such a cause is stored and reported at completion, but nothing is
            // stopped.
            if (isCancelled()) {
                cancelSelf();
            }
        } else {
            Log.w(TAG, "cancel(" + aCause + "): CancelCause=" + mCancelCause + " already set.");
        }
    }

    /**
     * Return whether cancelled
     */
    protected boolean isCancelled() {
        // FILE_NOTEXIST counts as cancelled here whatever Cause.isCanceled says for it, so a
        // missing file stops the download chain.
        return mCancelCause.isCanceled() || mCancelCause == Cause.FILE_NOTEXIST;
    }

    /**
     * Return whether stop push
     */
    private boolean isStopPush() {
        // Selects the branch in cancelSelf that disconnects directly instead of sending endPush.
        return mCancelCause.isStopPush();
    }

    /**
     * Set the callback called when complete
     *
     * @param aCallback callback
     */
    public void setDidCompleteCallback(ImagePushManagerDidCompleteCallback aCallback) {
        mDidCompleteCallback = aCallback;
    }

    /**
     * Aborts the running download and marks the phase END. It then takes one of four paths. For an
     * isGzCamera AUTO session, the first time only, it asks the camera to hold off auto transfer
     * for 300 seconds and does not complete here. TERMINATE_BY_CAMERA completes without
     * disconnecting. Stop-push causes disconnect with CANCEL and then complete. Anything else goes
     * through endPush.
     */
    protected void cancelSelf() {
        mCameraManager.getApi().cancelDownload();

        updatePhase(Phase.END);

        if (mCameraManager.isGzCamera()
                && mClient == Client.AUTO && !mIsSentCancelAutoTransfer) {
            mIsSentCancelAutoTransfer = true;
            // Putting the cause back to NORMAL makes isCancelled false again, so a later cancel()
            // is accepted and downloadImage no longer skips on this cause.
            mCancelCause = Cause.NORMAL;
            // The reply is ignored; the session stays open after this request.
            mCameraManager.getApi().cancelAutoTransfer(
                    CANCEL_AUTO_TRANSFER_INTERVAL_SEC,
                    new JsonHttpURLConnectionTask.CompletionHandler() {
                        @Override
                        public void onResponse(HttpURLConnectionResponse aResponse,
                                               JSONObject aJson,
                                               Exception aErr) {
                        }
                    });
        } else if (mCancelCause == Cause.TERMINATE_BY_CAMERA) {
            didComplete();
        } else if (isStopPush()) {
            disconnect(Cause.CANCEL);
            didComplete();
        } else {
            // Forwards FILE_NOTEXIST so endPush disconnects with NORMAL; every other cause is
            // reported as CANCEL.
            endPush(mCancelCause == Cause.FILE_NOTEXIST ? Cause.FILE_NOTEXIST : Cause.CANCEL);
        }
    }

    /**
     * Start Receive Image
     *
     * @param aPushList the list to receive
     */
    private void startReceiveImagesWithJson(JSONObject aPushList) {
        // If parsePushList returns null, startReceiveImage returns without making any request or
        // calling any callback.
        startReceiveImage(parsePushList(aPushList));
    }

    /**
     * Start Receive Image
     *
     * @param aPushFileList the list to receive
     */
    private void startReceiveImage(List<String> aPushFileList) {
        // Inserts one START row per name with ui_index 0..n-1; those indexes are what update()
        // matches later. Push clients use AUTO transfer to go straight to images, and other push
        // transfer types and RECENT fetch thumbnails first. For example, RECEIVE_IMAGE with three
        // files fetches thumbnails 0, 1 and 2, then images 0, 1 and 2.
        if (aPushFileList != null) {
            // Without storage write permission, the session is cancelled with NO_PERMISSION_ERROR
            // before any row is written.
            if (!PermissionUtil.checkPermission(mCameraManager.getContext(),
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String errMsg = "WRITE_EXTERNAL_STORAGE is not permitted.";
                Log.e(TAG, errMsg);
                this.cancel(Cause.NO_PERMISSION_ERROR);
                return;
            }

            int index = 0;
            for (String fileName : aPushFileList) {
                insert(index, Phase.START, fileName);
                index++;
            }

            if (!aPushFileList.isEmpty()) {
                mNumOfImagesToReceive = aPushFileList.size();
                // The phase row starts at 0 received out of the list size.
                updatePhaseWithNumOfImages(Phase.START, 0, aPushFileList.size(), Cause.NORMAL, Error.SUCCEEDED);

                if (mClient.isPush()) {
                    switch (mCameraManager.getTransferType()) {
                        case AUTO:
                            downloadImage(aPushFileList, 0);
                            break;
                        default:
                            downloadThumbnail(aPushFileList, 0);
                            break;
                    }
                } else if (mClient == Client.RECENT) {
                    downloadThumbnail(aPushFileList, 0);
                } else {
                    downloadImage(aPushFileList, 0);
                }
            } else {
                // An empty list means there is nothing to fetch, so the camera is disconnected
                // normally and the session completes.
                disconnect(Cause.NORMAL);
                didComplete();
            }
        }
    }

    /**
     * Get Push List
     */
    private void getPushList() {
        // Asks the camera for its push list. On OK it first reports receipt of the list with the
        // response's content length and starts downloading only after that reply. A 403 triggers
        // an app-mode check, and any other status completes the session.
        mCameraManager.getApi().getPushList(
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse aResponse, final JSONObject aPushList, Exception aErr) {
                        // A null body ends this handler without any further request and without
                        // completing.
                        if (HttpURLConnectionResponse.isOK(aResponse)) {
                            /* Success */
                            if (aPushList == null) {
                                /* JSON is null */
                                return;
                            }
                            // The list response's content length is sent as the FILE_LIST progress
                            // size.
                            mCameraManager.getApi().progressPush(
                                    ProgressPushType.FILE_LIST, "filelist",
                                    aResponse.getContentLength(),
                                    new JsonHttpURLConnectionTask.CompletionHandler() {
                                        @Override
                                        public void onResponse(HttpURLConnectionResponse aResponse, JSONObject aJson, Exception aErr) {
                                            try {
                                                if (!HttpURLConnectionResponse.isOK(aResponse)) {
                                                    return;
                                                }
                                                if (aJson == null) {
                                                    return;
                                                }

                                                // DISCONNECTED means the camera ended the session,
                                                // so it completes without downloading. A non-OK
                                                // reply or missing JSON returns without action.
                                                if (CameraServiceApi.getResp(aJson) == Resp.DISCONNECTED) {
                                                    didComplete();
                                                } else {
                                                    startReceiveImagesWithJson(aPushList);
                                                }
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Exception caught: " + ex);
                                            }
                                        }
                                    });
                        } else if (aResponse.getStatusCode() == 403) {
                            /* Check State */
                            mCameraManager.getApi().getAppMode(
                                    new JsonHttpURLConnectionTask.CompletionHandler() {
                                        @Override
                                        public void onResponse(HttpURLConnectionResponse aResponse,
                                                               JSONObject aJson,
                                                               Exception aErr) {
                                            try {
                                                if (HttpURLConnectionResponse.isOK(aResponse)) {
                                                    if (CameraServiceApi.isRespOK(aJson)) {
                                                        // IDLE or READY means nothing is waiting to be
                                                        // pushed, so the camera manager is cleaned up and
                                                        // the session completes. Any other state re-posts
                                                        // getPushList on the main looper, and that repeats
                                                        // for as long as the camera keeps answering 403.
                                                        final String SRC_MODE_KEY = "state";
                                                        String mode = aJson.getString(SRC_MODE_KEY);
                                                        if (mode.equals("IDLE")
                                                                || mode.equals("READY")) {
                                                            mCameraManager.cleanup();
                                                            didComplete();
                                                        } else {
                                                            HandlerUtil.postOnMainLooper(
                                                                    new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            getPushList();
                                                                        }

                                                                    });
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // A JSON or parsing failure here only prints the
                                                // stack trace; no retry or completion follows.
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        } else {
                            didComplete();
                        }
                    }
                });
    }

    /**
     * Download Image
     *
     * @param aFileNameList the file list to receive
     * @param aIndex        the index for receiving list
     */
    private boolean downloadImage(List<String> aFileNameList, int aIndex) {
        // Returns false only when the list is null or aIndex is past the end. Callers treat false
        // as "all images done" and call endPush(NORMAL). It returns true even when the step is
        // skipped because the session is cancelled. For example, with two files, finishing index 1
        // calls this with 2, gets false, and ends the push.
        if (aFileNameList == null || aIndex >= aFileNameList.size()) {
            return false;
        }
        final int index = aIndex;
        final String fileName = aFileNameList.get(aIndex);

        if (!isCancelled()) {
            // The phase row shows a 1-based position. For example, index 0 of five files writes
            // num_in_copying 1 and num_to_receive 5.
            updatePhaseWithNumOfImages(
                    Phase.IMAGE_OPEN,
                    aIndex + 1,
                    aFileNameList.size(),
                    Cause.NORMAL,
                    Error.SUCCEEDED);

            update(aIndex, Phase.IMAGE_OPEN, 0, 0);

            // Final copies so the nested completion handlers can move on to the next index.
            final List<String> inFileNames = aFileNameList;
            final int inIndex = aIndex;
            mCameraManager.getApi().getImage(fileName,
                    new ImageDownloadTask.CompletionHandlerWithFileWithProgressWithSaveProcs() {
                        @Override
                        public OutputStream onWillSave(File aReceivedImage,
                                                       String aFileName) throws FileNotFoundException {
                            return ImagePushManager.this.willSave(inIndex, fileName, aReceivedImage, aFileName);
                        }

                        @Override
                        public void onProgress(File aReceivedImage, long aLength, long aTotalLength) {
                            progressPushForImage(fileName, aLength, 500);
                            update(index, Phase.IMAGE_PROGRESS, aLength, aTotalLength);
                        }

                        @Override
                        public void onDidSave(File aReceivedImage, boolean aCancelled) {
                            // Marks the phase row SAVED before didSave finalizes the inserter
                            // entry.
                            updatePhaseWithNumOfImagesSaved(
                                    Phase.IMAGE_OPEN,
                                    ImagePushTransferType.SAVED,
                                    Cause.NORMAL,
                                    Error.SUCCEEDED);

                            ImagePushManager.this.didSave(aReceivedImage, fileName, aCancelled);
                        }

                        @Override
                        public void onResponse(HttpURLConnectionResponse aResponse,
                                               boolean aCancelled,
                                               File aReceivedImage,
                                               Exception aErr) {
                            if (HttpURLConnectionResponse.isOK(aResponse)) {
                                // The file length is cast to int. A zero-byte result counts as no
                                // data: the file is deleted, IMAGE_NO_DATE is recorded and
                                // endPush(CANCEL) is sent. The cause is then set directly instead
                                // of through cancel(), so cancelSelf does not wind the session
                                // down a second time, except for the isGzCamera AUTO case.
                                int fileSize = (int) aReceivedImage.length();
                                if (fileSize == 0) {
                                    aReceivedImage.delete();
                                    mError = Error.IMAGE_NO_DATE;
                                    endPush(Cause.CANCEL);

                                    Log.e(TAG, "cancel by [" + "IMAGE_NO_DATE" + "]");
                                    if (mCameraManager.isGzCamera() && mClient == Client.AUTO && !mIsSentCancelAutoTransfer) {
                                        // Here cancelSelf() only asks the camera to cancel auto transfer.
                                        ImagePushManager.this.cancel();
                                    } else if (!isCancelled()) {
                                        mCancelCause = Cause.USER_CANCELLED;
                                    }
                                } else if (aErr == null) {
                                    // A cancelled download is not counted. Its row ends as
                                    // CANCELED instead of IMAGE_CLOSE, and it still records the
                                    // saved size and the Content-Length.
                                    if (!aCancelled) {
                                        mNumOfImagesInReceived++;
                                    }

                                    int contentLength = aResponse.getContentLength();
                                    update(index,
                                            aCancelled ? Phase.CANCELED : Phase.IMAGE_CLOSE,
                                            fileSize,
                                            contentLength);

                                    // For push clients the next image is requested only after the
                                    // camera answers the final-size report; the answer's content
                                    // is ignored.
                                    if (mClient.isPush()) {
                                        mCameraManager.getApi().progressPush(
                                                ProgressPushType.IMAGE,
                                                fileName,
                                                (long) fileSize,
                                                new JsonHttpURLConnectionTask.CompletionHandler() {
                                                    @Override
                                                    public void onResponse(HttpURLConnectionResponse aResponse,
                                                                           JSONObject aJson,
                                                                           Exception aErr) {
                                                        if (!downloadImage(inFileNames, inIndex + 1)) {
                                                            endPush(Cause.NORMAL);
                                                        }
                                                    }
                                                });
                                    } else {
                                        if (!downloadImage(inFileNames, inIndex + 1)) {
                                            endPush(Cause.NORMAL);
                                        }
                                    }
                                } else {
                                    // Any exception on an OK response is recorded as STORAGE_FULL.
                                    // didSave with aCanceled true deletes the inserter's entry
                                    // before the session is cancelled.
                                    mError = Error.STORAGE_FULL;
                                    didSave(aReceivedImage, fileName, true);

                                    Log.e(TAG, "cancel by [" + "Exception" + "]" + aErr);
                                    ImagePushManager.this.cancel();
                                }

                                // With the app-roll destination, the received file is deleted here
                                // after whichever branch above ran.
                                if (isMoveToAppRoll()) {
                                    aReceivedImage.delete();
                                }
                            } else {
                                // A 404 or 500 means the file is gone, so FILE_NOTEXIST is used,
                                // which ends through endPush(FILE_NOTEXIST). Any other failed
                                // status cancels as USER_CANCELLED.
                                boolean notExist = HttpURLConnectionResponse.isNotFound(aResponse)
                                        || HttpURLConnectionResponse.isInternalError(aResponse);
                                String response = String.valueOf(aResponse.getStatusCode());
                                Log.e(TAG, "cancel by [" + "getImage failed:" + response + "]");
                                ImagePushManager.this.cancel(notExist ? Cause.FILE_NOTEXIST : Cause.USER_CANCELLED);
                            }
                        }
                    });
        } else {
            Log.w(TAG, "Stop next download \"" + fileName + "\"");
        }
        return true;
    }

    /**
     * Download Thumbnail
     *
     * @param aFileNameList the file list to receive
     * @param aIndex        the index for receiving list
     */
    private boolean downloadThumbnail(List<String> aFileNameList, int aIndex) {
        // Fetches thumbnails one after another. Each one is stored as the row's Thumbnail blob and
        // its temporary file is then deleted. When the index runs past the end, the image chain
        // starts at index 0. Returns false only in that past-the-end case.
        if (aFileNameList == null || aIndex >= aFileNameList.size()) {
            return false;
        }

        final List<String> inFileNames = aFileNameList;
        final int inIndex = aIndex;
        final String fileName = aFileNameList.get(aIndex);
        update(aIndex, Phase.THUMBNAIL_OPEN, 0, 0);

        mCameraManager.getApi().getThumbnail(
                fileName,
                new ImageDownloadTask.CompletionHandlerWithFile() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse aResponse,
                                           boolean aCancelled,
                                           File aReceivedImage,
                                           Exception aErr) {
                        // A missing file cancels the session and records DOWNLOAD_THUMBNAIL_FAILED
                        // for the completion row.
                        if (aReceivedImage == null) {
                            ImagePushManager.this.cancel();
                            mError = Error.DOWNLOAD_THUMBNAIL_FAILED;
                        } else if (HttpURLConnectionResponse.isOK(aResponse)
                                || HttpURLConnectionResponse.isNotFound(aResponse)) {
                            // A 404 is handled like OK, so a missing thumbnail does not stop the
                            // session; whatever file came back is stored.
                            update(inIndex, Phase.THUMBNAIL_CLOSE, 0, 0, aReceivedImage);
                            // The size is read before the delete so the report carries the real
                            // length.
                            final long thumbnailSize = aReceivedImage.length();
                            if ((aReceivedImage != null) && !aReceivedImage.delete()) {
                                /* Failed to delete received file     */
                                Log.w(TAG, "Fail to delete " + aReceivedImage);
                            }

                            if (mClient.isPush()) {
                                // Reported to the camera with the size cast to int; the reply only
                                // triggers the next thumbnail.
                                mCameraManager.getApi().progressPush(
                                        ProgressPushType.THUMBNAIL,
                                        fileName,
                                        (int) thumbnailSize,
                                        new JsonHttpURLConnectionTask.CompletionHandler() {
                                            @Override
                                            public void onResponse(HttpURLConnectionResponse aResponse,
                                                                   JSONObject aJson,
                                                                   Exception aErr) {
                                                if (!downloadThumbnail(inFileNames, inIndex + 1)) {
                                                    downloadImage(inFileNames, 0);
                                                }
                                            }
                                        });
                            } else {
                                if (!downloadThumbnail(inFileNames, inIndex + 1)) {
                                    downloadImage(inFileNames, 0);
                                }
                            }
                        } else {
                            ImagePushManager.this.cancel();
                        }
                    }
                });
        // True means a request was issued.
        return true;
    }

    /**
     * Progress Push For Image
     *
     * @param aFileName     filename
     * @param aRecvLength   length received
     * @param aIntervalMSec interval millisecond
     */
    private void progressPushForImage(String aFileName, long aRecvLength, int aIntervalMSec) {
        // Only push clients report progress. Each call sends its own request and ignores the
        // reply.
        if (!mClient.isPush()) {
            return;
        }

        mCameraManager.getApi().progressPush(
                ProgressPushType.IMAGE,
                aFileName,
                aRecvLength,
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse aResponse,
                                           JSONObject aJson,
                                           Exception aErr) {
                    }
                });
    }

    /**
     * End Push
     */
    private void endPush(final Cause aCause) {
        // For push clients the camera is told that the session ended. In the reply, whatever its
        // status, the phase becomes END and the cause maps to a disconnect cause: NORMAL→SNS,
        // CANCEL→CANCEL, MEMORY_FULL and FILE_NOTEXIST→NORMAL, any other cause only logs. Then it
        // completes. Non-push clients complete at once without disconnecting.
        if (mClient.isPush()) {
            mCameraManager.getApi().endPush(aCause, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse aResponse,
                                       JSONObject aJson,
                                       Exception aErr) {
                    updatePhase(Phase.END);
                    switch (aCause) {
                        case NORMAL:
                            disconnect(Cause.SNS);
                            break;
                        case CANCEL:
                            disconnect(Cause.CANCEL);
                            break;
                        case MEMORY_FULL:
                        case FILE_NOTEXIST:
                            disconnect(Cause.NORMAL);
                            break;
                        default:
                            Log.w(TAG, "Unknown cause=" + aCause + " for endPush");
                            break;
                    }
                    didComplete();
                }
            });
        } else {
            didComplete();
        }
    }

    private void disconnect(Cause aCause) {
        // No completion callback is passed, so nothing here waits for the disconnect.
        mCameraManager.disconnect(aCause, null);
    }

    /**
     * Will Save
     *
     * @param aIndex          index
     * @param aSourceFileName filename
     * @param aFile           file to save
     * @param aMimeType       MimeType
     * @return OutputStream to save
     */
    private OutputStream willSave(int aIndex, String aSourceFileName, File aFile, final String aMimeType) throws FileNotFoundException {
        // Unless the destination is the app roll, it chooses a location, creates an ImageInserter
        // for this file (replacing the field), inserts a media entry for stills only, and writes
        // the file path, Uri and mime type into the row. With isGzCamera, RECENT gets a location
        // only when LocationUpdater reports it valid; otherwise RECENT gets it unconditionally.
        if (!isMoveToAppRoll()) {
            Location location = null;

            if (mCameraManager.isGzCamera()) {
                if (LocationUpdater.getInstance().isLocationValid() && mClient.isAddLocation()) {
                    location = LocationUpdater.getInstance().getLocation();
                }
            } else if (mClient.isAddLocation()) {
                location = LocationUpdater.getInstance().getLocation();
            }

            Uri deviceUri = null;
            mImageInserter = new ImageInserter(mCameraManager.getContext(), aSourceFileName, aFile, aMimeType, location, null);
            if (!mImageInserter.isVideo()) {
                deviceUri = mImageInserter.insert();
            }

            // A video has no Uri yet, so only file_path and mime_type are written for it.
            update(aIndex, aFile.getAbsolutePath(), deviceUri != null ? deviceUri.toString() : null, aMimeType);
            return mImageInserter.openOutputStream();
        } else {
            return null;
        }
    }

    /**
     * Did Save
     *
     * @param aFile     file to save
     * @param aFileName file name
     * @param aCanceled the flag whether canceled
     */
    private void didSave(File aFile, String aFileName, boolean aCanceled) {
        // On success it finalizes the still's entry, geotags it, adds it to the scene album,
        // optionally hands it to SnapStory and the transcoder, registers the thumbnail and logs
        // analytics. On cancel it deletes the inserter's entry. Either way mImageInserter is
        // cleared. With the app-roll destination the file goes to AppRollManager under the camera
        // name instead.
        if (!isMoveToAppRoll()) {

            if (!aCanceled) {
                if (!mImageInserter.isVideo()) {
                    mImageInserter.update();
                }

                String filePath = aFile.getAbsolutePath();

                // isGzCamera always tries to geotag stills. Other cameras try only when
                // LocationUpdater reports a valid location.
                if (mCameraManager.isGzCamera()) {
                    if (!mImageInserter.isVideo()) {
                        Location location = mImageInserter.getLocation();
                        Location matchedLocation = getMatchedLocation(filePath);
                        Log.v(TAG, "Location: " + location + ", MatchedLocation: " + matchedLocation);
                        // A location matched to the image's capture time wins over the one given
                        // at insert. With neither, no tag is written.
                        location = (matchedLocation != null) ? matchedLocation : location;

                        if (location != null) {
                            Log.d(TAG, "appendGeoTag(" + filePath + ", " + location + ")");
                            if (GeoTagUtil.appendGeoTag(filePath, location)) {
                                updatePhaseWithGeoTagSaved(true);
                                mIsExistsFilesIsGeoTagSaved = true;
                            }
                        }
                    }
                } else {
                    if (LocationUpdater.getInstance().isLocationValid()) {
                        if (!mImageInserter.isVideo()) {
                            Location location = mImageInserter.getLocation();
                            Location matchedLocation = getMatchedLocation(filePath);
                            Log.v(TAG, "Location: " + location + ", MatchedLocation: " + matchedLocation);
                            location = (matchedLocation != null) ? matchedLocation : location;

                            if (location != null) {
                                Log.d(TAG, "appendGeoTag(" + filePath + ", " + location + ")");
                                if (GeoTagUtil.appendGeoTag(filePath, location)) {
                                    updatePhaseWithGeoTagSaved(true);
                                    mIsExistsFilesIsGeoTagSaved = true;
                                }
                            }
                        }
                    }
                }

                // A one-time album id other than -1 is used for this file only and reset to -1.
                // With none set, addToSceneAlbum receives -1.
                long albumId = SceneAlbumManager.instance().getSceneAlbumIdForOneTimeShare();
                if (albumId != -1) {
                    SceneAlbumManager.instance().setSceneAlbumIdForOneTimeShare(-1);
                }
                SceneAlbumManager.instance().addToSceneAlbum(filePath, albumId);


                // Requires a Uri, which only stills get from insert in willSave.
                if (sIsUseSnapStoryForStill && !mImageInserter.isVideo()) {
                    Uri uri = mImageInserter.getUri();
                    if (uri != null) {
                        ArrayList<Uri> imageUris = new ArrayList<>(1);
                        imageUris.add(uri);
                        SnapStory.getInstance().NotifyContent(
                                mCameraManager.getContext(), imageUris);
                    }
                }

                mImageInserter.registThumbnail();

                GoogleAnalyticsSender.logImagePush(mClient.toString(), FileUtil.pathExtension(aFile));

                if (sIsTranscodeVideo) {
                    if (mImageInserter.isVideo()) {
                        TranscodeManager.getInstance().transcode(aFile.getPath());
                    }
                }
            } else {
                mImageInserter.delete();
            }
            mImageInserter = null;
        } else {
            AppRollManager.getInstance().add(aFile.getAbsolutePath(), aFileName, mCameraManager.getCamName());
        }
    }

    /**
     * Return whether received images go to the app roll.
     */
    private Boolean isMoveToAppRoll() {
        // Read from preferences on each call, so willSave, didSave and the download handler each
        // check the destination separately.
        return CamPreferences.IMAGE_PUSH_DESTINATION.get() == ImagePushDestination.APP_ROLL;
    }

    /**
     * Get the location matched with the capture time of the image
     */
    private Location getMatchedLocation(String aFilePath) {
        // Tried only for clients with isSaveMatchedLocation and when a GeoTagMgr instance exists.
        // It reads the saved file's original capture time and asks GeoTagMgr for the location at
        // that time. Otherwise it returns null.
        Location location = null;

        if (mClient.isSaveMatchedLocation() && GeoTagMgr.getInstance() != null) {
            long dateTime = GeoTagUtil.getDateTimeOriginal(aFilePath);
            location = GeoTagMgr.getInstance().getLocationWithImageCaptureTime(dateTime);

            if (location != null) {
                Log.d(TAG, "Date time original: " + dateTime + " => Location: " + location
                        + " (" + aFilePath + ")");
            } else {
                Log.d(TAG, "Location not found for Date time original: " + dateTime
                        + " (" + aFilePath + ")");
            }
        }

        return location;
    }

    /**
     * Get File name List from aPushList
     *
     * @param aPushList the push list
     * @return file name list
     */
    private List<String> parsePushList(JSONObject aPushList) {
        // Expects {"images": n, "files": [{"name": ...}, ...]}. It returns null for null JSON,
        // missing keys or a count mismatch. Because getInt runs first, a missing "images" leaves
        // files null. For example, images 2 with three entries logs the mismatch and returns null.
        List<String> pushList = null;
        if (aPushList != null) {
            JSONArray files = null;

            int images = 0;
            try {
                final String SRC_KEY_IMAGES = "images";
                images = aPushList.getInt(SRC_KEY_IMAGES);

                final String SRC_KEY_FILES = "files";
                files = aPushList.getJSONArray(SRC_KEY_FILES);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (files != null) {
                if (files.length() == images) {
                    pushList = new ArrayList<String>(files.length());
                    for (int i = 0; i < files.length(); i++) {
                        String fileName = null;
                        try {
                            final String SRC_KEY_NAME = "name";
                            fileName = files.getJSONObject(i).getString(SRC_KEY_NAME);
                        } catch (Exception ex) {
                            String error = "get \"name\" failed. ";
                            Log.e(TAG, error + ex);
                        }
                        // A missing or empty name is still added at its position, so list indexes
                        // stay equal to positions in "files".
                        if (fileName == null || fileName.length() == 0) {
                            Log.e(TAG, "\"name\" in files is empty. index=" + i);
                        }
                        pushList.add(i, fileName);
                    }
                } else {
                    String error = "images(" + images + ") != file.length("
                            + files.length() + ").";
                    Log.e(TAG, error);
                }
            } else if (images > 0) {
                Log.e(TAG, "files is null, but images=" + images + ".");
            }
        }

        return pushList;
    }

    /**
     * Called when complete
     */
    protected void didComplete() {
        // Posted to the main looper with a 100 ms delay. It writes the COMPLETE row with counts,
        // cause and error, records operation history, and logs analytics when anything arrived.
        // Push clients that received images get a notification, AUTO also gets the local
        // broadcast, then the callback runs and the manager is detached. Fields are read when the
        // runnable runs.
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                updatePhaseWithNumOfImages(
                        Phase.COMPLETE,
                        mNumOfImagesInReceived,
                        mNumOfImagesToReceive,
                        mCancelCause,
                        mError);

                OperationHistoryMgr.getInstance()
                        .addReceiveImageOperationHistory(
                                mClient.getOperationTypeString(),
                                mNumOfImagesInReceived);

                if ((mClient != Client.NONE) && (mNumOfImagesInReceived > 0)) {
                    GoogleAnalyticsSender.logImageCountPerRcv(mNumOfImagesInReceived);
                }

                if (mClient.isPush() && (mNumOfImagesInReceived > 0)) {
                    String title = mCameraManager.getContext().getString(
                            mClient == ImagePushManager.Client.AUTO ?
                                    R.string.change_auto_transfer_mode :
                                    R.string.receive_photo);

                    // isGzCamera replaces the title: below API N it becomes the application label,
                    // or an empty string if the package lookup fails; from N on it is always
                    // empty.
                    if (mCameraManager.isGzCamera()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            try {
                                Context context = mCameraManager.getContext();
                                PackageManager pm = context.getPackageManager();
                                title = pm.getApplicationInfo(context.getPackageName(), 0)
                                        .loadLabel(pm).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                title = "";
                            }
                        } else {
                            title = "";
                        }
                    }

                    // The received count fills fmt_image_push_complete, for example 3 for three
                    // images.
                    String text = String.format(
                            mCameraManager.getContext().getString(R.string.fmt_image_push_complete),
                            mNumOfImagesInReceived);
                    if (mIsExistsFilesIsGeoTagSaved) {
                        text += " (" + mCameraManager.getContext().getString(R.string.with_geo_tag) + ")";
                    }
                    NotificationUtil.shared().postNotification(title, text);

                    if (mClient == ImagePushManager.Client.AUTO) {
                        Intent intent = new Intent(ACTION_COMPLTE);
                        intent.putExtra(EXTRA_CLIENT, mClient);
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mCameraManager.getContext());
                        manager.sendBroadcast(intent);
                    }
                }

                if (mDidCompleteCallback != null) {
                    mDidCompleteCallback.onDidComplete(mCancelCause);
                }
                // Detaches this manager last, after the callback has seen the final cause.
                mCameraManager.clearImagePushManager();
            }
        }, 100);
    }

    /**
     * Remove all from DB
     */
    protected void removeAll() {
        // Uses the camera manager's context to clear both tables.
        removeAll(mCameraManager.getContext());
    }

    /**
     * Insert to DB
     *
     * @param aIndex    index
     * @param aPhase    phase
     * @param aFileName file name
     * @return Uri of DB
     */
    protected Uri insert(int aIndex, Phase aPhase, String aFileName) {
        // ui_index is the file's position in the list. The update methods select rows by it, and
        // removeAll at session start keeps each index unique.
        ContentValues cvs = new ContentValues();
        cvs.put("ui_index", aIndex);
        cvs.put("phase", aPhase.intValue());
        cvs.put("name", aFileName);

        Uri uri = mCameraManager.getContext().getContentResolver().insert(
                CONTENT_URI, cvs);
        return uri;
    }

    /**
     * Update DB
     *
     * @param aIndex    index
     * @param aFilePath file path
     * @param aUri      uri
     * @param aMimeType mime-type
     */
    private void update(int aIndex, String aFilePath, String aUri, String aMimeType) {
        // Only non-null values are written. If all three are null, the provider is not called.
        Log.v(TAG, "update(" + aIndex + ", " + aFilePath + ", " + aUri + ", " + aMimeType + ")");

        ContentValues cvs = new ContentValues();

        if (aFilePath != null) {
            cvs.put("file_path", aFilePath);
        }
        if (aUri != null) {
            cvs.put("uri", aUri);
        }
        if (aMimeType != null) {
            cvs.put("mime_type", aMimeType);
        }

        if (cvs.size() <= 0) {
            return;
        }

        String where = "ui_index=?";
        String[] params = new String[]{String.valueOf(aIndex)};

        mCameraManager.getContext().getContentResolver().update(
                CONTENT_URI, cvs, where, params);
    }

    /**
     * Update DB
     *
     * @param aIndex       index
     * @param aPhase       phase
     * @param aLength      length
     * @param aTotalLength total length
     */
    protected void update(int aIndex, Phase aPhase, long aLength, long aTotalLength) {
        // Forwards without a thumbnail file, so no blob is written.
        update(aIndex, aPhase, aLength, aTotalLength, null);
    }

    /**
     * Update DB
     *
     * @param aIndex       index
     * @param aPhase       phase
     * @param aLength      length
     * @param aTotalLength total length
     * @param aThumbFile   the file of thumbnail for save
     */
    private void update(int aIndex, Phase aPhase, long aLength, long aTotalLength, File aThumbFile) {
        // Lengths are written only when positive, so zeros keep the stored values. For example,
        // IMAGE_OPEN with 0 and 0 changes only the phase. A thumbnail file is read whole into a
        // byte array sized by its length. On a read error the trace is printed and the row is
        // still updated without the blob.
        String where = "ui_index=?";
        String[] params = new String[]{String.valueOf(aIndex)};

        ContentValues cvs = new ContentValues();
        cvs.put("phase", aPhase.intValue());
        if (aLength > 0) {
            cvs.put("length", aLength);
        }
        if (aTotalLength > 0) {
            cvs.put("total_length", aTotalLength);
        }

        try {
            if (aThumbFile != null && aThumbFile.exists()) {
                byte[] thumbNail = new byte[(int) aThumbFile.length()];
                FileInputStream fin = new FileInputStream(aThumbFile);
                try {
                    fin.read(thumbNail);
                } finally {
                    fin.close();
                }
                cvs.put("Thumbnail", thumbNail);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mCameraManager.getContext().getContentResolver().update(
                CONTENT_URI, cvs, where, params);
    }

    /**
     * Insert PushPhase to DB
     *
     * @param aPhase        phase
     * @param aTransferType transfer type
     * @return Uri
     */
    protected Uri insertPhase(final Phase aPhase, final ImagePushTransferType aTransferType) {
        // Creates the phase row that all later phase updates rewrite.
        ContentValues cvs = new ContentValues();
        cvs.put("phase", aPhase.intValue());
        cvs.put("transfer_type", aTransferType.getString());

        Uri uri = mCameraManager.getContext().getContentResolver().insert(
                PHASE_CONTENT_URI, cvs);
        return uri;
    }

    /**
     * Update aPhase to DB
     */
    private void updatePhase(Phase aPhase) {
        // -1 counts leave num_in_copying and num_to_receive unchanged, while cause and error are
        // reset to NORMAL and SUCCEEDED.
        updatePhaseWithNumOfImages(aPhase, -1, -1, Cause.NORMAL, Error.SUCCEEDED);
    }

    /**
     * Update aPhase to DB
     */
    protected void updatePhaseWithNumOfImages(Phase aPhase,
                                              int aNumOfImagesInReceived,
                                              int aNumOfImagesToReceive,
                                              Cause aCancelCause,
                                              Error aError) {
        // Counts are written only when zero or more. Copy sessions always write transfer_type
        // COPY. Other sessions write the camera's transfer type only at COMPLETE, when it is
        // known.
        ContentValues cvs = new ContentValues();
        cvs.put("phase", aPhase.intValue());
        if (aNumOfImagesInReceived >= 0) {
            cvs.put("num_in_copying", aNumOfImagesInReceived);
        }
        if (aNumOfImagesToReceive >= 0) {
            cvs.put("num_to_receive", aNumOfImagesToReceive);
        }

        cvs.put("cancelled", aCancelCause.intValue());
        cvs.put("error_code", aError.intValue());


        if (mImagePushTransferOfCopy != null) {
            if (mImagePushTransferOfCopy.equals(ImagePushTransferType.COPY)) {
                cvs.put("transfer_type", ImagePushTransferType.COPY.getString());
            }
        } else if (aPhase == Phase.COMPLETE
                && mCameraManager.getTransferType() != null) {
            cvs.put("transfer_type", mCameraManager.getTransferType().getString());
        }
        mCameraManager.getContext().getContentResolver().update(
                PHASE_CONTENT_URI, cvs, null, null);
    }

    /**
     * Update aPhase to DB
     */
    protected void updatePhaseWithNumOfImagesSaved(
            final Phase aPhase,
            final ImagePushTransferType aTransferType,
            Cause aCancelCause,
            Error aError) {
        // Writes the given transfer type on every call; the download handler uses SAVED.
        ContentValues cvs = new ContentValues();
        cvs.put("phase", aPhase.intValue());

        cvs.put("cancelled", aCancelCause.intValue());
        cvs.put("error_code", aError.intValue());

        cvs.put("transfer_type", aTransferType.getString());

        mCameraManager.getContext().getContentResolver().update(
                PHASE_CONTENT_URI, cvs, null, null);
    }

    /**
     * Update "is exists files geo tag saved" to DB
     */
    private void updatePhaseWithGeoTagSaved(boolean aIsGeoTagSaved) {
        // Writes the flag to every phase row; the only callers pass true after a successful
        // geotag.
        ContentValues cvs = new ContentValues();
        cvs.put("is_exists_files_geo_tag_saved", aIsGeoTagSaved);
        mCameraManager.getContext().getContentResolver().update(
                PHASE_CONTENT_URI, cvs, null, null);
    }
}
