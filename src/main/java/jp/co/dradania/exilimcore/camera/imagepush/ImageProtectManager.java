/*
 * Toggles the read-only protection of each listed camera image, one request at a time, and records
 * progress in the inherited push task rows. start builds a PROTECT phase row and one START row per
 * file, then protectImage sends the request for index 0. Each successful response flips the file
 * info's read-only flag, refreshes the look-in entry and requests the next index. A failed
 * response ends the whole run with didComplete unless the run was cancelled; in that case
 * cancelSelf posts the completion.
 */
package jp.co.dradania.exilimcore.camera.imagepush;

import java.util.List;

import jp.co.dradania.exilimcore.camera.CameraManager;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.json.JSONObject;

/**
 * イメージ保護マネージャ
 */
public class ImageProtectManager extends ImagePushManager {

    //***********************************************
    // Static Fields
    //***********************************************
    /** TAG */
    private static final String TAG = ImageProtectManager.class.getSimpleName();

    //***********************************************
    // Constructor
    //***********************************************
    /**
     * コンストラクタ
     *
     * @param inCameraManager カメラマネージャ
     */
    public ImageProtectManager(CameraManager inCameraManager) {
        super(inCameraManager);
    }

    //***********************************************
    // Override Methods
    //***********************************************
    /**
     * タスク契機
     *
     * @param inClient クライアント
     * @param inFileInfos イメージファイル情報リスト
     * @see ImagePushManager#start(ImagePushManager.Client, java.util.List)
     */
    @Override
    public void start(Client inClient, List<ImageFileInfo> inFileInfos) {
        // タスク内容を全て消去
        removeAll();

        // 開始フェーズ
        insertPhase(Phase.PREPARE_START, ImagePushTransferType.PROTECT);

        // Rows are numbered by list position from 0, so protectImage can later update row inIndex
        // for list item inIndex.
        int theIdx = 0;
        // ファイル毎タスク
        for (ImageFileInfo theInfo : inFileInfos) {
            insert(theIdx, Phase.START, theInfo.getName());
            ++theIdx;
        }

        // ファイルの保護
        if (!protectImage(inFileInfos, 0)) {
            // 処理対象なし
            didComplete();
        }
    }


    /**
     * キャンセル処理(サブクラス独自処理)
     *
     * @see ImagePushManager#cancelSelf()
     */
    @Override
    protected void cancelSelf() {
        // After cancellation the request chain does not call didComplete on a failure or on an
        // item it skips, so this post to the main looper supplies it.
        HandlerUtil.postOnMainLooper(
                new Runnable() {
                    @Override
                    public void run() {
                        didComplete();
                    }
                });
    }

    //***********************************************
    // Private Methods
    //***********************************************
    /**
     * イメージ保護処理
     * <p>
     * 再帰的に呼び出します。
     *
     * @param inFileInfos 処理対象ファイル情報リスト
     * @param inIndex 処理対象インデックス
     * @return 正常に実行されたかの結果
     */
    private boolean protectImage(final List<ImageFileInfo> inFileInfos, final int inIndex) {
        // パラメータチェック
        if (inFileInfos == null || !(inIndex < inFileInfos.size())) {
            // The range check comes before the cancel check, so past the end of the list this
            // returns false even after cancellation, and the caller then calls didComplete.
            return false;
        }

        // フィアル情報
        final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);

        // キャンセルチェック
        if (isCancelled()) {
            // If the run is cancelled while items remain, this returns true so no completion is
            // triggered here.
            return true;
        }

        // フェーズの更新
        updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(), Cause.NORMAL, Error.SUCCEEDED);
        // The overall phase shows a 1-based count, so the first of four files reports 1 of 4. The
        // file's row then goes to IMAGE_OPEN.
        update(inIndex, Phase.IMAGE_OPEN, 0, 0);

        // 保護・保護解除リクエスト
        String theFileName = theFileInfo.getName();
        // The requested state is the opposite of the current one: a read-only file is sent false
        // and a writable file is sent true.
        final boolean isProtected = theFileInfo.isReadOnly();
        mCameraManager.getApi().protectImage(
                theFileName,
                !isProtected,
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJson, Exception inE) {
                        // Only the HTTP status decides success here; the JSON body is not
                        // inspected.
                        if (HttpURLConnectionResponse.isOK(inResponse)) {
                            // 受信した個数をカウント
                            ++mNumOfImagesInReceived;

                            // ファイルの操作フェーズ終了
                            update(inIndex, Phase.IMAGE_CLOSE, 0, 0);

                            // 保護・保護解除情報のLook-in内情報を更新
                            theFileInfo.setIsReadOnly(!isProtected);
                            // The local file info is flipped to the requested state first, and the
                            // look-in entry is then refreshed from it.
                            mCameraManager.getLookInManager().updateWithFileInfo(theFileInfo);

                            // 次の処理を実行
                            if (!protectImage(inFileInfos, inIndex + 1)) {
                                // 全ての保護が完了
                                didComplete();
                            }
                        } else if (!isCancelled()) {
                            // 保護・保護解除に失敗
                            didComplete();
                        }
                    }
                });
        // True means a request is in flight. The run then ends from the response handler or from
        // cancelSelf.
        return true;
    }
    // end of protectImage()

}
// end of class
