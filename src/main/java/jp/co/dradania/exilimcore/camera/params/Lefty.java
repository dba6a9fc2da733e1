package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code lefty} values used in JSON API.
 *
 */
public enum Lefty implements IntTransformable {
    /**
     * ON must stay 1, because boolValue and fromBoolean pair it with true and pair OFF with false.
     */
    OFF(0),
    ON(1);

    private final int mValue;

    private Lefty(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Returns the {@link Lefty} value as a boolean, {@code true} for {@link #ON}.
     *
     * @see #intValue()
     */
    public boolean boolValue() {
        return this == ON;
    }

    /**
     * Returns a {@code lefty} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #OFF} is returned.
     *
     * @param value integer value of {@code lefty}
     * @return enumerator corresponding to the given integer number
     */
    public static Lefty fromInt(int value) {
        for (Lefty l : values()) {
            if (value == l.intValue()) {
                return l;
            }
        }
        // Because of this fallback, any integer other than 1 becomes false through boolValue, e.g.
        // fromInt(2).boolValue() is false.
        return OFF;
    }

    /**
     * Returns a {@code lefty} value enumerator corresponding to a boolean value.
     *
     * @param value {@code true}, {@code false} for achieving {@code lefty} value
     * @see #fromInt(int)
     * @return enumerator corresponding to the given boolean value
     */
    public static Lefty fromBoolean(boolean value) {
        // Round-trips with boolValue: fromBoolean(b).boolValue() equals b.
        return value ? ON : OFF;
    }
}
