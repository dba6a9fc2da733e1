/*
 * Serves a single SQLite table of app-roll rows through a ContentProvider. attachInfo stores the
 * manifest authority in static state, derives an app id from it and registers the collection and
 * single-item URI patterns. query, getType, insert and delete match against those patterns. Each
 * write notifies observers of its URI, so cursors tied to it in query can refresh. The nested
 * helper creates the table in its own database file.
 */
package jp.co.dradania.exilimcore.camera.approll;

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
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.FileNotFoundException;

public class AppRollProvider extends ContentProvider {
	/**
	 * The authority is expected to contain this suffix. The part before it becomes the app id used
	 * in the MIME types: "com.example.provider.approllprovider" gives "com.example".
	 */
	private static final String AUTHORITY_SUFFIX = ".provider.approllprovider";
	/**
	 * This is static so getContentURI works without a provider instance. It stays null until
	 * attachInfo runs.
	 */
	private static String sAuthorityInManifest;

	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;
	private String mAppId;

	public static Uri getContentURI() {
		return Uri.parse("content://"+ sAuthorityInManifest + "/" + AppRollProviderColumns.URI_PATH);
	}
	private String getContentType() {
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAppId + ".app.approll";
	}
	private String getContentItemType() {
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAppId + ".app.approll";
	}

	public static class AppRollProviderColumns implements BaseColumns {
		private static final String URI_PATH = "approll";

		public static final String PATH = "ImagePath";
		public static final String _DATA = "_data";
		public static final String THUMBNAIL = "Thumbnail";
		public static final String HAS_THUMBNAIL = "HasThumbnail";
		public static final String ORIENTATION = "orientation";
		public static final String DATE = "date";
		public static final String CLIPPED = "Clipped";
		public static final String VIEWED = "Viewed";

		private AppRollProviderColumns() {}
	}

	/**
	 * These are the match codes for the whole table and for one row addressed by a numeric id
	 * segment.
	 */
	private static final int APP_ROLL_ITEMS = 1;
	private static final int APP_ROLL_ITEM_ID = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		sAuthorityInManifest = info.authority;

		int chopIndex = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
		// Patterns are registered only when the suffix is found. Otherwise no URI matches, and
		// query, getType, insert and delete throw IllegalArgumentException for every call.
		if (chopIndex != -1) {
			mAppId = sAuthorityInManifest.substring(0, chopIndex);

			sUriMatcher.addURI(sAuthorityInManifest, AppRollProviderColumns.URI_PATH, APP_ROLL_ITEMS);
			sUriMatcher.addURI(sAuthorityInManifest, AppRollProviderColumns.URI_PATH + "/#", APP_ROLL_ITEM_ID);
		}
	}


	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// The writable database is opened eagerly, which creates the table on first run. The
		// method returns false if no database was obtained.
		mDb = mDBHelper.getWritableDatabase();

		return ((mDb == null) ? false : true);
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String orderBy;

		switch (sUriMatcher.match(uri)) {
		case APP_ROLL_ITEMS:
			qb.setTables(DBHelper.TABLE_NAME);
			break;
		case APP_ROLL_ITEM_ID:
			selection = AppRollProviderColumns._ID + " = " + ContentUris.parseId(uri);
			qb.setTables(DBHelper.TABLE_NAME);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		orderBy = sortOrder;
		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
		// Ties the cursor to the requested URI, so the notifyChange calls in the write methods
		// refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case APP_ROLL_ITEMS:
			return getContentType();

		case APP_ROLL_ITEM_ID:
			return getContentItemType();

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the collection URI accepts inserts; an item URI is rejected.
		if (sUriMatcher.match(uri) != APP_ROLL_ITEMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Uri insertUri = getContentURI();

		// SQLite returns -1 when an insert fails, so any non-positive id becomes an exception
		// rather than a null URI.
		long rowId = mDBHelper.getWritableDatabase().insert(DBHelper.TABLE_NAME, null, initialValues);

		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(insertUri, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);

			return noteUri;
		}

		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		int count;
		switch (sUriMatcher.match(uri)) {
		case APP_ROLL_ITEM_ID:
			// An item URI limits the delete to the id in the URI, along with any caller selection.
			selection = DatabaseUtils.concatenateWhere(AppRollProviderColumns._ID + " = " + ContentUris.parseId(uri), selection);
			// fall through
		case APP_ROLL_ITEMS:
			// A null selection on the collection URI deletes every row, which deleteAll in the
			// manager uses.
			count = db.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Any URI updates the table through the selection; an item URI also limits it to that id.
		if (sUriMatcher.match(uri) == APP_ROLL_ITEM_ID) {
			selection = DatabaseUtils.concatenateWhere(AppRollProviderColumns._ID + " = " + ContentUris.parseId(uri), selection);
		}
		// Observers are notified with the URI as given, whether or not any row changed.
		int count = mDBHelper.getWritableDatabase().update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// openFileHelper looks up the _data column of the row the URI selects, which add fills
		// with the preview path, and opens that file in the given mode.
		return openFileHelper(uri, mode);
	}

	private static class DBHelper extends SQLiteOpenHelper {
		private static final String TABLE_NAME = AppRollProviderColumns.URI_PATH;
		/**
		 * _DATA is UNIQUE, so two rows cannot share a preview path, though SQLite allows several
		 * null values. Defaults of 0 make the flags false and the orientation 0 when add leaves
		 * them out.
		 */
		private static final String STRING_CREATE = "" +
		"CREATE TABLE " + TABLE_NAME + " (" +
		AppRollProviderColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		AppRollProviderColumns.PATH + " TEXT, " +
		AppRollProviderColumns._DATA + " TEXT UNIQUE, " +
		AppRollProviderColumns.THUMBNAIL + " BLOB, " +
		AppRollProviderColumns.HAS_THUMBNAIL + " INTEGER DEFAULT 0, " +
		AppRollProviderColumns.ORIENTATION + " INTEGER DEFAULT 0, " +
		AppRollProviderColumns.DATE + " INTEGER DEFAULT 0, " +
		AppRollProviderColumns.CLIPPED + " INTEGER DEFAULT 0, " +
		AppRollProviderColumns.VIEWED + " INTEGER DEFAULT 0" +
		")";
		private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		private static final String DB_NAME = TABLE_NAME + ".db";
		private static final int DB_VERSION = 1;

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it, which discards every stored
			// row.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}


	}
}
