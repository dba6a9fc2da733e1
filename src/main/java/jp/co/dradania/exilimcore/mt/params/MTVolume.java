/*
 * Maps volume levels to enum constants, with each constant's intValue equal to its level, from 0
 * to 5.
 */
package jp.co.dradania.exilimcore.mt.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * @details: MT音量
 * 
 */
public enum MTVolume implements IntTransformable {
    VOL_0(0), VOL_1(1), VOL_2(2), VOL_3(3), VOL_4(4), VOL_5(5);

    private final int mValue;

    private MTVolume(int intValue) {
        mValue = intValue;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Searches values() in order; an integer outside 0 to 5, such as -1 or 6, yields VOL_3 instead
     * of null.
     */
    public static MTVolume fromInt(int intValue) {
        final MTVolume[] vols = MTVolume.values();
        for (MTVolume vol : vols) {
            if (intValue == vol.intValue()) {
                return vol;
            }
        }
        return VOL_3;
    }

}
