/*
 * Pairs each transfer-size choice with an integer code, converting both ways through intValue and
 * fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 「転送サイズ」を示す値
 */
public enum TransferSize implements IntTransformable {
    OFF(0),
    SIZE_1MB(1),
    SIZE_3MB(3);

    // ---- public methods ----
    static public TransferSize fromInt(int value) {
        for (TransferSize item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // The codes are 0, 1 and 3, so 2 or any other unmatched value falls back to OFF.
        return OFF;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private TransferSize(int value) {
        mValue = value;
    }
}
