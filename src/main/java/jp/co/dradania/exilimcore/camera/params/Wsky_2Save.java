/*
 * Pairs this on/off save setting with codes 0 and 1, and converts to and from both int and boolean
 * forms.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * [パノラマ加工保存]を示す値
 */
public enum Wsky_2Save implements IntTransformable {
    OFF(0),
    ON(1);

    private int mValue;

    // ---- public methods ----
    @Override
    public int intValue() {
        return mValue;
    }

    public boolean boolValue() {
        return this == ON;
    }

    static public Wsky_2Save fromInt(int value) {
        for (Wsky_2Save item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Any code other than 1, such as 2, maps to OFF, so boolValue then reports false.
        return OFF;
    }

    static public Wsky_2Save fromBoolean(boolean value) {
        return value ? ON : OFF;
    }

    // ---- private constructor ----
    private Wsky_2Save(int value) {
        mValue = value;
    }
}
