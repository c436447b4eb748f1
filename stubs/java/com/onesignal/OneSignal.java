/*
 * Stand-in for OneSignal's push SDK and its service (com.onesignal): not served by any registry
 * reachable here; only the members this app calls, and the user opening a notification.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The push service as the app sees it: an id for this install, made on the first start and kept in
 * the app's preferences (the service assigns one per device), and the app's handler called with a
 * notification's additional data and launch URL (null when it has none) when the user opens it.
 * Nothing is sent or shown.
 */
public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(JSONObject additionalData, String launchUrl);
    }

    private static String userId;
    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public static void init(Context context, NotificationOpenedHandler handler) {
        SharedPreferences preferences = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        if(!preferences.contains("user_id")){
            preferences.edit().putString("user_id", UUID.randomUUID().toString()).apply();
        }
        userId = preferences.getString("user_id", null);
        openedHandler = handler;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * The user opens one of the service's notifications (the device's part; the app never calls it).
     */
    public static void openNotification(JSONObject additionalData, String launchUrl) {
        openedHandler.notificationOpened(additionalData, launchUrl);
    }
}
