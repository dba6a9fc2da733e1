/*
 * A singleton that records user operations as rows in OperationHistoryProvider through the
 * ContentResolver and keeps only a fixed number of them. create must run before getInstance, which
 * returns null until then. Each insert writes the current time, the type and an image count, and
 * then checkMaxNumberOfHistorys deletes the oldest rows beyond the limit.
 * removeAllOperationHistory clears the whole table.
 */
package jp.co.dradania.exilimcore.operationhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dradania.exilimcore.operationhistory.OperationHistoryProvider.OperationHistoryColumns;

public class OperationHistoryMgr {
    /**
     * Type strings stored in the TYPE column; callers pass one of these to the add methods.
     */
    public static final String LiveView = "LiveView";
    public static final String AutoReceive = "AutoReceive";
    public static final String ReceiveInBrowser = "ReceiveInBrowser";
    public static final String ReceiveImage = "ReceiveImage";
    public static final String Paring = "Paring";

    private static final String TAG = OperationHistoryMgr.class.getSimpleName();

    /**
     * Built when this class first loads, from the authority the provider records in attachInfo, so
     * the provider must be attached before then.
     */
    private static final Uri CONTENT_URI = OperationHistoryProvider.getContentURI();

    private static OperationHistoryMgr sInstance = null;

    private Context mContext = null;
    private int mMaxCount;

    public static void create(Context context, int maxCount) {
        if (sInstance == null) {
            // Only the first call builds the instance; a later call with a different maxCount is
            // ignored.
            sInstance = new OperationHistoryMgr(context, maxCount);
        }
    }

    public static OperationHistoryMgr getInstance() {
        return sInstance;
    }

    private OperationHistoryMgr(Context context, int maxCount) {
        mContext = context;
        mMaxCount = maxCount;
    }

    public void addOperationHistory(String type) {
        Log.d(TAG, "addOperationHistory(" + type + ")");
        // Operations that are not image transfers store 0 in NUM_OF_IMAGES.
        insert(type, 0);
    }

    public void addReceiveImageOperationHistory(String type, int number) {
        Log.d(TAG, "addReceiveImageOperationHistory(" + type + ", " + number + ")");
        insert(type, number);
    }

    public void removeAllOperationHistory() {
        int rows = mContext.getContentResolver().delete(CONTENT_URI, null, null);
        Log.v(TAG, "deleted " + rows + " rows.");
    }

    private Uri insert(String type, int number) {
        ContentValues initialValues = new ContentValues();
        Date now = new Date();
        // Stored as epoch milliseconds; trimming sorts on this column to find the oldest rows.
        initialValues.put(OperationHistoryColumns.DATE, now.getTime());
        initialValues.put(OperationHistoryColumns.TYPE, type);
        initialValues.put(OperationHistoryColumns.NUM_OF_IMAGES, number);

        Uri uri = mContext.getContentResolver().insert(CONTENT_URI, initialValues);
        Log.v(TAG, "inserted " + uri);

        // Trimming runs after every insert, so as long as the deletes succeed the row count drops
        // back to mMaxCount.
        checkMaxNumberOfHistorys();

        return uri;
    }

    private void checkMaxNumberOfHistorys() {
        // Ascending date order puts the oldest rows first, and those are the rows collected for
        // deletion.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null,
                OperationHistoryColumns.DATE + " ASC");

        try {
            if (cursor != null && cursor.getCount() > mMaxCount) {

                // Example: with mMaxCount 100 and 103 rows, num is 3, so the ids of the three
                // oldest rows are collected.
                int num = cursor.getCount() - mMaxCount;
                ArrayList<Integer> removes = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                    removes.add(cursor.getInt(index));

                    if (removes.size() == num) {
                        break;
                    }
                }
                for (int id : removes) {
                    // Each id is deleted through the table URI with an id selection, so observers
                    // are notified once per row.
                    int rows = mContext.getContentResolver().delete(CONTENT_URI,
                            BaseColumns._ID + "=" + id, null);
                    Log.v(TAG, "Did delete id=" + id + ", " + rows + " rows.");
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the remaining deletes are skipped; the newly inserted row
            // stays.
            Log.e(TAG, "Exception caught in checkMaxNumberOfHistorys: " + e);
        } finally {
            // Closes the cursor on every path, including when no trimming is needed.
            if (cursor != null) cursor.close();
        }
    }
}
