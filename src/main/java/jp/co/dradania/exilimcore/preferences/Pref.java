package jp.co.dradania.exilimcore.preferences;

/**
 * Preferences used in the entire application<br>
 * Initial value is {@link #NONE}
 */
public enum Pref {
    /**
     * Unused value
     */
    NONE(""),
    /**
     * Acceptance of using terms
     */
    TERMS_OF_USE_ACCEPTED("terms of use accepted"),
    /**
     * Whether the introduction has been accepted
     */
    INTRODUCTION_ACCEPTED("introduction accepted"),
    // /////// Obtaining (or partial acquisition) ZE ////////
    /**
     * camera·registration or not
     */
    CAMERA_REGISTRATION_COMPLETED("CameraRegistrationCompleted"),
    /**
     * New camera photos, whether to display top screen image . On:skip connection
     */
    USE_SAVED_PHOTO_ON_TOPVIEW("UseSavedPhotoOnTopView"),
    /**
     * Startup application
     */
    IS_LAUNCH_SCENE_APP("launch scene application"),
    // //// Scene Album ///////
    /**
     * Selected Scene Albumo ID
     */
    SELECTED_ALBUM_ID("SelectedAlbumID"),
    /**
     * Whether you want to sort scene automatically
     */
    AUTO_SORTING_TO_SCENE_ALBUM("AutoSortingToSceneAlbum"),
    // //// Notifications ///////
    /**
     * Whether to enable Notification
     */
    ENABLED_NOTIFICATION("ENABLED_NOTIFICATION"),
    /**
     * Whether the first time after pairing (switch to the noti-On after pairing)
     */
    PARING_COUNT("PARING_COUNT"),
    // //// Recman ///////
    /**
     * Embedded GPS data in photos
     */
    EMBED_GEOTAG("embed_geotag"),
    /**
     * Still / movie shutter
     */
    STILL_MOVIE_SW("STILL_MOVIE_SW"),
    /**
     * Rec mode
     */
    CAM_MODE("CAM_MODE"),
    /**
     * Rec mode(Still Photos)
     */
    REC_MODE("REC_MODE"),
    /**
     * High-Speed CS FPS
     */
    HIGH_SPEED_CS_FPS("high_speed_cs_fps"),
    /**
     * Practicable MAX CS Shots(Continuous Shutter)
     */
    MAX_CS_SHOTS("max_cs_shots"),
    /**
     * Number of pre-rec CS shots
     */
    PRE_RECORD_CS_SHOTS("pre_record_cs_shots"),
    /**
     * Number of pre-rec CS shots (FR)
     */
    PRE_RECORD_CS_SHOTS_FR("pre_record_cs_shots_fr"),
    /**
     * Pre-rec CS shots on/off
     */
    PRE_RECORD_CS_SHOTS_SW("PRE_RECODE_CS_SHOTS_SW"),
    /**
     * Interval Shot Interval time
     */
    INTERVAL_SHOT_INTERVAL("interval_shot_interval"),
    /**
     * Interval Shot Interval priority index
     */
    INTERVAL_SHOT_PATTERN("interval_shot_pattern"),
    /**
     * Automatically copy photo caputured with a remote shutter button
     */
    AUTO_COPY_AFTER_SHUTTER("auto_copy_after_shutter"),
    /**
     * Automatically copy photo after captured with RecMode
     */
    AUTO_COPY_AFTER_SHOOTING("AUTO_COPY_AFTER_SHOOTING"),
    /**
     * Golf Mode(Right and Left Hand)
     */
    GOLF_LEFTY("GOLF_LEFTY"),
    /**
     * Golf mode area display
     */
    GOLF_GUIDE("GOLF_GUIDE"),
    /**
     * Golf mode; mirror setting
     */
    GOLF_MIRROR("GOLF_MIRROR"),
    /**
     * Golf mode; trimming setting
     */
    GOLF_TRIM("GOLF_TRIM"),
    /**
     * Movie Rec Time
     */
    MOVIE_REC_TIME("MOVIE_REC_TIME"),
    /**
     * Movie Quality
     */
    MOVIE_QUALITY("MOVIE_QUALITY"),
    /**
     * Movie Image Quality
     */
    MOVIE_IMAGE_QUALITY("MOVIE_IMAGE_QUALITY"),
    /**
     * Motion shutter
     */
    MOTION_SHUTTER("MOTION_SHUTTER"),
    /**
     * The CAMERA Sound Volume
     */
    CAMERA_VOLUME("camera_volume"),
    /**
     * Optical Image Stabilizer
     */
    VIBRATION_REDUCTION("VIBRATION_REDUCTION"),
    /**
     * Pict Size on Section
     */
    PICT_SIZE("PICT_SIZE"),
    /**
     * ISO Sensitivity Lists
     */
    ISO_SENSITIVITY("ISO_SENSITIVITY"),
    /**
     * ISO Limit
     */
    ISO_SENSITIVITY_LIMIT("ISO_SENSITIVITY_LIMIT"),
    /**
     * If a shot while displaying 2mode preview,Record it on SDCARD
     */
    WSKY_2SAVE("WSKY_2SAVE"),
    /**
     * Long legs setting
     */
    LONG_LEGS("LONG_LEGS"),
    /**
     * ZE Sleep Time
     */
    SLEEP_TIME("sleep_time"),
    /**
     * ZE Image Transfer Size
     */
    TRANSFER_SIZE("TRANSFER_SIZE"),
    /**
     * MT Notification Volume Level
     */
    MT_VOLUME("mt_volume"),
    /**
     * MT Automatic Power Off Time
     */
    MT_APO("mt_apo"),
    /**
     * Golf Mode THR/RT Conversion
     */
    GOLF_RT_MODE("golf_rt_mode"),
    /**
     * Adjustment Golf Guide Front Line Color
     */
    RT_COLOR("mt_color_setting"),
    /**
     * Tilt Alarm Calibration Completion
     */
    CALIBRATION_STATUS("calibration_status"),
    /**
     * Gridline
     */
    GRID("grid"),
    /**
     * Beauty Mode Color Setting
     */
    MAKEUP_COLOR("makeup_color"),
    /**
     * Beauty Mode Skin Softening
     */
    MAKEUP_SMOOTH("makeup_smooth"),
    /**
     * Wind Noise Reduction
     */
    WIND_NOISE("wind_noise"),
    /**
     * DramaticSlow Timer
     */
    DRAMATICSLOW_TIME("dramaticslow_time"),
    /**
     * DramaticSlow Rec Trigger Timing
     */
    DRAMATICSlOW_TIMING("dramaticslow_timing"),
    /**
     * Timelapse Shutter Interval
     */
    TIMELAPSE_INTERVAL("timelapse_interval"),
    /**
     * Timelapse Auto Stop
     */
    TIMELAPSE_TIME("timelapse_time"),
    /**
     * Exposure Correction
     */
    EV_SHIFT("ev_shift"),
    /**
     * White Balance
     */
    WHITE_BALANCE("white_balance"),
    /**
     * Whether to first date/time synchronization
     */
    FIRST_DATE_SYNC("first_date_sync"),
    /**
     * Date Sync
     */
    DATE_SYNC("date_sync"),
    // ////// Share //////////
    /**
     * camNames
     */
    CAM_NAMES("camNames"),
    /**
     * Image Push - Destination
     */
    IMAGE_PUSH_DESTINATION("ImagePushDestination"),
    // //// Peripheral Info ///////
    /**
     * PeripheralInfo size
     */
    PERIPHERALINFO_SIZE("PeripheralInfo size"),
    /**
     * PeripheralInfo DeviceAddress
     */
    PERIPHERALINFO_DEVICEADDRESS("PeripheralInfo_DeviceAddress"),
    /**
     * PeripheralInfo Name
     */
    PERIPHERALINFO_NAME("PeripheralInfo_Name"),
    /**
     * PeripheralInfo SSID
     */
    PERIPHERALINFO_SSID("PeripheralInfo_SSID"),
    /**
     * PeripheralInfo Password
     */
    PERIPHERALINFO_PASSWORD("PeripheralInfo_Password"),
    /**
     * PeripheralInfo_MT size
     */
    PERIPHERALINFO_MT_SIZE("PeripheralInfo MT size"),
    /**
     * PeripheralInfo_MT DeviceAddress
     */
    PERIPHERALINFO_MT_DEVICEADDRESS("PeripheralInfo_MT_DeviceAddress"),
    /**
     * PeripheralInfo_MT Name
     */
    PERIPHERALINFO_MT_NAME("PeripheralInfo_MT_Name"),
    /**
     * PeripheralInfo_MT SSID
     */
    PERIPHERALINFO_MT_SSID("PeripheralInfo_MT_SSID"),
    /**
     * PeripheralInfo_MT Password
     */
    PERIPHERALINFO_MT_PASSWORD("PeripheralInfo_MT_Password"),
    // //// Feature Introduction ///////
    /**
     * BLE shutter release for the first time
     */
    FIRST_BLE_SHUTTER("first ble shutter"),
    /**
     * App roll (single) for the first time
     */
    FIRST_APP_ROLL_SINGLE("first app roll single"),
    /**
     * App roll (clip) for the first time
     */
    FIRST_APP_ROLL_CLIP("first app roll clip"),
    /**
     * App roll (declip) for the first time
     */
    FIRST_APP_ROLL_DECLIP("first app roll declip"),
    /**
     * Last image pushed time
     */
    LAST_IMAGE_PUSH_TIME("LAST_IMAGE_PUSH_TIME"),
    /**
     * Number of Image Push
     */
    IMAGE_PUSH_COUNT("IMAGE_PUSH_COUNT"),
    /**
     * Last movie push time
     */
    LAST_MOVIE_PUSH_TIME("LAST_MOVIE_PUSH_TIME"),
    /**
     * Number of Movie Push
     */
    MOVIE_PUSH_COUNT("MOVIE_PUSH_COUNT"),
    /**
     * Last image push time (Auto Follow)
     */
    LAST_IMAGE_PUSH_TIME_AUTO("LAST_IMAGE_PUSH_TIME_AUTO"),
    /**
     * Number of Image Push (Auto Follow)
     */
    IMAGE_PUSH_COUNT_AUTO("IMAGE_PUSH_COUNT_AUTO"),
    /**
     * Last movie push time (Auto Follow)
     */
    LAST_MOVIE_PUSH_TIME_AUTO("LAST_MOVIE_PUSH_TIME_AUTO"),
    /**
     * Number of Movie Push (Auto Follow)
     */
    MOVIE_PUSH_COUNT_AUTO("MOVIE_PUSH_COUNT_AUTO"),
    /**
     * Undefined (placehold)
     */
    LAST("LAST");
    /**
     * The string each constant is persisted under in SharedPreferences. It is written and read
     * as-is, so changing a string makes values stored under the old string unreachable, while
     * renaming the constant itself leaves stored data alone.
     */
    private final String mKey;

    /**
     * Keys come only from the literals above, so mKey is never null.
     */
    private Pref(String key) {
        mKey = key;
    }

    /**
     * Gets the key of a string that represents the {@link Pref}<br>
     * (The actual value of the SharedPreferences key)
     *
     * @return Preferences key
     */
    public String key() {
        return mKey;
    }

    /**
     * Conversion {@link String}to{@link Pref}
     *
     * @param key Preference itself key
     * @return Pref data type corresponding keys (key does not match {@link #NONE} returned)
     */
    public static Pref from(String key) {
        // values() returns a fresh copy of all constants on each call, and the lookup is a linear
        // scan in declaration order.
        for (Pref pref : Pref.values()) {
            // Exact, case-sensitive match against the stored key, not the constant name. For
            // example from("camera_volume") finds CAMERA_VOLUME, but from("CAMERA_VOLUME") does
            // not. A null key throws NullPointerException here.
            if (key.equals(pref.key())) {
                // The first declared match wins, so two constants sharing a key would make the
                // later one unreachable through from(); keys are kept unique.
                return pref;
            }
        }
        // Unknown keys map to NONE, never to null, so callers test for NONE rather than null.
        return NONE;
    }
}
