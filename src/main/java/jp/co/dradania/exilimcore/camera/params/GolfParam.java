/*
 * Holds four on/off golf settings and moves them between a JSON object, preferences and a log
 * string. fromJson overwrites only the keys present. readFromPreferences refreshes the fields and
 * reports whether any changed, and writeToPreferences stores all four as booleans. The fields have
 * package access, so other code in this package can change them without the setters.
 */
package jp.co.dradania.exilimcore.camera.params;

import android.util.Log;

import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;

import org.json.JSONObject;

public class GolfParam {
    
    private static final String TAG = GolfParam.class.getSimpleName();
    
    /** 左利きモード<br>DEFAULT {@link Lefty#OFF OFF} */
    Lefty mLefty = Lefty.OFF;
    
    /** ガイド表示<br>DEFAULT {@link Guide#OFF OFF} */
    Guide mGuide = Guide.OFF;
    
    /** 左右反転<br>DEFAULT {@link Mirror#OFF OFF} */
    Mirror mMirror = Mirror.OFF;
    
    /** トリミングした動画・画像の保存 <br>DEFAULT {@link Trim#OFF OFF} */
    Trim mTrim = Trim.OFF;
    
    /**
     * A key that is absent leaves its field untouched. An exception, such as a non-int value, is
     * logged and swallowed, and fields already assigned keep their new values; a good "lefty" with
     * a bad "guide" updates lefty only.
     */
    public GolfParam fromJson(JSONObject json) {
        try {
            if (json.has("lefty"))
                mLefty = Lefty.fromInt(json.getInt("lefty"));
            if (json.has("guide"))
                mGuide = Guide.fromInt(json.getInt("guide"));
            if (json.has("mirror"))
                mMirror = Mirror.fromInt(json.getInt("mirror"));
            if (json.has("trim"))
                mTrim = Trim.fromInt(json.getInt("trim"));
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: " + e);
        }
        return this;
    }
    
    /**
     * Returns true when at least one field changed. Lefty, guide and trim are read only when
     * recMode.isGolfBs() is true and otherwise keep their current values, while mirror is read in
     * every mode.
     */
    public boolean readFromPreferences(SharedPreferencesUtil pref, RecMode recMode) {
        boolean dirty = false;
        
        // ON/OFF の2値しかないので Boolean から値を求める
        if (recMode.isGolfBs()) {
            
            Lefty lefty = Lefty.fromBoolean(pref.getBoolean(Pref.GOLF_LEFTY));
            if (lefty != getLefty()) {
                setLefty(lefty);
                dirty = true;
            }
            
            Guide guide = Guide.fromBoolean(pref.getBoolean(Pref.GOLF_GUIDE));
            if (guide != getGuide()) {
                setGuide(guide);
                dirty = true;
            }
            
            Trim trim = Trim.fromBoolean(pref.getBoolean(Pref.GOLF_TRIM));
            if (trim != getTrim()) {
                setTrim(trim);
                dirty = true;
            }
        }
        
        Mirror mirror = Mirror.fromBoolean(pref.getBoolean(Pref.GOLF_MIRROR));
        if (mirror != getMirror()) {
            setMirror(mirror);
            dirty = true;
        }
        
        return dirty;
    }
    
    /**
     * Writes all four keys whatever the mode, including the three that readFromPreferences reads
     * only when isGolfBs() is true.
     */
    public void writeToPreferences(SharedPreferencesUtil pref) {
        pref.set(Pref.GOLF_LEFTY, getLefty().boolValue());
        pref.set(Pref.GOLF_GUIDE, getGuide() == Guide.ON);
        pref.set(Pref.GOLF_MIRROR, getMirror() == Mirror.ON);
        pref.set(Pref.GOLF_TRIM, getTrim() == Trim.ON);
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getSimpleName());
        buf.append("[");
        buf.append(mLefty).append(", ");
        buf.append(mGuide).append(", ");
        buf.append(mMirror).append(", ");
        buf.append(mTrim).append("]");
        return buf.toString();
    }
    
    public Lefty getLefty() {
        return mLefty;
    }
    
    /**
     * These setters store unconditionally and report nothing; readFromPreferences does its own
     * comparison before calling them.
     */
    public void setLefty(Lefty mLefty) {
        this.mLefty = mLefty;
    }
    
    public Guide getGuide() {
        return mGuide;
    }

    public void setGuide(Guide mGuide) {
        this.mGuide = mGuide;
    }
    
    public Mirror getMirror() {
        return mMirror;
    }
    
    public void setMirror(Mirror mirror) {
        mMirror = mirror;
    }

    public Trim getTrim() {
        return mTrim;
    }
    
    public void setTrim(Trim trim) {
        mTrim = trim;
    }

}
