/*
 * Rotates a list of camera images one at a time by 90 degrees to the right through the camera API,
 * reporting progress through the inherited ImagePushManager bookkeeping. start resets that
 * bookkeeping and registers every file, then calls rotateImage for index 0. Each successful
 * response updates the local ImageFileInfo and LookInManager, then chains to the next index from
 * inside the callback, so only one request is outstanding at a time. The chain ends in didComplete
 * when the list runs out or a request fails, while cancelSelf posts didComplete on the main
 * looper.
 */
package jp.co.dradania.exilimcore.camera.imagepush;

import java.util.List;

import jp.co.dradania.exilimcore.camera.CameraManager;
import jp.co.dradania.exilimcore.camera.params.Cause;
import jp.co.dradania.exilimcore.camera.params.ImageFileInfo;
import jp.co.dradania.exilimcore.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimcore.camera.params.RotateImage;
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;

import org.json.JSONObject;

/**
 * イメージを回転更新するためのクラスです.
 */
public class ImageRotateManager extends ImagePushManager
{
    private static final String TAG = ImageRotateManager.class.getSimpleName();

    public ImageRotateManager(CameraManager inCameraManager)
    {
        super(inCameraManager);
    }

    @Override
    public void start(final Client inClient, final List<ImageFileInfo> inImageFileInfos)
    {
        removeAll();
        insertPhase(Phase.PREPARE_START, ImagePushTransferType.ROTATE);

        // Request ids are the list positions 0 to n-1, which is why rotateImage can pass inIndex
        // to update for the same file.
        int theRequestId = 0;
        for (final ImageFileInfo theFileInfo : inImageFileInfos)
            insert(theRequestId++, Phase.START, theFileInfo.getName());

        // An empty list makes rotateImage return false at once, so completion is signalled without
        // any request being sent.
        if (!rotateImage(inImageFileInfos, 0))
            didComplete();
    }

    @Override
    protected void cancelSelf()
    {
        // On cancellation, completion arrives through this post; the failure branch below skips
        // didComplete when cancelled and leaves it to this post.
        HandlerUtil.postOnMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                didComplete();
            }
        });
    }

    private boolean rotateImage(final List<ImageFileInfo> inFileInfos, final int inIndex)
    {
        // Returning false means no request exists for inIndex, and the caller then completes. When
        // cancelled, true is returned without sending anything, which stops the chain.
        if (inFileInfos == null || inIndex >= inFileInfos.size())
            return false;

        final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);

        if (!isCancelled())
        {
            // Progress is 1-based against the list size: the first of 4 files reports 1 of 4.
            updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(), Cause.NORMAL, Error.SUCCEEDED);
            update(inIndex, Phase.IMAGE_OPEN, 0, 0);

            final String theName = theFileInfo.getName();
            mCameraManager.getApi().rotateImage(theName, RotateImage.ROTATE_R90, new JsonHttpURLConnectionTask.CompletionHandler()
            {
                @Override
                public void onResponse(HttpURLConnectionResponse inResponse, final JSONObject inResultJson, final Exception inException)
                {
                    if (HttpURLConnectionResponse.isOK(inResponse) == true)
                    {
                        ++mNumOfImagesInReceived;
                        update(inIndex, Phase.IMAGE_CLOSE, 0, 0);

                        // クライアントがフォーカスしているImageFileInfoを更新する。
                        theFileInfo.setOrientation(theFileInfo.getOrientation().rotatedR90());
                        // The orientation turns right by 90 degrees, matching ROTATE_R90 sent to
                        // the camera, before the updated info is pushed to LookInManager.
                        mCameraManager.getLookInManager().updateWithFileInfo(theFileInfo);

                        // Recursion starts the next file. False means the file just rotated was
                        // the last one.
                        if (!rotateImage(inFileInfos, inIndex + 1))
                            didComplete();
                    }
                    else if (!isCancelled())
                    {
                        didComplete();
                    }
                }
            });
            }
        return true;
    }
}
