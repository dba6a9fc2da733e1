/*
 * Toggles the favorite flag of a list of camera images one at a time through the camera API,
 * reporting progress through the inherited ImagePushManager bookkeeping. start resets the
 * bookkeeping, registers each file, then begins the chain at index 0 with no prior LookInManager
 * change. Each successful response flips the local flag and passes the info to LookInManager, then
 * chains to the next file. A flag carried through the recursion records whether any
 * setFavoriteWithFileInfo call returned true, so fixUiIndex runs at most once, when the chain
 * ends.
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
 * イメージのファボリット変更をするためのクラスです.
 */
public class ImageSetFavoriteManager extends ImagePushManager
{
	private static final String TAG = ImageSetFavoriteManager.class.getSimpleName();

	public ImageSetFavoriteManager(CameraManager inCameraManager)
	{
		super(inCameraManager);
	}

	@Override
	public void start(final Client inClient, final List<ImageFileInfo> inImageFileInfos)
	{
		removeAll();
		insertPhase(Phase.PREPARE_START, ImagePushTransferType.FAVORITE);

		// Request ids equal list positions, so update(inIndex, ...) later addresses the same file.
		int theRequestId = 0;
		for (final ImageFileInfo theFileInfo : inImageFileInfos)
			insert(theRequestId++, Phase.START, theFileInfo.getName());

		// An empty list ends immediately with didComplete.
		if (!setFavorite(inImageFileInfos, 0, false))
			didComplete();
	}

	@Override
	protected void cancelSelf()
	{
		// Completion after cancel is posted to the main looper. The failure branch below does not
		// also call didComplete while cancelled.
		HandlerUtil.postOnMainLooper(new Runnable()
		{
			@Override
			public void run()
			{
				didComplete();
			}
		});
	}

	/**
	 * inDeletedBefore is true if any earlier file's setFavoriteWithFileInfo returned true.
	 * Returning false means there is no file at inIndex.
	 */
	private boolean setFavorite(final List<ImageFileInfo> inFileInfos, final int inIndex, final boolean inDeletedBefore)
	{
		if (inFileInfos == null || inIndex >= inFileInfos.size())
			return false;

		final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);

		if (!isCancelled())
		{
			updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(), Cause.NORMAL, Error.SUCCEEDED);
			update(inIndex, Phase.IMAGE_OPEN, 0, 0);

			final String theFileName = theFileInfo.getName();
			// The old flag is captured so the request and the local update both use its inverse,
			// even though theFileInfo is changed before the next call.
			final boolean theIsFavorite = theFileInfo.isFavorite();
			mCameraManager.getApi().setFavorite(theFileName, !theIsFavorite, new JsonHttpURLConnectionTask.CompletionHandler()
			{
				@Override
				public void onResponse(HttpURLConnectionResponse inResponse, final JSONObject inResultJson, final Exception inException)
				{
					if (HttpURLConnectionResponse.isOK(inResponse) == true)
					{
						++mNumOfImagesInReceived;
						update(inIndex, Phase.IMAGE_CLOSE, 0, 0);

						// クライアントがフォーカスしているImageFileInfoが更新される。
						theFileInfo.setIsFavorite(!theIsFavorite);
						// The flag accumulates: with three files where only the second call
						// returns true, the third call receives true, and the chain end calls
						// fixUiIndex once.
						final boolean theDeletedAfter = mCameraManager.getLookInManager().setFavoriteWithFileInfo(theFileInfo) || inDeletedBefore;

						// False means this was the last file. That is the only point on the
						// success path where fixUiIndex and didComplete run.
						if (!setFavorite(inFileInfos, inIndex + 1, theDeletedAfter))
						{
							// ルックインのクライアントがフォーカスしているImageUiInfoを更新する。
							if (theDeletedAfter)
								mCameraManager.getLookInManager().fixUiIndex();

							didComplete();
						}
					}
					else if (!isCancelled())
					{
						// ルックインのクライアントがフォーカスしているImageUiInfoを更新する。
						if (inDeletedBefore)
							mCameraManager.getLookInManager().fixUiIndex();

						didComplete();
					}
				}
			});
		}
		return true;
	}
}
