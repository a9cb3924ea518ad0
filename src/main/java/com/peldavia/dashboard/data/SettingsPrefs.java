/*
 * Reads and writes four app settings in one private SharedPreferences file named
 * "dashboad_preference": a privacy key, a device record, a language code and a skin number. Each
 * getter opens the file and returns a fixed default when its key is absent. Each setter writes one
 * key with a synchronous commit.
 */
package com.peldavia.dashboard.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {

    /**
     * Returns 0 when no privacy key has been stored.
     */
    public static int getPrivacyKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        return settings.getInt("dashboad_privacy_key", 0);
    }

    public static String getDeviceRecord(Context context) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        // The default "" is returned when no device record has been saved.
        return settings.getString("settings_device_key", "");
    }

    /**
     * Defaults to "zh", which LocaleHelper.setAppLanguage maps to Simplified Chinese.
     */
    public static String getLanguage(Context context) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        return settings.getString("settings_language_key", "zh");
    }

    /**
     * Defaults to 1, which SkinFragment treats as the left skin.
     */
    public static int getSkin(Context context) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        return settings.getInt("settings_skin_key", 1);
    }

    public static void setPrivacyKey(Context context, int key) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dashboad_privacy_key", key);
        // commit writes to storage before returning, so it blocks the calling thread; its boolean
        // result is ignored here.
        editor.commit();
    }

    public static void setDeviceRecord(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("settings_device_key", value);
        editor.commit();
    }

    /**
     * The code is stored unchecked, but LocaleHelper acts only on "en", "zh" and "zh-TW".
     */
    public static void setLanguage(Context context, String language) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("settings_language_key", language);
        editor.commit();
    }

    /**
     * Any int is stored; SkinFragment highlights the left skin for 1 and the right skin for every
     * other value.
     */
    public static void setSkin(Context context, int skin) {
        SharedPreferences settings = context.getSharedPreferences("dashboad_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("settings_skin_key", skin);
        editor.commit();
    }
}
