/*
 * Pairs each sleep-time choice with its duration in seconds, converting both ways through intValue
 * and fromInt.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * スリープまでの時間（秒）を示す値
 */
public enum SleepTime implements IntTransformable {
    OFF(0),
    TIME_5MIN(300),
    TIME_10MIN(600);

    private final int mValue;

    static public SleepTime fromInt(int value) {
        for (SleepTime item : SleepTime.values()) {
            if (value == item.mValue) {
                return item;
            }
        }
        // Any value not exactly 0, 300 or 600, such as 299, falls back to OFF.
        return OFF;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    SleepTime(int value) {
        mValue = value;
    }
}
