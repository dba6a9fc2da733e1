/*
 * Wraps one row of the app-roll content provider as an immutable value: the relative image path,
 * the date column read as epoch milliseconds, and the clipped and viewed flags.
 */
package jp.co.dradania.exilimcore.camera.approll;

import android.database.Cursor;

import java.util.Date;

public class AppRollItem {

	private final String mPath;
	private final Date mDate;
	private final Boolean mClipped;
	private final Boolean mViewed;

	/**
	 * The cursor must already sit on a row, because no move call is made here; a nonzero flag
	 * column reads as true.
	 */
	public AppRollItem(Cursor cursor) {
		mPath = cursor.getString(cursor.getColumnIndex(AppRollProvider.AppRollProviderColumns.PATH));
		mDate = new Date(cursor.getLong(cursor.getColumnIndex(AppRollProvider.AppRollProviderColumns.DATE)));
		mClipped = cursor.getInt(cursor.getColumnIndex(AppRollProvider.AppRollProviderColumns.CLIPPED)) != 0;

		mViewed = cursor.getInt(cursor.getColumnIndex(AppRollProvider.AppRollProviderColumns.VIEWED)) != 0;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public Boolean getClipped() {
		return mClipped;
	}
	
	public Boolean getViewed() {
		return mViewed;
	}
}
