/*
 * Pairs the trim setting with 0 or 1, converting from an int through fromInt or from a boolean
 * through fromBoolean.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * 「トリム」を示す値
 */
public enum Trim {
    OFF(0),
    ON(1);

    // ---- public methods ----
    public int intValue() {
        return mValue;
    }
    static public Trim fromInt(int value) {
        for (Trim item : values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Any value other than 1, for example 2 or -1, ends as OFF.
        return OFF;
    }
    static public Trim fromBoolean(boolean value) {
        return value ? ON : OFF;
    }

    // ---- private fields ----
    private final int mValue;

    // ---- private constructor ----
    private Trim(int value) {
        mValue = value;
    }
}
