/*
 * Lists the numeric ids that analytics keys decode to, and fromLong turns a parsed key back into a
 * constant, returning NONE when nothing matches. Small ids run in sequence from 1 to 54.
 * MOVIE_MODE and STILL_MODE use single high bits, so AnalyticsItem can recover them from the upper
 * half of a hex key.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * アナリティクスのパラメータID列挙体.
 */
public enum AnalyticsParamId {
    NONE(-1),
    COLOR_OF_SKIN(1),
    AUTO_SEND(2),
    NUM_OF_SHOTS(3),
    NUM_OF_RECS(4),
    NUM_OF_TILT_SHOTS(5),
    NUM_OF_TILT_FACE_DETECTION_SHOTS(6),
    NUM_OF_NO_TILT_SHOTS(7),
    NUM_OF_NO_TILT_FACE_DETECTION_SHOTS(8),
    REC_TIME_1MIN(9),
    REC_TIME_5MIN(10),
    REC_TIME_30MIN(11),
    REC_TIME_MAXLEN(12),
    FACE_DETECTION_0(13),
    FACE_DETECTION_1(14),
    FACE_DETECTION_2(15),
    xxxxx1(16),
    xxxxx2(17),
    xxxxx3(18),
    xxxxx4(19),
    xxxxx5(20),
    xxxxx6(21),
    SHOOT_VERTICAL_OR_HORIZONTAL1(22),
    SHOOT_VERTICAL_OR_HORIZONTAL2(23),
    SHOOT_FACTOR1(24),
    SHOOT_FACTOR2(25),
    SHOOT_FACTOR3(26),
    SHOOT_FACTOR4(27),
    LEGS_GRID1(28),
    LEGS_GRID2(29),
    LEGS_GRID3(30),
    SHOOT_FACTOR5(31),
    SHOOT_FACTOR6(32),
    RING_LIGHT(33),
    CATCH_EYE(34),
    MAKEUP_ART(35),
    OFF_MOLE(36),
    ATMOSPHERE(37),
    ORIENTATION1(38),
    ORIENTATION2(39),
    ORIENTATION3(40),
    ORIENTATION4(41),
    ORIENTATION5(42),
    ORIENTATION6(43),
    ORIENTATION7(44),
    ORIENTATION8(45),
    ILLUMINATION(46),
    TOTAL_SHOTS(47),
    REC_TIME_15SEC(48),
    REC_TIME_30SEC(49),
    REC_TIME_3MIN(50),
    SHOOT_FACTOR7(51),
    SHOOT_FACTOR8(52),
    NUM_WLAN_BTN_DOWN_WHILE_OFF(53),
    NUM_WLAN_BTN_DOWN_WHILE_ON(54),
    /**
     * Set as bits 30 and 31, above every sequential id. isImageMode is true only for these two,
     * and that makes AnalyticsItem print and label their mode fields.
     */
    MOVIE_MODE(1L << 30),
    STILL_MODE(1L << 31),
    LAST(Long.MAX_VALUE);

    private final long mValue;

    private AnalyticsParamId(final long value) {
        mValue = value;
    }

    /**
     * Linear search over all constants. The ids are unique, so the declaration order does not
     * change the result. A value with no match, including one taken from an unknown upper key
     * half, returns NONE.
     */
    public static AnalyticsParamId fromLong(long v) {
        for (AnalyticsParamId e : values()) {
            if (v == e.longValue()) {
                return e;
            }
        }
        return NONE;
    }

    public long longValue() {
        return mValue;
    }

    public boolean isImageMode() {
        return this == STILL_MODE || this == MOVIE_MODE;
    }
}
