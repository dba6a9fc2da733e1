package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines a {@code motionshutterIcon} values used in JSON API.
 *
 */
public enum MotionShutterIcon {
    /**
     * There are four states, so this enum has no boolean form. It does not implement
     * IntTransformable, so code that takes that interface cannot use it.
     */
    OFF(0),
    ON(1),
    WAIT(2),
    BLINK(3);

    private final int mValue;

    MotionShutterIcon(int value) {
        mValue = value;
    }

    /**
     * Returns the {@link MotionShutterIcon} value as one of numbers defined for the MotionShutterIcon
     * command in JSON API.
     *
     * @see #intValue()
     */
    public int intValue() {
        return mValue;
    }

    /**
     * Returns a {@code motionshutterIcon} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #OFF} is returned.
     *
     * @param value integer value of {@code motionshutterIcon}
     * @return enumerator corresponding to the given integer number
     */
    public static MotionShutterIcon fromInt(int value) {
        for (MotionShutterIcon i : MotionShutterIcon.values()) {
            if (value == i.intValue()) {
                return i;
            }
        }
        // Unknown values such as 4 read as OFF.
        return OFF;
    }
}
