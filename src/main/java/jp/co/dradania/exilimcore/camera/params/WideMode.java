/*
 * Pairs each wide mode with an integer code and a string form; intValue and stringValue expose
 * them, and fromInt maps a code back to its constant.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * 「ワイドモード」を示す値
 */
public enum WideMode {
    /**
     * NONE, with code -1 and a null string, is also what fromInt returns for unmatched codes, so
     * stringValue can return null.
     */
    NONE(-1, null),
    WHOLESKY(0, "WHOLESKY"),
    TRIM(1, "TRIM"),
    PANORAMA(2, "PANORAMA"),
    TWO_SPLIT(3, "2SPLIT");

    // ---- public methods ----
    public int intValue() {
        return mValue;
    }
    public String stringValue() {
        return mString;
    }
    static public WideMode fromInt(int value) {
        for (WideMode item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        return NONE;
    }

    // ---- private fields ----
    private final int mValue;
    private final String mString;

    // ---- private constructor ----
    private WideMode(int intValue, String stringValue) {
        mValue = intValue;
        mString = stringValue;
    }
}
