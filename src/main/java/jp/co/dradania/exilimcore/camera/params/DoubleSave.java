/*
 * Two-state setting carried as 0 and 1. fromInt turns any other int into OFF, and fromBoolean maps
 * true to ON and false to OFF.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * Dramatic Moment :: 二重保存設定
 */
public enum DoubleSave {
    OFF(0),
    ON(1);
    
    private final int mValue;
    
    private DoubleSave(int value) {
        mValue = value;
    }
    
    public int intValue() {
        return mValue;
    }
    
    public static DoubleSave fromInt(int value) {
        for (DoubleSave el : DoubleSave.values()) {
            if (value == el.mValue)
                return el;
        }
        return OFF;
    }
    
    public static DoubleSave fromBoolean(boolean isDoubleSave) {
        return isDoubleSave ? ON : OFF;
    }
}
