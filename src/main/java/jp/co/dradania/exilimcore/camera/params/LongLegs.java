package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code longlegs} values used in JSON API.
 *
 */
public enum LongLegs implements IntTransformable {
    OFF(0),
    STANDING(1),
    SITTING(2);

    private final int mValue;

    private LongLegs(int value) {
        mValue = value;
    }

    /**
     * Returns an {@code longlegs} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #STANDING} is returned.
     *
     * @param value integer value of {@code longlegs}
     * @return enumerator corresponding to the given integer number
     */
    public static LongLegs fromInt(int value) {
        for (LongLegs longlegs : values()) {
            if (value == longlegs.intValue()) {
                return longlegs;
            }
        }
        // Unknown integers give STANDING rather than OFF, so isOn() returns true for them, e.g.
        // fromInt(9).isOn().
        return STANDING;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Only OFF counts as off.
     */
    public boolean isOn() {
        return this == STANDING || this == SITTING;
    }
}
