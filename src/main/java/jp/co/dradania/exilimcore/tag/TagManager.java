/*
 * Keeps one process-wide helper that reads and writes tag rows through the content resolver, using
 * the provider's table URI. create must run before getInstance; the first create builds the
 * instance and, if the table is empty, seeds three single tags and one group entry listing them.
 * The add, update and delete methods turn their arguments into ContentValues or an "_id=?" filter
 * and return what the resolver reports.
 */
package jp.co.dradania.exilimcore.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

import jp.co.dradania.exilimcore.tag.TagItemProvider.TagItemColumns;

public class TagManager {

	// ============================================================================
	// Fields
	// ============================================================================
	private static final String TAG = TagManager.class.getSimpleName();

	/**
	 * Captured once when the class loads, from the authority the provider had recorded by then.
	 */
	private static final Uri CONTENT_URI = TagItemProvider.getContentURI();

	private final Context mContext;

	private final int mMaxCount;

	private static TagManager sInstance = null;

	// ============================================================================
	// Creational Methods
	// ============================================================================

	public static void create(Context context, int maxCount) {
		// Later calls are ignored, even with a different context or maxCount.
		if (sInstance == null) {
			sInstance = new TagManager(context, maxCount);
		}

	}

	public static TagManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("No TagManager yet constructed");
		}

		return sInstance;
	}

	// ============================================================================
	// Constructors
	// ============================================================================

	private TagManager(Context context, int count) {
		mContext = context;
		mMaxCount = count;
		// Seeding happens only on an empty table, so deleted defaults return only after every row
		// is gone.
		if(getCount()==0){
			add("#CASIO");
			add("#TR");
			add("#Slefie");
			add("CASIO TR Connect", "#CASIO #TR #Slefie");
		}
	}

	// ============================================================================
	// Methods
	// ============================================================================

	public void add(String text) {
		// Plain tags get no title and isGroup 0; the two-argument form below marks titled entries
		// as groups.
		add(null, text, false);

	}

	public void add(String title, String text) {
		add(title, text, true);

	}

	public void add(String title, String text, Boolean isGroup) {
		Log.d(TAG, "add(" + title + ", " + text + ", " + isGroup + ")");

		ContentValues values = new ContentValues();
		// Milliseconds since the epoch, stored in the INTEGER date column.
		values.put(TagItemColumns.DATE, new Date().getTime());
		// A null isGroup throws NullPointerException when unboxed here.
		values.put(TagItemColumns.IS_GROUP, isGroup ? 1 : 0);

		if (title != null) {
			values.put(TagItemColumns.TITLE, title);
		}

		if (text != null) {
			values.put(TagItemColumns.TEXT, text);
		}

		Uri result = mContext.getContentResolver().insert(CONTENT_URI, values);
		Log.v(TAG, "inserted " + result);
	}

	public int update(int rowId, String newText) {
		return update(rowId, null, newText);
	}

	public int update(int rowId, String newTitle, String newText) {
		Log.d(TAG, "update(" + rowId + ", " + newTitle + ", " + newText + ")");

		ContentValues values = new ContentValues();
		// A null argument leaves its column unchanged; with both null the values are empty, which
		// SQLiteDatabase.update rejects.
		if (newTitle != null) {
			values.put(TagItemColumns.TITLE, newTitle);
		}

		if (newText != null) {
			values.put(TagItemColumns.TEXT, newText);
		}

		// With the table URI the provider uses this bound filter as is, so the count is 1 or 0.
		String where = TagItemColumns._ID + "=?";
		String[] whereArgs = new String[] {String.valueOf(rowId)};
		int count = mContext.getContentResolver().update(CONTENT_URI, values, where, whereArgs);

		return count;
	}

	public int delete(int id) {
		Log.d(TAG, "delete(" + id + ")");

		String where = TagItemColumns._ID + "=?";
		String[] whereArgs = new String[] {String.valueOf(id)};
		int count = mContext.getContentResolver().delete(CONTENT_URI, where, whereArgs);

		return count;
	}

	private int getCount() {
		String[] columns =new String[] {"count(" + TagItemColumns._ID + ")"};

		Cursor c = mContext.getContentResolver().query(CONTENT_URI, columns, null, null, null);
		// count(_id) returns one row, so moveToFirst normally succeeds; 0 is only the fallback.
		int count = c.moveToFirst()?c.getInt(0):0;
		Log.d("Cursor Log", DatabaseUtils.dumpCursorToString(c));
		c.close();
		return count;
	}

}
