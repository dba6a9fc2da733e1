/*
 * Flash modes carried as ints -1 to 3. fromJson returns NONE only for -1, because NONE takes part
 * in the scan; any other unknown int, such as 4, gives OFF.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * フラッシュ設定
 */
public enum Flash {
    /** 不正値 */
    NONE(-1), 
    /** フラッシュ発光しない */
    OFF(0),
    /** オートフラッシュ */
    AUTO(1),
    /** 強制フラッシュ発光する */
    ON(2),
    /** 赤目軽減 */
    RED_EYE_REDUCTION(3),
    ;
    
    private final int mValue;
    
    private Flash(int value) {
        mValue = value;
    }
    
    public int jsonValue() {
        return mValue;
    }
    
    public static Flash fromJson(int value) {
        for (Flash e : Flash.values()) {
            if (value == e.mValue)
                return e;
        }
        return OFF;
    }
}
