/*
 * Wraps one media file on its way into the platform media store. insert registers the file through
 * MediaStoreUtil and keeps the returned content Uri. openOutputStream, update and registThumbnail
 * all work on that Uri, so they depend on insert having succeeded first. delete removes both the
 * file on disk and the media store row, then forgets the Uri.
 */
package jp.co.dradania.exilimcore.camera.imagepush;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Date;

import jp.co.dradania.exilimcore.util.MediaStoreUtil;

/**
 * イメージインサータ
 */
public class ImageInserter {
	private static final String TAG = ImageInserter.class.getSimpleName();
	/**
	 * Null until insert succeeds and null again after delete. While it is null, openOutputStream
	 * returns null.
	 */
	private Uri mUri;

	private final Context mContext;
	private final String mMimeType;
	private final File mFile;
	private final String mName;
	private final Location mLocation;
	private final Date mDate;

	/**
	 * ImageInsert
	 * @param inContext
	 * @param inName
	 * @param inFile
	 * @param inMimeType
	 * @param inLocation
	 * @param inDate
	 */
	public ImageInserter(Context inContext, String inName, File inFile, String inMimeType, Location inLocation, Date inDate) {
		mContext  = inContext;
		mName     = inName;
		mFile     = inFile;
		mMimeType = inMimeType;
		mLocation = inLocation;
		mDate = inDate;
	}

	/**
	 * get Location
	 * @return location
	 */
	public Location getLocation() {
		return mLocation;
	}

	/**
	 * イメージの格納先を取得
	 *
	 * @return イメージの格納先
	 */
	public Uri getUri() {
		return mUri;
	}

	/**
	 * インサート
	 */
	public Uri insert() {
		Log.d(TAG, "insert: " + mMimeType + ", " + mFile + ", " + mName);
		// A null result leaves mUri null, so later calls treat the item as never inserted.
		mUri = MediaStoreUtil.insert(mContext, mMimeType, mFile, mName, mLocation, mDate);
		if (mUri != null) {
			Log.d(TAG, "inserted: " + mUri);
		} else {
			Log.e(TAG, "Fail to insert: " + mFile);
		}
		
		return mUri;
	}

	/**
	 * ストリームの獲得
	 *
	 * @return イメージファイルのストリーム
	 * @throws FileNotFoundException ファイルが見つからないケース
	 */
	public OutputStream openOutputStream() throws FileNotFoundException {
		if (mUri == null) {
			return null;
		}
		return mContext.getContentResolver().openOutputStream(mUri);
	}

	/**
	 * アップデート
	 */
	public void update() {
		Log.d(TAG, "update: " + mFile);
		MediaStoreUtil.update(mContext, mUri, mFile, isVideo());
	}

	/**
	 * 削除
	 */
	public void delete() {
		Log.i(TAG, "delete: " + mUri);

		// With a Uri, the path comes from the media store DATA column, which need not equal mFile.
		// Without a Uri, mFile itself is the file deleted.
		String localPath =
				mUri != null ?
						MediaStoreUtil.getMediaContentPath(mUri, MediaStore.MediaColumns.DATA, mContext) :
						mFile.getAbsolutePath();

		if (localPath == null) {
			Log.e(TAG, "delete: LocalPath is null.");
			return;
		}

		File localFile = new File(localPath);

		if (localFile.exists()) {
			Log.d(TAG, "Will delete: " + localPath);
			if (!localFile.delete()) {
				Log.e(TAG, "Fail to delete: " + localFile);
			} else {
				Log.d(TAG, "Did delete: " + localPath);
			}
		} else {
			Log.e(TAG, "Not exists: " + localFile);
		}

		// Without a Uri there is no media store row, so only the file on disk was handled.
		if (mUri == null) {
			return;
		}

		int rows = mContext.getContentResolver().delete(mUri, null, null);

		// A count below one is only logged, and mUri is still cleared below.
		if (rows < 1) {
			Log.e(TAG, rows + " rows deleted (" + mUri + ")");
		}

		mUri = null;
	}

	public void registThumbnail() {
		MediaStoreUtil.registThumbnail(mContext, mUri, isVideo());
	}

	/**
	 * ビデオであるかどうか
	 *
	 * @return ビデオの場合は真
	 */
	public boolean isVideo() {
		// Whether the item is a video is judged from the MIME type given to the constructor, not
		// from the file contents.
		return MediaStoreUtil.isVideoType(mMimeType);
	}

}
// end of class
