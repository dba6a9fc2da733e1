/*
 * Maps the movie image quality codes of the JSON API to enum constants, with NONE (-1) meaning
 * that no quality is set.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code movieimagequalty} values used in JSON API.
 *
 */
public enum MovieImageQuality implements IntTransformable {
    NONE(-1),
    NORMAL(0),
    ECONOMY(1);

    private final int mValue;

    private MovieImageQuality(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Unknown codes fall back to NONE, for which isMovieImageQuality returns false; only NORMAL
     * and ECONOMY return true.
     */
    public static MovieImageQuality fromInt(int value) {
        for (MovieImageQuality quality : MovieImageQuality.values()) {
            if (value == quality.intValue()) {
                return quality;
            }
        }
        return NONE;
    }

    public boolean isMovieImageQuality() {
        return this == ECONOMY || this == NORMAL;
    }
}
