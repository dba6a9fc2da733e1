/*
 * Holds the interval-shot interval and pattern, each an enum whose integer codes map through
 * fromInt, and moves them between a JSON object, the preference store and callers. Both fields
 * start as NONE; fromJson and readFromPreferences overwrite them from outside sources,
 * writeToPreferences stores the current pair, and the getters and setters expose the fields
 * directly.
 */
package jp.co.dradania.exilimcore.camera.params;

import android.util.Log;

import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;
import jp.co.dradania.exilimcore.util.IntTransformable;

import org.json.JSONObject;

/**
 * Holds parameters related to interval shot.
 *
 */
public class IntervalParam {
    private static final String TAG = IntervalParam.class.getSimpleName();

    /** Shooting interval. */
    public enum Interval implements IntTransformable {
        NONE (0),
        I_5SEC (1),  // 5 sec
        I_15SEC (2),  // 15 sec
        I_30SEC (3),  // 30 sec
        I_1MIN (4),   //  1 min
        I_2MIN (5),   //  2 min
        I_10MIN (6),  // 10 min
        I_20MIN (7),  // 20 min
        I_30MIN (8);  // 30 min

        Interval(int value) {mValue = value;}

        private final int mValue;
        @Override
        public int intValue() {
            return mValue;
        }

        /**
         * Searches the codes in order; any code that is not listed, such as -1 or 9, falls back to
         * NONE rather than failing.
         */
        public static Interval fromInt(int value) {
            for (Interval i : Interval.values()) {
                if (value == i.mValue) {
                    return i;
                }
            }
            return Interval.NONE;
        }

        /** Returns true for the 10, 20 and 30 minute intervals. */
        public boolean isIntervalAuto() {
            return this == I_10MIN || this == I_20MIN || this == I_30MIN;
        }
    };

    /** Shooting pattern */
    public enum Pattern implements IntTransformable {
        NONE(0),
        STILL_AND_MOVIE(1),
        MOVIE(2),
        STILL(3);

        Pattern(int value) {mValue = value;}

        private final int mValue;
        @Override
        public int intValue() {
            return mValue;
        }

        public static Pattern fromInt(int value) {
            for (Pattern pattern : Pattern.values()) {
                if (value == pattern.mValue) {
                    return pattern;
                }
            }
            return Pattern.NONE;
        }
    };

    /**
     * Defaults that stay in place until fromJson, readFromPreferences or a setter replaces them.
     */
    private Interval mInterval = Interval.NONE;
    private Pattern mPattern = Pattern.NONE;

    /**
     * Only keys present in the JSON overwrite a field, so absent keys keep the current value. Any
     * exception, for example a non-numeric "interval", is logged and ends parsing, and a field
     * already set keeps its new value. The method returns this in every case, so calls can be
     * chained.
     */
    public IntervalParam fromJson(JSONObject json) {
        try {
            if (json.has("interval")) {
                mInterval = Interval.fromInt(json.getInt("interval"));
            }
            if (json.has("pattern")) {
                mPattern = Pattern.fromInt(json.getInt("pattern"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }
        return this;
    }

    public boolean readFromPreferences(SharedPreferencesUtil pref) {
        boolean changed = false;
        // The default -1 matches no code, so fromInt turns it into NONE, and a store without this
        // entry resets a previously set interval.
        Interval interval = Interval.fromInt(pref.getIntFromString(Pref.INTERVAL_SHOT_INTERVAL, -1));
        if (interval != mInterval) {
            mInterval = interval;
            changed = true;
        }
        Pattern pattern = Pattern.fromInt(pref.getIntFromString(Pref.INTERVAL_SHOT_PATTERN, -1));
        if (pattern != mPattern) {
            mPattern = pattern;
            changed = true;
        }
        // True if at least one of the two fields was replaced; both are compared, so a change in
        // the interval does not skip reading the pattern.
        return changed;
    }
    public void writeToPreferences(SharedPreferencesUtil pref) {
        pref.set(Pref.INTERVAL_SHOT_INTERVAL, getInterval());
        pref.set(Pref.INTERVAL_SHOT_PATTERN, getPattern());
    }
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mInterval + ", " + mPattern + "]";
    }
    public Interval getInterval() {
        return mInterval;
    }
    public void setInterval(Interval interval) {
        mInterval = interval;
    }
    public Pattern getPattern() {
        return mPattern;
    }
    public void setPattern(Pattern pattern) {
        mPattern = pattern;
    }
}
