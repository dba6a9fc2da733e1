/*
 * Gives each camera setting a nested class that ties one Pref key to static set and get methods
 * over the shared SharedPreferencesUtil. Most settings store the enum itself. Their get reads an
 * int back with a per-setting default and turns it into a constant through the enum's fromInt. A
 * few settings store a boolean, a string that holds an int, or a string set instead. Callers use
 * the nested classes directly, such as CAM_MODE.set followed by CAM_MODE.get, and never create
 * CamPreferences.
 */
package jp.co.dradania.exilimcore.preferences;

import java.util.Set;

import jp.co.dradania.exilimcore.camera.params.AutoCopyAfterShooting;
import jp.co.dradania.exilimcore.camera.params.CamMode;
import jp.co.dradania.exilimcore.camera.params.ContParam;
import jp.co.dradania.exilimcore.camera.params.DramaticSlowTime;
import jp.co.dradania.exilimcore.camera.params.DramaticSlowTiming;
import jp.co.dradania.exilimcore.camera.params.EvShift;
import jp.co.dradania.exilimcore.camera.params.Grid;
import jp.co.dradania.exilimcore.camera.params.ISOSensitivity;
import jp.co.dradania.exilimcore.camera.params.ImagePushDestination;
import jp.co.dradania.exilimcore.camera.params.Lefty;
import jp.co.dradania.exilimcore.camera.params.LongLegs;
import jp.co.dradania.exilimcore.camera.params.MakeupColor;
import jp.co.dradania.exilimcore.camera.params.MakeupSmooth;
import jp.co.dradania.exilimcore.camera.params.Mirror;
import jp.co.dradania.exilimcore.camera.params.MotionShutter;
import jp.co.dradania.exilimcore.camera.params.MovieImageQuality;
import jp.co.dradania.exilimcore.camera.params.MovieQuality;
import jp.co.dradania.exilimcore.camera.params.MovieRecTime;
import jp.co.dradania.exilimcore.camera.params.PictSize;
import jp.co.dradania.exilimcore.camera.params.RecMode;
import jp.co.dradania.exilimcore.camera.params.SleepTime;
import jp.co.dradania.exilimcore.camera.params.TimeLapseInterval;
import jp.co.dradania.exilimcore.camera.params.TimeLapseTime;
import jp.co.dradania.exilimcore.camera.params.TransferSize;
import jp.co.dradania.exilimcore.camera.params.VibrationReduction;
import jp.co.dradania.exilimcore.camera.params.Volume;
import jp.co.dradania.exilimcore.camera.params.WhiteBalance;
import jp.co.dradania.exilimcore.camera.params.WindNoise;
import jp.co.dradania.exilimcore.camera.params.Wsky_2Save;

/**
 * 共通パラメータ管理用クラス
 *
 */
public class CamPreferences {
    /**
     * Private so the class only holds the nested static accessors.
     */
    private CamPreferences() {
    }

    /**
     * Fetched once when the class loads. Every nested class here reads and writes through this one
     * reference.
     */
    private static SharedPreferencesUtil sPref = SharedPreferencesUtil.instance();

    public static class CAM_MODE {
        static private final Pref KEY = Pref.CAM_MODE;

        public static void set(CamMode value) {
            sPref.set(KEY, value);
        }

        /**
         * Reads the stored int with STILL as the default and maps it back through CamMode.fromInt.
         */
        public static CamMode get() {
            return CamMode.fromInt(sPref.getIntWithEnum(KEY, CamMode.STILL));
        }
    }

    public static class REC_MODE {
        static private final Pref KEY = Pref.REC_MODE;

            /**
             * Writes the enum's json int as a string instead of the enum. A null value throws at
             * jsonValue before anything is written.
             */
            public static void set(RecMode value) {
                    sPref.setStringWithInt(KEY, value.jsonValue());
            }

            public static RecMode get() {
                // Parses the string back to an int, falling back to PREMIUM_AUTO_PRO's json value.
                // The stored form and the default both use the json numbering that fromJson
                // expects.
                int mode = sPref.getIntFromString(KEY, RecMode.PREMIUM_AUTO_PRO.jsonValue());
                return RecMode.fromJson(mode);
            }
    }

    public static class AUTO_COPY_AFTER_SHOOTING {
        static private final Pref KEY = Pref.AUTO_COPY_AFTER_SHOOTING;

        public static void set(AutoCopyAfterShooting value) {
            sPref.set(KEY, value);
        }

        public static AutoCopyAfterShooting get() {
            // MANUAL is the default when no copy mode has been stored.
            return AutoCopyAfterShooting.fromInt(sPref.getIntWithEnum(KEY, AutoCopyAfterShooting.MANUAL));
        }
    }

    public static class AUTO_COPY_AFTER_SHUTTER {
        static private final Pref KEY = Pref.AUTO_COPY_AFTER_SHUTTER;

        public static void set(boolean value) {
            sPref.set(KEY, value);
        }

        public static boolean get() {
            // Uses the one-argument getBoolean, so the value for an unset key comes from
            // SharedPreferencesUtil. ENABLED_NOTIFICATION, by contrast, passes false explicitly.
            return sPref.getBoolean(KEY);
        }
    }

    /**
     * The FR and SW flags and the shot count below are three independent keys, and nothing here
     * keeps them consistent with each other.
     */
    public static class PRE_RECORD_CS_SHOTS_FR {
        static private final Pref KEY = Pref.PRE_RECORD_CS_SHOTS_FR;

        public static void set(boolean value) {
            sPref.set(KEY, value);
        }

        public static boolean get() {
            return sPref.getBoolean(KEY);
        }
    }

    public static class PRE_RECORD_CS_SHOTS_SW {
        static private final Pref KEY = Pref.PRE_RECORD_CS_SHOTS_SW;

        public static void set(boolean value) {
            sPref.set(KEY, value);
        }

        public static boolean get() {
            return sPref.getBoolean(KEY);
        }
    }

    public static class PRE_RECORD_CS_SHOTS {
        static private final Pref KEY = Pref.PRE_RECORD_CS_SHOTS;

        public static void set(ContParam.PreRecordCsShots value) {
            sPref.set(KEY, value);
        }

        public static ContParam.PreRecordCsShots get() {
            // SHOTS_3 is the default count.
            return ContParam.PreRecordCsShots.fromInt(sPref.getIntWithEnum(KEY, ContParam.PreRecordCsShots.SHOTS_3));
        }
    }

    public static class VIBRATION_REDUCTION {
        static private final Pref KEY = Pref.VIBRATION_REDUCTION;

        public static void set(VibrationReduction value) {
            sPref.set(KEY, value);
        }

        public static VibrationReduction get() {
            // OFF is the default.
            return VibrationReduction.fromInt(sPref.getIntWithEnum(KEY, VibrationReduction.OFF));
        }
    }

    public static class MOVIE_IMAGE_QUALITY {
        static private final Pref KEY = Pref.MOVIE_IMAGE_QUALITY;

        public static void set(MovieImageQuality value) {
            sPref.set(KEY, value);
        }

        public static MovieImageQuality get() {
            // ECONOMY is the default quality.
            return MovieImageQuality.fromInt(sPref.getIntWithEnum(KEY, MovieImageQuality.ECONOMY));
        }
    }

    public static class MOVIE_QUALITY {
        static private final Pref KEY = Pref.MOVIE_QUALITY;

        public static void set(MovieQuality value) {
            sPref.set(KEY, value);
        }

        public static MovieQuality get() {
            // NONE is the default here, unlike MOVIE_IMAGE_QUALITY above, which is a separate key
            // with its own enum.
            return MovieQuality.fromInt(sPref.getIntWithEnum(KEY, MovieQuality.NONE));
        }
    }

    public static class LONG_LEGS {
        static private final Pref KEY = Pref.LONG_LEGS;

        public static void set(LongLegs value) {
            sPref.set(KEY, value);
        }

        public static LongLegs get() {
            // STANDING is the default.
            return LongLegs.fromInt(sPref.getIntWithEnum(KEY, LongLegs.STANDING));
        }
    }

    public static class WSKY_2SAVE {
        static private final Pref KEY = Pref.WSKY_2SAVE;

        public static void set(Wsky_2Save value) {
            // Stored as the enum's boolean form and rebuilt with fromBoolean on read, so only what
            // boolValue can express survives a round trip. A null value throws here.
            sPref.set(KEY, value.boolValue());
        }

        public static Wsky_2Save get() {
            // For an unset key, the default of the one-argument getBoolean decides which constant
            // fromBoolean returns.
            return Wsky_2Save.fromBoolean(sPref.getBoolean(KEY));
        }
    }

    public static class ISO_SENSITIVITY {
        static private final Pref KEY = Pref.ISO_SENSITIVITY;

        public static void set(ISOSensitivity value) {
            sPref.set(KEY, value);
        }

        public static ISOSensitivity get() {
            // ISO_AUTO is the default. ISO_SENSITIVITY_LIMIT uses the same enum under its own key.
            return ISOSensitivity.fromInt(sPref.getIntWithEnum(KEY, ISOSensitivity.ISO_AUTO));
        }
    }

    public static class ISO_SENSITIVITY_LIMIT {
        static private final Pref KEY = Pref.ISO_SENSITIVITY_LIMIT;

        public static void set(ISOSensitivity value) {
            sPref.set(KEY, value);
        }

        public static ISOSensitivity get() {
            // Defaults to ISO_51200, not ISO_AUTO, so an unset limit and an unset sensitivity come
            // back as different constants.
            return ISOSensitivity.fromInt(sPref.getIntWithEnum(KEY, ISOSensitivity.ISO_51200));
        }
    }

    public static class PICT_SIZE {
        static private final Pref KEY = Pref.PICT_SIZE;

        public static void set(PictSize value) {
            sPref.set(KEY, value);
        }

        public static PictSize get() {
            // NONE is the default.
            return PictSize.fromInt(sPref.getIntWithEnum(KEY, PictSize.NONE));
        }
    }

    public static class MOVIE_REC_TIME {
        static private final Pref KEY = Pref.MOVIE_REC_TIME;

        public static void set(MovieRecTime value) {
            // Stored as the enum like the others; the getter maps the int back with OFF as the
            // default.
            sPref.set(KEY, value);
    }

        public static MovieRecTime get() {
            return MovieRecTime.fromInt(sPref.getIntWithEnum(KEY, MovieRecTime.OFF));
        }
    }

    public static class MOTION_SHUTTER {
        static private final Pref KEY = Pref.MOTION_SHUTTER;

        public static void set(MotionShutter value) {
            // Saves the boolean value == ON, so every other constant, and null as well, is written
            // as false and reads back as fromBoolean(false).
            sPref.set(KEY, value == MotionShutter.ON);
        }

        public static MotionShutter get() {
            return MotionShutter.fromBoolean(sPref.getBoolean(KEY));
        }
    }

    public static class SLEEP_TIME {
        static private final Pref KEY = Pref.SLEEP_TIME;

        public static void set(SleepTime value) {
            sPref.set(KEY, value);
        }

        public static SleepTime get() {
            // OFF is the default.
            return SleepTime.fromInt(sPref.getIntWithEnum(KEY, SleepTime.OFF));
        }
    }

    public static class TRANSFER_SIZE {
        static private final Pref KEY = Pref.TRANSFER_SIZE;

        public static void set(TransferSize value) {
            sPref.set(KEY, value);
        }

        public static TransferSize get() {
            // OFF is the default.
            return TransferSize.fromInt(sPref.getIntWithEnum(KEY, TransferSize.OFF));
        }
    }

    public static class CAMERA_VOLUME {
        static private final Pref KEY = Pref.CAMERA_VOLUME;

        public static void set(Volume value) {
            sPref.set(KEY, value);
        }
        public static Volume get() {
            // LOW is the default volume.
            return Volume.fromInt(sPref.getIntWithEnum(KEY, Volume.LOW));
        }
    }

    public static class GOLF_LEFTY {
        static private final Pref KEY = Pref.GOLF_LEFTY;

        public static void set(Lefty value) {
            // Uses the same encoding as MOTION_SHUTTER: anything but Lefty.ON, null included, is
            // kept as false.
            sPref.set(KEY, value == Lefty.ON);
        }

        public static Lefty get() {
            return Lefty.fromBoolean(sPref.getBoolean(KEY));
        }
    }

    public static class GOLF_MIRROR {
        static private final Pref KEY = Pref.GOLF_MIRROR;

        public static void set(Mirror value) {
            // Only Mirror.ON is saved as true; every other value, and null, is saved as false.
            sPref.set(KEY, value == Mirror.ON);
        }

        public static Mirror get() {
            return Mirror.fromBoolean(sPref.getBoolean(KEY));
        }
    }

    public static class TIMELAPSE_INTERVAL {
        static private final Pref KEY = Pref.TIMELAPSE_INTERVAL;

        public static void set(TimeLapseInterval value) {
            sPref.set(KEY, value);
        }

        public static TimeLapseInterval get() {
            // INTERVAL_1_10S is the default interval.
            return TimeLapseInterval.fromInt(sPref.getIntWithEnum(KEY, TimeLapseInterval.INTERVAL_1_10S));
        }
    }

    public static class TIMELAPSE_TIME {
        static private final Pref KEY = Pref.TIMELAPSE_TIME;

        public static void set(TimeLapseTime value) {
            sPref.set(KEY, value);
        }

        public static TimeLapseTime get() {
            // TIME_NON is the default.
            return TimeLapseTime.fromInt(sPref.getIntWithEnum(KEY, TimeLapseTime.TIME_NON));
        }
    }

    public static class EV_SHIFT {
        static private final Pref KEY = Pref.EV_SHIFT;

        public static void set(EvShift value) {
            sPref.set(KEY, value);
        }

        public static EvShift get() {
            // NORMAL is the default.
            return EvShift.fromInt(sPref.getIntWithEnum(KEY, EvShift.NORMAL));
        }
    }

    public static class WHITE_BALANCE {
        static private final Pref KEY = Pref.WHITE_BALANCE;

        public static void set(WhiteBalance value) {
            sPref.set(KEY, value);
        }

        public static WhiteBalance get() {
            // AUTO is the default.
            return WhiteBalance.fromInt(sPref.getIntWithEnum(KEY, WhiteBalance.AUTO));
        }
    }

    public static class MAKEUP_COLOR {
        static private final Pref KEY = Pref.MAKEUP_COLOR;

        public static void set(MakeupColor value) {
            sPref.set(KEY, value);
        }

        public static MakeupColor get() {
            // NORMAL is the default.
            return MakeupColor.fromInt(sPref.getIntWithEnum(KEY, MakeupColor.NORMAL));
        }
    }

    public static class MAKEUP_SMOOTH {
        static private final Pref KEY = Pref.MAKEUP_SMOOTH;

        public static void set(MakeupSmooth value) {
            sPref.set(KEY, value);
        }

        public static MakeupSmooth get() {
            // SMOOTH0 is the default.
            return MakeupSmooth.fromInt(sPref.getIntWithEnum(KEY, MakeupSmooth.SMOOTH0));
        }
    }

    public static class DRAMATICSLOW_TIME {
        static private final Pref KEY = Pref.DRAMATICSLOW_TIME;

        public static void set(DramaticSlowTime value) {
            sPref.set(KEY, value);
        }

        public static DramaticSlowTime get() {
            // NORMAL is the default.
            return DramaticSlowTime.fromInt(sPref.getIntWithEnum(KEY, DramaticSlowTime.NORMAL));
        }
    }

    public static class DRAMATICSLOW_TIMING {
        /**
         * The key constant is used exactly as Pref declares it.
         */
        static private final Pref KEY = Pref.DRAMATICSlOW_TIMING;

        public static void set(DramaticSlowTiming value) {
            sPref.set(KEY, value);
        }

        public static DramaticSlowTiming get() {
            // NOW is the default.
            return DramaticSlowTiming.fromInt(sPref.getIntWithEnum(KEY, DramaticSlowTiming.NOW));
        }
    }

    public static class WIND_NOISE {
        static private final Pref KEY = Pref.WIND_NOISE;

        public static void set(WindNoise value) {
            sPref.set(KEY, value);
        }

        public static WindNoise get() {
            // OFF is the default.
            return WindNoise.fromInt(sPref.getIntWithEnum(KEY, WindNoise.OFF));
        }
    }

    public static class GRID {
        static private final Pref KEY = Pref.GRID;

        public static void set(Grid value) {
            sPref.set(KEY, value);
        }

        public static Grid get() {
            // OFF is the default.
            return Grid.fromInt(sPref.getIntWithEnum(KEY, Grid.OFF));
        }
    }

    public static class HIGH_SPEED_CS_FPS {
        static private final Pref KEY = Pref.HIGH_SPEED_CS_FPS;

        public static void set(ContParam.HighSpeedCsFps value) {
            sPref.set(KEY, value);
        }

        public static ContParam.HighSpeedCsFps get() {
            // FPS_10 is the default.
            return ContParam.HighSpeedCsFps.fromInt(sPref.getIntWithEnum(KEY, ContParam.HighSpeedCsFps.FPS_10));
        }
    }

    public static class MAX_CS_SHOTS {
        static private final Pref KEY = Pref.MAX_CS_SHOTS;

        public static void set(ContParam.MaxCsShots value) {
            sPref.set(KEY, value);
        }

        public static ContParam.MaxCsShots get() {
            // SHOTS_5 is the default.
            return ContParam.MaxCsShots.fromInt(sPref.getIntWithEnum(KEY, ContParam.MaxCsShots.SHOTS_5));
        }
    }

    public static class ENABLED_NOTIFICATION {
        static private final Pref KEY = Pref.ENABLED_NOTIFICATION;

        /**
         * Tells a stored false apart from a missing entry, which get alone cannot do because both
         * read as false.
         */
        public static boolean exists() {
            return sPref.contains(KEY);
        }

        public static void set(boolean value) {
            sPref.set(KEY, value);
        }

        public static boolean get() {
            // Falls back to false when nothing is stored.
            return sPref.getBoolean(KEY, false);
        }
    }

    public static class CAM_NAMES {
        static private final Pref KEY = Pref.CAM_NAMES;

        public static void set(Set<String> value) {
            sPref.set(KEY, value);
        }

        public static Set<String> get() {
            // Returns the set exactly as SharedPreferencesUtil gives it, with no default or copy
            // applied in this method.
            return sPref.getStringSet(KEY);
        }
    }

    public static class IMAGE_PUSH_DESTINATION {
        static private final Pref KEY = Pref.IMAGE_PUSH_DESTINATION;

        public static void set(ImagePushDestination value) {
            sPref.set(KEY, value);
        }

        public static ImagePushDestination get() {
            // APP_ROLL is the default destination.
            return ImagePushDestination.fromInt(sPref.getIntWithEnum(KEY, ImagePushDestination.APP_ROLL));
        }
    }
}
