/*
 * Maps the rotation lock codes 0 and 1 to OFF and LOCK; fromInt treats any other code, such as 2,
 * as OFF.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code rotatelock} value used in JSON API.
 *
 */
public enum RotateLock implements IntTransformable {
    OFF(0),
    LOCK(1);

    private final int mValue;

    private RotateLock(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    public static RotateLock fromInt(int value) {
        for (RotateLock r : RotateLock.values()) {
            if (value == r.intValue()) {
                return r;
            }
        }
        // An unknown code yields OFF rather than an error.
        return OFF;
    }
}
