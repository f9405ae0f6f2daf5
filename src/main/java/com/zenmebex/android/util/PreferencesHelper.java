/*
 * Wraps SharedPreferences with typed getters and setters, plus optional encryption of string
 * values keyed by the device's Android ID. Setters and remove write into one shared editor that is
 * created lazily. Nothing is saved until commit, and the getters read only saved values.
 */
package com.zenmebex.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.zenmebex.android.data.Encryptor;

public class PreferencesHelper {
    final public static String HAS_ACCEPTED_TERMS = "has_accepted_terms";
    private final static String LOG_TAG = PreferencesHelper.class.getName();

    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public PreferencesHelper(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Writes synchronously, then drops the editor so the next put starts a fresh batch.
     */
    public void commit() {
        getEditor().commit();
        editor = null;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * A missing key reads as 0, the same as a stored 0; use contains to tell the two apart.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Returns null both when the key is absent and when decryption throws; a failure is only
     * logged.
     */
    public String getDecrypted(String key) {
        String encryptedValue = getString(key);
        String value = null;

        if (encryptedValue != null) {
            try {
                value = Encryptor.decrypt(encryptedValue, getDeviceID());
            } catch (Encryptor.EncryptionException e) {
                Log.e(LOG_TAG, "Failed to decrypt the " + key + " in stored in the preferences:" + e.getMessage());
            }
        }

        return value;
    }

    public void put(String key, String value) {
        getEditor().putString(key, value);
    }

    public void put(String key, int value) {
        getEditor().putInt(key, value);
    }

    public void put(String key, long value) {
        getEditor().putLong(key, value);
    }

    public void put(String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    /**
     * A failed encryption leaves any stored value untouched. A null value is passed as null to
     * putString, which SharedPreferences treats as removing the key.
     */
    public void putEncrypted(String key, String value) {
        if (value != null) {
            try {
                put(key, Encryptor.encrypt(value, getDeviceID()));
            } catch (Encryptor.EncryptionException e) {
                Log.e(LOG_TAG, "Failed to encrypt the value for the " + key + " preference: " + e.getMessage());
            }
        } else {
            put(key, null);
        }
    }

    /**
     * Returns this so that removals can be chained before commit.
     */
    public PreferencesHelper remove(String key) {
        getEditor().remove(key);
        return this;
    }

    String getDeviceID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("CommitPrefEdits")
    SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
