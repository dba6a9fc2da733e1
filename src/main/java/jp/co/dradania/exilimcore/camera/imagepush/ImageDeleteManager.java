/*
 * Deletes a list of camera images one at a time and records progress in the inherited push task
 * rows. start clears earlier rows, adds a DELETE phase row and one START row per file, then calls
 * deleteImage for index 0. Each later request starts only from the previous request's response
 * handler, which marks that row closed and moves to the next index, so the files are handled in
 * list order. When the index runs past the end, the chain fixes the look-in UI index and calls
 * didComplete. Once the run is cancelled, deleteImage returns true without acting, and cancelSelf
 * posts the completion instead.
 */
package jp.co.dradania.exilimcore.camera.imagepush;

import java.util.List;

import jp.co.dradania.exilimcore.camera.CameraManager;
import jp.co.dradania.exilimcore.camera.CameraServiceApi;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.json.JSONObject;

/**
 * イメージ削除マネージャ
 */
public class ImageDeleteManager extends ImagePushManager {

    //***********************************************
    // Static Fields
    //***********************************************
    /** TAG */
    private static final String TAG = ImageDeleteManager.class.getSimpleName();

    //***********************************************
    // Constructor
    //***********************************************
    /**
     * コンストラクタ
     *
     * @param inCameraManager カメラマネージャ
     */
    public ImageDeleteManager(CameraManager inCameraManager) {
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
        // The look-in manager is told the count before any request is sent. With a null list this
        // step is skipped, deleteImage returns false, and the run completes at once.
        if (inFileInfos != null) {
            mCameraManager.getLookInManager().noticeDeleteCount(inFileInfos.size());
        }

        // タスク内容を全て消去
        removeAll();

        // 開始フェーズ
        insertPhase(Phase.PREPARE_START, ImagePushTransferType.DELETE);
		
		// Row indexes follow list positions from 0, because deleteImage later updates row inIndex
		// for list item inIndex.
		int theIdx = 0;
        // ファイル毎タスク
        if (inFileInfos != null) {
            for (ImageFileInfo theInfo : inFileInfos) {
                insert(theIdx, Phase.START, theInfo.getName());
                ++theIdx;
            }
        }

        // ファイルの削除
        if (!deleteImage(inFileInfos, 0)) {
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
        // Once cancelled, deleteImage returns true and never calls didComplete, so this post to
        // the main looper supplies the completion for a cancelled run.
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
     * イメージ削除処理
     * <p>
     * 再帰的に呼び出します。
     *
     * @param inFileInfos 処理対象ファイル情報リスト
     * @param inIndex 処理対象インデックス
     * @return 正常に実行されたかの結果
     */
    private boolean deleteImage(final List<ImageFileInfo> inFileInfos, final int inIndex) {
        // キャンセルチェック
        if (isCancelled()) {
            // Completion is left to cancelSelf.
            return true;
        }

        // パラメータチェック
        if (inFileInfos == null || !(inIndex < inFileInfos.size())) {
            // False means there is no item at inIndex. That is a null or empty list on the first
            // call, or the end of the chain. Both callers then call didComplete.
            return false;
        }

        // フィアル情報
        final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);

        // キャンセルチェック
        if (isCancelled()) {
            return true;
        }

        // フェーズの更新
        updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(), Cause.NORMAL, Error.SUCCEEDED);
        // The overall phase reports a 1-based position: the second of three files gives inIndex +
        // 1 = 2 out of 3. The file's own row then moves to IMAGE_OPEN with zero lengths.
        update(inIndex, Phase.IMAGE_OPEN, 0, 0);

        // 削除
        mCameraManager.getApi().deleteImage(
                theFileInfo.getName(),
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inJson, Exception inE) {
                        try {
                            // With a non-OK HTTP response, the item is not counted but the
                            // chain still moves on to the next item.
                                // 受信した個数をカウント
                                if (HttpURLConnectionResponse.isOK(inResponse) && CameraServiceApi.isRespOK(inJson)) {
                                    // A deletion counts only when both the HTTP status and the
                                    // JSON body report success, and only then is the file removed
                                    // from the look-in list.
                                    ++mNumOfImagesInReceived;

                                    // Look-in更新
                                    mCameraManager.getLookInManager().deleteWithFileInfo(theFileInfo);
                                }
                                // ファイルの操作フェーズ終了
                                update(inIndex, Phase.IMAGE_CLOSE, 0, 0);

                                // 次の処理を実行
                                if (!deleteImage(inFileInfos, inIndex + 1)) {
                                    // 全ての削除が完了
                                    mCameraManager.getLookInManager().fixUiIndex();

                                    // Reached after the last response. For example, after the
                                    // third file of three, deleteImage(list, 3) returns false and
                                    // this ends the run.
                                    didComplete();
                                }
                        } catch (Exception e) {
                            // Any exception from the handling above is caught and printed here, so
                            // it is not thrown back into the HTTP task, and the next index is not
                            // requested.
                            e.printStackTrace();
                        }
                    }
                });

        // True means a request was sent. Completion then comes only from the response chain or
        // from cancelSelf.
        return true;
    }
    // end of deleteImage()

}
// end of class
