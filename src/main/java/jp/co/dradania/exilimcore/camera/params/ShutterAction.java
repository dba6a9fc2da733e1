/*
 * Pairs each shutter action with its integer JSON code; jsonValue returns that code and fromJson
 * turns a code back into a constant.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * 「シャッターアクション」を示す値
 */
public enum ShutterAction {
    NONE(-1),
    CANCEL(0),
    EXECUTE(1),
    TESTEXECUTE(2);

    // ---- public methods ----
    public int jsonValue() {
        return mValue;
    }
    static public ShutterAction fromJson(int value) {
        for (ShutterAction item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Unmatched codes, such as 5, map to NONE rather than null.
        return NONE;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private ShutterAction(int value) {
        mValue = value;
    }
}
