/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics): not served by any registry
 * reachable here; only the members this app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Records analytics events in the process instead of sending them: each one is written to the
 * log under the tag "FirebaseAnalytics" and kept in the list getLoggedEvents returns.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private static final List<String> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if(instance == null){
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(name);
        }
        Log.i(TAG, "logEvent: " + name + (params != null ? " " + params : ""));
    }

    /**
     * The names of the events logged so far in this process, oldest first.
     */
    public static List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
