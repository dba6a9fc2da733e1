package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code movieQuality} values used in JSON API.
 *
 */
public enum MovieQuality implements IntTransformable {
    /**
     * 0 is NONE and is also the fallback for unknown integers, so an unknown value cannot be told
     * apart from 0.
     */
    NONE(0),

    FHD(1),
    STD(2),
    HS1000(3),
    HS480(4),
    HS240(5),
    HS120(6),
    FHD_60(7),
    QUALITY_4K(8);

    private final int mValue;

    private MovieQuality(int value) {
        mValue = value;
    }

    /**
     * Returns an {@code movieQuality} value enumerator corresponding to the given integer.
     * When a non-existent value is given, {@link #NONE} is returned.
     *
     * @param value integer value of {@code movieQuality}
     * @return enumerator corresponding to the given integer number
     */
    public static MovieQuality fromInt(int value) {
        for (MovieQuality quality : values()) {
            if (value == quality.intValue()) {
                return quality;
            }
        }
        return NONE;
    }

    /**
     * The two predicates cover disjoint sets. NONE, STD, HS1000 and HS480 satisfy neither.
     */
    public boolean isNeedCapturingVideoMessage() {
        return this == FHD || this == HS240 || this == HS120;
    }

    public boolean isNeedCapturingVideoMessageWhenKx1503() {
        return this == QUALITY_4K || this == FHD_60;
    }

    @Override
    public int intValue() {
        return mValue;
    }
}
