package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines a {@code mirror} values used in JSON API.
 *
 */
public enum Mirror {
    /**
     * Mirror does not implement IntTransformable, so it cannot be passed where that interface is
     * expected, even though it has intValue().
     */
    OFF(0),
    ON(1);

    private final int mValue;

    private Mirror(int value) {
        mValue = value;
    }

    /**
     * Returns the {@link Mirror} value as one of numbers defined for the mirror command in JSON API.
     *
     * @see #intValue()
     */
    public int intValue() {
        return mValue;
    }

    /**
     * Returns the {@link Mirror} value as a boolean, {@code true} for {@link #ON}.
     *
     * @see #intValue()
     */
    public boolean boolValue() {
        return this == ON;
    }

    /**
     * Returns a {@code mirror} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #OFF} is returned.
     *
     * @param value integer value of {@code mirror}
     * @return enumerator corresponding to the given integer number
     */
    public static Mirror fromInt(int value) {
        for (Mirror m : Mirror.values()) {
            if (value == m.intValue()) {
                return m;
            }
        }
        // Any value other than 1 yields OFF, so boolValue() is then false.
        return OFF;
    }

    /**
     * Returns a {@code mirror} value enumerator corresponding to a boolean value.
     *
     * @param value {@code true}, {@code false} for achieving {@code mirror} value
     * @see #fromInt(int)
     * @return enumerator corresponding to the given boolean value
     */
    public static Mirror fromBoolean(boolean value) {
        // fromBoolean(b).boolValue() always equals b.
        return value ? ON : OFF;
    }
}
