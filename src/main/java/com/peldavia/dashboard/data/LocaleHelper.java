/*
 * Switches the default locale and the resources' configuration to English, Simplified Chinese or
 * Traditional Chinese, chosen by a short language code.
 */
package com.peldavia.dashboard.data;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    public static void setAppLanguage(Context context, String language) {
        // Only the exact codes "en", "zh" and "zh-TW" match. Any other code changes nothing, and a
        // null language throws NullPointerException because equals is called on it.
        if (language.equals("en")) {
            Locale.setDefault(Locale.ENGLISH);
            // The configuration is changed in place and passed back through updateConfiguration,
            // so later resource lookups through this context use the new locale.
            Configuration config = context.getResources().getConfiguration();
            config.locale = Locale.ENGLISH; // 英语
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } else if (language.equals("zh")) {
            Locale.setDefault(Locale.CHINESE);
            Configuration config = context.getResources().getConfiguration();
            config.locale = Locale.CHINESE; // 简体中文
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } else if (language.equals("zh-TW")) {
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            Configuration config = context.getResources().getConfiguration();
            config.locale = Locale.TRADITIONAL_CHINESE; // 繁体中文
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }
}
