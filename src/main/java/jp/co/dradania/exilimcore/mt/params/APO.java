/*
 * Maps auto power off settings to the integers 0, 5 and 15 and back again, through intValue and
 * fromInt.
 */
package jp.co.dradania.exilimcore.mt.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * @brief オートパワーオフ
 * 
 */
public enum APO implements IntTransformable {
    OFF(0), FIVE(5), FIFTEEN(15);

    private final int mAPO;

    private APO(int intValue) {
        mAPO = intValue;
    }

    @Override
    public int intValue() {
        return mAPO;
    }

    public static APO fromInt(int intValue) {
        final APO[] apos = APO.values();
        for (APO apo : apos) {
            if (intValue == apo.intValue()) {
                return apo;
            }
        }
        // Any integer that matches no constant, such as 10, yields FIFTEEN instead of null.
        return FIFTEEN;
    }
}
