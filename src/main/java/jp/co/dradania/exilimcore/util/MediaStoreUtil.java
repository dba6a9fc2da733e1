/*
 * Registers captured images and videos in the MediaStore and brings their rows in line with the
 * files. insert creates the row and returns its Uri. update takes such a Uri, reads the file path
 * back through getMediaContentPath, pulls the date and orientation from the file's EXIF data and
 * rewrites those columns. registThumbnail asks the provider for a mini thumbnail and, for images,
 * also stores a 50-pixel micro thumbnail. Both follow-up methods return at once when given a null
 * Uri, and the MIME prefix checks decide which table a new row goes to.
 */
package jp.co.dradania.exilimcore.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaStoreUtil {

	private static final String TAG = MediaStoreUtil.class.getSimpleName();

	/**
	 * Insert image/video to media store.
	 * 
	 * @param file
	 *            : Path or null (if no real file)
	 * @return : Uri of MediaStore
	 */
	public static Uri insert(Context context, String mimeType, File file, String description, Location location,
			Date dateTaken) {
		Uri contentUri = null;
		// The MIME prefix picks the table: "video/mp4" goes to the video store and "image/jpeg" to
		// the image store, while anything else returns null without touching the resolver.
		if (isVideoType(mimeType)) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if (isImageType(mimeType)) {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		if (contentUri == null) {
			return null;
		}
		ContentValues value = new ContentValues();
		{
			// A missing capture time falls back to the current time, so the row always gets dates.
			if(dateTaken == null){
				dateTaken =new Date();
			}
			// DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds, so
			// 1234567890 ms is stored as 1234567 s.
			value.put(ImageColumns.DATE_TAKEN, dateTaken.getTime());
			value.put(ImageColumns.DATE_ADDED, dateTaken.getTime() / 1000);
			value.put(ImageColumns.DATE_MODIFIED, dateTaken.getTime() / 1000);
			
			value.put(ImageColumns.DESCRIPTION, description);
			if (location != null) {
				value.put(ImageColumns.LATITUDE, location.getLatitude());
				value.put(ImageColumns.LONGITUDE, location.getLongitude());
			}

			// Without a file no DATA path is written, and the row carries only metadata.
			if (file != null) {
				value.put(ImageColumns.DATA, file.getAbsolutePath());
			}

			value.put(ImageColumns.MIME_TYPE, mimeType);

			value.put(ImageColumns.TITLE, FileUtil.stringByDeletingPathExtension(file));

			Log.d(TAG, "Will insert: "+value);

			return context.getContentResolver().insert(contentUri, value);
		}
	}

	public static void update(Context context, Uri uri, File file, boolean isVideo) {

		if (uri == null) {
			return;
		}

		long fileSize = 0;
		int orientation = 0;
		String dateString = null;
		Date datetime = null;

		try {
			// The path comes from the row's DATA column, not from the file argument, which is used
			// only for its length.
			String filePath = getMediaContentPath(uri, ImageColumns.DATA, context);
			if (filePath == null) {
				Log.w(TAG, "getLocalPath() returns null in update().");
				return;
			}
			ExifInterface exifInterface = new ExifInterface(filePath);
			dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
			orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			fileSize = file.length();
		} catch (Exception e) {
			Log.e(TAG, "exifInterface.getAttributeInt failed. " + e);
		}

		boolean bupdate = false;
		ContentValues values = new ContentValues();

		if (dateString != null) {

			// SimpleDateFormat : not threadsafe!
			DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

			// EXIF DateTime also uses colons in the date part; text that does not fit the pattern
			// leaves datetime null, and no date columns are written.
			try {
				datetime = dateFormat.parse(dateString);
			} catch (Exception e) {
				Log.e(TAG, "dateFormat.parse failed. " + e);
			}

			if (datetime != null) {
				values.put(ImageColumns.DATE_TAKEN, datetime.getTime());
				values.put(ImageColumns.DATE_ADDED, datetime.getTime() / 1000);
				values.put(ImageColumns.DATE_MODIFIED, datetime.getTime() / 1000);
				bupdate = true;
			}
		}
		
		// EXIF orientation codes become degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
		// ROTATE_270 gives 270, while any other defined code, such as normal or a mirrored one, is
		// stored as 0.
		if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
		    switch (orientation) {
		    case ExifInterface.ORIENTATION_ROTATE_90:  
		    	orientation = 90;  
		        break;  
		    case ExifInterface.ORIENTATION_ROTATE_180:  
		    	orientation = 180;  
		        break;  
		    case ExifInterface.ORIENTATION_ROTATE_270:  
		    	orientation = 270;  
		        break;  
		    default:  
		    	orientation  = 0; 
		        break;  
		    }  

			values.put(ImageColumns.ORIENTATION, orientation);
			bupdate = true;
		}
		
		// The size is only sent when a date or orientation change already forces an update; it
		// never triggers one by itself.
		if (fileSize > 0) {
			values.put(ImageColumns.SIZE, fileSize);
        }
		
		if(bupdate){
			try {
				Log.d(TAG, "Will update: "+values);
				int rowUpdated = context.getContentResolver().update(uri, values, null, null);
				Log.d(TAG, rowUpdated+" rows updated ("+uri+"): "+values);
			} catch (Exception e) {
				Log.e(TAG, "mContentResolver.update failed. " + e);
			}
		}
	}

	public static void registThumbnail(Context context, Uri uri, boolean isVideo) {

		if (uri == null) {
			return;
		}

		// The row id is the Uri's last path segment; parseId throws if that segment is not a
		// number.
		long id = ContentUris.parseId(uri);
		ContentResolver cr = context.getContentResolver();
		Bitmap bitmap = null;
		// The mini thumbnail is fetched for both kinds; for video that is all this method does.
		if (isVideo) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		} else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		}

		// For images, the micro thumbnail is registered here
		if (!isVideo && bitmap != null) {

			Matrix matrix = new Matrix();

			float microThumbnailImageMaxSize = 50;

			// The two axes are scaled separately, so the result comes out 50 by 50 whatever the
			// aspect ratio: a 512 by 384 bitmap is scaled by about 0.098 and 0.130.
			matrix.setScale(microThumbnailImageMaxSize / bitmap.getWidth(), microThumbnailImageMaxSize / bitmap.getHeight());

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// A thumbnail row linked to the image id is inserted first, and the JPEG bytes are
			// then written to the Uri the provider returns for that row.
			ContentValues values = new ContentValues(4);
			values.put(Thumbnails.KIND, Thumbnails.MICRO_KIND);
			values.put(Thumbnails.IMAGE_ID, (int) id);
			values.put(Thumbnails.WIDTH, bitmap.getHeight());
			values.put(Thumbnails.HEIGHT, bitmap.getWidth());
			Log.d(TAG, "registThumbnail: will insert "+values);
			Uri url = cr.insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, values);

			OutputStream outputStream = null;
			try {
				outputStream = cr.openOutputStream(url);
				// Quality 100 is the JPEG maximum; a failure to open or write the stream is only
				// logged, and the stream is handed to TextUtil.close in the finally.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			} catch (Exception e) {
				Log.e(TAG, "microThumb.compress failed. " + e);
			} finally {
				TextUtil.close(outputStream);
			}
		}
	}

	/**
	 * 
	 * @param mediaUri
	 *        = Uri to mediaStore
	 * @param dataName
	 *        = MediaStore data column name, e.g. {@link ImageColumns#DATA}
	 * @return : Path to media (video/image)
	 */
	public static String getMediaContentPath(Uri mediaUri, String dataName, Context context) {
		// Queries one column of the row: the result is null when the query gives no cursor, the
		// column is absent or there is no row, and otherwise it is the first row's string.
		String[] projection = new String[] { dataName };

		ContentResolver mContentResolver = context.getContentResolver();
		Cursor cursor = mContentResolver.query(mediaUri, projection, null, null, null);
		if (cursor == null) {
			Log.e(TAG, "contentResolver.query failed. returns null.");
			return null;
		}
		String mediaContentPath = null;
		try {
			int column_index = cursor.getColumnIndex(dataName);

			if (column_index < 0) {
				Log.e(TAG, "cursor.getColumnIndex failed.");
				return null;
			}

			if (!cursor.moveToFirst()) {
				Log.e(TAG, "cursor.moveToFirst failed.");
				return null;
			}

			mediaContentPath = cursor.getString(column_index);
		} finally {
			// This runs on the early returns inside the try as well, so the cursor is closed on
			// every path after a successful query.
			cursor.close();
		}
		return mediaContentPath;
	}

	public static boolean isVideoType(String mimeType) {
		// A null MIME type gives false, and "video/mp4" passes only this check, not the image one.
		return mimeType != null && (mimeType.startsWith("video/"));
	}

	public static boolean isImageType(String mimeType) {
		return mimeType != null && (mimeType.startsWith("image/"));
	}

}
