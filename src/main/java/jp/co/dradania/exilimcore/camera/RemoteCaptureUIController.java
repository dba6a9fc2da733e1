/*
 * Keeps an in-memory copy of each UI control's state and mirrors it as one row per UIType in
 * RemoteCaptureProvider's table. prepareRecords must run before any update call: it empties the
 * table and the map, then inserts a row and an Item for every type except NONE. The update methods
 * look the type up in the map, let its Item merge the new values, and send an update keyed by the
 * type column only when something changed, so repeating the same state causes no database write or
 * notification.
 */
package jp.co.dradania.exilimcore.camera;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import jp.co.dradania.exilimcore.camera.RemoteCaptureProvider.RemoteCaptureProviderColumns;

public class RemoteCaptureUIController {
	
	/**
	 * The numbers, 0 to 23 and 100 to 109, are what gets stored in the provider's type column.
	 */
	public enum UIType {
		NONE(0),
	    SELFTIMER(1),
	    FLASH(2),
	    REC_MODE(3),
	    WIDE_MODE(4),
	    INTERVAL_MODE(5),
	    ZOOM(6),
	    PAST(7),
	    RECENT(8),
	    SHUTTER(9),
	    STILL_MOVIE_MODE(10),
	    WAIT_MESSAGE(11),
	    COUNTDOWN(12),
	    MOTION_SHUTTER(13),
	    BATTERY_LEVEL(14),
	    POSSIBLE_SHOTS(15),
	    POSSIBLE_REC_TIME(16),
	    LINE_GUIDE(17),
	    HUMAN_FORM_GUIDE(18),
	    THROUGH(19),
	    THROUGH_MASK(20),
	    LONG_LEGS(21),
	    SLOW(22),
	    GRID(23),
	    HOME_AS_UP(100),
	    SETTING(101),
	    FULL_SCREEN(102),
	    LOOKIN(103),
	    ANALYZER_OR_ALBUM(104),
	    ONE_SHOT(105),
	    REAL_TIME(106),
	    CALIBRATION(107),
	    MODE_CHANGE(108),
	    DISP_INFO(109);
	    
	    private final int mValue;
	    UIType(int value) { mValue = value; }
	    public int intValue() { return mValue; }
	    
	    /**
	     * Linear scan over all constants; an unknown number such as 50 maps to NONE.
	     */
	    public static UIType fromInt(int intValue) {
	    	for (UIType type : values()) {
	    		if (intValue == type.mValue) return type;
	    	}
	    	return NONE;
	    }
	}
    
    
	private static class Item {
		private final UIType mUiType;
		private boolean mVisible;
		private boolean mEnabled;
		private String mValue;		// String value
		private int mIntValue;		// Integer value
		
		Item(UIType type) {
			mUiType = type;
		}
		/**
		 * Merges only the keys present and returns true if any differs from the stored value;
		 * afterwards each present value is stored. A missing or null VALUE leaves mValue
		 * unchanged. E.g. stored visible false and enabled true, given visible true and enabled
		 * true, returns true.
		 */
		boolean Update(ContentValues values) {
			boolean changed = false;
			boolean visible;
			boolean enabled;
			int intValue;
			String value;
			if (values.containsKey(RemoteCaptureProviderColumns.VISIBILITY)) {
				visible = values.getAsBoolean(RemoteCaptureProviderColumns.VISIBILITY);
				changed = visible != mVisible;
				if (changed) mVisible = visible;
			}
			if (values.containsKey(RemoteCaptureProviderColumns.ENABLED)) {
				enabled = values.getAsBoolean(RemoteCaptureProviderColumns.ENABLED);
				changed |= enabled != mEnabled; 
				if (changed) mEnabled = enabled;
			}
			value = values.getAsString(RemoteCaptureProviderColumns.VALUE);
			if (value != null) {
				changed |= !value.equals(mValue); 
				if (changed) mValue = value;
			}
			if (values.containsKey(RemoteCaptureProviderColumns.INT_VALUE)) {
				intValue = values.getAsInteger(RemoteCaptureProviderColumns.INT_VALUE);
				changed |= intValue != mIntValue; 
				if (changed) mIntValue = intValue;
			}
			return changed;
		}
	}
	
	/**
	 * Mirrors the provider rows, keyed by type; filled only by insertRecord.
	 */
	private HashMap<UIType, Item> mItems = new HashMap<UIType, Item>(32);
	private Context mContext;
	private static final String TAG = RemoteCaptureUIController.class.getSimpleName();
	/**
	 * Built once when the class initializes, from whatever authority the provider holds at that
	 * moment.
	 */
	private static final Uri CONTENT_URI = RemoteCaptureProvider.getContentURI();
	
	public RemoteCaptureUIController(Context context) {
		mContext = context;
	}
	private Context getContext() { return mContext; }
	
	/**
	 * Clearing first leaves exactly one row per type, each hidden, disabled, with int value 0 and
	 * no string value.
	 */
	public void prepareRecords() {
		removeAll();
		for (UIType type : UIType.values()) {
			if (type != UIType.NONE) {
				insertRecord(type, false, false, null, 0);
			}
		}
	}
	
	/**
	 * Changes only the enabled flag and leaves visibility and values as they are.
	 */
	public void disableAllItems() {
		for (UIType type : UIType.values()) {
			if (type != UIType.NONE) {
				updateEnabled(type, false);
			}
		}
	}
	
	public void update(UIType type, boolean visibility, boolean enabled, int intValue) {
		// Passing null leaves VALUE out, so the stored string is kept.
		update(type, visibility, enabled, null, intValue);
	}
	
	public void update(UIType type, boolean visibility, boolean enabled, String value, int intValue) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		values.put(RemoteCaptureProviderColumns.INT_VALUE, intValue);
		if (value != null) {
			values.put(RemoteCaptureProviderColumns.VALUE, value);
		}
		updateRecord(type, values);
	}
	
	public void updateStringValue(UIType type, String value) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VALUE, value);
		updateRecord(type, values);
	}
	
	public void updateVisibilityAndEnabled(UIType type, boolean visibility, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		updateRecord(type, values);
	}

	public void updateEnabled(UIType type, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		updateRecord(type, values);
	}
	
	private void insertRecord(UIType type, boolean visibility, boolean enabled, String value, int intValue) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.TYPE, type.intValue());
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		if (value != null) {
			values.put(RemoteCaptureProviderColumns.VALUE, value);
		}
		values.put(RemoteCaptureProviderColumns.INT_VALUE, intValue);
		Item item = new Item(type);
		// The Item is seeded from the same values as the row, so the cache and table start equal.
		item.Update(values);
		mItems.put(type, item);
		getContext().getContentResolver().insert(CONTENT_URI, values);
	}
	
	private void updateRecord(UIType type, ContentValues values) {
		Item item = mItems.get(type);
		// All the given keys are sent, even unchanged ones, and the row is selected by its type
		// number, not its _id.
		if (item.Update(values)) {
			String selection = RemoteCaptureProviderColumns.TYPE + "=?";
			String[] selectionArgs = { String.valueOf(type.intValue()) };
			getContext().getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
		}
	}
	
	private void removeAll() {
		mItems.clear();
		// A null selection deletes every row.
		getContext().getContentResolver().delete(CONTENT_URI, null, null);
	}
}
