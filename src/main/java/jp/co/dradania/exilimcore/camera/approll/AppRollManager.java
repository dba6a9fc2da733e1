/*
 * Keeps a capped, app-private roll of captured images, with one content-provider row per image.
 * add copies a source file under the files directory, writes a preview, collects EXIF-derived
 * values, inserts the row and then trims the oldest rows beyond the configured maximum. delete,
 * clip and setViewed find rows by the relative path that add stored. create must run before
 * getInstance, and the single instance keeps the context, limit and album name given to that first
 * call. Saving to the gallery runs on an AsyncTask that copies the image into an album folder on
 * external storage and then calls back on the main thread.
 */
package jp.co.dradania.exilimcore.camera.approll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.co.dradania.exilimcore.camera.imagepush.ImageInserter;
import jp.co.dradania.exilimcore.util.BitmapUtil;
import jp.co.dradania.exilimcore.util.FileUtil;
import jp.co.dradania.exilimcore.util.GeoTagUtil;

public class AppRollManager {

	/**
	 * These filename prefixes keep a full image and its preview apart inside the same date folder.
	 */
	private final static String PREVIEW = "Preview";
	private final static String IMAGE = "Image";
	private final static String FOLDER_NAME = "AppRoll";

	private final static String TAG = AppRollManager.class.getSimpleName();


	public interface SavetoGalleryCompletionHandler {
		public abstract void onComplete(String path);
	}
	/**
	 * This is the upper bound on rows. After every add, rows beyond it are removed oldest-first by
	 * date.
	 */
	private final int mMaxCount;
	private final String mAlbumName;
	private final Context mContext;
	/**
	 * The URI is built once, at class initialisation, from the authority that the provider records
	 * in attachInfo, so the provider must be attached before this class is first loaded.
	 */
	private static final Uri CONTENT_URI = AppRollProvider.getContentURI();

	private static AppRollManager sInstance = null;

	/**
	 * Only the first call takes effect. Later calls with other arguments are ignored and the
	 * original instance is kept.
	 */
	public static void create(Context context, int maxCount, String albumName) {
		if (sInstance == null)
			sInstance = new AppRollManager(context, maxCount, albumName);
	}
	public static AppRollManager getInstance() {
		if (sInstance == null)
			throw new IllegalStateException("No AppRollManager yet constructed");
		return sInstance;
	}
	private AppRollManager(Context context, int maxCount, String albumName) {
		mContext = context;
		mMaxCount = maxCount;
		mAlbumName = albumName;
	}

	// resolves a path relative to the app's files dir to a File object
	public File getAbsoluteFromPartial(String partial) {
		return getAbsoluteFromPartial(mContext, partial);
	}
	/**
	 * With name "a.jpg" and datepath "d", the image goes to files/AppRoll/d/Imagea.jpg and the
	 * preview to files/AppRoll/d/Previewa.jpg. The row stores the relative "AppRoll/d/Imagea.jpg".
	 * Any exception is logged and swallowed, and the trim still runs.
	 */
	public void add(String srcPath, String name, String datepath) {
		Log.d(TAG, "add(" + srcPath + ", " + name + ", " + datepath + ")");
		try {
			ContentValues values = new ContentValues();
			File targFile = getAbsoluteImageFile(mContext, name, datepath, IMAGE);
			File targPreview = getAbsoluteImageFile(mContext, name, datepath, PREVIEW);
			String partial = getPartialImagePath(name, datepath, IMAGE);

			// The date folder is created first because the copy target's parent may not exist yet.
			targFile.getParentFile().mkdirs();
			String targPath = targFile.getAbsolutePath();
			FileUtil.copyFile(srcPath, targPath);

			values.put(AppRollProvider.AppRollProviderColumns.PATH, partial);
			values.put(AppRollProvider.AppRollProviderColumns.DATE, GeoTagUtil.getDateTimeOriginal(targPath));
			values.put(AppRollProvider.AppRollProviderColumns.ORIENTATION, GeoTagUtil.getOrientation(targPath));

			// An embedded EXIF thumbnail, when present, is stored as a blob. Without one,
			// HAS_THUMBNAIL keeps its column default of 0.
			ExifInterface exif = new ExifInterface(targPath);
			byte[] thumbnail = exif.getThumbnail();

			if (thumbnail != null) {
				values.put(AppRollProvider.AppRollProviderColumns.THUMBNAIL, thumbnail);
				values.put(AppRollProvider.AppRollProviderColumns.HAS_THUMBNAIL, true);
			}

			// Preview errors are contained in this inner try, so the row is still inserted, just
			// without a _DATA preview path.
			FileOutputStream fos = null;
			try {
				targPreview.getParentFile().mkdirs();
				String previewPath = targPreview.getAbsolutePath();
				if (previewPath != null) {
					fos = new FileOutputStream(previewPath);
					// Decodes the copied image at a 640x480 target and writes it as JPEG at
					// quality 100. _DATA is set only when compress reports success.
					Bitmap bitmap = BitmapUtil.createBitmap(targPath, 640, 480);
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
						values.put(AppRollProvider.AppRollProviderColumns._DATA, previewPath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			// The insert comes after the files are written, so the row's paths point at files that
			// already exist. An insert failure lands in the outer catch.
			Uri uri = mContext.getContentResolver().insert(CONTENT_URI, values);
			Log.v(TAG, "inserted " + uri);
		} catch (Exception e) {
			Log.w(TAG, "add(" + srcPath + ") caught exception: " + e);
			e.printStackTrace();
		}
		checkMaxNumberOfItems();
	}
	/**
	 * Files are removed before the row because deleteAssociatedFile reads their locations from
	 * that row; the reverse order would leave files behind. Returns the number of rows deleted.
	 */
	public int delete(String path) {
		Log.d(TAG, "delete(" + path + ")");

		String[] whereArgs = { path };
		deleteAssociatedFile(AppRollProvider.AppRollProviderColumns.PATH + "=?", whereArgs);
		return mContext.getContentResolver().delete(CONTENT_URI, AppRollProvider.AppRollProviderColumns.PATH + "=?", whereArgs);
	}
	/**
	 * The flag is stored as 1 or 0. Returns the rows updated, which is 0 when no row has that
	 * path.
	 */
	public int clip(String path, Boolean clipped) {
		Log.d(TAG, "clip(" + path + ", clipped:" + clipped + ")");

		ContentValues values = new ContentValues();
		values.put(AppRollProvider.AppRollProviderColumns.CLIPPED, clipped ? 1 : 0);
		return update(path, values);
	}
	public int setViewed(String path, Boolean viewed) {
		Log.d(TAG, "setViewed(" + path + ", viewed:" + viewed + ")");

		ContentValues values = new ContentValues();
		values.put(AppRollProvider.AppRollProviderColumns.VIEWED, viewed ? 1 : 0);

		return update(path, values);
	}
	/**
	 * Removes every row, then the whole AppRoll folder holding images and previews.
	 */
	public void deleteAll() {
		Log.d(TAG, "deleteAll");

		int count = mContext.getContentResolver().delete(CONTENT_URI, null, null);
		Log.v(TAG, "deleted " + count + " rows.");
		FileUtil.deleteDirectory(getAppRollDir(mContext));
	}
	/**
	 * Returns at once. The handler is later called on the main thread with the same path, whether
	 * or not the copy succeeded.
	 */
	public void saveToGallery(String path, SavetoGalleryCompletionHandler handler) {
		Log.d(TAG, "savetoGallery(" + path + ")");
		new SaveToGalleryTask(handler).execute(path);
	}
	/**
	 * Example: with a maximum of 100 and 103 rows sorted by date ascending, remove is 3. The first
	 * three ids, which are the oldest, are collected and each is deleted along with its files.
	 * Nothing happens when the count is at or below the maximum.
	 */
	private void checkMaxNumberOfItems() {	// delete old files
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, AppRollProvider.AppRollProviderColumns.DATE + " ASC");

		try {
			if (cursor != null && cursor.getCount() > mMaxCount) {
				int remove = cursor.getCount() - mMaxCount;
				ArrayList<Integer> ids = new ArrayList<Integer>();

				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndexOrThrow(AppRollProvider.AppRollProviderColumns._ID));
					ids.add(id);
					// Stops once enough ids are collected, so every newer row is kept.
					if (ids.size() == remove) {
						break;
					}
				}
				for (Integer id : ids) {
					delete(id);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Matches on the stored relative PATH, so the caller must pass the path exactly as add wrote
	 * it.
	 */
	private int update(String path, ContentValues values) {
		String[] whereArgs = { path };
		return mContext.getContentResolver().update(CONTENT_URI, values, AppRollProvider.AppRollProviderColumns.PATH + "=?", whereArgs);
	}
	/**
	 * Id-based counterpart of delete(String), used by the trim.
	 */
	private int delete(int id) {
		Log.d(TAG, "delete(id:" + id + ")");

		String[] whereArgs = { String.valueOf(id) };
		deleteAssociatedFile(AppRollProvider.AppRollProviderColumns._ID + "=?", whereArgs);
		return mContext.getContentResolver().delete(CONTENT_URI, AppRollProvider.AppRollProviderColumns._ID + "=?", whereArgs);
	}
	/**
	 * Only the first matching row's files are removed. The image comes from the relative PATH, and
	 * the preview from the absolute _DATA, which is null when preview creation failed.
	 */
	private void deleteAssociatedFile(String whereClause, String[] whereArgs) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClause, whereArgs, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					String partial = cursor.getString(cursor.getColumnIndex(AppRollProvider.AppRollProviderColumns.PATH));
					File f = getAbsoluteFromPartial(mContext, partial);
					Log.v(TAG, "Will delete image: " + f);
					if (f.exists()) {
						f.delete();
					}
					String previewPath = cursor.getString(cursor.getColumnIndex(AppRollProvider.AppRollProviderColumns._DATA));
					if (previewPath != null) {
						f = new File(previewPath);
						Log.v(TAG, "Will delete preview: " + f);
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception caught in deleteAssociatedFile: " + e);
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	private static File getAbsoluteImageFile(Context context, String name, String datepath, String prefix) {
		return getAbsoluteFromPartial(context, getPartialImagePath(name, datepath, prefix));
	}

	// resolves a path relative to the app's files dir to a File object
	private static File getAbsoluteFromPartial(Context context, String partial) {
		return new File(context.getFilesDir(), partial);
	}
	private static File getAppRollDir(Context context) {
		return new File(context.getFilesDir(), FOLDER_NAME);
	}
	/**
	 * No separator is added between prefix and name: prefix "Image" and name "a.jpg" give
	 * "Imagea.jpg".
	 */
	private static String getPartialImagePath(String name, String datepath, String prefix) {
		return FOLDER_NAME + "/" + datepath + "/" + prefix + name;
	}

	/**
	 * Replaces the contents of the db with dummy rows.
	 * @param context
	 */
	public void insertDummyData(Context context) {
		// clear db
		context.getContentResolver().delete(CONTENT_URI, null, null);

		// insert dummy data
		for (int i = 0; i < 6; i++) {
			// Each row sets only DATE, as text, so the other columns take their defaults or stay
			// null.
			ContentValues values = new ContentValues();
			values.put(AppRollProvider.AppRollProviderColumns.DATE, "2017.11.05\n(Photo：6)");
			context.getContentResolver().insert(CONTENT_URI, values);
		}

		for (int i = 0; i < 8; i++) {
			ContentValues values = new ContentValues();
			values.put(AppRollProvider.AppRollProviderColumns.DATE, "2017.12.15\n(Photo：8)");
			context.getContentResolver().insert(CONTENT_URI, values);
		}

		for (int i = 0; i < 4; i++) {
			ContentValues values = new ContentValues();
			values.put(AppRollProvider.AppRollProviderColumns.DATE, "2017.12.26\n(Photo：4)");
			context.getContentResolver().insert(CONTENT_URI, values);
		}
	}

	/*
	 * SaveToGallery
	 */
	private class SaveToGalleryTask extends AsyncTask<String, Integer, String> {

		/**
		 * onPostExecute calls this without a null check, so it must be non-null.
		 */
		SavetoGalleryCompletionHandler mHandler;

		SaveToGalleryTask(SavetoGalleryCompletionHandler handler) {
			mHandler = handler;
		}

		@Override
		protected String doInBackground(String... params) {
			String path = params[0];
			Log.i(TAG, "Start SaveToGallery: " + path);

			try {
				// The album folder sits at the root of external storage, and the copy keeps the
				// source file's name.
				File destDir = new File(Environment.getExternalStorageDirectory(), mAlbumName);
				File srcFile = getAbsoluteFromPartial(mContext, path);
				File destFile = new File(destDir, srcFile.getName());
				FileUtil.copyFile(srcFile, destFile);
				Log.i(TAG, "Did copy to " + destFile);

				// A file with extension MOV, in any case, is registered as video/mp4; every other
				// file is registered as image/jpeg.
				String type = FileUtil.pathExtension(destFile).equalsIgnoreCase("MOV") ? "video/mp4" : "image/jpeg";
				ImageInserter inserter = new ImageInserter(mContext, destFile.getName(), destFile, type, null, null);

				inserter.insert();
				inserter.update();
				inserter.registThumbnail();
				Log.i(TAG, "End SaveToGallery: " + path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The input path is returned even after a caught exception, so the handler cannot tell
			// success from failure.
			return path;
		}
		@Override
		protected void onPostExecute(String result) {
			// The handler is skipped only when the path passed to execute was null.
			if (result != null) {
				mHandler.onComplete(result);
			}
		}
	}
}
