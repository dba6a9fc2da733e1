/*
 * Pairs each time-lapse interval with an integer code from 1 to 8; intValue gives the code and
 * fromInt finds the constant whose code matches.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 「タイムラプスインターバル」を示す値
 */
public enum TimeLapseInterval implements IntTransformable {
    INTERVAL_1_10S(1),
    INTERVAL_1_2S(2),
    INTERVAL_1S(3),
    INTERVAL_2S(4),
    INTERVAL_3S(5),
    INTERVAL_5S(6),
    INTERVAL_10S(7),
    INTERVAL_30S(8);

    // ---- public methods ----
    static public TimeLapseInterval fromInt(int value) {
        for (TimeLapseInterval item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Codes outside 1 to 8, such as 0 or 9, yield null instead of a default constant, so
        // callers must check the result before using it.
        return null;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private TimeLapseInterval(int value) {
        mValue = value;
    }
}
