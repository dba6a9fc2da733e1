/*
 * Pairs each vibration-reduction mode with an integer code from 1 to 3, converting both ways
 * through intValue and fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 「ブレ補正」を示す値列挙型。
 */
public enum VibrationReduction implements IntTransformable {
    EXTRA(1),
    ON(2),
    OFF(3);

    // ---- private fields ----
    private int mValue;

    // ---- public methods ----
    @Override
    public int intValue() {
        return mValue;
    }

    static public VibrationReduction fromInt(int value) {
        for (VibrationReduction mode : values()) {
            if (value == mode.mValue) {
                return mode;
            }
        }
        // Unmatched codes such as 0 or 4 fall back to OFF, the same constant that code 3 maps to.
        return VibrationReduction.OFF;
    }

    // ---- private constructor ----
    private VibrationReduction(int value) {
        mValue = value;
    }
}
