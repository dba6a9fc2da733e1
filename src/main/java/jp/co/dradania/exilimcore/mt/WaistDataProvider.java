/*
 * Stores waist angle samples in one SQLite table and serves them through content URIs. Each row
 * holds a point id, X/Y/Z angles, an offset time and a request time. attachInfo must run first: it
 * saves the manifest authority statically and registers the collection and item patterns with the
 * shared UriMatcher. onCreate then opens the database through DBHelper. query, insert, update and
 * delete each reject URIs the matcher does not know, act on the single table, and notify observers
 * of the URI.
 */
package jp.co.dradania.exilimcore.mt;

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
 * WaistDataProvider
 * <p>
 * ウエスト角度データ保存用データベースアクセスを定義したContentProviderです
 * </p>
 */
public class WaistDataProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".provider.waistdataprovider";
    private static String sAuthorityInManifest = null;
    private static final int WAIST_DATA_ITEMS = 1;
    private static final int WAIST_DATA_ITEM_ID = 2;

    /**
     * The matcher is shared by every instance. It only gains patterns when the authority ends with
     * the expected suffix.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;
    /**
     * Used only to build the MIME types returned by getType.
     */
    private String mAppId;

    public static class WaistDataProviderColumns implements BaseColumns {
        private WaistDataProviderColumns() {}

        // path of the content URI
        private static final String PATH = "waist_data";

        public static final String POINT_ID = "pointId";
        public static final String ANGLE_X = "angleX";
        public static final String ANGLE_Y = "angleY";
        public static final String ANGLE_Z = "angleZ";
        public static final String OFFSET_TIME = "offsetTime";
        public static final String REQ_TIME = "reqTime";
    }

    public static Uri getContentURI() {
        return Uri.parse("content://" + sAuthorityInManifest + "/" + WaistDataProviderColumns.PATH);
    }

    private String getContentType() {
        // Yields "vnd.android.cursor.dir/<appId>.app.waist_data". Unlike the swing provider, this
        // type ends with the URI path rather than a column name.
        return ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/" + mAppId + "." + "app." + WaistDataProviderColumns.PATH;
    }

    private String getContentItemType() {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/" + mAppId + "." + "app." + WaistDataProviderColumns.PATH;
    }

    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        super.attachInfo(context, info);
        sAuthorityInManifest = info.authority;

        // the app id is the part of the authority before the suffix
        int index = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
        // Without the suffix, nothing is registered and every URI later fails with "Unknown URI".
        // For example, "a.b.provider.waistdataprovider" gives the app id "a.b".
        if (index != -1) {
            mAppId = sAuthorityInManifest.substring(0, index);
            sUriMatcher.addURI(sAuthorityInManifest, WaistDataProviderColumns.PATH, WAIST_DATA_ITEMS);
            sUriMatcher.addURI(sAuthorityInManifest, WaistDataProviderColumns.PATH
                    + "/#", WAIST_DATA_ITEM_ID);
        }
    }


    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Calling getWritableDatabase at creation makes the database file, and any version
        // upgrade, happen before the first request.
        mDb = mDBHelper.getWritableDatabase();
        return (mDb == null) ? false : true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The caller's selection is kept only for the collection URI. An item URI such as
        // ".../waist_data/4" queries "_id = 4" instead.
        String where = selection;
        switch (sUriMatcher.match(uri)) {
            case WAIST_DATA_ITEMS:
                qb.setTables(DBHelper.TABLE_NAME);
                break;
            case WAIST_DATA_ITEM_ID:
                where = BaseColumns._ID + " = " + ContentUris.parseId(uri);
                qb.setTables(DBHelper.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, where, selectionArgs, null, null, sortOrder);
        // Lets the cursor's observers learn about later changes that this provider reports on the
        // same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(final Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case WAIST_DATA_ITEMS:
                return getContentType();
            case WAIST_DATA_ITEM_ID:
                return getContentItemType();
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        // The id in an item URI plays no part in the insert; the database always assigns a new
        // _id.
        switch (sUriMatcher.match(uri)) {
            case WAIST_DATA_ITEMS:
                break;
            case WAIST_DATA_ITEM_ID:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri contentUri = getContentURI();
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId = db.insert(DBHelper.TABLE_NAME, null, initialValues);
        // A failed insert returns -1 from SQLiteDatabase.insert, and it is reported here as an
        // exception.
        if (rowId > 0) {
            // For example, new row id 8 yields ".../waist_data/8", and observers of that item URI
            // are notified.
            Uri newsUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(newsUri, null);
            return newsUri;
        }
        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int count;

        switch (sUriMatcher.match(uri)) {
            case WAIST_DATA_ITEMS:
                break;
            case WAIST_DATA_ITEM_ID:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // An item URI restricts the delete to its id, joined with any caller clause: id 2 and
        // "reqTime=900" give "(_id=2) AND (reqTime=900)". A collection URI with a null where
        // clause clears the table.
        count = db.delete(DBHelper.TABLE_NAME, sUriMatcher.match(uri) == WAIST_DATA_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), where) : where, whereArgs);

        // The notification is sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where,
            final String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case WAIST_DATA_ITEMS:
                break;
            case WAIST_DATA_ITEM_ID:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Builds the same id-plus-clause where as delete and returns the number of updated rows.
        count = db.update(DBHelper.TABLE_NAME, values, sUriMatcher.match(uri) == WAIST_DATA_ITEM_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), where) : where, whereArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "waist_data.db";
        /**
         * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this number.
         */
        private static final int DB_VERSION = 2;

        private static final String TABLE_NAME = "waist_data";
        /**
         * The three angles are stored as REAL, and the id and time columns as INTEGER. Columns
         * left out of an insert default to 0.
         */
        private static final String STRING_CREATE = "CREATE TABLE "
                + TABLE_NAME
                + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + WaistDataProviderColumns.POINT_ID + " INTEGER DEFAULT 0"
                + ", " + WaistDataProviderColumns.ANGLE_X + " REAL DEFAULT 0"
                + ", " + WaistDataProviderColumns.ANGLE_Y + " REAL DEFAULT 0"
                + ", " + WaistDataProviderColumns.ANGLE_Z + " REAL DEFAULT 0"
                + ", " + WaistDataProviderColumns.OFFSET_TIME + " INTEGER DEFAULT 0"
                + ", " + WaistDataProviderColumns.REQ_TIME + " INTEGER DEFAULT 0"
                + ")";
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored waist sample by dropping the table before
            // recreating it.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }
}
