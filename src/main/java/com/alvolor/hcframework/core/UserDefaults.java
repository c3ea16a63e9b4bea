package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper over one private SharedPreferences file. init() must run first: until then every
 * method except addToStringSet throws NullPointerException. Puts, remove and clear are staged on
 * one shared editor, and getters and contains see them only after synchronize() or putBundle
 * applies it.
 */
public final class UserDefaults {
    private static final String TAG = "HCFramework";
    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.hcframework.core.UserDefaults";

    private static SharedPreferences PREFERENCES = null;
    private static SharedPreferences.Editor EDITOR = null;

    public static void init(@NonNull Context context) {
        // Initialize the shared preferences of this object
        if (PREFERENCES == null || EDITOR == null) {
            // Created once only, so later init calls with another context are ignored.
            PREFERENCES = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            EDITOR = PREFERENCES.edit();
        }
    }

    /**
     * Stores a boolean with the given key into the shared preferences object.
     *
     * @param key   Key of the boolean to store
     * @param value Boolean to store
     */
    public static void putBoolean(@NonNull String key, boolean value) {
        // Staged only; nothing is readable or written until the shared editor is applied.
        EDITOR.putBoolean(key, value);
    }

    /**
     * Stores a float with the given key into the shared preferences object.
     *
     * @param key   Key of the float to store
     * @param value Float to save
     */
    public static void putFloat(@NonNull String key, float value) {
        EDITOR.putFloat(key, value);
    }

    /**
     * Stores an int with the given key into the shared preferences object.
     *
     * @param key   Key of the int to store
     * @param value Int to store
     */
    public static void putInt(@NonNull String key, int value) {
        EDITOR.putInt(key, value);
    }

    /**
     * Stores a long with the given key into the shared preferences object.
     *
     * @param key   Key of the long to store
     * @param value Long to store
     */
    public static void putLong(@NonNull String key, long value) {
        EDITOR.putLong(key, value);
    }

    /**
     * Stores a String with the given key into the shared preferences object.
     *
     * @param key   Key of the string to store
     * @param value String to store
     */
    public static void putString(@NonNull String key, @NonNull String value) {
        EDITOR.putString(key, value);
    }

    /**
     * Commits through its own fresh editor right away, so it does not flush or depend on staged
     * changes in the shared editor. Returns silently before init or on a null key or value.
     */
    public static void addToStringSet(String key, String value, int maxSetSize ){
        if(PREFERENCES == null)return;
        if(key == null || value == null) return;

        Set<String> storedSet = getStringSet(key);
        if(storedSet != null){
            // the set returned by SharedPreferences must not be modified, so work on a copy
            Set<String> list = new HashSet<>(storedSet);
            // A full set takes no more, so it never exceeds maxSetSize entries. Adding a value
            // already present to a set below the limit still rewrites the same set.
            if (list.size() < maxSetSize){
                list.add(value);
                PREFERENCES.edit().putStringSet(key, list).apply();
            }
        }

    }

    /**
     * Stores a Stringset with the given key into the shared preferences object.
     *
     * @param key   Key of the string set to store
     * @param value String set to store
     */
    public static void putStringSet(@NonNull String key, @NonNull Set<String> value){
        // Staged like the other puts, so it waits for synchronize().
        EDITOR.putStringSet(key, value);
    }
    /**
     * Stores a bundle into shared preferences as a JSON string.
     * @param key
     * @param map
     */
    public static void putBundle(@NonNull String key, Bundle map) {
        // Each bundle value goes through JSONObject.put. If one value is rejected, the method
        // returns before writing anything, so a bundle is stored whole or not at all. A null
        // bundle throws.
        JSONObject jsonObject = new JSONObject();
        for (String k : map.keySet()) {
            try {
                jsonObject.put(k, map.get(k));
            } catch (JSONException ex) {
                Log.e(TAG, "putMap " + ex.getMessage());
                return;
            }
        }

        EDITOR.putString(key, jsonObject.toString());
        // Applies the shared editor, which also writes every other change staged since the last
        // synchronize().
        EDITOR.apply();
    }
    /**
     * Gets a bundle from the shared preferences object with the given key.
     * @param key
     */
    public static Bundle getBundle(String key) {

        // A missing key yields "", which JSONObject rejects, so an absent bundle returns null
        // rather than an empty Bundle.
        String jsonData = PREFERENCES.getString(key, "");
        Bundle map = new Bundle();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonData);
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String k = iter.next();
                // Every value comes back as a String. A number stored by putBundle as 5 is read
                // back as "5".
                String v = jsonObject.getString(k);
                map.putString(k, v);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "getMap " + ex.getMessage());
            return null;
        }
        return map;
    }

    /**
     * Gets a boolean from the shared preferences object with the given key.
     *
     * @param key Key of the boolean to retrieve
     * @return Boolean from the shared preferences object with the given key
     */
    public static boolean getBoolean(@NonNull String key) {
        // Missing keys read as false.
        return getBoolean(key, false);
    }

    /**
     * Gets a boolean from the shared preferences object with the given key.
     * If that doesn't exist, it returns the default value.
     *
     * @param key        Key of the boolean to retrieve
     * @param defaultVal Return value if there is no such key in the shared preferences object
     * @return Boolean from the shared preferences object with the given key
     */
    public static boolean getBoolean(@NonNull String key, boolean defaultVal) {
        return PREFERENCES.getBoolean(key, defaultVal);
    }

    /**
     * Gets a float from the shared preferences object with the given key
     *
     * @param key Key of the float to retrieve
     * @return Float from the shared preferences object with the given key
     */
    public static float getFloat(@NonNull String key) {
        // A missing key and a stored 0 look the same; use contains to tell them apart.
        return PREFERENCES.getFloat(key, 0.0f);
    }

    /**
     * Gets an int from the shared preferences object with the given key
     *
     * @param key Key of the int to retrieve
     * @return Int from the shared preferences object with the given key
     */
    public static int getInt(@NonNull String key) {
        // Missing keys read as 0, the same as a stored 0.
        return PREFERENCES.getInt(key, 0);
    }

    /**
     * Gets a long from the shared preferences object with the given key
     *
     * @param key Key of the long to retrieve
     * @return Long from the shared preferences object with the given key
     */
    public static long getLong(@NonNull String key) {
        // Missing keys read as 0L.
        return PREFERENCES.getLong(key, 0);
    }

    /**
     * Gets a String from the shared preferences object with the given key
     *
     * @param key Key of the String to retrieve
     * @return String from the shared preferences object with the given key
     */
    @Nullable
    public static String getString(@NonNull String key) {
        // Null when the key is absent.
        return PREFERENCES.getString(key, null);
    }
    /**
     * Gets a StringSet from the shared preferences object with the given key
     *
     * @param key Key of the String set to retrieve
     * @return Set<String> from the shared preferences object with the given key
     */
    @Nullable
    public static Set<String> getStringSet(@NonNull String key) {
        // An absent key gives a new empty set, not null.
        return PREFERENCES.getStringSet(key, new HashSet<String>());
    }

    /**
     * Gets a String from the shared preferences object with the given key
     *
     * @param key        Key of the String to retrieve
     * @param defaultVal Return value if there is no such key in the shared preferences object
     * @return String from the shared preferences object with the given key
     */
    public static String getString(@NonNull String key, String defaultVal) {
        return PREFERENCES.getString(key, defaultVal);
    }

    /**
     * Removes the (key, value) pair with the given key in the shared preferences object.
     *
     * @param key Key of the (key, value) pair to remove
     */
    public static void remove(@NonNull String key) {
        // Staged; the key stays readable until synchronize().
        EDITOR.remove(key);
    }

    /**
     * Synchronize all the changes to the file. Make sure to call this method to apply all changes
     * made.
     */
    public static void synchronize() {
        // apply() updates memory at once and writes to disk asynchronously.
        EDITOR.apply();
    }

    /**
     * @param key key in UserDefaults
     * @return whether you can access the object for the key
     */
    public static boolean contains(String key) {
        return PREFERENCES.contains(key);
    }

    public static void clear()
    {
        // Staged; entries stay readable until synchronize().
        EDITOR.clear();
    }
}
