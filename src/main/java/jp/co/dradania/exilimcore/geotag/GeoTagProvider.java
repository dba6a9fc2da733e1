/*
 * Serves one SQLite table of geotag rows through a content provider, used by GeoTagMgr through the
 * content URI. The authority comes from the manifest in attachInfo: its part before the suffix
 * becomes the app id used in MIME types, and the table and single-row paths are registered in the
 * UriMatcher. query, insert, delete and getType accept only the registered paths and throw
 * IllegalArgumentException for others, while update writes for any URI. Each write notifies
 * observers, and cursors from query carry a notification URI so they can refresh.
 */
package jp.co.dradania.exilimcore.geotag;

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

public class GeoTagProvider extends ContentProvider {

    /**
     * If the manifest authority lacks this suffix, no paths are registered and every URI match
     * returns NO_MATCH.
     */
    private static final String AUTHORITY_SUFFIX = ".provider.geotagprovider";

    /**
     * Column names shared by the table schema, GeoTagMgr and queries; _ID comes from BaseColumns.
     */
    public static class GeoTagColumns implements BaseColumns {
        /** Path segment of the content URI for this table */
        public static final String PATH = "geotag";
        /** Column name */
        public static final String IMAGE_CAPTURE_TIME = "ImageCaptureTime";
        public static final String RCV_TIME = "RcvTime";
        public static final String PROVIDER = "Provider";
        public static final String TIME = "Time";
        public static final String ELAPSED_READ_TIME_NANOS = "ElapsedRealtimeNanos";
        public static final String LATITUDE = "Latitude";
        public static final String LONGITUDE = "Longitude";
        public static final String HAS_ALTITUDE = "hasAltitude";
        public static final String ALTITUDE = "Altitude";
        public static final String HAS_SPEED = "hasSpeed";
        public static final String SPEED = "Speed";
        public static final String HAS_BEARING = "hasBearing";
        public static final String BEARING = "Bearing";
        public static final String HAS_ACCURACY = "hasAccuracy";
        public static final String ACCURACY = "Accuracy";

        private GeoTagColumns() {
        }
    }

    /**
     * Static so the static getContentURI can build URIs; it is set only when attachInfo runs.
     */
    private static String sAuthorityInManifest;
    /**
     * Example: authority x.y.provider.geotagprovider gives app id x.y.
     */
    private String mAppId;

    /**
     * GEO_TAGS matches the table path, GEO_TAG_ID that path followed by a numeric row id.
     */
    private static final int GEO_TAGS = 1;
    private static final int GEO_TAG_ID = 2;

    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // contentProvider method
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // The authority is read from the manifest entry rather than a constant.
        sAuthorityInManifest = info.authority;
        int index = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
        if (index != -1) {
            mAppId = sAuthorityInManifest.substring(0, index);
            sUriMatcher.addURI(sAuthorityInManifest, GeoTagColumns.PATH, GEO_TAGS);
            sUriMatcher.addURI(sAuthorityInManifest, GeoTagColumns.PATH + "/#", GEO_TAG_ID);
        }
    }

    public static Uri getContentURI() {
        return Uri.parse("content://" + sAuthorityInManifest + "/" + GeoTagColumns.PATH);
    }

    /**
     * MIME types embed the app id, e.g. vnd.android.cursor.dir/x.y.app.geotag for the table and
     * the item form for one row.
     */
    private String getContentType() {
        return "vnd.android.cursor.dir/" + mAppId + ".app.geotag";
    }

    private String getContentItemType() {
        return "vnd.android.cursor.item/" + mAppId + ".app.geotag";
    }

    /* for SQLiteDatabase */
    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    private static class DBHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "geoTag.db";
        /**
         * Raising DB_VERSION triggers onUpgrade, which drops the table and every stored geotag
         * before recreating it.
         */
        private static final int DB_VERSION = 1;
        public static final String TABLE_NAME = "geoTag";

        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Has-flags are INTEGER columns so a row records which optional Location values were
         * present; AUTOINCREMENT keeps ids of deleted rows from being reused.
         */
        private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME +
                " (" +
                GeoTagColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GeoTagColumns.IMAGE_CAPTURE_TIME + " INTEGER DEFAULT 0, " +
                GeoTagColumns.RCV_TIME + " INTEGER DEFAULT 0, " +
                GeoTagColumns.PROVIDER + " TEXT, " +
                GeoTagColumns.TIME + " INTEGER DEFAULT 0, " +
                GeoTagColumns.ELAPSED_READ_TIME_NANOS + " INTEGER DEFAULT 0, " +
                GeoTagColumns.LATITUDE + " REAL DEFAULT 0.0, " +
                GeoTagColumns.LONGITUDE + " REAL DEFAULT 0.0, " +
                GeoTagColumns.HAS_ALTITUDE + " INTEGER DEFAULT 0, " +
                GeoTagColumns.ALTITUDE + " REAL DEFAULT 0, " +
                GeoTagColumns.HAS_SPEED + " INTEGER DEFAULT 0, " +
                GeoTagColumns.SPEED + " REAL DEFAULT 0.0, " +
                GeoTagColumns.HAS_BEARING + " INTEGER DEFAULT 0, " +
                GeoTagColumns.BEARING + " REAL DEFAULT 0.0, " +
                GeoTagColumns.HAS_ACCURACY + " INTEGER DEFAULT 0, " +
                GeoTagColumns.ACCURACY + " REAL DEFAULT 0.0" +
                ")";

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // The database is opened when the provider starts, and created through DBHelper.onCreate
        // if absent; onCreate reports success only when that yields a database.
        mDb = mDBHelper.getWritableDatabase();
        return (mDb != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        String table = DBHelper.TABLE_NAME;
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

        final int type = sUriMatcher.match(uri);
        switch (type) {
            case GEO_TAGS:
            // An item URI also limits the rows to its id.
            case GEO_TAG_ID:
                qBuilder.setTables(table);
                if (type == GEO_TAG_ID) {
                    // ContentUris.parseId reads the last path segment as the id; the caller's
                    // selection still applies on top of this clause.
                    qBuilder.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // The cursor watches this URI, so the notifyChange calls in insert, delete and update let
        // its users requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        final int matchType = sUriMatcher.match(uri);

        switch (matchType) {
            case GEO_TAGS:
                type = getContentType();
                break;
            case GEO_TAG_ID:
                type = getContentItemType();
                break;
            default:
                // Unregistered URIs throw instead of getting a null type.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {

        String table = DBHelper.TABLE_NAME;
        Uri result = null;
        final int matchType = sUriMatcher.match(url);

        switch (matchType) {
            case GEO_TAGS:
                Uri notifyUri = getContentURI();
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, which is turned into an exception,
                // so callers never receive a null URI for a failed row.
                long rowId = db.insert(table, null, values);
                if (rowId > 0) {
                    result = ContentUris.withAppendedId(notifyUri, rowId);
                    Context context = getContext();
                    ContentResolver cr = context.getContentResolver();
                    cr.notifyChange(result, null);
                } else {
                    throw new IllegalArgumentException("Failed to insert row into " + url);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] whereArgs) {
        int result = 0;
        String table = DBHelper.TABLE_NAME;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        final int matchType = sUriMatcher.match(uri);
        switch (matchType) {
            case GEO_TAGS:
            // An item URI also limits the delete to its id. The notification goes to the URI the
            // caller passed.
            case GEO_TAG_ID:
                // Returns the number of rows removed; a null selection on the table URI removes
                // every row.
                result = db.delete(table, matchType == GEO_TAG_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, whereArgs);
                Context context = getContext();
                ContentResolver cr = context.getContentResolver();
                // Observers are notified even when no row was deleted.
                cr.notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        String table = DBHelper.TABLE_NAME;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Any URI updates the table, limited by selection; an item URI also by its id.
        result = db.update(table, values, sUriMatcher.match(uri) == GEO_TAG_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);

        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        // Observers are notified for the passed URI even when no row changed.
        cr.notifyChange(uri, null);

        return result;
    }
}
