/*
 * Stores a list of camera file records in the SQLite database "lookin.db" and serves it through
 * three URIs: the whole table, one row by id, and a joined "with dummy" view that adds leading
 * placeholder rows. attachInfo must run first: it keeps the manifest authority in a static field,
 * takes the app id from the text before the suffix, and registers the URI patterns that the static
 * URI getters and every operation depend on. query, insert, update and delete resolve the URI
 * through the shared matcher and act on the "lookin" table. Each successful change notifies both
 * the plain and dummy URIs, because the dummy view reads the same table. The static helpers open
 * their own DBHelper to count rows or bulk-insert outside a provider instance.
 */
package jp.co.dradania.exilimcore.camera;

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
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.FileNotFoundException;

public class LookInProvider extends ContentProvider {

	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;
	/**
	 * Passing -1 makes unmatched URIs return -1, which falls into the default branches and throws
	 * IllegalArgumentException; patterns are added only in attachInfo.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(-1);
	private static final int LOOK_IN_ITEMS = 1;
	private static final int LOOK_IN_ITEM_ID = 2;
	private static final int LOOK_IN_ITEMS_WITH_DUMMY = 3;

	private static final String AUTHORITY_SUFFIX = ".provider.lookinprovider";
	private static String sAuthorityInManifest;
	private String mAppId;

	public static Uri getContentURI() {
		return Uri.parse("content://" + sAuthorityInManifest + "/" + LookInProviderColumns.PATH);
	}

	public static Uri getContentUriForTableWithDummy() {
		return Uri.parse("content://" + sAuthorityInManifest + "/" + LookInProviderColumnsWithDummy.PATH_WITH_DUMMY);
	}

	/**
	 * Both URIs are notified because the dummy view joins on the lookin table, so any change to it
	 * alters both result sets.
	 */
	private static Uri[] getContentUrisToNotify() {
		return new Uri[] {getContentURI(), getContentUriForTableWithDummy()};
	}

	private String getContentType() {
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAppId + ".app.lookin";
	}

	private String getContentItemType() {
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAppId + ".app.lookin";
	}
	
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		
		// Sets the authority from the manifest
		sAuthorityInManifest = info.authority;
		// If the authority lacks the suffix, mAppId stays null and no pattern is registered, so
		// every operation throws; e.g. "com.example.provider.lookinprovider" gives mAppId
		// "com.example".
		int suffixExpected = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
		if (suffixExpected != -1) {
			mAppId = sAuthorityInManifest.substring(0, suffixExpected);

			sUriMatcher.addURI(sAuthorityInManifest, LookInProviderColumns.PATH,	LOOK_IN_ITEMS);
			// "#" matches a numeric segment, e.g. lookin/42, from which the id is later parsed.
			sUriMatcher.addURI(sAuthorityInManifest, LookInProviderColumns.PATH + "/#", LOOK_IN_ITEM_ID);
	
			sUriMatcher.addURI(sAuthorityInManifest, LookInProviderColumnsWithDummy.PATH_WITH_DUMMY, LOOK_IN_ITEMS_WITH_DUMMY);
		}
	}
	
	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening here creates or upgrades the database up front; the provider reports failure
		// only if the helper returns null.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		boolean withDummy = false;
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
			qb.setTables(LookInProviderColumns.PATH); 
			break;
		case LOOK_IN_ITEM_ID:
			qb.setTables(LookInProviderColumns.PATH);
			long recordID = ContentUris.parseId(uri);
			// The caller's selection is replaced by the id condition, while selectionArgs are
			// still passed through.
			selection = LookInProviderColumns._ID + " = " + recordID;
			break;
		case LOOK_IN_ITEMS_WITH_DUMMY:
			withDummy = true;
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		Cursor c;
		if (withDummy) {
			// The caller's projection is not used here; extended_ui_index takes ui_index on rows
			// joined with dummy value 0, and the dummy value otherwise.
			String[] compositColum = {
					"CASE WHEN " + LookInProviderColumnsWithDummy.DUMMY_UI_INDEX +" = 0 THEN " + LookInProviderColumnsWithDummy.UI_INDEX + " ELSE "
							+ LookInProviderColumnsWithDummy.DUMMY_UI_INDEX +" END AS " + LookInProviderColumnsWithDummy.EXTENDED_UI_INDEX,
							LookInProviderColumns.PATH + ".*",
			};
			// The dummy table holds -2, -1 and 0, so the row with ui_index 0 joins all three while
			// other rows join only dummy 0; e.g. ui_index 0, 1, 2 give extended indexes -2, -1, 0,
			// 1, 2.
			qb.setTables("lookin_dummy, lookin ON (" + LookInProviderColumnsWithDummy.DUMMY_UI_INDEX + " = 0 OR " + LookInProviderColumnsWithDummy.UI_INDEX + " = 0)");
			c = qb.query(mDBHelper.getReadableDatabase(), compositColum, selection, selectionArgs, null, null, sortOrder);
		} else {
			c = qb.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		}
		// Observers are registered on the URI that was queried, and the notifyChange helpers
		// target the plain and dummy base URIs.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Only the plain and id patterns have a MIME type; the dummy URI throws here.
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
			return getContentType();		 
		case LOOK_IN_ITEM_ID:
			return getContentItemType();
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i("LookInProvider", "insert(" + uri + ", " + values + ")");
		
		if (sUriMatcher.match(uri) != LOOK_IN_ITEMS)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// SQLiteDatabase.insert returns -1 on failure, including a duplicate _data value under the
		// UNIQUE constraint; that case reaches the throw below.
		long rowID = mDBHelper.getWritableDatabase().insert(LookInProviderColumns.PATH, null, values);
		if (rowID > 0)
			return notifyChange(getContext(), rowID);
		
		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count;
		
		switch (sUriMatcher.match(uri)) {
		case LOOK_IN_ITEMS:
		case LOOK_IN_ITEM_ID:
			// For an id URI the id test is ANDed with the caller's selection, e.g. lookin/7 with
			// "name=?" becomes "(_id=7) AND (name=?)".
			count = db.delete(LookInProviderColumns.PATH, sUriMatcher.match(uri) == LOOK_IN_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies even when zero rows were deleted.
		notifyChange(getContext());
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (sUriMatcher.match(uri) != LOOK_IN_ITEMS && sUriMatcher.match(uri) != LOOK_IN_ITEM_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		int count = mDBHelper.getWritableDatabase().update(LookInProviderColumns.PATH, values, sUriMatcher.match(uri) == LOOK_IN_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);
		notifyChange(getContext());
		return count;
	}

	public interface InsertHandler {
		public abstract void onInserted(int index, int total);
	}
	
	/**
	 * Version 2 schema; any upgrade drops both tables and rebuilds them, so all stored rows are
	 * lost.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		
		private static final String DB_NAME = "lookin.db"; 
		private static final String TABLE_NAME = "lookin";
		private static final String DUMMY_TABLE_NAME = "lookin_dummy";
		private static final int DB_VERSION_1 = 1;
		private static final int DB_VERSION = 2;

		private static final String STRING_CREATE = 
			"CREATE TABLE " + TABLE_NAME + " (" + 
			LookInProviderColumns._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			LookInProviderColumns.UI_INDEX     + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.NAME  + " TEXT, " + 
			LookInProviderColumns.MTIME + " TEXT, " + 
			LookInProviderColumns.CTIME + " TEXT, " + 
			LookInProviderColumns.SIZE  + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.TYPE  + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.ATTR  + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.ORIENTATION + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.RECTIME + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.FILETYPE + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.PREVIEW_SIZE + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.CAMERA + " TEXT, " +
			LookInProviderColumns.EXPOSURE + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.WB + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.ISO + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.SHUTTER_SPEED + " TEXT, " + 
			LookInProviderColumns.MOVIE_TIME + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.MOVIE_QUALITY + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns.THUMBNAIL + " BLOB, " + 
			LookInProviderColumns.HAS_THUMBNAIL + " INTEGER DEFAULT 0, " + 
			LookInProviderColumns._DATA + " TEXT UNIQUE" +
			")"; 
		private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		private static final String STRING_DROP_DUMMY = "DROP TABLE IF EXISTS " + DUMMY_TABLE_NAME;

		private static final int NUM_DUMMY_DATA = 2; 
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
			Log.d("LookInProvider", "onCreate()");
			db.execSQL("CREATE TABLE " + DUMMY_TABLE_NAME + " (" + LookInProviderColumnsWithDummy.DUMMY_UI_INDEX + " INTEGER DEFAULT 0)");
			// Inserts exactly three rows, -2, -1 and 0; the dummy join needs exactly one 0 row so
			// that each record appears once at its own index.
			for (int i = -NUM_DUMMY_DATA; i <= 0; i++) {
				db.execSQL("INSERT INTO " + DUMMY_TABLE_NAME + " (" + LookInProviderColumnsWithDummy.DUMMY_UI_INDEX + ") VALUES (" + Integer.toString(i) +")");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(STRING_DROP);
			db.execSQL(STRING_DROP_DUMMY);
			onCreate(db);
		}
	}
	
	public static class LookInProviderColumns implements BaseColumns {
		private static final String PATH = "lookin";
		
		public static final String UI_INDEX = "ui_index"; 
		public static final String NAME = "name";
		public static final String MTIME = "mtime";
		public static final String CTIME = "ctime";
		public static final String SIZE = "size";
		public static final String TYPE = "type";
		public static final String ATTR = "attr";
		public static final String ORIENTATION = "orientation";
		public static final String RECTIME = "rectime";
		public static final String FILETYPE = "filetype";
		public static final String PREVIEW_SIZE = "preview_size";
		public static final String CAMERA = "camera";
		public static final String EXPOSURE = "exposure";
		public static final String WB = "wb";
		public static final String ISO = "iso";
		public static final String SHUTTER_SPEED = "shutterspeed";
		public static final String MOVIE_TIME = "movietime";
		public static final String MOVIE_QUALITY = "moviequality";
		public static final String THUMBNAIL = "Thumbnail";
		public static final String HAS_THUMBNAIL = "HasThumbnail";
		public static final String _DATA = "_data";

		private LookInProviderColumns() {}
	}

	public static class LookInProviderColumnsWithDummy extends LookInProviderColumns {
		private static final String PATH_WITH_DUMMY = "lookin_with_dummy";
		public static final String DUMMY_UI_INDEX = "dummy_ui_index";
		public static final String EXTENDED_UI_INDEX = "extended_ui_index";
	}
	
	/**
	 * openFileHelper opens the file whose path is stored in the row's _data column.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { 
		return openFileHelper(uri, mode); 
	}
	/**
	 * Uses a separate helper and closes its database after counting rows in the lookin table.
	 */
	public static long getLookInCount(Context context) {
		DBHelper dbHelper = new DBHelper(context);		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, LookInProviderColumns.PATH);
		db.close();
		return count;
	}

	/**
	 * Inserts count rows with ui_index fromIndex to fromIndex+count-1 in one transaction, e.g.
	 * fromIndex 5 and count 3 fill rowIDs[0..2] with the rows for 5, 6 and 7. An SQLiteException
	 * skips setTransactionSuccessful, so endTransaction rolls the batch back.
	 */
	public static void insertDefaultValues(Context context, int fromIndex, int count, InsertHandler h) {
		final long rowIDs[] = new long[count];
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for(int i = fromIndex; i < (fromIndex + count); i++) {
				values.put("ui_index", i);
				long rowID = db.insert(LookInProviderColumns.PATH, null, values);
				if (rowID > 0) {
					rowIDs[i - fromIndex] = rowID;
				}
				// The same ContentValues is reused, so it is cleared before the next row.
				values.clear();
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		// Notifications run after the transaction is closed, once per slot, including slots left
		// at 0 by a failed insert.
		for (int i = 0; i < count; i++) {
			notifyChange(context, rowIDs[i]);
			if (h != null)
				h.onInserted(0, count);
		}
	}
	
	/**
	 * Notifies the row URI under both base paths and returns the first one, the plain lookin/<id>.
	 */
	private static Uri notifyChange(Context context, long rowID) {
		Uri ret = null;
		for (Uri uri : getContentUrisToNotify()) {
			Uri recordUri = ContentUris.withAppendedId(uri, rowID);
			context.getContentResolver().notifyChange(recordUri, null);
			if (ret == null) ret = recordUri;
		}
		return ret;
	}
	
	/**
	 * Notifies both base URIs, used after update or delete, where no single row id is known.
	 */
	private static void notifyChange(Context context) {
		for (Uri uri : getContentUrisToNotify()) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}
}
