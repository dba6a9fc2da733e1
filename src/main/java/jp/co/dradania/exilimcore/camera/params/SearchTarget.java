/*
 * Maps search target codes 0 to 5 to enum constants; fromInt returns ALL for any other code, so an
 * unrecognised code selects ALL rather than failing.
 */
package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code searchtarget} value used in JSON API.
 *
 */
public enum SearchTarget implements IntTransformable {
    ALL(0),
    STILL(1),
    MOVIE(2),
    FAVORITE(3),
    DRAMATICSLOW(4),
    TODAY(5);

    private final int mValue;
    private SearchTarget(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    /**
     * Each code is distinct, so the first match is the only match.
     */
    public static SearchTarget fromInt(int value) {
        for (SearchTarget t : SearchTarget.values()) {
            if (value == t.intValue()) {
                return t;
            }
        }
        return ALL;
    }
}
