/*
 * Pairs the two volume levels with codes 0 and 1, converting both ways through intValue and
 * fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 「ボリューム」を示す値
 */
public enum Volume implements IntTransformable {
    LOW(0),
    HIGH(1);

    // ---- public methods ----
    @Override
    public int intValue() {
        return mValue;
    }

    static public Volume fromInt(int value) {
        for (Volume item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Any code other than 1, for example 2 or -1, ends up as LOW.
        return LOW;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private Volume(int value) {
        mValue = value;
    }
}
