/*
 * Thirteen steps carried as ints 1 to 13, with NORMAL at 7. Subtracting 7 gives the signed
 * distance from NORMAL: M6 is 1 - 7 = -6 and P2 is 9 - 7 = 2. fromInt returns null outside 1 to
 * 13.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * EV値
 */
public enum EvShift implements IntTransformable {
    // マイナス方向
    M6(1),
    M5(2),
    M4(3),
    M3(4),
    M2(5),
    M1(6),
    // 標準
    NORMAL(7),
    // プラス方向
    P1(8),
    P2(9),
    P3(10),
    P4(11),
    P5(12),
    P6(13),
    ;
    
    private final int mValue;
    
    private EvShift(int value) {
        mValue = value;
    }
    
    public static EvShift fromInt(int value) {
        for (EvShift e : EvShift.values()) {
            if (value == e.mValue)
                return e;
        }
        return null;
    }

    @Override
    public int intValue() {
        return mValue;
    }
}
