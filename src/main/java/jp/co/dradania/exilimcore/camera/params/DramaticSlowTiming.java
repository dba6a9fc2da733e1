/*
 * BEFORE, NOW and AFTER are carried as ints 1 to 3 through intValue. fromInt returns null rather
 * than a default for any other int, such as 0, so callers must check for null.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Dramatic Moment :: スロー再生タイミング設定
 */
public enum DramaticSlowTiming implements IntTransformable {
    BEFORE(1),
    NOW(2),
    AFTER(3),
    ;
    private final int mValue;
    
    private DramaticSlowTiming(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }
    
    public static DramaticSlowTiming fromInt(int value) {
        for (DramaticSlowTiming el : DramaticSlowTiming.values()) {
            if (value == el.mValue)
                return el;
        }
        return null;
    }
}
