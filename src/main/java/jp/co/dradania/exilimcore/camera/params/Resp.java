package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines a {@code resp} value used in JSON API.
 *
 */
public enum Resp {
    /**
     * These integers are the JSON resp codes. Only 0 is success, 1 means the call is still in
     * progress, and every negative value is an error.
     */
    SUCCESS(0),                             /**< API completes successfully */
    IN_PROGRESS(1),                         /**< API is IN_PROGRESS */
    ALREADY_CONNECTED(-1),                  /**< Already connected */
    LIVE_PUSH_MODE_ERROR(-2),               /**< Live push mode error */
    STILL_MOVIE_MODE_ERROR(-3),             /**< Still movie mode error */
    NO_CAPACITY(-4),                        /**< No capacity */
    OVERFLOW(-5),                           /**< Overflow */
    NO_CONTENT(-6),                         /**< Target content does not exist */
    FORBIDDEN(-7),                          /**< The specified target may not be configured */
    BAD_REQUEST(-8),                        /**< URI analysis error */
    NOT_FOUND(-9),                          /**< URI does not exist */
    NOT_ALLOWED(-10),                       /**< URI cannot be accessed at the moment */
    REQUEST_TIMEOUT(-11),                   /**< Timeout */
    INTERNAL_ERROR(-12),                    /**< Internal error */
    INV_PARAM(-13),                         /**< Parameter error */
    NOT_SUPPORT(-14),                       /**< Impossible the specified parameter target */
    TIMING_OVER(-15),                       /**< The parameter has already been fixed */
    SETPARAM_CB_TMOUT(-16),                 /**< The completion of setting was not notified with a framework */
    STANDBY_CB_TMOUT(-17),                  /**< Standby completion notification has timed out */
    HALF_CB_TMOUT(-18),                     /**< AE/AF completion notification has timed out */
    NOT_STANDBY(-19),                       /**< Camera is not in recording standby */
    COMMAND_NOT_ALLOWED(-20),               /**< Command reception destination does not match the connection destination */
    DISCONNECTED(-21);                      /**< has been forcibly disconnected */

    private final int mValue;

    /**
     * Each code appears once, so fromInt finds at most one match.
     */
    private Resp(int value) {
        mValue = value;
    }

    /** Returns the value as an integer. */
    public int intValue() {
        return mValue;
    }

    /** Accepts an integer value defined for JSON API */
    public static Resp fromInt(int value) {
        for (Resp r : Resp.values()) {
            if (value == r.mValue) {
                return r;
            }
        }
        return Resp.INTERNAL_ERROR;
    }

    /**
     * Returns 0, for comparing against raw integer resp codes without converting them.
     */
    public static int success() {
        return Resp.SUCCESS.intValue();
    }

    /**
     * Returns false for IN_PROGRESS as well as for every error code, so callers must test
     * IN_PROGRESS separately when it matters.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
