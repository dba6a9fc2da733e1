/*
 * Lists which file kinds are transferred automatically, still images, movies or both, with integer
 * codes 0 to 2 exposed through IntTransformable.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * 自動転送ファイルタイプ.
 * 
 */
public enum AutoTransferFileType implements IntTransformable {
    STILL(0),
    MOVIE(1),
    STILL_AND_MOVIE(2);

    private final int mValue;

    AutoTransferFileType(final int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * A code outside 0 to 2 falls back to STILL, so fromInt(5) gives the same result as
     * fromInt(0).
     */
    public static AutoTransferFileType fromInt(int v) {
        for (AutoTransferFileType e : values()) {
            if (v == e.intValue()) {
                return e;
            }
        }
        return STILL;
    }
}
