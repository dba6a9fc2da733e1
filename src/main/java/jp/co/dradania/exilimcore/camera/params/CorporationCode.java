package jp.co.dradania.exilimcore.camera.params;

/**
 * 法人カテゴリコード
 */
public enum CorporationCode {
    
    /** 返されたコード値が対応外 */
    NONE(-1, null),
    /** 通常品 (0x0000) */
    ZERO(0x0000, null),
    /** 法人コード 0x0001 */
    E_CASIO(0x0001, "Example Corp A"),
    /** 法人コード 0x0002 */
    TOYOTA_HOME(0x0002, "Example Corp B"),
    /** 法人コード 0x0003 */
    TAKASAGO(0x0003, "Example Corp C");
    
    /** 属性値 */
    private final int mValue;
    /** 法人名文字列 */
    private final String mString;
    
    private CorporationCode(int value, String str) {
        mValue = value;
        mString = str;
    }
    
    /**
     * int変換
     * @return int
     */
    public int intValue() {
        return mValue;
    }
    
    /**
     * 法人名文字列
     * @return 文字列
     */
    public String stringValue() {
        return mString;
    }
    
    /**
     * 有効な値か否か
     * @return true : この属性値で意味あり
     */
    public boolean isValid() {
        // True only for defined company codes. NONE (-1) and ZERO (0x0000) both have a null name
        // string.
        return (this != NONE && this != ZERO);
    }
    
    /**
     * int値の妥当性
     * @param value 法人コード
     * @return true : 意味のある値
     */
    public static boolean isValid(int value) {
        // True for any positive value, including codes with no constant. For example, 4 gives true
        // here, but fromInt(4) gives NONE.
        return (value > ZERO.intValue());
    }
    
    /**
     * int値からの型特定
     * @param value 法人コード
     * @return CorporationCode
     */
    public static CorporationCode fromInt(int value) {
        for (CorporationCode code : CorporationCode.values()) {
            if (code.intValue() == value) {
                return code;
            }
        }
        // Undefined codes and -1 both map to NONE.
        return NONE;
    }

}
