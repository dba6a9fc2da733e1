package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code makeupcolor} values used in JSON API.
 *
 */
public enum MakeupColor implements IntTransformable {
    /**
     * Values run from 1 to 13 with NORMAL at 7, six steps on either side. 0 is not a defined
     * value.
     */
    P6(0x01),
    P5(0x02),
    P4(0x03),
    P3(0x04),
    P2(0x05),
    P1(0x06),
    NORMAL(0x07),
    M1(0x08),
    M2(0x09),
    M3(0x0A),
    M4(0x0B),
    M5(0x0C),
    M6(0x0D);

    private final int mValue;

    private MakeupColor(int value) {
        mValue = value;
    }

    /**
     * Returns an {@code makeupcolor} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@code null} is returned.
     *
     * @param value integer value of {@code makeupcolor}
     * @return enumerator corresponding to the given integer number
     */
    public static MakeupColor fromInt(int value) {
        for (MakeupColor color : values()) {
            if (value == color.intValue()) {
                return color;
            }
        }
        // Callers must handle null, which is returned for inputs such as 0 or 14.
        return null;
    }

    @Override
    public int intValue() {
        return mValue;
    }
}
