/*
 * Maps image rotation codes 0 to 5 to enum constants; ROTATE_R90 and ROTATE_L90 have their own
 * codes apart from ROTATE_90 and ROTATE_270, and fromInt returns ROTATE_0 for any other code.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code rotateimage} value used in JSON API.
 *
 */
public enum RotateImage implements IntTransformable {
    ROTATE_0(0),
    ROTATE_90(1),
    ROTATE_180(2),
    ROTATE_270(3),
    ROTATE_R90(4),
    ROTATE_L90(5);

    private final int mValue;

    private RotateImage(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    public static RotateImage fromInt(int value) {
        for (RotateImage r : RotateImage.values()) {
            if (value == r.intValue()) {
                return r;
            }
        }
        return ROTATE_0;
    }
}
