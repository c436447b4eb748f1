package com.braravia.komaci;

import android.content.Context;

import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import standin.Host;
import standin.StandIns;

/**
 * What the tests share: the stand-ins back at their seed, the host started, and the app's state as a
 * device would hold it after the first run (country and language chosen) or after a log in.
 */
public final class TestApp {

    private TestApp() {
    }

    /** A new device: stand-ins at their seed, nothing cached, no language loaded. */
    public static Context newDevice() throws Exception {
        StandIns.reset();
        Host.start();
        SingletonUtil.getInstance().clearResetSingletonData();
        SingletonUtil.getInstance().setLanguageMap(new HashMap<>());
        SingletonUtil.getInstance().setDeeplink(null);
        return RuntimeEnvironment.getApplication();
    }

    /** After the first run: the seed's first country and the given language chosen and loaded. */
    public static Context firstRunDone(String languageKey) throws Exception {
        Context context = newDevice();
        Country country = new Gson().fromJson(StandIns.data().getAsJsonArray("countries").get(0), Country.class);
        CacheManagerUtil.setCountrySelected(context, country);
        for (Language language : country.getLanguages()) {
            if (language.getKey().equals(languageKey)) {
                CacheManagerUtil.setLanguageSelected(context, language);
                JSONObject json = new JSONObject(get(language.getDownloadUrl(), null));
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
                SingletonUtil.getInstance().setLanguageMap(map);
            }
        }
        return context;
    }

    /** Logged in with a seed user's token: the user as the backend's profile endpoint gives it. */
    public static User loggedIn(String token) throws Exception {
        Context context = firstRunDone("en");
        User user = new Gson().fromJson(get(CacheManagerUtil.getCountrySelected(context).getBase() + "/api/v1.1/profile", token), User.class);
        user.setToken(token);
        CacheManagerUtil.saveLoggedInUserData(context, user);
        return user;
    }

    /** The language file's text for a key of the language loaded. */
    public static String text(String key) {
        return SingletonUtil.getInstance().getStringValue(key);
    }

    /** The backend's stored user with this e-mail. */
    public static JsonObject storedUser(String email) {
        for (com.google.gson.JsonElement user : StandIns.data().getAsJsonArray("users")) {
            if (email.equalsIgnoreCase(user.getAsJsonObject().get("email").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static String get(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
