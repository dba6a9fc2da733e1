/*
 * Pairs each white-balance mode with an integer code from 0 to 8, converting both ways through
 * intValue and fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 「ホワイトバランス」を示す値列挙型。
 */
public enum WhiteBalance implements IntTransformable {
    NONE(0),
    AUTO(1),
    DAYLIGHT(2),
    OVERCAST(3),
    SHADE(4),
    DAYWHITEFLUOR(5),
    DAYLIGHTFLUOR(6),
    TUNGSTEN(7),
    MANUAL(8);

    // ---- private fields ----
    private final int mValue;

    // ---- public methods ----
    @Override
    public int intValue() {
        return mValue;
    }

    static public WhiteBalance fromInt(int value) {
        for (WhiteBalance mode : values()) {
            if (value == mode.mValue) {
                return mode;
            }
        }
        // Codes outside 0 to 8 fall back to NONE, so NONE stands for both code 0 and every
        // unmatched value such as 9.
        return WhiteBalance.NONE;
    }

    // ---- private constructor ----
    private WhiteBalance(int value) {
        mValue = value;
    }
}
