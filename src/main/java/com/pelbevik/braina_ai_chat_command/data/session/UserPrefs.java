/*
 * Profile fields go straight to the app's shared preferences, each setter committing its own edit,
 * while the email is also cached in a static field that init() fills from preferences and
 * getEmail() reads. clear() removes every key in KEYS plus "remember", then calls init(), so the
 * cached email drops back to the "" default.
 */
package com.pelbevik.braina_ai_chat_command.data.session;

import android.content.SharedPreferences;

import com.pelbevik.braina_ai_chat_command.PrefsManager;

/**
 * The signed-in user's profile, kept in the app's preferences. init() loads it at start, the
 * setters store each field as ProfileTask receives it, and clear() wipes it at logout.
 */
public class UserPrefs {
    /**
     * Every key a profile setter writes; a key left out of this list would survive clear().
     */
    private static final String[] KEYS = {"fname", "lname", "city", "area", "country", "gender", "birthdate", "email"};
    /**
     * Changed only by init() and setEmail(), so it matches the stored email as long as the "email"
     * key is written through setEmail().
     */
    private static String email = "";

    private final String userId;
    private final String displayName;

    public UserPrefs(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public static void init() {
        email = PrefsManager.getPrefs().getString("email", "");
    }

    public static void clear() {
        SharedPreferences.Editor editor = PrefsManager.getPrefs().edit();
        for (String key : KEYS)
            editor.remove(key);
        editor.remove("remember");
        // commit() writes before returning, so the init() that follows already reads the email as
        // gone.
        editor.commit();
        init();
    }

    private static void put(String key, String value) {
        PrefsManager.getPrefs().edit().putString(key, value).commit();
    }

    public static void setFirstName(String value) { put("fname", value); }
    public static void setLastName(String value) { put("lname", value); }
    public static void setCity(String value) { put("city", value); }
    public static void setArea(String value) { put("area", value); }
    public static void setCountry(String value) { put("country", value); }
    public static void setGender(String value) { put("gender", value); }
    public static void setBirthdate(String value) { put("birthdate", value); }

    public static void setEmail(String value) {
        put("email", value);
        email = value;
    }

    public static String getEmail() {
        return email;
    }

    public static void setRememberMe(boolean remember) {
        PrefsManager.getPrefs().edit().putBoolean("remember", remember).commit();
    }
}
