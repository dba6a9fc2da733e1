/*
 * Exposes one SQLite table of tag rows through the ContentProvider interface, addressed either as
 * the whole table or as one row by numeric id. attachInfo reads the authority from the manifest,
 * derives the application id from it and registers both URI shapes in a shared static matcher.
 * query, getType, insert and delete dispatch on that matcher. DBHelper owns the database file and
 * schema, and each write notifies the content resolver so cursors returned by query, which watch
 * their URI and its descendants, can refresh.
 */
package jp.co.dradania.exilimcore.tag;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p>tagItem table provider</p>
 */
public class TagItemProvider extends ContentProvider {
	// ========================================================================
	// Constants
	// ========================================================================
	/**
	 * Table columns
	 */
	public static class TagItemColumns implements BaseColumns {
		/**
		 * Table name
		 */
		public static final String PATH = DBHelper.TABLE_NAME;
		/**
		 * Date
		 */
		public static final String DATE = "date";
		/**
		 * Group flag
		 */
		public static final String IS_GROUP = "isGroup";
		public static final String TITLE = "title";
		public static final String TEXT = "text";

		private TagItemColumns() {
		}
	}

	/**
	 * Authority suffix; the part before it is the application id
	 */
	private static final String AUTHORITY_SUFFIX = ".provider.tagItemprovider";

	/**
	 * Codes returned by sUriMatcher: TAG_ITEMS for ".../tagItem", TAG_ITEM_ID for
	 * ".../tagItem/<number>"; any other URI yields UriMatcher.NO_MATCH.
	 */
	private static final int TAG_ITEMS = 1;
	private static final int TAG_ITEM_ID = 2;
	// ========================================================================
	// Fields
	// ========================================================================
	private static String sAuthorityInManifest;

	/**
	 * Static, and empty until attachInfo registers the patterns, so every match returns NO_MATCH
	 * before then.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private DBHelper mDBHelper;

	private SQLiteDatabase mDb;

	private String mAppId;

	// ========================================================================
	// Getters
	// ========================================================================

	public static Uri getContentURI() {
		return Uri.parse("content://" + sAuthorityInManifest + "/" + TagItemColumns.PATH);
	}

	private String getContentType() {
		// For that authority this returns "vnd.android.cursor.dir/a.b.app.tagItem"; the item type
		// below differs only in its "vnd.android.cursor.item" prefix.
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAppId + ".app.tagItem";
	}

	private String getContentItemType() {
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAppId + ".app.tagItem";
	}

	// ========================================================================
	// Methods for/from SuperClass/Interfaces
	// ========================================================================

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// The base call also runs onCreate, so the database is opened before the authority is read
		// below.
		super.attachInfo(context, info);

		sAuthorityInManifest = info.authority;
		// Example: "a.b.provider.tagItemprovider" gives len 3 and mAppId "a.b". If the suffix is
		// absent nothing is registered, mAppId stays null, and query, getType, insert and delete
		// reject every URI.
		int len = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
		if (len != -1) {
			mAppId = sAuthorityInManifest.substring(0, len);
			sUriMatcher.addURI(sAuthorityInManifest, TagItemColumns.PATH, TAG_ITEMS);
			// "#" matches only a numeric segment, so ".../tagItem/abc" gets NO_MATCH.
			sUriMatcher.addURI(sAuthorityInManifest, TagItemColumns.PATH + "/#", TAG_ITEM_ID);
		}
	}

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening the writable database here makes DBHelper create the table on first run.
		mDb = mDBHelper.getWritableDatabase();

		return mDb != null;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case TAG_ITEMS:
            case TAG_ITEM_ID: {
                qb.setTables(TagItemColumns.PATH);
                if (sUriMatcher.match(uri) == TAG_ITEM_ID) {
                    // The query builder ANDs this id clause with the caller's selection, so a
                    // selection can only narrow the single row.
                    qb.appendWhere(TagItemColumns._ID + "=" + ContentUris.parseId(uri));
                }
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);

		// Registers the cursor on this URI and its descendants, so the notifyChange calls in
		// insert, delete and update reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case TAG_ITEMS: {
				return getContentType();
			}

			case TAG_ITEM_ID: {
				return getContentItemType();
			}

			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the table URI accepts inserts, since the id comes from AUTOINCREMENT; an item URI
		// is rejected.
		if (sUriMatcher.match(uri) != TAG_ITEMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Uri tableUri = getContentURI();

		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		long rowId = db.insert(DBHelper.TABLE_NAME, null, initialValues);

		// SQLiteDatabase.insert returns -1 on failure; a success gives, say, ".../tagItem/7",
		// which is both announced and returned.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(tableUri, rowId);

			getContext().getContentResolver().notifyChange(rowUri, null);

			return rowUri;
		}

		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		int count;
		switch (sUriMatcher.match(uri)) {
			case TAG_ITEMS:
			case TAG_ITEM_ID: {
				// For ".../tagItem/5" with where "title=?" the clause becomes "(_id=5) AND
				// (title=?)"; an empty where leaves "_id=5". On the table URI a null where deletes
				// every row.
				count = db.delete(DBHelper.TABLE_NAME, sUriMatcher.match(uri) == TAG_ITEM_ID ? DatabaseUtils.concatenateWhere(TagItemColumns._ID + "=" + ContentUris.parseId(uri), where) : where, whereArgs);
				break;
			}

			default: {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		// Notifies the requested URI even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		// Only the item-id form adds the id clause; any other URI, matched or not, updates the
		// table with the caller's where unchanged.
		int count = db.update(DBHelper.TABLE_NAME, values, sUriMatcher.match(uri) == TAG_ITEM_ID ? DatabaseUtils.concatenateWhere(TagItemColumns._ID + "=" + ContentUris.parseId(uri), where) : where, whereArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return count;

	}

	// ========================================================================
	// Inner and Anonymous Classes
	// ========================================================================

	/**
	 * Class that manages the creation and version up of the database
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		public static final String TABLE_NAME = "tagItem";
		/**
		 * SQL: Create
		 */
		private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + TagItemColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + TagItemColumns.DATE + " INTEGER DEFAULT 0" + ", " + TagItemColumns.IS_GROUP + " INTEGER DEFAULT 0" + ", " + TagItemColumns.TITLE + " TEXT" + ", " + TagItemColumns.TEXT + " TEXT" + ")";
		/**
		 * SQL: Delete
		 */
		private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		/**
		 * Database version.
		 */
		private static final int DB_VERSION = 1;
		/**
		 * Database file name.
		 */
		private static final String DB_NAME = TABLE_NAME + ".db";

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising DB_VERSION drops the table and recreates it empty, so every stored tag is
			// lost.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}
}
