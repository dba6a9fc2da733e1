package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines a {@code selftimer} value used in JSON API.
 *
 */
public enum SelfTimer {
    NONE(-1),

    /**
     * For OFF and the timed entries, the value matches the seconds in the name: 0, 2, 5 and 10.
     */
    OFF(0),         /**< Self-timer: OFF */
    ON_2SEC(2),     /**< Self-timer: 2 sec */
    ON_5SEC(5),     /**< Self-timer: 5 sec */
    ON_10SEC(10),   /**< Self-timer: 10 sec */

    ON_TRIPLE(100); /**< Triple self-timer */

    private final int mValue;

    private SelfTimer(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }

    /** Accepts an integer value defined for JSON API */
    public static SelfTimer fromJson(int value) {
        for (SelfTimer m : SelfTimer.values()) {
            if (value == m.mValue) {
                return m;
            }
        }
        // Unknown values give OFF, not NONE, so NONE comes only from -1.
        return OFF;
    }

    public boolean isOn() {
        // False for NONE and OFF.
        return this == ON_2SEC || this == ON_5SEC || this == ON_10SEC || this == ON_TRIPLE;
    }
}
