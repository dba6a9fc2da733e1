/*
 * Three modes keyed by strings equal to their own names. fromString matches case-sensitively, so
 * "oneshot", null or any unknown text yields DEFAULT rather than an exception.
 */
package jp.co.dradania.exilimcore.camera.params;

/**
 * ゴルフ撮影モード
 */
public enum GolfRecMode {

    /** なにもなし */
    DEFAULT("DEFAULT"),
    /** ONESHOT */
    ONESHOT("ONESHOT"),
    /** REALTIME */
    REALTIME("REALTIME"),
    ;

    /** 値定義 */
    private final String mValue;

    private GolfRecMode(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public static GolfRecMode fromString(String attr) {
        for (GolfRecMode el : GolfRecMode.values()) {
            if(el.mValue.equals(attr)) {
                return el;
            }
        }
        return DEFAULT;
    }
}
