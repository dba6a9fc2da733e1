/*
 * Pairs each zoom speed with a signed JSON code from -2 to 2, negative for the WIDE constants,
 * positive for the TELE constants and 0 for STOP.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * ズーム速度を示す値
 */
public enum ZoomSpeed {
    FASTWIDE(-2),
    SLOWWIDE(-1),
    STOP(0),
    SLOWTELE(1),
    FASTTELE(2);

    // ---- public methods ----
    public int jsonValue() {
        return mValue;
    }
    static public ZoomSpeed fromJson(int value) {
        for (ZoomSpeed item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Unmatched codes fall back to STOP.
        return STOP;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private ZoomSpeed(int value) {
        mValue = value;
    }
}
