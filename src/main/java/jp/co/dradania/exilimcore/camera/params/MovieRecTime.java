/*
 * Maps movie recording time codes 0 to 2 to enum constants; fromInt returns OFF for any other
 * code, for example 3 or -1.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code movierectime} values used in JSON API.
 *
 */
public enum MovieRecTime implements IntTransformable {
    OFF(0),
    REC_5_SEC(1),
    REC_10_SEC(2);

    private final int mValue;

    private MovieRecTime(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Each code is distinct, so the first match is the only match.
     */
    public static MovieRecTime fromInt(int value) {
        for (MovieRecTime recTime : MovieRecTime.values()) {
            if (value == recTime.intValue()) {
                return recTime;
            }
        }
        return OFF;
    }
}
