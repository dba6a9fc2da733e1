package jp.co.dradania.exilimcore.camera.params;

/**
 * Defines a {@code transfertype} values used in JSON API.
 *
 */
public enum ImagePushTransferType {
    /**
     * fromString compares with equals, so matching is case-sensitive and must use these exact
     * strings.
     */
    USER_SELECT("usersel"),
    DIFF("diff"),
    SILENT("silent"),
    AUTO("auto"),
    ONE_TIME_SHARE("onetimeshare"),
    DELETE("delete"),
    PROTECT("protect"),
    FAVORITE("favorite"),
    ROTATE("Rotate"),
    SAVED("saved"),
    COPY("copy");

    private final String mType;
    public String getString() {
        return mType;
    }

    private ImagePushTransferType(String type) {
        mType = type;
    }

    /**
     * Returns {@code transfertype} value corresponding to the given string.
     * If there is no matching value, {@code null} will be returned.
     * */
    public static ImagePushTransferType fromString(String type) {
        for (ImagePushTransferType t : values()) {
            // type must not be null, because calling equals on it would throw
            // NullPointerException. An unmatched string gives null.
            if (type.equals(t.getString())) {
                return t;
            }
        }
        return null;
    }
}
