/*
 * Stores the settings specific to MT the same way CamPreferences does. Each nested class binds one
 * Pref key to static set and get calls on the shared SharedPreferencesUtil. Enum settings are read
 * back through fromInt with a default, while the calibration status is kept as a plain int.
 */
package jp.co.dradania.exilimcore.preferences;

import jp.co.dradania.exilimcore.mt.params.APO;
import jp.co.dradania.exilimcore.mt.params.MTVolume;
import jp.co.dradania.exilimcore.mt.params.RTColor;
import jp.co.dradania.exilimcore.mt.params.RTMode;

/**
 * MT専用のパラメータ管理用クラス
 *
 */
public class MTPreferences {
    /**
     * Private so the class only serves the nested static accessors.
     */
    private MTPreferences() {
    }

    /**
     * Captured when the class loads and shared by all of its nested classes.
     */
    private static SharedPreferencesUtil sPref = SharedPreferencesUtil.instance();

    public static class MT_VOLUME {
        static private final Pref KEY = Pref.MT_VOLUME;

        public static void set(MTVolume value) {
            sPref.set(KEY, value);
        }

        public static MTVolume get() {
            // VOL_3 is the default when nothing is stored.
            return MTVolume.fromInt(sPref.getIntWithEnum(KEY, MTVolume.VOL_3));
        }
    }

    public static class MT_APO {
        static private final Pref KEY = Pref.MT_APO;

        public static void set(APO value) {
            sPref.set(KEY, value);
        }

        public static APO get() {
            // FIFTEEN is the default.
            return APO.fromInt(sPref.getIntWithEnum(KEY, APO.FIFTEEN));
        }
    }

    public static class GOLF_RT_MODE {
        static private final Pref KEY = Pref.GOLF_RT_MODE;

        public static void set(RTMode value) {
            sPref.set(KEY, value);
        }

        public static RTMode get() {
            // GOLF_RT_F is the default mode.
            return RTMode.fromInt(sPref.getIntWithEnum(KEY, RTMode.GOLF_RT_F));
        }
    }

    public static class RT_COLOR {
        static private final Pref KEY = Pref.RT_COLOR;

        public static void set(RTColor value) {
            sPref.set(KEY, value);
        }

        public static RTColor get() {
            // RT_WHITE_COLOR is the default.
            return RTColor.fromInt(sPref.getIntWithEnum(KEY, RTColor.RT_WHITE_COLOR));
        }
    }

    public static class CALIBRATION_STATUS {
        static private final Pref KEY = Pref.CALIBRATION_STATUS;

        public static void set(int value) {
            sPref.set(KEY, value);
        }

        public static int get() {
            // No enum mapping or range check is applied, so any stored int comes back unchanged.
            // For an unset key, the value is whatever the one-argument getInt supplies.
            return sPref.getInt(KEY);
        }
    }
}
