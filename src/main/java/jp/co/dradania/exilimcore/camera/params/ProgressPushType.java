package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines push type use in the Progress push.
 *
 */
public enum ProgressPushType {

    /**
     * This is not IntTransformable; its integer comes from getNumber(), not intValue().
     */
    FILE_LIST (0),  /**< filelist          */
    THUMBNAIL (1),  /**< thumbnail         */
    IMAGE     (2);  /**< image             */

    private final int mType;

    ProgressPushType(int type) {
        mType = type;
    }
    /** Returns the Progress push type as an integer */
    public int getNumber() {
        return mType;
    }
}
