/*
 * Stores device locations keyed by image capture time in the GeoTagProvider table and reads them
 * back as Location objects. create must be called once before getInstance returns non-null. The
 * provider must already be attached, since CONTENT_URI is built from its authority when this class
 * is first initialized. insert replaces any row with the same capture time, writes the location
 * plus a receive time, then trims the table to mMaxCount rows by oldest receive time.
 * getLocationWithImageCaptureTime rebuilds a Location from the first matching row, restoring
 * optional fields through their has-flags.
 */
package jp.co.dradania.exilimcore.geotag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dradania.exilimcore.geotag.GeoTagProvider.GeoTagColumns;

public class GeoTagMgr {
    private static final String TAG = GeoTagMgr.class.getSimpleName();

	/**
	 * Read once at class initialization, so GeoTagProvider.attachInfo must have run before this
	 * class is first used.
	 */
	private static final Uri CONTENT_URI = GeoTagProvider.getContentURI();

	private static GeoTagMgr sInstance = null;
	
	/**
	 * Only the first call has effect; later calls keep the first context and maxCount.
	 */
	public static void create(Context context, int maxCount) {
		if (sInstance == null) {
			sInstance = new GeoTagMgr(context, maxCount);
		}
	}
	
	public static GeoTagMgr getInstance() {
		return sInstance;
	}
	
	private GeoTagMgr(Context context, int maxCount) {
		mContext = context;
		mMaxCount = maxCount;
	}

	/**
	 * Returns null when no row has this capture time, when the query yields no cursor, or when
	 * reading a column throws; the cursor is closed in every case.
	 */
	public Location getLocationWithImageCaptureTime(final long imageCaptureTime) {
		Location location = null;
		Cursor cursor = findCursorByImageCaptureTime(imageCaptureTime);
		try {
			if ((cursor != null) && cursor.moveToNext()) {
				// The empty provider name is replaced by the stored one in fillLocationWithCursor.
				location = new Location("");
				fillLocationWithCursor(location, cursor);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception caught in getLocationWithImageCaptureTime: " + e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return location;
	}

	public Uri insert(long imageCaptureTime, Location location) {
		Log.v(TAG, "GeoTagMgr.insert(" + imageCaptureTime + ", " + location + ")");
		// A non-null cursor does not mean a row matched; the delete still runs and removes every
		// row with this capture time, so after the insert that time has one row.
		Cursor cursor = findCursorByImageCaptureTime(imageCaptureTime);
		if (cursor != null) {
			cursor.close();
			deleteByImageCaptureTime(imageCaptureTime);
		}

		ContentValues values = new ContentValues();
		// Receive time is the wall-clock time of this insert and decides which rows checkMaxNumber
		// removes first.
		values.put(GeoTagColumns.RCV_TIME, (new Date()).getTime());
		values.put(GeoTagColumns.IMAGE_CAPTURE_TIME, imageCaptureTime);

		// location must be non-null; its fields are read without a check.
		putContentValuesWithLocation(values, location);

		Uri uri = mContext.getContentResolver().insert(CONTENT_URI, values);
		Log.v(TAG, "inserted " + uri);
		// Trimming runs after the insert, so the new row counts toward mMaxCount; with the latest
		// receive time it is normally the one kept.
		checkMaxNumber();
		return uri;
	}

	public void removeAll() {
		// A null selection deletes every row.
		int rows = mContext.getContentResolver().delete(CONTENT_URI, null, null);
		if (rows > 0) {
			Log.v(TAG, "deleted " + rows + " rows.");
		}
	}

	private Cursor findCursorByImageCaptureTime(final long imageCaptureTime) {
		String selection = GeoTagColumns.IMAGE_CAPTURE_TIME + "=?";
		// The capture time goes in as a bound argument compared against the INTEGER column.
		String[] selectionArgs = {String.format("%d", imageCaptureTime)};
		return mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
	}

	private void deleteByImageCaptureTime(final long imageCaptureTime) {
		String selection = GeoTagColumns.IMAGE_CAPTURE_TIME + "=?";
		String[] selectionArgs = {String.format("%d", imageCaptureTime)};
		int rows = mContext.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
		if (rows > 0) {
			Log.v(TAG, "deleted " + rows + " rows (Image capture time=" + imageCaptureTime + ").");
		}
	}

	/**
	 * Deletes the oldest rows so that at most mMaxCount rows remain.
	 */
	private void checkMaxNumber() {
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, GeoTagColumns.RCV_TIME + " ASC");
		try {
			if ((cursor != null) && (cursor.getCount() > mMaxCount)) {
				// Example: with mMaxCount 100 and 103 rows, count is 3, so the first three ids in
				// ascending RcvTime order are collected and deleted one by one.
				int count = cursor.getCount() - mMaxCount;
				ArrayList<Integer> ids = new ArrayList<>();
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagColumns._ID)));
					if (ids.size() == count) {
						break;
					}
				}
				for (Integer idInteger : ids) {
					int id = idInteger;
					int rows = mContext.getContentResolver().delete(CONTENT_URI, GeoTagColumns._ID + "=" + id, null);
					Log.v(TAG, "Did delete id=" + id + ", " + rows + " rows.");
				}
			}
		} catch (Exception e) {
			// Any failure stops the trimming; rows already deleted stay deleted and the exception
			// is only logged.
			Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private void putContentValuesWithLocation(ContentValues values, Location location) {
		values.put(GeoTagColumns.PROVIDER, location.getProvider());
		values.put(GeoTagColumns.TIME, location.getTime());
		// Elapsed realtime nanos exist only from API 17, so older devices leave the column at its
		// default 0.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			values.put(GeoTagColumns.ELAPSED_READ_TIME_NANOS, location.getElapsedRealtimeNanos());
		}
		values.put(GeoTagColumns.LATITUDE, location.getLatitude());
		values.put(GeoTagColumns.LONGITUDE, location.getLongitude());
		// Booleans are stored in INTEGER columns; fillLocationWithCursor treats any nonzero value
		// as true.
		values.put(GeoTagColumns.HAS_ALTITUDE, location.hasAltitude());
		values.put(GeoTagColumns.ALTITUDE, location.getAltitude());
		values.put(GeoTagColumns.HAS_SPEED, location.hasSpeed());
		values.put(GeoTagColumns.SPEED, location.getSpeed());
		values.put(GeoTagColumns.HAS_BEARING, location.hasBearing());
		values.put(GeoTagColumns.BEARING, location.getBearing());
		values.put(GeoTagColumns.HAS_ACCURACY, location.hasAccuracy());
		values.put(GeoTagColumns.ACCURACY, location.getAccuracy());
	}

	private void fillLocationWithCursor(Location location, Cursor cursor) {
		// Does nothing when either argument is null; the cursor must already sit on a row.
		if ((location != null) && (cursor != null)) {
			location.setProvider(cursor.getString(cursor.getColumnIndexOrThrow(GeoTagColumns.PROVIDER)));
			location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(GeoTagColumns.TIME)));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				location.setElapsedRealtimeNanos(cursor.getLong(cursor.getColumnIndexOrThrow(GeoTagColumns.ELAPSED_READ_TIME_NANOS)));
			}
			location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(GeoTagColumns.LATITUDE)));
			location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(GeoTagColumns.LONGITUDE)));
			// Each optional value is set only when its stored flag is true and removed otherwise,
			// so hasAltitude and the other has-checks on the result match the stored flags.
			boolean hasAltitude = cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagColumns.HAS_ALTITUDE)) != 0;
			if (hasAltitude) {
				location.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(GeoTagColumns.ALTITUDE)));
			} else {
				location.removeAltitude();
			}
			boolean hasSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagColumns.HAS_SPEED)) != 0;
			if (hasSpeed) {
				location.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(GeoTagColumns.SPEED)));
			} else {
				location.removeSpeed();
			}
			boolean hasBearing = cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagColumns.HAS_BEARING)) != 0;
			if (hasBearing) {
				location.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(GeoTagColumns.BEARING)));
			} else {
				location.removeBearing();
			}
			boolean hasAccuracy = cursor.getInt(cursor.getColumnIndexOrThrow(GeoTagColumns.HAS_ACCURACY)) != 0;
			if (hasAccuracy) {
				location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(GeoTagColumns.ACCURACY)));
			} else {
				location.removeAccuracy();
			}
		}
	}

	private Context mContext;
	/**
	 * Row limit applied by checkMaxNumber after each insert.
	 */
	private final int mMaxCount;
}
