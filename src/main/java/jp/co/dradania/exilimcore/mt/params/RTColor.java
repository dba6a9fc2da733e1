/*
 * Pairs three colour constants with the integer codes 1 to 3 and with a string equal to each
 * constant's name. fromInt turns a code back into a constant and falls back to RT_WHITE_COLOR.
 */
package jp.co.dradania.exilimcore.mt.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * @details: 色温度補正
 * 
 */

public enum RTColor implements IntTransformable {
    RT_BLACK_COLOR(1, "RT_BLACK_COLOR"), RT_WHITE_COLOR(2, "RT_WHITE_COLOR"), RT_YELLOW_COLOR(3,
            "RT_YELLOW_COLOR");

    private final int mValue;
    private final String mRTColorString;

    private RTColor(int intValue, String stringValue) {
        mValue = intValue;
        mRTColorString = stringValue;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    public String rtColorString() {
        return mRTColorString;
    }

    /**
     * An unmatched code, such as 0 or 4, returns RT_WHITE_COLOR, so callers never receive null.
     */
    public static RTColor fromInt(int intValue) {
        final RTColor[] colors = RTColor.values();
        for (RTColor color : colors) {
            if (intValue == color.intValue()) {
                return color;
            }
        }
        return RT_WHITE_COLOR;
    }

    /**
     * @brief: すべてのRTColorか判定
     */
    public boolean isRTColor() {
        // The enum declares exactly these three constants, so this returns true for every value.
        return this == RT_BLACK_COLOR || this == RT_WHITE_COLOR || this == RT_YELLOW_COLOR;
    }
}
