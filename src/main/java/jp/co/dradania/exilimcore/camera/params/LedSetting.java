package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code ledsetting} values used in JSON API.
 *
 */
public enum LedSetting implements IntTransformable {
    /**
     * These integers are exchanged in the JSON API, so renumbering breaks the mapping.
     */
    NORMAL(0),
    BRIGHT(1);

    private final int mValue;

    private LedSetting(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Returns an {@code ledsetting} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #NORMAL} is returned.
     *
     * @param value integer value of {@code ledsetting}
     * @return enumerator corresponding to the given integer number
     */
    public static LedSetting fromInt(int value) {
        for (LedSetting led : values()) {
            if (value == led.intValue()) {
                return led;
            }
        }
        // Any value other than 0 or 1 reads as NORMAL, e.g. 2 gives NORMAL.
        return NORMAL;
    }
}
