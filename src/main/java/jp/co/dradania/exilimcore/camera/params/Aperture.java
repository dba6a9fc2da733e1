/*
 * Maps the aperture settings to their integer codes, and fromInt turns a code back into a
 * constant.
 */
package jp.co.dradania.exilimcore.camera.params;

/** 各F値 */
public enum Aperture {
    NONE(0),
    AUTO(1),
    F8_0(2),
    F7_1(3),
    F6_3(4),
    F5_6(5),
    F5_0(6),
    F4_5(7),
    F4_0(8),
    F3_5(9),
    F3_2(10),
    F2_8(11);

    private final int mValue;

    Aperture(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * A code outside 0 to 11 returns NONE, the same constant that code 0 gives.
     */
    public static Aperture fromInt(int v) {
        for (Aperture e : values()) {
            if (v == e.intValue()) {
                return e;
            }
        }
        return Aperture.NONE;
    }
}
