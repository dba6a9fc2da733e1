/*
 * A content provider that stores connection status rows (type, name, status) in one SQLite table,
 * reachable at a table URI and at a single-row URI ending in a numeric id. attachInfo saves the
 * manifest authority in a static field, takes the app id prefix used in MIME types and registers
 * both URI patterns on the shared static matcher; onCreate then opens the database through
 * DBHelper. query, getType, insert and delete pick their case by the matcher result. Each
 * successful insert and every update or delete calls notifyChange. getContentURI needs attachInfo
 * to have run first.
 */
package jp.co.dradania.exilimcore.connectionstatus;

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

/**
 * @hide
 * アプリの接続ステータス（接続中か否か）を格納するDBアクセス系
 */
public class ConnectionStatusProvider extends ContentProvider {

    /**
     * The manifest authority must contain this suffix, and the part before it becomes mAppId; for
     * example "com.example.provider.connectionstatusprovider" gives "com.example". Without the
     * suffix no patterns are registered, so query, getType, insert and delete reject every URI.
     */
    private static final String AUTHORITY_SUFFIX = ".provider.connectionstatusprovider";
    /**
     * Static, so every instance and the static getContentURI share it; it stays null until
     * attachInfo runs.
     */
    private static String sAuthorityInManifest;
    private String mAppId;

    /**
     * @hide
     * @return 接続ステータステーブルのコンテントURI
     */
    public static Uri getContentURI() {
        // The URI is built from the authority saved by attachInfo, so this is only meaningful
        // after the provider has been attached.
        return Uri.parse("content://" + sAuthorityInManifest + "/" + Columns.PATH);
    }

    private String getContentType() {
        return "vnd.android.cursor.dir/" + mAppId + ".app.connection_status";
    }

    private String getContentItemType() {
        return "vnd.android.cursor.item/" + mAppId + ".app.connection_status";
    }

    /**
     * Codes returned by sUriMatcher: 1 for the whole table, 2 for one row picked by its id.
     */
    private static final int CONNECTION_STATUSES  = 1;
    private static final int CONNECTION_STATUS_ID = 2;

    // UriMatcherオブジェクトにURIの正規表現パターンを用意する。
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DBHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        sAuthorityInManifest = info.authority;

        // For getContentType() / getContentItemType()
        int suffixIndex = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
        if (suffixIndex != -1) {
            mAppId = sAuthorityInManifest.substring(0, suffixIndex);

            // "#" matches only a numeric segment, so "connection_status/5" gives
            // CONNECTION_STATUS_ID while "connection_status/abc" gives no match.
            sUriMatcher.addURI(sAuthorityInManifest, Columns.PATH, CONNECTION_STATUSES);
            sUriMatcher.addURI(sAuthorityInManifest, Columns.PATH + "/#", CONNECTION_STATUS_ID);
        }
    }

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // query, insert, update and delete fetch the database from mDBHelper again and never read
        // mDb; a false return here reports that the provider failed to start.
        mDb = mDBHelper.getWritableDatabase();     // オープンされていなければここで作製され、onCreate()へ。
        return mDb != null;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Generate a query sentence.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = sUriMatcher.match(uri);
        // A single-row URI also limits the rows to its id; otherwise rows are picked only by
        // selection and selectionArgs.
        switch (uriType) {
            case CONNECTION_STATUSES:
                break;
            case CONNECTION_STATUS_ID:
                // parseId reads the last segment as a long, so ".../connection_status/7" adds
                // "_id=7", and the builder ANDs it with any selection.
                queryBuilder.appendWhere(Columns._ID + "=" + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        queryBuilder.setTables(DBHelper.TABLE_NAME);

        // Inquiry.
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of this URI learn of later changes once a write calls notifyChange.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CONNECTION_STATUSES:

                // The app id goes into the type, e.g.
                // "vnd.android.cursor.dir/com.example.app.connection_status".
                return getContentType();
            case CONNECTION_STATUS_ID:

                return getContentItemType();
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            // Only the table URI takes inserts; a single-row URI falls to the default case and
            // throws.
            case CONNECTION_STATUSES:

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        long id;
        Uri contentURI = ConnectionStatusProvider.getContentURI();
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        id = db.insert(DBHelper.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so only a
        // positive id counts as a stored row.
        if (id > 0) {
            Uri result = ContentUris.withAppendedId(contentURI, id);
            getContext().getContentResolver().notifyChange(result, null);
            return result;
        }

        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        String newSelection;
        switch (sUriMatcher.match(uri)) {
            case CONNECTION_STATUSES:
                newSelection = selection;
                break;
            case CONNECTION_STATUS_ID:
                // concatenateWhere joins both parts in parentheses with AND, e.g. "(_id=4) AND
                // (name=?)"; with a null or empty selection only the id clause is left.
                newSelection = DatabaseUtils.concatenateWhere(Columns._ID + "=" + ContentUris.parseId(uri), selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // On the table URI a null selection deletes every row. The change is announced even when no rows were
        // deleted.
        int rowsDeleted = db.delete(DBHelper.TABLE_NAME, newSelection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Any uri is accepted and rows are picked by selection; a single-row uri also by its id.
        if (sUriMatcher.match(uri) == CONNECTION_STATUS_ID) {
            // Same id narrowing as in delete, so an id URI can only change that row.
            selection = DatabaseUtils.concatenateWhere(Columns._ID + "=" + ContentUris.parseId(uri), selection);
        }
        // The returned count can be 0 when nothing matched, yet observers are still notified.
        int rowsUpdated = db.update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        
        return rowsUpdated;
    }

    /**
     * Opens connection_status.db, creating the table on first open and rebuilding it when
     * DB_VERSION rises.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "connection_status.db";
        private static final int DB_VERSION = 1;

        public static final String TABLE_NAME = "connection_status";

        /**
         * AUTOINCREMENT stops ids of deleted rows from being reused; type and status fall back to
         * 0 when a row is inserted without them.
         */
        private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
                Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Columns.TYPE + " INTEGER DEFAULT 0, " +
                Columns.NAME + " TEXT, " +
                Columns.STATUS + " INTEGER DEFAULT 0)";
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(STRING_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // An upgrade drops the table and creates it again, so every stored row is lost.
            sqLiteDatabase.execSQL(STRING_DROP);
            onCreate(sqLiteDatabase);
        }

    }

    /**
     * Column names and the path segment shared by the schema, the URI patterns and callers; _ID
     * and _COUNT come from BaseColumns.
     */
    public static class Columns implements BaseColumns {

        private Columns() {
            // Disallow to instantiate this class.
        }

        /**
         * Used as the URI path in getContentURI and the matcher patterns.
         */
        public static final String PATH = "connection_status";

        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String STATUS = "status";
    }
}
