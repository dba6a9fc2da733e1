package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code imagepushdestination} values used in JSON API.
 *
 */
public enum ImagePushDestination implements IntTransformable {
    /**
     * These integers are exchanged in the JSON API, so renumbering a constant changes what is sent
     * and how replies are read.
     */
    APP_ROLL(0),
    CAMERA_ROLL(1);
    private final int mValue;

    private ImagePushDestination(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Returns an {@code imagepushdestination} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #APP_ROLL} is returned.
     *
     * @param value integer value of {@code imagepushdestination}
     * @return enumerator corresponding to the given integer number
     */
    public static ImagePushDestination fromInt(int value) {
        for (ImagePushDestination t : values()) {
            if (value == t.intValue()) {
                return t;
            }
        }
        // Any unlisted integer, such as 2 or -1, maps here rather than to null.
        return APP_ROLL;
    }
}
