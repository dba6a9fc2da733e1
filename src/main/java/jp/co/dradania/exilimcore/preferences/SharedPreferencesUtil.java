package jp.co.dradania.exilimcore.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

import jp.co.dradania.exilimcore.util.IntTransformable;

/**
 * Manipulation SharedPreferences utility class<br>
 * Use in application (however only in the main thread), singleton is desirable.<br>
 * Used to create an instance of the <code>{@link #create(Context)}</code>. Then <code>{@link #instance()}</code>
 * use to get the instance by static.<br>
 * Every store operation is committed immediately.
 */
public class SharedPreferencesUtil {
    /**
     * 唯一のインスタンスです。
     */
    private static SharedPreferencesUtil sInstance;
    /**
     * The default SharedPreferences of the application, set once by the constructor. Every getter
     * and setter in this class goes through it.
     */
    SharedPreferences mSharedPref;

    /**
     * <code>{@link #instance()}</code> with a system-shared preferences create an instance of<br>
     * The ownership will belongs to this class as a singleton.<br>
     * This method <b>each process call only once</b>. (from outside <b>Safe call more than once</b> )
     */
    public static void create(Context c) {
        // Unsynchronized check-then-set, which holds only under the main-thread rule above. Later
        // calls keep the first instance and ignore their Context.
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtil(c);
        }
    }

    /**
     * get an instance of this class<br>
     * {@link #create(Context)}Must have been created ahead of the call.<br>
     * If readytime(not called {@link #create(Context)})Are called, <code>null</code> will be returned.
     *
     * @return instancereturn <code>null</code> if not created. it's mostly a bug in this case.
     */
    public static SharedPreferencesUtil instance() {
        // null until create(Context) has run.
        return sInstance;
    }

    private SharedPreferencesUtil(Context context) {
        // Uses the default preferences file of the context's package, the same file any other
        // PreferenceManager.getDefaultSharedPreferences caller in the process sees.
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private SharedPreferencesUtil(SharedPreferences pref) {
        mSharedPref = pref;
    }


// EnumMethod -->
    /**
     * It generates data limited to the value of the enum<br>
     * Enum that implements the {@link IntTransformable}subclasses will be able to integer<br>
     * Returns the enum constant whose integer value equals the argument (the last one if several match),
     * or <code>null</code> if none matches.
     *
     * @param <T>  enum suggestions
     * @param clz  enum type (enums can be any class derived from)
     * @param code Integer value of enum range
     * @return enum
     * @see IntTransformable
     * @see IntTransformable#intValue()
     */
    public static <T extends Enum<T> & IntTransformable> T formInt(final Class<T> clz, final int code) {
        T findTarget = null;
        // getEnumConstants returns null when clz is not an enum type, hence the check below.
        final T[] enums = clz.getEnumConstants();
        if (enums != null) {
            for (T e : enums) {
                // There is no break, so when several constants share an integer the last declared
                // wins. With codes 0, 1, 1, code 1 returns the third constant.
                if (code == e.intValue()) {
                    findTarget = e;
                }
            }
        }
        // null when nothing matches, including a stored integer that no constant uses.
        return findTarget;
    }

    /**
     * from preferences,parse the stored value as primitive and then return it as Enum.<br>
     *
     * it uses {@link #getIntWithEnum(Pref, IntTransformable)} to get primitive value<br>
     *
     * @param <T>
     *                enum classes that implements the {@link IntTransformable}
     * @param valuesClass
     *                children class which enumerates possible values of T.
     * @param pref
     *                SharedPreference's key
     * @param defaultValue
     *                a default value where primitive value can't be obtained.
     * @return Enum value who has returned value of {@link #getIntWithEnum(Pref, IntTransformable)}
     * @see #getIntWithEnum(Pref, IntTransformable)
     * @see IntTransformable#intValue()
     */
    public <T extends Enum<T> & IntTransformable> T getIntFromPref2(Class<T> valuesClass, Pref pref, T defaultValue) {
        // defaultValue is used only when the key is absent. A stored integer with no matching
        // constant still yields null, not defaultValue, and stored text that is not a number
        // throws NumberFormatException.
        return formInt(valuesClass, getIntWithEnum(pref, defaultValue));
    }

    /**
     * read stored primitive value from preferences<br>
     * {@link Pref#key()} will be used to read it.
     *
     * @param <T>          enum classes that implements the {@link IntTransformable}
     * @param pref         SharedPreference's key
     * @param defaultValue a default value where primitive value can't be obtained.
     * @return primitive value who has returned {@link #getIntWithEnum(String, IntTransformable)}
     * @see #getIntWithEnum(String, IntTransformable)
     * @see IntTransformable#intValue()
     */
    public <T extends Enum<T> & IntTransformable> int getIntWithEnum(Pref pref, T defaultValue) {
        return getIntWithEnum(pref.key(), defaultValue);
    }

    /**
     * read stored primitive value from preferences<br>
     *
     * @param <T>          enum classes that implements the {@link IntTransformable}
     * @param key          SharedPreference's key
     * @param defaultValue a default value where primitive value can't be obtained.
     * @return a primitive value of the enum, who can be obtained from {@link IntTransformable#intValue()} method.
     * @see #getIntWithEnum(Pref, IntTransformable)
     * @see IntTransformable#intValue()
     */
    public <T extends Enum<T> & IntTransformable> int getIntWithEnum(String key, T defaultValue) {
        // Enum values share the decimal-string format of getIntFromString, so a key written with
        // set(Pref, IntTransformable) can also be read with getIntFromString and vice versa.
        return getIntFromString(key, defaultValue.intValue());
    }

    /**
     * stores enum's primitive value into preferences<br>
     * {@link Pref#key()} will be used to store it.
     *
     * @param pref  SharedPreference's key
     * @param value a primitive(currently int) value of the enum object.
     * @see #setStringWithInt(Pref, int)
     */
    public void set(Pref pref, IntTransformable value) {
        set(pref.key(), value);
    }

    /**
     * stores enum's primitive value into preferences<br>
     *
     * @param key   SharedPreference's key
     * @param value a primitive(currently int) value of the enum object.
     * @see #setStringWithInt(Pref, int)
     */
    public void set(String key, IntTransformable value) {
        // Stored as decimal text: an intValue of 3 is written as "3".
        setStringWithInt(key, value.intValue());
    }
// <-- EnumMethod

    /**
     * get primitive type value(integer only supported)
     *
     * @param pref         The key use when obtained from the SharedPreferences
     * @param defaultValue value used when the key is not stored
     * @return integer obtained from {@link Pref#key()}, or defaulted value.
     */
    public int getIntFromString(Pref pref, int defaultValue) {
        return getIntFromString(pref.key(), defaultValue);
    }

    /**
     * store integer value into preferences<br>
     * {@link Pref#key()} will be used to store it.
     *
     * @param pref  SharedPreference's key
     * @param value a primitive(currently int) value of the enum object.
     */
    public void setStringWithInt(Pref pref, int value) {
        setStringWithInt(pref.key(), value);
    }

    public int getIntFromString(String key, int defaultValue) {
        // The default goes through the same string round trip: with default 5 and no entry, "5" is
        // read back as 5. A key written with set(String, int) holds an Integer, not a String, so
        // getString throws ClassCastException here. String-encoded and putInt-encoded integers are
        // two separate formats that must not be mixed for one key.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }

    public void setStringWithInt(String key, int value) {
        // Counterpart of getIntFromString; the value cannot be read back with getInt.
        setString(key, String.valueOf(value));
    }

    /**
     * get a StringSet from preferences for the storage area of the application
     *
     * @param pref The key use when obtained from the SharedPreferences
     * @return StringSet, not entry/<code>null</code>.
     */
    public Set<String> getStringSet(Pref pref) {
        return getStringSet(pref.key());
    }

    /**
     * store a StringSet into preferences for the storage area of the application
     *
     * @param pref   The key use when obtained from the SharedPreferences
     * @param values StringSet
     */
    public void set(Pref pref, Set<String> values) {
        set(pref.key(), values);
    }

    /**
     * get a StringSet from preferences for the storage area of the application
     *
     * @param key The key use when obtained from the SharedPreferences
     * @return StringSet, not entry/<code>null</code>..
     */
    public Set<String> getStringSet(String key) {
        // An absent key returns null. The returned set belongs to SharedPreferences and must not
        // be modified; copy it before changing it.
        return getStringSet(key, null);
    }

    /**
     * store a StringSet into preferences for the storage area of the application
     *
     * @param key    The key use when obtained from the SharedPreferences
     * @param values StringSet
     */
    public void set(String key, Set<String> values) {
        setStringSet(key, values);
    }

    /**
     * get a String from preferences for the storage area of the application
     *
     * @param pref The key use when obtained from the SharedPreferences
     * @return String stored for the key, or <code>null</code> if not found.
     * @throws ClassCastException obtained target was not a String type object
     */
    public String getString(Pref pref) {
        return getString(pref.key());
    }

    /**
     * store a String into preferences for the storage area of the application
     *
     * @param pref  The key use when obtained from the SharedPreferences
     * @param value String value
     */
    public void set(Pref pref, String value) {
        set(pref.key(), value);
    }

    /**
     * get a String from preferences for the storage area of the application
     *
     * @param key The key use when obtained from the SharedPreferences.
     * @return String stored for the key, or <code>null</code> if not found.
     * @throws ClassCastException obtained target was not a String type object: the object corresponding to the specified key is not
     */
    public String getString(String key) {
        // null when absent; unlike getIntFromString there is no default here.
        return getString(key, null);
    }

    /**
     * store a String into preferences for the storage area of the application
     *
     * @param key   The key use when obtained from the SharedPreferences.
     * @param value String value
     */
    public void set(String key, String value) {
        // Per SharedPreferences.Editor.putString, passing null removes the entry.
        setString(key, value);
    }

    /**
     * get a long value from preferences for the storage area of the application
     *
     * @param pref         The key use when obtained from the SharedPreferences
     * @param defaultValue value used when the key is not stored
     * @return long value stored for the key, or <code>defaultValue</code> if not found.
     */
    public long getLong(Pref pref, long defaultValue) {
        return getLong(pref.key(), defaultValue);
    }

    /**
     * get a long value from preferences for the storage area of the application
     *
     * @param pref The key use when obtained from the SharedPreferences
     * @return long value stored for the key, or <code>0</code> if not found.
     * @throws ClassCastException obtained target was not a Long type object
     */
    public long getLong(Pref pref) {
        return getLong(pref.key());
    }

    /**
     * store a long value into preferences for the storage area of the application
     *
     * @param pref  The key use when obtained from the SharedPreferences
     * @param value long value
     */
    public void set(Pref pref, long value) {
        set(pref.key(), value);
    }

    /**
     * get a long value from preferences for the storage area of the application
     *
     * @param key The key use when obtained from the SharedPreferences.
     * @return long value stored for the key, or <code>0</code> if not found.
     * @throws ClassCastException obtained target was not a Long type object: the object corresponding to the specified key is not
     */
    public long getLong(String key) {
        // With a default of 0, a stored 0 and a missing key look the same; contains() tells them
        // apart.
        return getLong(key, 0);
    }

    /**
     * store a long value into preferences for the storage area of the application
     *
     * @param key   The key use when obtained from the SharedPreferences.
     * @param value long value
     */
    public void set(String key, long value) {
        setLong(key, value);
    }

    /**
     * get a integer value from preferences for the storage area of the application
     *
     * @param pref The key use when obtained from the SharedPreferences
     * @return integer value stored for the key, or <code>0</code> if not found.
     * @throws ClassCastException obtained target was not a Integer type object
     */
    public int getInt(Pref pref) {
        return getInt(pref.key());
    }

    /**
     * store a integer value into preferences for the storage area of the application
     *
     * @param pref  The key use when obtained from the SharedPreferences
     * @param value int value
     */
    public void set(Pref pref, int value) {
        set(pref.key(), value);
    }

    /**
     * get a integer value from preferences for the storage area of the application
     *
     * @param key The key use when obtained from the SharedPreferences.
     * @return integer value stored for the key, or <code>0</code> if not found.
     * @throws ClassCastException obtained target was not a Integer type object: the object corresponding to the specified key is not
     */
    public int getInt(String key) {
        // As with getLong(String), a stored 0 cannot be told from a missing entry.
        return getInt(key, 0);
    }

    /**
     * store a integer value into preferences for the storage area of the application
     *
     * @param key   The key use when obtained from the SharedPreferences.
     * @param value int value
     */
    public void set(String key, int value) {
        setInt(key, value);
    }

    /**
     * get a boolean value from preferences for the storage area of the application
     *
     * @param pref The key use when obtained from the SharedPreferences
     * @param defaultValue value used when the key is not stored
     * @return when got successfully, the obtained boolean value from the SharedPreferences's Boolean representation;
     *         while not found the key, returned defaultValue.
     * @throws ClassCastException obtained target was not a Boolean type object: the object corresponding to the specified key is not
     */
    public boolean getBoolean(Pref pref, boolean defaultValue) {
        return getBoolean(pref.key(), defaultValue);
    }

    /**
     * get a boolean value from preferences for the storage area of the application
     *
     * @param pref The key use when obtained from the SharedPreferences
     * @return when got successfully, the obtained boolean value from the SharedPreferences's Boolean representation;
     *         while not found the key, returned false.
     * @throws ClassCastException obtained target was not a Boolean type object: the object corresponding to the specified key is not
     */
    public boolean getBoolean(Pref pref) {
        return getBoolean(pref.key());
    }

    /**
     * store a boolean value into preferences for the storage area of the application
     *
     * @param pref  The key use when obtained from the SharedPreferences
     * @param value boolean value
     */
    public void set(Pref pref, boolean value) {
        set(pref.key(), value);
    }

    /**
     * get a boolean value from preferences for the storage area of the application
     *
     * @param key The key use when obtained from the SharedPreferences.
     * @return when got successfully, the obtained boolean value from the SharedPreferences's Boolean representation;
     *         while not found the key, returned false.
     * @throws ClassCastException obtained target was not a Boolean type object: the object corresponding to the specified key is not
     */
    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return getBoolean(key, false);
    }

    /**
     * store a boolean value into preferences for the storage area of the application
     *
     * @param key   The key use when obtained from the SharedPreferences.
     * @param value boolean value
     */
    public void set(String key, boolean value) {
        setBoolean(key, value);
    }

    /**
     * 設定にキーが含まれているかを返します。
     *
     * @param pref
     *             判定したいキー
     * @return 設定ファイルにキーが存在すればtrue
     */
    public boolean contains(Pref pref) {
        return contains(pref.key());
    }

    /**
     * 設定にキーが含まれているかを返します。
     *
     * @param key
     *            判定したいキー
     * @return 設定ファイルにキーが存在すればtrue
     */
    public boolean contains(String key) {
        // True for an entry of any type, including one the typed getters would reject with
        // ClassCastException.
        return mSharedPref.contains(key);
    }

    /**
     * 設定ファイルの要素をすべて削除します。 <b>All elements are about the delete to be executed.</b>
     */
    public void clear() {
        // Removes every entry in the default preferences file, including keys not listed in Pref.
        getEditor().clear().commit();
    }

    /**
     * Gets the from pref.
     *
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return the from pref
     */
    private Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mSharedPref.getStringSet(key, defaultValue);
    }

    /**
     * Sets the to pref.
     *
     * @param key   キー
     * @param value セットしたい値
     */
    private void setStringSet(String key, Set<String> value) {
        // Each setter opens its own Editor and commits one value, so two consecutive sets are
        // separate writes, not one atomic update. commit() writes synchronously on the calling
        // thread, and its success flag is discarded.
        getEditor().putStringSet(key, value).commit();
    }

    /**
     * Gets the from pref.
     *
     * @param key          キー
     * @param defaultValue the default value
     * @return the from pref
     */
    private String getString(String key, String defaultValue) {
        return mSharedPref.getString(key, defaultValue);
    }

    /**
     * Sets the to pref.
     *
     * @param key   キー
     * @param value セットしたい値
     */
    private void setString(String key, String value) {
        getEditor().putString(key, value).commit();
    }

    /**
     * Gets the from pref.
     *
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return the from pref
     */
    private long getLong(String key, long defaultValue) {
        return mSharedPref.getLong(key, defaultValue);
    }

    /**
     * Sets the to pref.
     *
     * @param key   キー
     * @param value セットしたい値
     */
    private void setLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    /**
     * Gets the from pref.
     *
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return the from pref
     */
    private int getInt(String key, int defaultValue) {
        // Throws ClassCastException when the key holds a non-Integer, such as an int written
        // through setStringWithInt.
        return mSharedPref.getInt(key, defaultValue);
    }

    /**
     * Sets the to pref.
     *
     * @param key   キー
     * @param value セットしたい値
     */
    private void setInt(String key, int value) {
        // putInt stores an Integer, so this key can no longer be read by getIntFromString or
        // getString.
        getEditor().putInt(key, value).commit();
    }

    /**
     * Gets the from pref.
     *
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return the from pref
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPref.getBoolean(key, defaultValue);
    }

    /**
     * Sets the to pref.
     *
     * @param key   キー
     * @param value セットしたい値
     */
    private void setBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    /**
     * Gets the editor.
     *
     * @return the editor
     */
    private SharedPreferences.Editor getEditor() {
        // Every call returns a new Editor. Edits apply only when that same editor is committed, so
        // changes cannot be spread across several getEditor() calls.
        return mSharedPref.edit();
    }
}
