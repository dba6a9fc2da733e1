package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code motionshutter} value used in JSON API.
 *
 */
public enum MotionShutter implements IntTransformable {
    /**
     * OFF and ON map to 0 and 1 in the JSON API, and fromBoolean pairs ON with true.
     */
    OFF(0),
    ON(1);

    private int mValue;
    private MotionShutter(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Returns a {@code motionshutter} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #OFF} is returned.
     *
     * @param value integer value of {@code motionshutter}
     * @return enumerator corresponding to the given integer number
     */
    public static MotionShutter fromInt(int value) {
        for (MotionShutter shutter : MotionShutter.values()) {
            if (value == shutter.intValue()) {
                return shutter;
            }
        }
        // Unknown values, e.g. 2, give OFF rather than null.
        return OFF;
    }

    /**
     * Returns a {@code motionshutter} value enumerator corresponding to a boolean value.
     *
     * @param value {@code true}, {@code false} for achieving {@code motionshutter} value
     * @see #fromInt(int)
     * @return enumerator corresponding to the given boolean value
     */
    public static MotionShutter fromBoolean(boolean value) {
        // Given the fallback in fromInt, this gives the same result as fromInt(value ? 1 : 0).
        return value ? ON : OFF;
    }
}
