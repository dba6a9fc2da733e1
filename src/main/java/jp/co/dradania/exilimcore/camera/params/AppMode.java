/*
 * Maps each app mode to its string form; fromString looks a string up by exact, case-sensitive
 * match and returns NONE when nothing matches.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * アプリモード.
 * 
 */
public enum AppMode {
    NONE(""),
    LIVEVIEW("LIVEVIEW"),
    IMAGEPUSH("IMAGEPUSH"),
    WEBSERVER("WEBSERVER"),
    FREE("FREE"),
    REQUEST("REQUEST");

    private final String mString;

    AppMode(final String s) {
        mString = s;
    }

    public String getString() {
        return mString;
    }

    /**
     * Returns a boxed Boolean that is false only for NONE, so a string that fromString cannot
     * match yields an invalid mode.
     */
    public Boolean isValid() {
        return (this == NONE) ? false : true;
    }

    /**
     * A null argument throws NullPointerException, because equals is called on it.
     */
    public static AppMode fromString(String s) {
        for (AppMode e : values()) {
            if (s.equals(e.getString())) {
                return e;
            }
        }
        return NONE;
    }
}
