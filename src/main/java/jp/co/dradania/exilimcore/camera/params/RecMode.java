package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines a {@code recmode} value used in JSON API.
 *
 */
public enum RecMode {
    /**
     * NONE (-1) has no mode string and is the fallback for unknown integers.
     */
    NONE(-1, null),

    PREMIUM_AUTO_PRO(0, "PAP"),
    PREMIUM_AE(1, "P"),
    PREMIUM_AE_MULTI(2, "P_CONT"),
    /**
     * Modes built with a null string, values 3 to 9 here, return null from recModeString(), so
     * callers must check before use.
     */
    APERTURE_AE(3, null),
    APERTURE_AE_MULTI(4, null),
    SHUTTER_SPEED_AE(5, null),
    SHUTTER_SPEED_AE_MULTI(6, null),
    MANUAL_AE(7, null),
    MANUAL_AE_MULTI(8, null),
    GOLF(9, null),

    INTERVAL(10, "INTERVAL"),
    INTELLIGENT(11, "INTELLIGENT"),
    INTERVAL_AUTO(12, "INTERVAL_AUTO"),

    GOLF_IB(13, "GOLF_IB"),
    GOLF_IF(14, "GOLF_IF"),
    GOLF_IF2(15, "GOLF_IF2"),
    GOLF_OB(16, "GOLF_OB"),
    GOLF_OF(17, "GOLF_OF"),
    GOLF_OF2(18, "GOLF_OF2"),

    GOLF_MT(19, "GOLF_MT"),

    MAKEUP_HDR(20, "MAKEUP_HDR"),
    MAKEUP_VIVID(21, "MAKEUP_VIVID"),

    TIME_LAPSE(22, "TIME_LAPSE"),

    DRAMATIC_SLOW(23, "DRAMATIC_SLOW"),

    PAST_CONT(24, "PAST_CONT"),

    BEAUTY(25, "BEAUTY");

    private final int mValue;
    private final String mRecModeString;

    private RecMode(int value, String recModeString) {
        mValue = value;
        mRecModeString = recModeString;
    }

    /**
     * Returns a {@code recMode} value corresponding to the given integer value.
     * If there is no matching value, {@link #NONE} will be returned.
     *
     * @param value integer value for achieving the {@code recMode} value
     * @return {@code recMode} value of fallback to {@link #NONE}
     * */
    public static RecMode fromJson(int value) {
        // Any integer outside -1 to 25 gives NONE.
        for (RecMode r : RecMode.values()) {
            if (value == r.mValue)
                return r;
        }
        return NONE;
    }

    /** Converts the {@code recMode} value to an integer. */
    public int jsonValue() {
        return mValue;
    }

    /** Converts the {@code recMode} value to the like of "P" for the camera controlling. */
    public String recModeString() {
        return mRecModeString;
    }


    /**
     * Returns true when this REC mode is one of {@link #PREMIUM_AE_MULTI},
     * {@link #APERTURE_AE_MULTI}, {@link #SHUTTER_SPEED_AE_MULTI}, and {@link #MANUAL_AE_MULTI}.
     */
    public boolean isMulti() {
        // PREMIUM_AE_MULTI is also reported by isProShooting, so the two predicates overlap.
        return this == PREMIUM_AE_MULTI ||
                this == APERTURE_AE_MULTI ||
                this == SHUTTER_SPEED_AE_MULTI ||
                this == MANUAL_AE_MULTI;
    }

    /**
     * Returns true when this REC mode is one of {@link #INTERVAL}, {@link #INTELLIGENT}
     * or {@link #INTERVAL_AUTO}.
     */
    public boolean isInterval() {
        return this == INTERVAL || this == INTELLIGENT || this == INTERVAL_AUTO;
    }

    public boolean isTimeLapse() {
        return this == TIME_LAPSE;
    }

    /**
     * Returns true when this REC mode is one of the Golf modes {@link #GOLF_IB} to {@link #GOLF_OF2}.
     */
    public boolean isGolfBs() {
        // GOLF and GOLF_MT are not part of this set.
        return this == GOLF_IB || this == GOLF_IF || this == GOLF_IF2 ||
                this == GOLF_OB || this == GOLF_OF || this == GOLF_OF2;
    }

    /**
     * Returns true when this REC mode is one of {@link #PREMIUM_AUTO_PRO}
     * and {@link #PREMIUM_AE_MULTI}.
     */
    public boolean isProShooting(){
        // PREMIUM_AE_MULTI is also covered by isMulti. PREMIUM_AE on its own is excluded.
        return this == PREMIUM_AUTO_PRO || this == PREMIUM_AE_MULTI;
    }
} /* end enum RecMode */
