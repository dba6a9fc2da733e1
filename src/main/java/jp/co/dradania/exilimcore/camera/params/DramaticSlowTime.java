/*
 * SHORT, NORMAL and LONG are carried as ints 1 to 3 through intValue. fromInt returns null for any
 * other int, including 0, so its result needs a null check before use.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Dramatic Moment :: スロー再生時間設定
 */
public enum DramaticSlowTime implements IntTransformable {
    SHORT(1),
    NORMAL(2),
    LONG(3),
    ;
    private final int mValue;
    
    private DramaticSlowTime(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }
    
    public static DramaticSlowTime fromInt(int value) {
        for (DramaticSlowTime el : DramaticSlowTime.values()) {
            if (value == el.mValue)
                return el;
        }
        return null;
    }
}
