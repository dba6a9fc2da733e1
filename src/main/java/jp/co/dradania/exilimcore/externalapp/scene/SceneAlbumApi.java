/*
 * Wraps an external album app's content provider: it authorizes once, lists and fetches albums,
 * creates albums, adds photo files and reads upload progress. Every public operation first calls
 * ensureAuthorized, which inserts the auth key into the auth URI and caches success in
 * mAuthorized. Album rows are turned into Album objects through AlbumLoader and cached by id in
 * mIdToAlbum, so later loads refresh the same instances. Failures are routed to handleError, which
 * checks that the provider package is installed, clears authorization on SecurityException, and
 * parses coded error messages with getErrorCode and getErrorMessage.
 */
package jp.co.dradania.exilimcore.externalapp.scene;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.util.ToastUtil;

/**
 * Each instance keeps its own authorization flag, album cache and provider-ready latch, while the
 * static URI and error helpers need no instance.
 */
public class SceneAlbumApi {
    private static final String AUTHORITY = "jp.scn.android.album.provider";
    /**
     * Sent as the "auth_key" value when ensureAuthorized inserts into AUTH_URI.
     */
    private static final String SIGNATURE = "YOUR_SCENE_AUTH_KEY";
    /**
     * Coded provider errors read "$SCN_ERR_CD:<code>$<message>"; this prefix and the '$' after it
     * are the delimiters that getErrorCode and getErrorMessage split on.
     */
    private static final String ERROR_FORMAT_CODE_PREFIX = "$SCN_ERR_CD:";
    private static final char ERROR_FORMAT_MESSAGE_START = '$';

    /**
     * Not final and static, so changing it affects every instance; when true, addAlbum asks the
     * provider for coded error messages through addErrorCode.
     */
    private static boolean ADD_ERROR_CODE = true;

    public static final int ALBUM_ID_NONE = -1;
    // private album
    public static final int ALBUM_TYPE_PRIVATE = 0;
    // closed share album
    public static final int ALBUM_TYPE_CLOSED_SHARE = 1;
    // open share album
    public static final int ALBUM_TYPE_OPEN_SHARE = 2;
    public static final Uri ALBUMS_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
            .appendEncodedPath("albums").build();
    /**
     * Target of the key insert in ensureAuthorized; a non-null returned Uri counts as authorized.
     */
    private static final Uri AUTH_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
            .appendEncodedPath("auth").build();
    private static final Uri VERSION_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
            .appendEncodedPath("version").build();
    private static final String TAG = SceneAlbumApi.class.getSimpleName();
    /**
     * Checks only that the device runs API 16 or later; it does not check whether the provider app
     * is installed.
     */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    public static Uri createPhotoAddUri(long albumId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
                .appendEncodedPath("albums").appendEncodedPath(String.valueOf((albumId)))
                .appendEncodedPath("photos").build();
    }
    public static Uri createUploadStateUri(long albumId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
                .appendEncodedPath("albums").appendEncodedPath(String.valueOf((albumId)))
                .appendEncodedPath("upload_state").build();
    }
    public static Uri addErrorCode(Uri uri) {
        if ("/albums".equals(uri.getPath())) {
            // Only a path of exactly "/albums" gets the extra empty segment, which turns it into
            // "/albums/" before the query is added.
            return uri.buildUpon().appendPath("").appendQueryParameter("__ef", "c").build();
        }
        return uri.buildUpon().appendQueryParameter("__ef", "c").build();
    }
    /**
     * Never cleared, so an Album object stays here after the provider drops it, and it is refilled
     * in place whenever the same id comes back.
     */
    private LongSparseArray<Album> mIdToAlbum = new LongSparseArray<>();
    /**
     * Set by ensureAuthorized and reset by handleError on SecurityException, so the next call
     * inserts the key again.
     */
    private boolean mAuthorized;
    private ContextWrapper mContextWrapper;
    /**
     * Becomes true once the provider package is found declaring AUTHORITY, and is never reset;
     * after that, handleError skips the package lookup.
     */
    private boolean mAlbumProviderReady;

    public SceneAlbumApi(ContextWrapper ctx) {
        mContextWrapper = ctx;
    }


    /**
     * @param defaultVersion バージョンを取得できない場合の初期値。
     */
    public int getVersion(final int defaultVersion) {
        // Gives -1 when authorization fails, defaultVersion when the query throws, and 1 when the
        // cursor is null or has no row.
        Cursor c = null;
        int version = 1;
        try {
            if (!ensureAuthorized()) {
                return -1;
            }
            c = mContextWrapper.getContentResolver().query(VERSION_URI, null, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    version = c.getInt(c.getColumnIndex("version"));
                }
            }
        } catch (Exception e) {
            // Query failures here only print the stack trace and never reach handleError, so no
            // toast appears and authorization is not reset.
            e.printStackTrace();
            return defaultVersion;
        } finally {
            if (c != null) {
                try {
                    // An exception from close is ignored so that it cannot replace the value
                    // already chosen for return.
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }
        return version;
    }

    /**
     * アルバム一覧。loadAlbums()で読み込まれる。
     */
    private List<Album> mAlbums = new ArrayList<>();

    /**
     * ロードしたアルバム一覧を取得します。
     *
     * @return ロードしたアルバム一覧。
     * @see #loadAlbums()
     */
    public List<Album> getAlbums() {
        // Returns the live list that loadAlbums clears and refills, so a caller holding it sees
        // later reloads, including a partly filled list if a reload fails midway.
        return mAlbums;
    }

    /**
     * アルバム一覧をロードします。
     *
     * @return 成功したかどうか。
     */
    public boolean loadAlbums() {
        Cursor c = null;
        try {
            if (!ensureAuthorized()) {
                return false;
            }
            c = mContextWrapper.getContentResolver().query(ALBUMS_URI, null, null, null, null);
            if (c == null) {
                // A null cursor means no provider answered; throwing sends the case to
                // handleError, which can show the not-installed toast.
                throw new IllegalStateException("no provider");
            }
            // Cleared only after the query succeeds, so a failure in authorization or the query
            // keeps the previous list intact.
            mAlbums.clear();
            // Column indices are resolved once per cursor; a missing required column throws here
            // and the method returns false before any row is read.
            AlbumLoader loader = new AlbumLoader(c);
            while (c.moveToNext()) {
                long id = loader.getId(c);
                // An existing instance is reused, so references callers already hold pick up the
                // new field values.
                Album album = mIdToAlbum.get(id);
                if (album == null) {
                    album = new Album(id);
                    mIdToAlbum.put(id, album);
                }
                loader.fill(c, album);
                mAlbums.add(album);
            }
        } catch (Exception e) {
            handleError(e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return true;
    }

    /**
     * Queries albums/<albumId> and returns the cached instance refreshed from the first row. It
     * returns null when authorization fails, on any error, or when no row comes back.
     */
    public Album getAlbum(long albumId) {
        Cursor c = null;
        try {
            if (!ensureAuthorized()) {
                return null;
            }
            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT).encodedAuthority(AUTHORITY)
                    .appendEncodedPath("albums").appendEncodedPath(String.valueOf(albumId)).build();
            c = mContextWrapper.getContentResolver().query(uri, null, null, null, null);
            if (c == null) {
                throw new IllegalStateException("no provider");
            }
            AlbumLoader loader = new AlbumLoader(c);
            if (c.moveToNext()) {
                long id = loader.getId(c);
                Album album = mIdToAlbum.get(id);
                if (album == null) {
                    album = new Album(id);
                    mIdToAlbum.put(id, album);
                }
                loader.fill(c, album);
                return album;
            }
        } catch (Exception e) {
            handleError(e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Creates a private album tagged "AutoTransfer"; returns the new id or -1.
     */
    public int addAlbum(String name) {
        return addAlbum(name, false, "AutoTransfer");
    }

    /**
     * Creates a shared album tagged "OnetimeShare", with the web album and every member permission
     * turned on.
     */
    public int addSharedAlbum(String name) {
        return addAlbum(name, true, "OnetimeShare");
    }

    public int addAlbum(String name, boolean isShared, String creatorTag) {
        Log.d(TAG, "addAlbum(\"" + name + "\", isShared=" + isShared + ", CreatorTag=" + creatorTag + ")");
        try {
            if (!ensureAuthorized()) {
                return -1;
            }
            ContentValues values = new ContentValues();
            values.put(AlbumInsertColumns.NAME, name);
            values.put(AlbumInsertColumns.IS_SHARED, isShared ? 1 : 0);
            // Private albums send only name, is_shared=0 and the creator fields; shared albums
            // also set all seven flags below to 1.
            if (isShared) {
                values.put(AlbumInsertColumns.WEB_ALBUM_ENABLED, 1);
                values.put(AlbumInsertColumns.CAN_ADD_PHOTOS, 1);
                values.put(AlbumInsertColumns.CAN_REMOVE_PHOTOS, 1);
                values.put(AlbumInsertColumns.CAN_EDIT_PHOTOS, 1);
                values.put(AlbumInsertColumns.CAN_SORT_PHOTOS, 1);
                values.put(AlbumInsertColumns.CAN_INVITE_MEMBERS, 1);
                values.put(AlbumInsertColumns.CAN_ADD_COMMENT, 1);
            }
            // The caller's own package name together with creatorTag identifies which app and flow
            // created the album.
            values.put(AlbumInsertColumns.CREATOR_APPLICATION, mContextWrapper.getPackageName());
            values.put(AlbumInsertColumns.CREATOR_TAG, creatorTag);
            Uri uri = ALBUMS_URI;
            if (ADD_ERROR_CODE) {
                uri = addErrorCode(uri);
            }
            Log.d(TAG, "Uri=" + uri);
            Log.d(TAG, "ContentValues=" + values.toString());
            uri = mContextWrapper.getContentResolver().insert(uri, values);
            if (uri == null) {
                throw new IllegalStateException("Unknown error");
            }
            // Path segments of .../albums/42 are ["albums", "42"], so segment 1 parses to 42; a
            // non-numeric or out-of-int-range id throws NumberFormatException, which is handled
            // and yields -1.
            return Integer.parseInt(uri.getPathSegments().get(1));
        } catch (Exception e) {
            handleError(e);
        }
        return -1;
    }

    /**
     * Expects uri from createPhotoAddUri. Only the absolute file path is sent under MediaStore's
     * DATA key, so the provider reads the file itself. Returns the new photo id or -1.
     */
    public int addPhoto(Uri uri, File file) {
        try {
            if (!ensureAuthorized()) {
                return -1;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            uri = mContextWrapper.getContentResolver().insert(uri, values);
            if (uri == null) {
                throw new IllegalStateException("Unknown error");
            }
            // A result of .../albums/7/photos/123 has segments ["albums", "7", "photos", "123"],
            // so segment 3 gives 123.
            return Integer.parseInt(uri.getPathSegments().get(3));
        } catch (Exception e) {
            handleError(e);
        }
        return -1;
    }

    /**
     * Reads one upload_state row for the album; returns null when authorization fails, on error,
     * or when no row exists.
     */
    public UploadStatus uploadState(long albumId) {
        Cursor c = null;
        try {
            if (!ensureAuthorized()) {
                return null;
            }
            Uri uri = createUploadStateUri(albumId);
            c = mContextWrapper.getContentResolver().query(uri, null, null, null, null);
            if (c == null) {
                throw new IllegalStateException("no provider");
            }
            if (c.moveToNext()) {
                // Arguments follow the constructor order: status, uploading count, total count.
                return new UploadStatus(
                        c.getInt(c.getColumnIndex(AlbumUploadStateColumns.STATUS)),
                        c.getInt(c.getColumnIndex(AlbumUploadStateColumns.UPLOADING_PHOTO_COUNT)),
                        c.getInt(c.getColumnIndex(AlbumUploadStateColumns.TOTAL_PHOTO_COUNT))
                );
            } else {
                // An empty cursor is logged as a deleted album and returns null, just like an
                // error, so callers cannot tell the two apart from the result.
                Log.e(TAG, "album deleted");
            }
        } catch (Exception e) {
            handleError(e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * @return 認証されたかどうか。
     */
    public boolean ensureAuthorized() {
        // After the first success, no further provider calls are made for authorization until a
        // SecurityException clears the flag.
        if (mAuthorized) {
            return true;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("auth_key", SIGNATURE);
            Uri ret = mContextWrapper.getContentResolver().insert(AUTH_URI, values);
            Log.i(TAG, "authorized ret=" + ret);
            // Any non-null Uri is taken as acceptance of the key; a null result leaves the flag
            // false, so the next operation retries.
            mAuthorized = ret != null;
        } catch (Exception e) {
            // On an exception the flag keeps its previous value, which is false here, and
            // handleError may show the not-installed toast.
            handleError(e);
        }
        return mAuthorized;
    }



    /**
     * Prints the trace, checks that the provider exists, resets authorization on
     * SecurityException, then logs the error code and passes the message to ToastUtil.debug.
     */
    private void handleError(Exception e) {
        e.printStackTrace();
        if (!mAlbumProviderReady) {
            try {
                // When the package is not installed this throws NameNotFoundException; that is
                // ignored and the check after the try shows the not-found toast.
                PackageInfo pi = mContextWrapper.getPackageManager().getPackageInfo(
                        "jp.scn.android", PackageManager.GET_PROVIDERS);
                if (pi != null) {
                    if (pi.providers != null) {
                        for (ProviderInfo pri : pi.providers) {
                            if (AUTHORITY.equals(pri.authority)) {
                                mAlbumProviderReady = true;
                            }
                        }
                    }
                    // The package exists but declares no provider with AUTHORITY, so the user is
                    // told the app is missing and the error is not parsed further.
                    if (!mAlbumProviderReady) {
                        ToastUtil.show(mContextWrapper, R.string.scene_api_error_scene_not_found);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
            if (!mAlbumProviderReady) {
                ToastUtil.show(mContextWrapper, R.string.scene_api_error_scene_not_found);
                return;
            }
        }

        // A SecurityException suggests the key was not accepted, so clearing the flag makes the
        // next ensureAuthorized insert the key again.
        if (e instanceof SecurityException) {
            mAuthorized = false;
        }

        String code = getErrorCode(e);
        Log.e(TAG, "ErrorCode: " + code);
        if (code != null) {
            // Codes are only logged: SERVER_NETWORK and SERVER_UNAUTHORIZED get their own lines,
            // other SERVER_ codes a generic line, and any other code only the ErrorCode line.
            if ("SERVER_NETWORK".equals(code)) {
                Log.e(TAG, "Network error");
            } else if ("SERVER_UNAUTHORIZED".equals(code)) {
                Log.e(TAG, "Requires login");
            } else if (code.startsWith("SERVER_")) {
                Log.e(TAG, "Unknown server error");
            }
        }
        String message = getErrorMessage(e);
        Log.e(TAG, "ErrorMessage: " + message);
        ToastUtil.debug(mContextWrapper, message);
    }

    /**
     * Removes the coded prefix from an IllegalStateException message. For
     * "$SCN_ERR_CD:SERVER_NETWORK$offline" the search for '$' starts at index 12 (the prefix
     * length) and finds it at 26, so the result is "offline". Any other exception type, or a
     * message without the prefix, is returned unchanged.
     */
    public static String getErrorMessage(Throwable t) {
        String message = t.getLocalizedMessage();
        if (!(t instanceof IllegalStateException)) {
            return message;
        }
        if (!message.startsWith(ERROR_FORMAT_CODE_PREFIX)) {
            return message;
        }
        int end = message.indexOf(ERROR_FORMAT_MESSAGE_START, ERROR_FORMAT_CODE_PREFIX.length());
        // If no '$' follows the prefix, the whole message is returned, prefix included.
        if (end >= 0) {
            message = message.substring(end + 1);
        }
        return message;
    }

    /**
     * Using the same example, the code is the text between index 12 and the '$' at 26, which is
     * "SERVER_NETWORK"; other exception types and uncoded messages give null.
     */
    public static String getErrorCode(Throwable t) {
        String message = t.getLocalizedMessage();
        if (!(t instanceof IllegalStateException)) {
            return null;
        }
        if (!message.startsWith(ERROR_FORMAT_CODE_PREFIX)) {
            return null;
        }
        int end = message.indexOf(ERROR_FORMAT_MESSAGE_START,
                ERROR_FORMAT_CODE_PREFIX.length());
        // Requires at least one character of code: "$SCN_ERR_CD:$msg" puts '$' at 12, which is not
        // greater than 12, so the result is null.
        if (end > ERROR_FORMAT_CODE_PREFIX.length()) {
            return message.substring(ERROR_FORMAT_CODE_PREFIX.length(), end);
        }
        return null;
    }

    /**
     * Column names of album rows returned by the albums query; AlbumLoader requires all of them
     * except WEB_ALBUM_URL.
     */
    public static interface AlbumColumns {
        /**
         * アルバムID。
         */
        public static final String ID = "_id";
        /**
         * Type: TEXT<br>
         * アルバム名。
         */
        public static final String NAME = "_display_name";
        /**
         * Type:TEXT<br>
         * アルバムを共有している場合の、アルバムのオーナーの名前。
         */
        public static final String OWNER_NAME = "owner_name";
        /**
         * Type:INTEGER<br>
         * アルバム内のフォト数。
         */
        public static final String PHOTO_COUNT = "photo_count";
        /**
         * Type:INTEGER<br>
         * アルバムの種類。
         */
        public static final String TYPE = "type";
        /**
         * Type:TEXT<br>
         * アルバムの説明。
         */
        public static final String CAPTION = "caption";
        /**
         * Type:INTEGER<br>
         * アルバムのフォト追加を許可するか。
         */
        public static final String CAN_ADD_PHOTOS = "can_add_photos";
        /**
         * Type:INTEGER<br>
         * このカラムを利用のアプリがアルバムのオーナーかどうか。
         */
        public static final String IS_OWNER = "is_owner";
        /**
         * Type:TEXT<br>
         * web share url
         */
        public static final String WEB_ALBUM_URL = "web_album_url";
    }

    /**
     * Keys for the ContentValues that addAlbum inserts into ALBUMS_URI; INTEGER flags take 0 or 1.
     */
    public static interface AlbumInsertColumns {
        /**
         * Type: TEXT<br>
         * アルバム名
         */
        public static final String NAME = "_display_name";
        /**
         * Type: TEXT<br>
         * アルバムの解説文
         */
        public static final String CAPTION = "caption";
        /**
         * Type: INTEGER<br>
         * 共有アルバムとして作成するかどうか。
         */
        public static final String IS_SHARED = "is_shared";
        /**
         * Type: INTEGER<br>
         * WEBアルバムを有効にするかどうか
         */
        public static final String WEB_ALBUM_ENABLED = "web_album_enabled";
        /**
         * Type: TEXT<br>
         * Webアルバムのパスワード
         */
        public static final String WEB_ALBUM_PASSWORD = "web_album_password";
        /**
         * Type: INTEGER<br>
         * 共有アルバムにフォトを追加するか
         */
        public static final String CAN_ADD_PHOTOS = "can_add_photos";
        /**
         * Type: INTEGER<br>
         * 共有アルバムからフォトを削除するか
         */
        public static final String CAN_REMOVE_PHOTOS = "can_remove_photos";
        /**
         * Type: INTEGER<br>
         * 共有アルバム内のフォトを編集するか
         */
        public static final String CAN_EDIT_PHOTOS = "can_edit_photos";
        /**
         * Type: INTEGER<br>
         * 共有アルバム内のフォトの手動ソートを許可するか
         */
        public static final String CAN_SORT_PHOTOS = "can_sort_photos";
        /**
         * Type: INTEGER<br>
         * 共有アルバムにメンバーの招待をするか
         */
        public static final String CAN_INVITE_MEMBERS = "can_invite_members";
        /**
         * Type: INTEGER<br>
         * 共有アルバム内のフォトにコメント追加を許可するか
         */
        public static final String CAN_ADD_COMMENT = "can_add_comment";
        /**
         * インポートするフォトの挿入位置
         * Type: INTEGER<br>
         */
        public static final String PHOTO_INSERTION_POINT = "photo_insertion_point";

        /**
         * Values for PHOTO_INSERTION_POINT.
         */
        public static interface PhotoInsertionPoint {
            /** 先頭 */
            public static final int HEAD = 0;
            /** 末尾 */
            public static final int TAIL = 1;
        }

        /**
         * フォト並び替えの種類
         * Type: INTEGER<br>
         */
        public static final String PHOTO_SORT = "photo_sort";

        /**
         * Values for PHOTO_SORT.
         */
        public static interface PhotoSort {
            /** 並び替えなし */
            public static final int MANUAL = 0;
            /** 撮影日時昇順 */
            public static final int DATE_TAKEN_ASC = 1;
            /** 撮影日時降順 */
            public static final int DATE_TAKEN_DESC = 2;
        }

        /**
         * Type: TEXT<br>
         * インポート元アプリの識別用
         */
        public static final String CREATOR_APPLICATION = "creator_application";
        /**
         * Type: TEXT<br>
         * インポート元アプリの識別用
         */
        public static final String CREATOR_TAG = "creator_tag";
    }

    /**
     * Columns of the single row returned by the upload_state URI.
     */
    public static interface AlbumUploadStateColumns {
        public static final String ID = "_id";
        public static final String STATUS = "status";
        public static final String TOTAL_PHOTO_COUNT = "total_photo_count";
        public static final String UPLOADING_PHOTO_COUNT = "uploading_photo_count";

        /**
         * Values that UploadStatus.getStatus can return; uploadState passes the raw int through
         * without checking it against these.
         */
        public static interface Status {
            public static final int UPLOADED = 0;
            public static final int UPLOADING = 10;
            /** 未知のエラー */
            public static final int ERROR_UNKNOWN = 70;

            /** インターネットに接続していない場合 */
            public static final int ERROR_NO_INTERNET = 76;
            /** クラウドが一時的に使えない場合 */
            public static final int ERROR_SERVER_UNAVAILABLE = 77;
            /** ネットワークエラー */
            public static final int ERROR_NETWORK = 75;
            /** wifiネットワークに接続していない場合 */
            public static final int ERROR_NO_WIFI = 78;

            /** 未認証の場合 */
            public static final int ERROR_UNAUTHORIZED = 80;
        }
    }

    /**
     * Resolves column indices once per cursor so that per-row reads in loadAlbums and getAlbum use
     * positions, not names.
     */
    private static class AlbumLoader {
        public static final String[] COLUMNS = new String[]{
                AlbumColumns.ID, AlbumColumns.NAME, AlbumColumns.OWNER_NAME,
                AlbumColumns.PHOTO_COUNT, AlbumColumns.TYPE, AlbumColumns.CAPTION,
                AlbumColumns.CAN_ADD_PHOTOS, AlbumColumns.WEB_ALBUM_URL
        };
        public final int id_;
        public final int name_;
        public final int owner_;
        public final int photoCount_;
        public final int type_;
        public final int caption_;
        public final int canAddPhotos_;
        public final int webAlbumUrl_;

        public AlbumLoader(Cursor c) {
            // Throws IllegalArgumentException when a required column is absent; callers catch it
            // and handle it as a failed load.
            id_ = c.getColumnIndexOrThrow(AlbumColumns.ID);
            name_ = c.getColumnIndexOrThrow(AlbumColumns.NAME);
            owner_ = c.getColumnIndexOrThrow(AlbumColumns.OWNER_NAME);
            photoCount_ = c.getColumnIndexOrThrow(AlbumColumns.PHOTO_COUNT);
            type_ = c.getColumnIndexOrThrow(AlbumColumns.TYPE);
            caption_ = c.getColumnIndexOrThrow(AlbumColumns.CAPTION);
            canAddPhotos_ = c.getColumnIndexOrThrow(AlbumColumns.CAN_ADD_PHOTOS);
            // optional column; -1 when the provider does not return it
            webAlbumUrl_ = c.getColumnIndex(AlbumColumns.WEB_ALBUM_URL);
        }

        /**
         * Reads the row's id so the caller can look up or create the cached Album before fill
         * runs.
         */
        public long getId(Cursor c) {
            return c.getLong(id_);
        }

        public void fill(Cursor c, Album dst) {
            dst.name = c.getString(name_);
            dst.owner = c.getString(owner_);
            dst.photoCount = c.getInt(photoCount_);
            dst.type = c.getInt(type_);
            dst.caption = c.getString(caption_);
            // Only the exact value 1 counts as true; 0 or any other integer gives false.
            dst.canAddPhotos = c.getInt(canAddPhotos_) == 1;
            // When the column is absent, webAlbumUrl is left untouched, so a cached Album keeps
            // its earlier value and a new one keeps null.
            if (webAlbumUrl_ >= 0) {
                dst.webAlbumUrl = c.getString(webAlbumUrl_);
            }
        }
    }

    /**
     * Only id is fixed; every other field is overwritten by AlbumLoader.fill on each load, and the
     * same instance is shared through the id cache.
     */
    public static class Album {
        public final long id;

        public Album(long id) {
            this.id = id;
        }

        public String name;
        public String owner;
        /**
         * Expected to match ALBUM_TYPE_PRIVATE, ALBUM_TYPE_CLOSED_SHARE or ALBUM_TYPE_OPEN_SHARE.
         */
        public int type;
        public int photoCount;
        public String caption;
        public boolean canAddPhotos;
        public String webAlbumUrl;
    }

    /**
     * An immutable snapshot of one upload_state row; getStatus compares against
     * AlbumUploadStateColumns.Status.
     */
    public static class UploadStatus {
        private int mStatus;
        private int mUploadingPhoto;
        private int mTotalPhoto;

        public UploadStatus(int status, int uploadingPhoto, int totalPhoto) {
            mStatus = status;
            mUploadingPhoto = uploadingPhoto;
            mTotalPhoto = totalPhoto;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getUploadingPhoto() {
            return mUploadingPhoto;
        }

        public int getTotalPhoto() {
            return mTotalPhoto;
        }
    }
}
