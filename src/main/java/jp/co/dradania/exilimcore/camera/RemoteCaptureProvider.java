/*
 * Serves one "remote_capture" table of UI control states, where each row carries a type number,
 * flags and a value, from a database opened without a file name. attachInfo keeps the manifest
 * authority and registers the table and single-row patterns; query, insert, update and delete
 * accept only those matches and throw IllegalArgumentException on anything else. Insert notifies
 * the new row's URI, while update and delete notify the URI they were called with.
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
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class RemoteCaptureProvider extends ContentProvider {

	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;
	/**
	 * -1 is returned for unmatched URIs, sending them to the throwing default branches.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(-1);
	private static final int REMOTE_CAPTURE_ITEMS = 1;
	private static final int REMOTE_CAPTURE_ITEM_ID = 2;

	private static final String AUTHORITY_SUFFIX = ".provider.remotecaptureprovider";
	/**
	 * getContentURI reads this static field, so URIs built before attachInfo contain "null" as the
	 * authority.
	 */
	private static String sAuthorityInManifest;
	private String mAppId;

	public static Uri getContentURI() {
		return Uri.parse("content://" + sAuthorityInManifest + "/" + RemoteCaptureProviderColumns.PATH);
	}

	private String getContentType() {
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAppId + ".app.remote_capture";
	}

	private String getContentItemType() {
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAppId + ".app.remote_capture";
	}
	
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		
		// Sets the authority from the manifest
		sAuthorityInManifest = info.authority;
		// Without the suffix, mAppId stays null and no pattern is added, so every operation
		// throws.
		int suffixExpected = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
		if (suffixExpected != -1) {
			mAppId = sAuthorityInManifest.substring(0, suffixExpected);

			sUriMatcher.addURI(sAuthorityInManifest, RemoteCaptureProviderColumns.PATH,	REMOTE_CAPTURE_ITEMS);
			sUriMatcher.addURI(sAuthorityInManifest, RemoteCaptureProviderColumns.PATH + "/#", REMOTE_CAPTURE_ITEM_ID);
	
		}
	}
	
	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening the database here runs DBHelper.onCreate, which builds the table.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			qb.setTables(RemoteCaptureProviderColumns.PATH); 
			break;
		case REMOTE_CAPTURE_ITEM_ID:
			qb.setTables(RemoteCaptureProviderColumns.PATH);
			long recordID = ContentUris.parseId(uri);
			// The id condition replaces any caller selection rather than being combined with it.
			selection = RemoteCaptureProviderColumns._ID + " = " + recordID;
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		Cursor c = qb.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
			return getContentType();		 
		case REMOTE_CAPTURE_ITEM_ID:
			return getContentItemType();
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != REMOTE_CAPTURE_ITEMS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		Uri providerUri = getContentURI();
		long rowID = mDBHelper.getWritableDatabase().insert(RemoteCaptureProviderColumns.PATH, null, values);
		if (rowID > 0) {
			Uri recordUri = ContentUris.withAppendedId(providerUri, rowID);
			getContext().getContentResolver().notifyChange(recordUri, null);
			return recordUri;
		}
		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count;
		
		switch (sUriMatcher.match(uri)) {
		case REMOTE_CAPTURE_ITEMS:
		case REMOTE_CAPTURE_ITEM_ID:
			// An id URI ANDs "_id=N" with the caller's selection through concatenateWhere; the
			// table URI uses the selection as given.
			count = db.delete(RemoteCaptureProviderColumns.PATH, sUriMatcher.match(uri) == REMOTE_CAPTURE_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The notification goes out even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (sUriMatcher.match(uri) != REMOTE_CAPTURE_ITEMS && sUriMatcher.match(uri) != REMOTE_CAPTURE_ITEM_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		int count = mDBHelper.getWritableDatabase().update(RemoteCaptureProviderColumns.PATH, values, sUriMatcher.match(uri) == REMOTE_CAPTURE_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	private static class DBHelper extends SQLiteOpenHelper {
		
		private static final String DB_NAME = "remote_capture.db"; 
		private static final String TABLE_NAME = "remote_capture";
		private static final int DB_VERSION = 1;

		/**
		 * The type column holds UIType numbers written by RemoteCaptureUIController and is not
		 * unique, so uniqueness comes from the controller's prepareRecords clearing the table
		 * first.
		 */
		private static final String STRING_CREATE = 
			"CREATE TABLE " + TABLE_NAME + " (" + 
			RemoteCaptureProviderColumns._ID   	+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			RemoteCaptureProviderColumns.TYPE  	+ " INTEGER DEFAULT 0, " + 
			RemoteCaptureProviderColumns.VISIBILITY + " INTEGER DEFAULT 0, " + 
			RemoteCaptureProviderColumns.ENABLED + " INTEGER DEFAULT 0, " + 
			RemoteCaptureProviderColumns.VALUE  + " TEXT, " +
			RemoteCaptureProviderColumns.INT_VALUE + " INTEGER DEFAULT 0" +
			")"; 
		private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		// No database name: the database is kept in memory only
		public DBHelper(Context context) {
			super(context, null, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and recreates the table, discarding every row.
			db.execSQL(STRING_DROP);
			onCreate(db);
		}
	}
	
	/**
	 * PATH is both the URI path segment and the table name.
	 */
	public static class RemoteCaptureProviderColumns implements BaseColumns {
		private static final String PATH = "remote_capture";
		
		public static final String TYPE      = "type"; 
		public static final String VISIBILITY    = "visibility";
		public static final String ENABLED = "enabled";
		public static final String VALUE = "value";
		public static final String INT_VALUE = "int_value";

		private RemoteCaptureProviderColumns() {}
	}
}
