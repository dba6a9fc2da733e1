/*
 * Gives typed access to stored app flags and counters through one shared preferences instance.
 * Each nested object pairs a fixed Pref key with a getter and setter, so callers read and write a
 * setting without handling keys. Only embedGeoTag, FIRST_DATE_SYNC and DATE_SYNC pass an explicit
 * default, used when the key has never been written.
 */
package jp.co.dradania.gzeye.app

import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil

object AppPreferences {
    /**
     * Shared by every nested object below, so they all read and write the same store.
     */
    private val sPref = SharedPreferencesUtil.instance()

    object TERMS_OF_USE_ACCEPTED {
        private val KEY = Pref.TERMS_OF_USE_ACCEPTED
        fun get() = sPref.getBoolean(KEY)
        fun set(inValue: Boolean) = sPref.set(KEY, inValue)

    }

    object INTRODUCTION_ACCEPTED {
        private val KEY = Pref.INTRODUCTION_ACCEPTED
        fun get() = sPref.getBoolean(KEY)
        fun set(inValue: Boolean) = sPref.set(KEY, inValue)
    }

    object CAMERA_REGISTRATION_COMPLETED {
        private val KEY = Pref.CAMERA_REGISTRATION_COMPLETED
        fun get() = sPref.getBoolean(KEY)
        fun set(inValue: Boolean) = sPref.set(KEY, inValue)

    }

    object STILL_MOVIE_SW {
        private val KEY = Pref.STILL_MOVIE_SW
        fun get() = sPref.getBoolean(KEY)
        fun set(inValue: Boolean) = sPref.set(KEY, inValue)

    }

    object PARING_COUNT {
        private val KEY = Pref.PARING_COUNT
        fun get() = sPref.getInt(KEY)
        fun set(inValue: Int) = sPref.set(KEY, inValue)
    }

    /**
     * Read-only here and defaults to true, so geotags are embedded until the stored value says
     * otherwise.
     */
    val embedGeoTag: Boolean
        get() = SharedPreferencesUtil.instance().getBoolean(Pref.EMBED_GEOTAG, true)

    object FIRST_DATE_SYNC {
        private val KEY:Pref = Pref.FIRST_DATE_SYNC
        fun get():Boolean{
            // Defaults to false until the first sync has been recorded.
            return sPref.getBoolean(KEY, false)
        }
        fun set(inValue:Boolean){
            sPref.set(KEY,inValue)
        }

    }
    object DATE_SYNC {
        private val KEY:Pref = Pref.DATE_SYNC
        fun get():Boolean{
            // Unlike FIRST_DATE_SYNC, this defaults to true when the key is absent.
            return sPref.getBoolean(KEY, true)
        }
        fun set(inValue:Boolean) = sPref.set(KEY,inValue)

    }
}
