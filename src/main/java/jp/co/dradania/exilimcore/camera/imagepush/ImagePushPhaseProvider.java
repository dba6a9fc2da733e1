/*
 * Exposes a single SQLite table of image push phase records through a content provider. attachInfo
 * reads the authority from the manifest, keeps the text before the fixed suffix as the app id, and
 * registers two URI patterns: the table and table/#. query, getType, insert and delete dispatch on
 * those patterns, and each write notifies observers of the URI it was given. The authority and
 * matcher are static, so getContentURI gives a usable URI only after attachInfo has run. DBHelper
 * creates the table and, on a version change, drops and recreates it.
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

public class ImagePushPhaseProvider extends ContentProvider {

	private static final String AUTHORITY_SUFFIX = ".provider.imagepushphaseprovider";

	/*** Phase DB Columns **/
	public static class ImagePushPhaseProviderColumns implements BaseColumns {
		/**
		 * Used both as the URI path segment and as the table name.
		 */
		private static final String PATH = "imagepushphase";

		/***
		 * Phase Number
		 */
		public static final String PHASE                  = "phase";
		/***
		 * Transfer Type
		 */
		public static final String TRANSFER_TYPE          = "transfer_type";
		/***
		 * Cansel Setting
		 */
		public static final String CANCELLED              = "cancelled";
		/***
		 * Error Code
		 */
		public static final String ERROR_CODE             = "error_code";
		/***
		 * Number Of Images In Coping.
		 */
		public static final String NUM_OF_IMAGES_IN_COPYING = "num_in_copying";
		/***
		 * Number of Images To Receive.
		 */
		public static final String NUM_OF_IMAGES_TO_RECEIVE = "num_to_receive";
		/***
		 * Is Exists Geo Tag Saved
		 */
		public static final String IS_EXISTS_FILES_GEO_TAG_SAVED = "is_exists_files_geo_tag_saved";

		private ImagePushPhaseProviderColumns() {
		}
	}

	private static final int IMAGE_PUSH_PHASE_ITEMS = 1;
	private static final int IMAGE_PUSH_PHASE_ITEM_ID = 2;
	private static String sAuthorityInManifest = null;
	private static final String TAG = ImagePushPhaseProvider.class.getSimpleName();
	/**
	 * Filled only in attachInfo. If the authority lacks the suffix, nothing is registered, every
	 * match gives NO_MATCH, and query, getType, insert and delete throw IllegalArgumentException.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private String mAppId;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;

	public static Uri getContentURI() {
		return Uri.parse("content://" + sAuthorityInManifest + "/"
				+ ImagePushPhaseProviderColumns.PATH);
	}

	private String getContentType() {
		// mAppId stays null until attachInfo finds the suffix in the authority.
		return "vnd.android.cursor.dir/" + mAppId + ".app."
				+ ImagePushPhaseProviderColumns.PATH;
	}

	private String getContentItemType() {
		return "vnd.android.cursor.item/" + mAppId + ".app."
				+ ImagePushPhaseProviderColumns.PATH;
	}

	@Override
	public void attachInfo(Context inContext, ProviderInfo inInfo) {
		super.attachInfo(inContext, inInfo);
		sAuthorityInManifest = inInfo.authority;
		// The text before the suffix becomes mAppId. For example,
		// a.b.provider.imagepushphaseprovider gives a.b, and the list type becomes
		// vnd.android.cursor.dir/a.b.app.imagepushphase.
		int sp = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
		if (sp != -1) {
			mAppId = sAuthorityInManifest.substring(0, sp);
			sUriMatcher.addURI(sAuthorityInManifest,
					ImagePushPhaseProviderColumns.PATH, IMAGE_PUSH_PHASE_ITEMS);
			sUriMatcher.addURI(sAuthorityInManifest,
					ImagePushPhaseProviderColumns.PATH + "/#",
					IMAGE_PUSH_PHASE_ITEM_ID);

		}
	}

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// The writable database is opened when the provider starts, which runs DBHelper.onCreate
		// on first use, so the table exists before the first query.
		mDb = mDBHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public Cursor query(Uri inUri, String[] inProjection, String inSelection,
			String[] inSelectionArgs, String inSortOrder) {
		SQLiteQueryBuilder theQueryBuilder = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(inUri)) {
		case IMAGE_PUSH_PHASE_ITEMS:
		// An item URI also limits the rows to its id.
		case IMAGE_PUSH_PHASE_ITEM_ID:
			theQueryBuilder.setTables(ImagePushPhaseProviderColumns.PATH);
			// For a URI ending in imagepushphase/5, the builder adds _id=5, which
			// SQLiteQueryBuilder combines with inSelection.
			if (sUriMatcher.match(inUri) == IMAGE_PUSH_PHASE_ITEM_ID)
				theQueryBuilder.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(inUri));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}

		Cursor theCursor = theQueryBuilder.query(
				mDBHelper.getReadableDatabase(), inProjection, inSelection,
				inSelectionArgs, null, null, inSortOrder);

		// Make sure that potential listeners are getting notified
		theCursor.setNotificationUri(getContext().getContentResolver(), inUri);

		return theCursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case IMAGE_PUSH_PHASE_ITEMS:
			return getContentType();
		case IMAGE_PUSH_PHASE_ITEM_ID:
			return getContentItemType();
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri inUri, ContentValues inValues) {
		// Inserts are accepted only on the table URI, not on an item URI.
		if (sUriMatcher.match(inUri) != IMAGE_PUSH_PHASE_ITEMS) {
			throw new IllegalArgumentException("Unknown URI " + inUri);
		}
		Uri theUri = getContentURI();
		SQLiteDatabase theDB = mDBHelper.getWritableDatabase();

		long theRetVal = theDB.insert(ImagePushPhaseProviderColumns.PATH, null,
				inValues);

		// SQLiteDatabase.insert returns -1 on failure. A positive row id becomes the returned item
		// URI, so row 7 gives imagepushphase/7, and observers of that URI are notified.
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
		switch (sUriMatcher.match(inUri)) {
		case IMAGE_PUSH_PHASE_ITEMS:
		// An item URI also limits the delete to its id.
		case IMAGE_PUSH_PHASE_ITEM_ID:
			// concatenateWhere joins the id clause and inSelection with AND, and uses the id
			// clause alone when inSelection is empty.
			theRetVal = theDB.delete(ImagePushPhaseProviderColumns.PATH,
					sUriMatcher.match(inUri) == IMAGE_PUSH_PHASE_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(inUri), inSelection) : inSelection, inSelectionArgs);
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
		// Any URI updates this table, filtered by inSelection; an item URI also by its id.
		SQLiteDatabase theDB = mDBHelper.getWritableDatabase();
		int theRetVal = theDB.update(ImagePushPhaseProviderColumns.PATH,
				inValues, sUriMatcher.match(inUri) == IMAGE_PUSH_PHASE_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(inUri), inSelection) : inSelection, inSelectionArgs);
		// Observers of inUri are notified even when no row changed.
		getContext().getContentResolver().notifyChange(inUri, null);
		return theRetVal;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "imagepushphase.db";
		private static final int DB_VERSION = 1;
		private static final String TABLE_NAME = ImagePushPhaseProviderColumns.PATH;
		/**
		 * Every numeric column defaults to 0, so a row inserted with only some values reads 0 for
		 * the rest. The _id column autoincrements, so ids are not reused.
		 */
		private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME
				+ " ("
				+ ImagePushPhaseProviderColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ImagePushPhaseProviderColumns.PHASE + " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.TRANSFER_TYPE + " TEXT, "
				+ ImagePushPhaseProviderColumns.CANCELLED
				+ " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.ERROR_CODE
				+ " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING
				+ " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.NUM_OF_IMAGES_TO_RECEIVE
				+ " INTEGER DEFAULT 0, "
				+ ImagePushPhaseProviderColumns.IS_EXISTS_FILES_GEO_TAG_SAVED
				+ " INTEGER DEFAULT 0)";
		private static final String STRING_DROP = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		public DBHelper(Context inContext) {
			super(inContext, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase inDb) {
			inDb.execSQL(STRING_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase inDb, int inOldVersion,
				int inNewVersion) {
			// Any version change drops the table together with its rows before recreating it.
			inDb.execSQL(STRING_DROP);
			onCreate(inDb);
		}

	}

}
