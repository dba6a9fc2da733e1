/*
 * ISO settings carried as ints 1 to 12, plus ISO_64 at 20, so the ints have a gap from 13 to 19.
 * fromInt turns any unmatched int, such as 13, into ISO_AUTO instead of returning null.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * ISO感度
 */
public enum ISOSensitivity implements IntTransformable {
    ISO_AUTO(1),
    ISO_80(2),
    ISO_100(3),
    ISO_200(4),
    ISO_400(5),
    ISO_800(6),
    ISO_1600(7),
    ISO_3200(8),
    ISO_6400(9),
    ISO_12800(10),
    ISO_25600(11),
    ISO_51200(12),
    ISO_64(20);
    
    private final int mValue;
    
    private ISOSensitivity(int value) {
        mValue = value;
    }
    
    @Override
    public int intValue() {
        return mValue;
    }
    
    public static ISOSensitivity fromInt(int value) {
        for (ISOSensitivity e : ISOSensitivity.values()) {
            if (value == e.mValue)
                return e;
        }
        return ISO_AUTO;
    }
}
