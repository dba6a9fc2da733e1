/*
 * Exposes a table of per-image push records through a content provider. Each row holds one file's
 * name, progress lengths, phase, paths, MIME type and thumbnail. attachInfo takes the manifest
 * authority, keeps the text before the fixed suffix as the app id, and registers the table and
 * table/# URIs. query, getType, insert and delete dispatch on those URIs. Writes notify observers
 * of the given URI, and cursors from query are registered on that URI so they see those
 * notifications.
 */
package jp.co.dradania.exilimcore.camera.imagepush;

import android.content.ContentProvider;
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

public class ImagePushProvider extends ContentProvider {

	private static final String AUTHORITY_SUFFIX = ".provider.imagepushprovider";

	/*** Image DB Columns **/
	public static class ImagePushProviderColumns implements BaseColumns {
		/**
		 * Serves both as the table name and as the URI path segment.
		 */
		private static final String PATH = "imagepush";

		/*** UI Index */
		public static final String UI_INDEX = "ui_index";
		/*** 入出力対象ファイル NAME */
		public static final String NAME = "name";
		/*** 現在の処理量 */
		public static final String LENGTH = "length";
		/*** 全処理量 */
		public static final String TOTAL_LENGTH = "total_length";
		/*** 現在処理中ファイルフェーズ */
		public static final String PHASE = "phase";
		/*** アップロード時のファイルパス */
		public static final String FILE_PATH = "file_path";
		/*** サムネイル参照ファイルURI */
		public static final String URI = "uri";
		public static final String MIME_TYPE= "mime_type";
		/*** サムネイル用 */
		public static final String THUMBNAIL = "Thumbnail";

		private ImagePushProviderColumns() {
		}
	}

	private static final int IMAGE_PUSH_ITEMS = 1;
	private static final int IMAGE_PUSH_ITEM_ID = 2;
	private static String sAuthorityInManifest = null;
	/**
	 * Registered in attachInfo only when the authority contains the suffix. Otherwise every URI is
	 * unmatched, and query, getType, insert and delete throw.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private String mAppId;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;

	public static Uri getContentURI() {
		return Uri.parse("content://" + sAuthorityInManifest + "/"
				+ ImagePushProviderColumns.PATH);
	}

	private String getContentType() {
		return "vnd.android.cursor.dir/" + mAppId + ".app."
				+ ImagePushProviderColumns.PATH;
	}

	private String getContentItemType() {
		return "vnd.android.cursor.item/" + mAppId + ".app."
				+ ImagePushProviderColumns.PATH;
	}

	@Override
	public void attachInfo(Context inContext, ProviderInfo inInfo) {
		super.attachInfo(inContext, inInfo);
		sAuthorityInManifest = inInfo.authority;
		// For example, the authority x.y.provider.imagepushprovider gives mAppId x.y and the list
		// type vnd.android.cursor.dir/x.y.app.imagepush.
		int sp = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
		if (sp != -1) {
			mAppId = sAuthorityInManifest.substring(0, sp);
			sUriMatcher.addURI(sAuthorityInManifest,
					ImagePushProviderColumns.PATH, IMAGE_PUSH_ITEMS);
			sUriMatcher.addURI(sAuthorityInManifest,
					ImagePushProviderColumns.PATH + "/#", IMAGE_PUSH_ITEM_ID);
		}
	}

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening the database here runs DBHelper.onCreate on first use, so the table exists
		// before any query.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri inUri, String[] inProjection, String inSelection, String[] inSelectionArgs,
			String inSortOrder) {
		SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(inUri)) {
		case IMAGE_PUSH_ITEMS:
		// An item URI also limits the rows to its id.
		case IMAGE_PUSH_ITEM_ID:
			theQueryBuilder.setTables(ImagePushProviderColumns.PATH);
			// An item URI ending in imagepush/3 adds _id=3 to the WHERE clause, which the builder
			// ANDs with inSelection.
			if (sUriMatcher.match(inUri) == IMAGE_PUSH_ITEM_ID)
				theQueryBuilder.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(inUri));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}

		Cursor theCursor =
				theQueryBuilder.query(mDBHelper.getReadableDatabase(), inProjection, inSelection,
						inSelectionArgs, null, null, inSortOrder);

		// Make sure that potential listeners are getting notified
		theCursor.setNotificationUri(getContext().getContentResolver(), inUri);

		return theCursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case IMAGE_PUSH_ITEMS:
			return getContentType();
		case IMAGE_PUSH_ITEM_ID:
			return getContentItemType();
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri inUri, ContentValues inValues) {
		// Only the table URI accepts inserts; an item URI throws.
		if (sUriMatcher.match(inUri) != IMAGE_PUSH_ITEMS) {
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}
		Uri theUri = getContentURI();
		SQLiteDatabase theDB = mDBHelper.getWritableDatabase();

		long theRetVal = theDB.insert(ImagePushProviderColumns.PATH, null, inValues);

		// insert returns -1 when the row cannot be written, and ids from the autoincrement key
		// start at 1. Any positive value is therefore a real row, returned as imagepush/ followed
		// by the id.
		if (theRetVal > 0) {
			Uri theRecordUri = ContentUris.withAppendedId(theUri, theRetVal);
			getContext().getContentResolver().notifyChange(theRecordUri, null);
			return theRecordUri;
		}

		throw new IllegalArgumentException("Failed to insert row into " + inUri);
	}

	@Override
	public int delete(Uri inUri, String inSelection, String[] inSelectionArgs) {
		SQLiteDatabase theDB = mDBHelper.getWritableDatabase();
		int theRetVal = 0;
		// Both patterns delete from the same table. On the table URI with a null inSelection,
		// every row is removed.
		switch (sUriMatcher.match(inUri)) {
		case IMAGE_PUSH_ITEMS:
		case IMAGE_PUSH_ITEM_ID:
			// An item URI also limits the delete to its id.
			theRetVal = theDB.delete(ImagePushProviderColumns.PATH, sUriMatcher.match(inUri) == IMAGE_PUSH_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(inUri), inSelection) : inSelection, inSelectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}

		// Make sure that potential listeners are getting notified
		getContext().getContentResolver().notifyChange(inUri, null);

		return theRetVal;
	}

	@Override
	public int update(Uri inUri, ContentValues inValues, String inSelection,
			String[] inSelectionArgs) {
		// Any URI reaches the table. Rows are picked by inSelection; an item URI also by its id.
		SQLiteDatabase theDB = mDBHelper.getWritableDatabase();
		int theRetVal = theDB.update(ImagePushProviderColumns.PATH, inValues,
				sUriMatcher.match(inUri) == IMAGE_PUSH_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(inUri), inSelection) : inSelection, inSelectionArgs);
		// Observers of inUri are notified even if no row changed.
		getContext().getContentResolver().notifyChange(inUri, null);
		return theRetVal;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "imagepush.db";
		private static final int DB_VERSION = 1;
		private static final String TABLE_NAME = ImagePushProviderColumns.PATH;
		/**
		 * The numeric columns default to 0, so a new row's progress starts at 0 of 0 until lengths
		 * are written. THUMBNAIL holds raw bytes in a BLOB.
		 */
		private static final String STRING_CREATE =
				"CREATE TABLE " + TABLE_NAME + " ("
						+ ImagePushProviderColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ ImagePushProviderColumns.UI_INDEX + " INTEGER DEFAULT 0, "
						+ ImagePushProviderColumns.PHASE + " INTEGER DEFAULT 0, "
						+ ImagePushProviderColumns.NAME + " TEXT, "
						+ ImagePushProviderColumns.LENGTH + " INTEGER DEFAULT 0, "
						+ ImagePushProviderColumns.TOTAL_LENGTH + " INTEGER DEFAULT 0, "
						+ ImagePushProviderColumns.FILE_PATH + " TEXT, "
						+ ImagePushProviderColumns.URI + " TEXT, "
						+ ImagePushProviderColumns.MIME_TYPE + " TEXT, "
						+ ImagePushProviderColumns.THUMBNAIL + " BLOB)";
		private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		public DBHelper(Context inContext) {
			super(inContext, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase inDb) {
			inDb.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase inDb, int inOldVersion, int inNewVersion) {
			// A version change drops the table, discarding every stored push row, before
			// recreating it.
			inDb.execSQL(STRING_DROP);
			onCreate(inDb);
		}

	}

}
