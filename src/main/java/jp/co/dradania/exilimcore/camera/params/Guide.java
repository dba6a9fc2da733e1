/*
 * Guide switch carried as 0 and 1. fromInt maps any other int to OFF, and fromBoolean maps true to
 * ON; GolfParam uses fromBoolean when reading preferences.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * ガイド表示設定
 */
public enum Guide {
    /** 表示しない */
    OFF(0),
    /** 表示する */
    ON(1);
    
    private final int mValue;
    
    private Guide(int value) {
        mValue = value;
    }
    
    public int intValue() {
        return mValue;
    }
    
    public static Guide fromInt(int value) {
        for (Guide el : Guide.values()) {
            if (value == el.mValue)
                return el;
        }
        return OFF;
    }
    
    public static Guide fromBoolean(boolean guideOn) {
        return guideOn ? ON : OFF;
    }
}
