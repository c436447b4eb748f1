package com.braravia.komaci;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Application. Firebase is set up from the google_app_id, google_api_key and project_id
 * resources, and the analytics instance is kept for BaseActivity.eventTracking.
 */
public class KomaciApp extends Application {

    public static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
