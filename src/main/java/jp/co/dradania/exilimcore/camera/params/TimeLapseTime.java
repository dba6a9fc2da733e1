/*
 * Pairs each time-lapse duration choice with an integer code from 1 to 4, converting both ways
 * through intValue and fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * インターバル撮影の「インターバル撮影時間」を示す値
 */
public enum TimeLapseTime implements IntTransformable {
    TIME_NON(1),
    TIME_5M(2),
    TIME_10M(3),
    TIME_30M(4);

    // ---- public methods ----
    static public TimeLapseTime fromInt(int value) {
        for (TimeLapseTime item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Codes outside 1 to 4 return null rather than a default, so the result needs a null
        // check.
        return null;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private TimeLapseTime(int value) {
        mValue = value;
    }
}
