package com.braravia.komaci.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.model.SettingsOptions;
import com.braravia.komaci.model.User;
import com.google.gson.Gson;

/**
 * Keeps data across restarts as Gson JSON in the private preferences file "cache_manager". Every
 * getter returns null when nothing is stored. The methods are static; getInstance exists for the
 * callers that reach them through an instance.
 */
public class CacheManagerUtil {

    private static final String PREFERENCES_NAME = "cache_manager";
    private static final String KEY_LOGGED_IN_USER = "logged_in_user";
    private static final String KEY_COUNTRY_SELECTED = "country_selected";
    private static final String KEY_LANGUAGE_SELECTED = "language_selected";
    private static final String KEY_SETTINGS_OPTIONS = "settings_options";

    private static CacheManagerUtil cacheManagerUtil;

    /**
     * The logged-in user as last read or saved. Callers change it in place (e.g. setVerified after
     * a verify-status reply) for the other screens to see, so every read returns this instance.
     */
    private static User loggedInUser;

    public static CacheManagerUtil getInstance(){
        if(cacheManagerUtil==null){
            cacheManagerUtil=new CacheManagerUtil();
        }
        return cacheManagerUtil;
    }

    public static User getLoggedInUserData(Context context){
        if(loggedInUser==null){
            loggedInUser=read(context, KEY_LOGGED_IN_USER, User.class);
        }
        return loggedInUser;
    }

    public static void saveLoggedInUserData(Context context, User user){
        loggedInUser=user;
        write(context, KEY_LOGGED_IN_USER, user);
    }

    public static Country getCountrySelected(Context context){
        return read(context, KEY_COUNTRY_SELECTED, Country.class);
    }

    public static void setCountrySelected(Context context, Country country){
        write(context, KEY_COUNTRY_SELECTED, country);
    }

    public static Language getLanguageSelected(Context context){
        return read(context, KEY_LANGUAGE_SELECTED, Language.class);
    }

    public static void setLanguageSelected(Context context, Language language){
        write(context, KEY_LANGUAGE_SELECTED, language);
    }

    public static SettingsOptions getSettingsOptions(Context context){
        return read(context, KEY_SETTINGS_OPTIONS, SettingsOptions.class);
    }

    public static void saveSettingsOptions(Context context, SettingsOptions settingsOptions){
        write(context, KEY_SETTINGS_OPTIONS, settingsOptions);
    }

    /**
     * Called on logout: forgets the logged-in user (with the token). The selected country and
     * language stay, because they are the device's choice and MainActivity, shown next, needs
     * them; the settings options stay as well, since they belong to the country, not the user.
     */
    public static void clearCache(Context context){
        loggedInUser=null;
        getPreferences(context).edit().remove(KEY_LOGGED_IN_USER).commit();
    }

    private static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Written with commit, not apply, so the value is on disk before a caller restarts the
     * process (LoginActivity.forceRestart right after setLanguageSelected). A null value is
     * stored as JSON "null" and read back as null.
     */
    private static void write(Context context, String key, Object value){
        getPreferences(context).edit().putString(key, new Gson().toJson(value)).commit();
    }

    /**
     * Gson returns null for a missing key (null JSON) as well as for a stored "null".
     */
    private static <T> T read(Context context, String key, Class<T> type){
        return new Gson().fromJson(getPreferences(context).getString(key, null), type);
    }
}
