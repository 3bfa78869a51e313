package com.elvibex.vcs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvibex.vcs.app.YHSLApplication;

/**
 * The app's own settings as key/value text (for example "only_wifi_upload" = "ON"/"OFF"), kept in
 * SharedPreferences of the application.
 */
public class AppConfig {

    private static final String PREFS_NAME = "app_config";
    private static AppConfig instance;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return YHSLApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved value, or def when the key was never saved.
     */
    public String getStringByKey(String key, String def) {
        return getPreferences().getString(key, def);
    }

    public void save(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
