/*
 * Stores the operation history in a SQLite table and exposes it as a ContentProvider. attachInfo
 * reads the manifest authority, takes the app id from the text before AUTHORITY_SUFFIX, and
 * registers the table URI and the item URI in the shared UriMatcher. query, getType, insert and
 * delete reject any URI it does not match. onCreate opens the database through DBHelper, which
 * creates the table with an autoincrement id, a date, a type and an image count. Each insert,
 * update and delete notifies observers of the URI it was given, or of the new row's URI after an
 * insert.
 */
package jp.co.dradania.exilimcore.operationhistory;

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

public class OperationHistoryProvider extends ContentProvider {
    private static final int OPERATION_HISTORYS = 1;
    private static final int OPERATION_HISTORY_ID = 2;
    private static final String AUTHORITY_SUFFIX = ".provider.operationhistoryprovider";
    /**
     * Static so that getContentURI works without an instance; it stays null until attachInfo runs.
     */
    private static String sAuthorityInManifest;

    /**
     * Static and shared; URIs are added only in attachInfo, so matching works only after the
     * provider is attached.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The authority up to AUTHORITY_SUFFIX, used in the MIME types; for example,
     * "com.example.provider.operationhistoryprovider" gives "com.example".
     */
    private String mAppId;

    private SQLiteDatabase mDb;
    private DBHelper mDBHelper;

    /**
     * OperationHistoryテーブルのカラム定義
     */
    public static class OperationHistoryColumns implements BaseColumns {
        /** URIのパス */
        public static final String PATH = "operationhistory";
        /** 日付 */
        public static final String DATE = "date";
        /** 処理の種類 */
        public static final String TYPE = "type";
        /** 画像数 */
        public static final String NUM_OF_IMAGES = "num_of_images";

        private OperationHistoryColumns() {
        }
    }

    public static Uri getContentURI() {
        return Uri.parse("content://" + sAuthorityInManifest + "/" + OperationHistoryColumns.PATH);
    }

    private String getContentType() {
        // For app id A this gives vnd.android.cursor.dir/A.app.operationHistory; the item type
        // below differs only in its vnd.android.cursor.item base.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAppId + ".app." + "operationHistory";
    }

    private String getContentItemType() {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAppId + ".app." + "operationHistory";
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        sAuthorityInManifest = info.authority;
        int end = sAuthorityInManifest.indexOf(AUTHORITY_SUFFIX);
        // If the suffix is absent, mAppId stays null and no URI is registered, so query, getType,
        // insert and delete throw IllegalArgumentException for every URI.
        if (end != -1) {
            mAppId = sAuthorityInManifest.substring(0, end);
            sUriMatcher.addURI(sAuthorityInManifest, OperationHistoryColumns.PATH,
                    OPERATION_HISTORYS);
            sUriMatcher.addURI(sAuthorityInManifest, OperationHistoryColumns.PATH + "/#",
                    OPERATION_HISTORY_ID);
        }
    }

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        // Opening the database here runs DBHelper.onCreate or onUpgrade when needed; false is
        // returned only if the result is null.
        mDb = mDBHelper.getWritableDatabase();
        return (mDb != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int uriCode = sUriMatcher.match(uri);
        switch (uriCode) {
            // An item URI also limits the rows to its id.
            case OPERATION_HISTORY_ID:
            case OPERATION_HISTORYS:
                qb.setTables(DBHelper.TABLE_NAME);
                if (uriCode == OPERATION_HISTORY_ID) {
                    // parseId reads the last path segment as the row id, and the id condition is
                    // combined with any selection the caller passes.
                    qb.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c =
                qb.query(mDBHelper.getReadableDatabase(), projection, selection, selectionArgs,
                        null, null, sortOrder);
        // Ties the cursor to the query URI, so the notifyChange calls in insert, update and delete
        // can signal its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int uriCode = sUriMatcher.match(uri);
        switch (uriCode) {
            case OPERATION_HISTORYS:
                return getContentType();
            case OPERATION_HISTORY_ID:
                return getContentItemType();
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriCode = sUriMatcher.match(uri);
        // Only the table URI accepts inserts; an item URI throws.
        if (uriCode != OPERATION_HISTORYS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri retUri = getContentURI();

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long id = db.insert(DBHelper.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and ids from the AUTOINCREMENT key start at
        // 1, so any positive id is a stored row.
        if (id > 0) {
            retUri = ContentUris.withAppendedId(retUri, id);
            // Notifies the new row's URI; observers of the table URI that registered with
            // notifyForDescendants receive it as well.
            getContext().getContentResolver().notifyChange(retUri, null);
            return retUri;
        }
        // A failed insert is reported as an exception, not as a null return.
        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;
        int uriCode = sUriMatcher.match(uri);
        switch (uriCode) {
            case OPERATION_HISTORYS:
            case OPERATION_HISTORY_ID:
                // On the table URI a null selection removes every row, which
                // removeAllOperationHistory relies on. An item URI also limits it to its id.
                count = db.delete(DBHelper.TABLE_NAME, uriCode == OPERATION_HISTORY_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Only an item URI adds an id condition; any other URI applies the caller's selection to
        // the whole table.
        int count = db.update(DBHelper.TABLE_NAME, values, sUriMatcher.match(uri) == OPERATION_HISTORY_ID ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection) : selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Opens app.db at version 1 and owns the single history table's create and drop statements.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        public final static String TABLE_NAME = "operationHistory";
        /** データベースの文字列 */
        private static final String DB_NAME = "app.db";
        /** バージョン */
        private static final int DB_VERSION = 1;
        /** データベース作成SQL文 */
        private static final String STRING_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + OperationHistoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OperationHistoryColumns.DATE + " INTEGER DEFAULT 0, "
                + OperationHistoryColumns.TYPE + " TEXT, " + OperationHistoryColumns.NUM_OF_IMAGES
                + " INTEGER DEFAULT 0)";
        /** データベース削除SQL文 */
        private static final String STRING_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * 初回に呼び出し
         *
         * @param db DB
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file is first created.
            db.execSQL(STRING_CREATE);
        }

        /**
         * 更新時に呼び出し
         *
         * @param db DB
         * @param oldVersion 旧バージョン
         * @param newVersion 新バージョン
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and recreates it empty, so stored history is discarded.
            db.execSQL(STRING_DROP);
            onCreate(db);
        }
    }

}
