/*
 * Wraps the swing and waist content providers in static helpers that take a Context: each helper
 * builds ContentValues or a numeric where clause and passes it to the ContentResolver, which
 * routes it by URI to the matching provider's table. Apart from the two URIs, no state is shared
 * between calls, so clearing, per-request deletes and inserts can run in any order.
 */
package jp.co.dradania.exilimcore.mt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import jp.co.dradania.exilimcore.ble.mt.WaistAngleData;

/**
 * MTRemoteCaptureDataManager
 * <p>
 * 当クラスは、DBアクセスのためのContentProviderアクセスをまとめたクラスです
 * </p>
 */
public class MTRemoteCaptureDataManager {
    private static final String TAG = MTRemoteCaptureDataManager.class.getSimpleName();
    /**
     * Both URIs are built once, when this class is first loaded, from the authorities the
     * providers save in attachInfo. The providers must therefore be attached before this class is
     * first used.
     */
    private static final Uri SWING_CONTENT_URI = SwingDataProvider.getContentURI();
    private static final Uri WAIST_CONTENT_URI = WaistDataProvider.getContentURI();

    private Context mContext;

    public MTRemoteCaptureDataManager(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * ウエスト角度のデータを全て削除します
     */
    public static void removeWaistDataAll(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        // Passing a null where clause makes SQLite delete every row in the table.
        contentResolver.delete(WAIST_CONTENT_URI, null, null);
    }

    /**
     * スイングデータを全て削除します
     */
    public static void removeSwingDataAll(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.delete(SWING_CONTENT_URI, null, null);
    }

    /**
     * 指定のリクエスト時刻のウエスト角度データを削除します
     *
     * @param reqTime 削除対象のリクエスト時刻
     */
    public static void removeWaistDataReqTime(Context context, long reqTime) {
        // The long is appended directly, so reqTime 1500 gives the clause "reqTime=1500" and no
        // selection arguments are needed.
        String where = WaistDataProvider.WaistDataProviderColumns.REQ_TIME + "=" + reqTime;
        context.getContentResolver().delete(WAIST_CONTENT_URI, where, null);
    }

    /**
     * 指定のリクエスト時刻のスイングデータを削除します
     *
     * @param reqTime 削除対象のリクエスト時刻
     */
    public static void removeSwingDataReqTime(Context context, long reqTime) {
        // The waist column constant has the same text, "reqTime", as the swing table's column, so
        // this clause still names a real swing column.
        String where = WaistDataProvider.WaistDataProviderColumns.REQ_TIME + "=" + reqTime;
        context.getContentResolver().delete(SWING_CONTENT_URI, where, null);
    }


    /**
     * ウエスト角度情報をDB登録します
     */
    public static void insertWaistData(Context context, WaistAngleData data, long reqTime) {
        ContentValues values = new ContentValues();

        values.put(WaistDataProvider.WaistDataProviderColumns.POINT_ID, data.getPointId());
        values.put(WaistDataProvider.WaistDataProviderColumns.ANGLE_X, data.getAngleX());
        values.put(WaistDataProvider.WaistDataProviderColumns.ANGLE_Y, data.getAngleY());
        values.put(WaistDataProvider.WaistDataProviderColumns.ANGLE_Z, data.getAngleZ());
        values.put(WaistDataProvider.WaistDataProviderColumns.OFFSET_TIME, data.getOffsetTime());
        // Every row is stamped with the caller's request time, which lets removeWaistDataReqTime
        // delete the whole batch in one call.
        values.put(WaistDataProvider.WaistDataProviderColumns.REQ_TIME, reqTime);

        context.getContentResolver().insert(WAIST_CONTENT_URI, values);
    }

    /**
     * スイングデータをDB登録します
     */
    public static void insertSwingData(Context context, byte[] data, Boolean isLastData, long reqTime) {
        ContentValues values = new ContentValues();

        values.put(SwingDataProvider.SwingDataProviderColumns.SWING_DATA, data);
        // SQLite stores the Boolean as the integer 1 or 0, and the column defaults to 0.
        values.put(SwingDataProvider.SwingDataProviderColumns.IS_LAST_DATA, isLastData);
        values.put(SwingDataProvider.SwingDataProviderColumns.REQ_TIME, reqTime);
        // The device clock at insert time is stored separately from the caller's request time.
        values.put(SwingDataProvider.SwingDataProviderColumns.CREATE_TIME, System.currentTimeMillis());

        context.getContentResolver().insert(SWING_CONTENT_URI, values);
    }
}
