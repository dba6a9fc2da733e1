/*
 * Pairs the wind-noise setting with codes 0 and 1, converting both ways through intValue and
 * fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * [風音低減]を示す値
 */
public enum WindNoise implements IntTransformable {
    OFF(0),
    ON(1);

    // ---- public methods ----
    static public WindNoise fromInt(int value) {
        for (WindNoise item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Any code besides 0 or 1 returns null, so callers must check the result.
        return null;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private WindNoise(int value) {
        mValue = value;
    }
}
