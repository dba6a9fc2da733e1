package jp.co.dradania.exilimcore.camera.params;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Defines a {@code status} values for the /status/play/movie/event used in JSON API.
 *
 */
public enum PlayMovieEvent implements IntTransformable {
    /**
     * PLAY is value 0 and is also the fallback of fromInt.
     */
    PLAY(0),           /**< Play the movie */
    STOP(1),        /**< Stop playing the movie */
    PAUSE(2),       /**< Pause to play movie */
    PLAY_1TIMES(3), /**< 1 time velocity and resume playing */
    PLAY_2TIMES(4), /**< 2 times velocity playback */
    PLAY_4TIMES(5); /**< 4 times velocity playback */

    private final int mValue;

    private PlayMovieEvent(int value) {
        mValue = value;
    }

    @Override
    public int intValue() {
        return mValue;
    }

    public static PlayMovieEvent fromInt(int value) {
        for (PlayMovieEvent p : PlayMovieEvent.values()) {
            if (value == p.intValue()) {
                return p;
            }
        }
        // An unknown status, e.g. 6, is read as PLAY rather than rejected.
        return PLAY;
    }
}
