/*
 * OFF and ON carried as 0 and 1. fromInt returns null for any other int, unlike Guide, which falls
 * back to OFF.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * グリッド
 */
public enum Grid implements IntTransformable {
    OFF(0),
    ON(1)
    ;
    private final int mValue;
    
    private Grid(int value) {
        mValue = value;
    }
    
    public static Grid fromInt(int value) {
        for (Grid e : Grid.values()) {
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
