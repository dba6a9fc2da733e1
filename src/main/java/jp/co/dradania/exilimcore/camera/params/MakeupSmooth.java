package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code makeupsmooth} values used in JSON API.
 *
 */
public enum MakeupSmooth implements IntTransformable {
    /**
     * Each value equals its number suffix and its ordinal, from 0 to 12, but fromInt matches on
     * the value.
     */
    SMOOTH0(0),
    SMOOTH1(1),
    SMOOTH2(2),
    SMOOTH3(3),
    SMOOTH4(4),
    SMOOTH5(5),
    SMOOTH6(6),
    SMOOTH7(7),
    SMOOTH8(8),
    SMOOTH9(9),
    SMOOTH10(10),
    SMOOTH11(11),
    SMOOTH12(12);

    private final int mValue;

    private MakeupSmooth(int value) {
        mValue = value;
    }


    /**
     * Returns an {@code makeupsmooth} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@code null} is returned.
     *
     * @param value integer value of {@code makeupsmooth}
     * @return enumerator corresponding to the given integer number
     */
    public static MakeupSmooth fromInt(int value) {
        for (MakeupSmooth smooth : MakeupSmooth.values()) {
            if (value == smooth.intValue()) {
                return smooth;
            }
        }
        // Callers must check for null: any value outside 0 to 12, e.g. 13 or -1, gives null
        // instead of a default.
        return null;
    }

    @Override
    public int intValue() {
        return mValue;
    }
}
