/*
 * Maps picture size codes of the JSON API to enum constants, with NONE (0) as the fallback. Codes
 * do not follow pixel count: code 7 is 2560*1920, which lies between code 4 (3264*2448) and code 5
 * (2048*1536).
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code pictsize} values used in JSON API.
 *
 */
public enum PictSize implements IntTransformable {
    NONE(0),                /**< None */
    SIZE_4000_3000(1),      /**< 4000*3000 */
    SIZE_4000_2656(2),      /**< 4000*2656 */
    SIZE_4000_2240(3),      /**< 4000*2240 */
    SIZE_3264_2448(4),      /**< 3264*2448 */
    SIZE_2048_1536(5),      /**< 2048*1536 */
    SIZE_640_480(6),        /**< 640*480 */
    SIZE_2560_1920(7);      /**< 2560*1920 */

    private final int mValue;

    private PictSize(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }
    /** Accepts an integer value defined for JSON API */
    public static PictSize fromInt(int value) {
        // Any code that is not listed, such as 8 or -1, maps to NONE.
        for (PictSize p : PictSize.values()) {
            if (value == p.intValue())
                return p;
        }
        return PictSize.NONE;
    }
}
