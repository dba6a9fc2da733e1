/*
 * Pairs three golf remote modes with the codes 1 to 3 and with strings equal to their constant
 * names. fromInt maps a code back and defaults to GOLF_RT_F when none matches.
 */
package jp.co.dradania.exilimcore.mt.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * @brief: レモート設定
 * @details: レモートモード
 * 
 */
public enum RTMode implements IntTransformable {
    GOLF_RT_F(1, "GOLF_RT_F"), GOLF_RT_B(2, "GOLF_RT_B"), GOLF_RT_UP(3, "GOLF_RT_UP");

    private final int mValue;
    private final String mRTModeString;

    private RTMode(int intValue, String stringValue) {
        mValue = intValue;
        mRTModeString = stringValue;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    public String rtModeString() {
        return mRTModeString;
    }

    /**
     * Searches values() in declaration order; a code such as 0 or 4 returns GOLF_RT_F, never null.
     */
    public static RTMode fromInt(int intValue) {
        final RTMode[] modes = RTMode.values();
        for (RTMode mode : modes) {
            if (intValue == mode.intValue()) {
                return mode;
            }
        }
        return GOLF_RT_F;
    }

    /**
     * @brief すべてのRTModeか判定
     */
    public boolean isGolfRT() {
        // Covers all three declared constants, so it returns true for any RTMode value.
        return this == GOLF_RT_F || this == GOLF_RT_B || this == GOLF_RT_UP;
    }
}
