/*
 * Holds three continuous-shooting settings (high-speed fps, shot count, pre-record count) as enum
 * fields that start at NONE. fromJson overwrites only the keys present. readFromPreferences picks
 * one of three sources for the pre-record count from the support flags and reports whether
 * anything changed, using the change-tracking setters. writeToPreferences stores all three back.
 * Each nested enum maps to small ints through fromInt and intValue, and an unknown int becomes
 * NONE.
 */
package jp.co.dradania.exilimcore.camera.params;

import android.util.Log;

import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;
import jp.co.dradania.exilimcore.util.IntTransformable;

import org.json.JSONObject;

/**
 * 連写関連パラメータ
 */
public class ContParam {
    
    private static final String TAG = ContParam.class.getSimpleName();
    
    /** JSON key for {@link #mHighSpeedCsFps} */
    public static final String KEY_HIGH_SPEED_CS_FPS = "fps";
    /** JSON key for {@link #mMaxCsShots} */
    public static final String KEY_MAX_CS_SHOTS = "max";
    /** JSON key for {@link #mPreRecordCsShots} */
    public static final String KEY_PRE_RECORD_CS_SHOTS = "past";
    
    /** 高速連写fps */
    private HighSpeedCsFps mHighSpeedCsFps = HighSpeedCsFps.NONE;
    
    /** 連写枚数 */
    private MaxCsShots mMaxCsShots = MaxCsShots.NONE;
    
    /** プレ連写枚数 */
    private PreRecordCsShots mPreRecordCsShots = PreRecordCsShots.NONE;
    
    /**
     * A key that is absent leaves its field as it was. Any exception, such as a non-int value or a
     * null argument, is logged and swallowed, and fields assigned before it keep their new values;
     * for example, a good "fps" with a bad "max" updates fps only.
     */
    public ContParam fromJson(JSONObject json) {
        try {
            if (json.has(KEY_HIGH_SPEED_CS_FPS)) {
                mHighSpeedCsFps = HighSpeedCsFps.fromInt(json.getInt(KEY_HIGH_SPEED_CS_FPS));
            }
            if (json.has(KEY_MAX_CS_SHOTS)) {
                mMaxCsShots = MaxCsShots.fromInt(json.getInt(KEY_MAX_CS_SHOTS));
            }
            if (json.has(KEY_PRE_RECORD_CS_SHOTS)) {
                mPreRecordCsShots = PreRecordCsShots.fromInt(json.getInt(KEY_PRE_RECORD_CS_SHOTS));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }
        return this;
    }
    
    /**
     * Returns true when any of the three fields changed and false when none did. The fps and shot
     * count are read first because the branches below use the result: when either changed, the biz
     * and fr branches skip the pre-record count but still return true.
     */
    public boolean readFromPreferences(SharedPreferencesUtil pref, boolean supportsBizModel,
            boolean supportsFr, boolean supportsBizFunc) {
        // The int read under each key goes through fromInt, so an int with no matching constant
        // stores NONE; FPS_3 and SHOTS_30 are passed as the second argument.
        boolean fps = this.setHighSpeedCsFps(HighSpeedCsFps.fromInt(pref.getIntFromString(Pref.HIGH_SPEED_CS_FPS, HighSpeedCsFps.FPS_3.intValue())));
        boolean max = this.setMaxCsShots(MaxCsShots.fromInt(pref.getIntFromString(Pref.MAX_CS_SHOTS, MaxCsShots.SHOTS_30.intValue())));
        boolean dirty = fps || max;
        // Only with both biz flags does the switch key decide the count: true picks SHOTS_15,
        // false picks SHOTS_0.
        if (supportsBizModel && supportsBizFunc) {
            boolean past = pref.getBoolean("PRE_RECODE_CS_SHOTS_SW");
            PreRecordCsShots ps = past ? PreRecordCsShots.SHOTS_15 : PreRecordCsShots.SHOTS_0;
            if (!dirty) {
                if (!this.setPreRecordCsShots(ps))
                    return false;
            }
        } else if (supportsFr) {
            // Starts from the current value, so with the switch on and a shot count other than
            // SHOTS_20 or SHOTS_30 the pre-record count stays as it is. SHOTS_20 gives SHOTS_10
            // and SHOTS_30 gives SHOTS_15.
            PreRecordCsShots ps = this.getPreRecordCsShots();
            boolean past = pref.getBoolean("pre_record_cs_shots_fr");
            if (past) {
                // getMaxCsShots already returns the value read at the top of this method.
                if (this.getMaxCsShots() == MaxCsShots.SHOTS_20)
                    ps = PreRecordCsShots.SHOTS_10;
                else if (this.getMaxCsShots() == MaxCsShots.SHOTS_30)
                    ps = PreRecordCsShots.SHOTS_15;
            } else {
                ps = PreRecordCsShots.SHOTS_0;
            }
            if (!dirty) {
                if (!this.setPreRecordCsShots(ps))
                    return false;
            }
        } else {
            // Without biz or fr support, the int under PRE_RECORD_CS_SHOTS is read directly. This
            // is the only branch that reads the key writeToPreferences writes for this field, and
            // it sets the count even when fps or max changed.
            PreRecordCsShots ps = PreRecordCsShots.fromInt(pref.getIntFromString(Pref.PRE_RECORD_CS_SHOTS, PreRecordCsShots.SHOTS_0.intValue()));
            if (!this.setPreRecordCsShots(ps) && !dirty)
                return false;
        }
        return true;
    }
    
    /**
     * Returns true only when supportsBiz is set and the switch moved the pre-record count; fps and
     * shot count are never touched.
     */
    public boolean readFromPreferencesForBiz(SharedPreferencesUtil pref, boolean supportsBiz) {
        // プレ連射スイッチをBIZのプリファレンスから読む場合
        if (supportsBiz) {
            boolean past = pref.getBoolean("PRE_RECODE_CS_SHOTS_SW");
            PreRecordCsShots ps = past ? PreRecordCsShots.SHOTS_15 : PreRecordCsShots.SHOTS_0;
            return this.setPreRecordCsShots(ps);
        }
        return false;
    }
    
    /**
     * Writes all three fields regardless of the support flags used when reading.
     */
    public void writeToPreferences(SharedPreferencesUtil pref) {
        pref.set(Pref.HIGH_SPEED_CS_FPS, this.getHighSpeedCsFps());
        pref.set(Pref.MAX_CS_SHOTS, this.getMaxCsShots());
        pref.set(Pref.PRE_RECORD_CS_SHOTS, this.getPreRecordCsShots());
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getSimpleName());
        buf.append("[");
        buf.append(mHighSpeedCsFps).append(", ");
        buf.append(mMaxCsShots).append(", ");
        buf.append(mPreRecordCsShots).append("]");
        // ContParam does not override hashCode, so two instances with equal settings still print
        // different suffixes.
        buf.append('@').append(Integer.toHexString(this.hashCode()));
        return buf.toString();
    }
    
    public HighSpeedCsFps getHighSpeedCsFps() {
        return mHighSpeedCsFps;
    }
    
    /**
     * Each setter compares by identity and returns true only when it replaced the value;
     * readFromPreferences builds its change flag from these results.
     */
    public boolean setHighSpeedCsFps(HighSpeedCsFps fps) {
        if (fps != mHighSpeedCsFps) {
            mHighSpeedCsFps = fps;
            return true;
        }
        return false;
    }
    
    public MaxCsShots getMaxCsShots() {
        return mMaxCsShots;
    }
    
    public boolean setMaxCsShots(MaxCsShots shots) {
        if (shots != mMaxCsShots) {
            mMaxCsShots = shots;
            return true;
        }
        return false;
    }
    
    public PreRecordCsShots getPreRecordCsShots() {
        return mPreRecordCsShots;
    }
    
    public boolean setPreRecordCsShots(PreRecordCsShots shots) {
        if (shots != mPreRecordCsShots) {
            mPreRecordCsShots = shots;
            return true;
        }
        return false;
    }
    
    /**
     * 高速連写fps
     */
    public static enum HighSpeedCsFps implements IntTransformable {
        NONE(0),
        FPS_3(1),
        FPS_5(2),
        FPS_10(3),
        FPS_15(4),
        FPS_30(5),
        FPS_60(6),
        ;
        private final int mValue;
        private HighSpeedCsFps(int value) {
            mValue = value;
        }
        @Override
        public int intValue() {
            return mValue;
        }
        /**
         * Linear scan over the constants; an int without a match, such as 9, yields NONE instead
         * of throwing.
         */
        public static HighSpeedCsFps fromInt(int value) {
            for (HighSpeedCsFps e : HighSpeedCsFps.values()) {
                if (value == e.mValue)
                    return e;
            }
            return NONE; // あり得ないけどデフォルトとして返す
        }
    }
    
    /**
     * 連続撮影枚数
     */
    public static enum MaxCsShots implements IntTransformable {
        NONE(0),
        SHOTS_5(1),     // 5枚
        SHOTS_10(2),    // 10枚
        SHOTS_20(3),    // 20枚
        SHOTS_30(4),    // 30枚
        SHOTS_40(5),    // 40枚
        SHOTS_50(6),    // 50枚
        SHOTS_60(7),    // 60枚
        ;
        private final int mValue;
        private MaxCsShots(int value) {
            mValue = value;
        }
        @Override
        public int intValue() {
            return mValue;
        }
        public static MaxCsShots fromInt(int value) {
            for (MaxCsShots e : MaxCsShots.values()) {
                if (value == e.mValue)
                    return e;
            }
            return NONE; // あり得ないけどデフォルトとして返す
        }
    }
    
    /**
     * プレ連写枚数
     */
    public static enum PreRecordCsShots implements IntTransformable {
        NONE(0), // ダミー
        SHOTS_0(1), // なし
        SHOTS_3(2), // 3枚
        SHOTS_5(3), // 5枚
        SHOTS_10(4), // 10枚
        SHOTS_15(5), // 15枚
        SHOTS_20(6), // 20枚
        SHOTS_25(7), // 25枚
        SHOTS_30(8), // 30枚
        SHOTS_35(9), // 35枚
        SHOTS_40(10), // 40枚
        SHOTS_45(11), // 45枚
        SHOTS_50(12), // 50枚
        SHOTS_55(13), // 55枚
        ;
        private final int mValue;
        private PreRecordCsShots(int value) {
            mValue = value;
        }
        @Override
        public int intValue() {
            return mValue;
        }
        public static PreRecordCsShots fromInt(int value) {
            for (PreRecordCsShots e : PreRecordCsShots.values()) {
                if (value == e.mValue)
                    return e;
            }
            return NONE; // あり得ないけどデフォルトとして返す
        }
        /**
         * True for every constant except SHOTS_0, NONE included.
         */
        public boolean isPast() {
            return (this != SHOTS_0);
        }
        /**
         * NONE and SHOTS_0 both fall to the default and give 0.
         */
        public int numShots() {
            switch (this) {
            case SHOTS_3:   return 3;
            case SHOTS_5:   return 5;
            case SHOTS_10:  return 10;
            case SHOTS_15:  return 15;
            case SHOTS_20:  return 20;
            case SHOTS_25:  return 25;
            case SHOTS_30:  return 30;
            case SHOTS_35:  return 35;
            case SHOTS_40:  return 40;
            case SHOTS_45:  return 45;
            case SHOTS_50:  return 50;
            case SHOTS_55:  return 55;
            default:
                return 0;
            }
        }
    }

}
