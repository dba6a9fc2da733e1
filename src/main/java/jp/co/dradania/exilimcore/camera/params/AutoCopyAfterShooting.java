/*
 * Lists the auto-copy-after-shooting settings with integer codes exposed through IntTransformable,
 * and fromInt converts a code back to a constant.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 撮影後自動転送.
 */
public enum AutoCopyAfterShooting implements IntTransformable {
    AUTO(0),
    MANUAL(1),
    AUTO_COLLATE(2),
    AUTO_WITH_PREVIEW(3);

    private final int mValue;

    AutoCopyAfterShooting(final int value) {
        mValue = value;
    }

    /**
     * An unknown code returns defaultValue, which is MANUAL with code 1 rather than the first
     * constant, so fromInt(7) gives MANUAL.
     */
    public static AutoCopyAfterShooting fromInt(int v) {
        for (AutoCopyAfterShooting e : values()) {
            if (v == e.intValue()) {
                return e;
            }
        }
        return defaultValue();
    }

    public static AutoCopyAfterShooting defaultValue() {
        return MANUAL;
    }

    @Override
    public int intValue() { return mValue; }
}
