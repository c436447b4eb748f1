package com.braravia.komaci;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.braravia.komaci.listener.NetworkConnectionListener;
import com.braravia.komaci.service.FinalizingOperationsService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Application. Firebase is set up from the google_app_id, google_api_key and project_id
 * resources, and the analytics instance is kept for BaseActivity.eventTracking. It starts the
 * service that outlives the screens and registers the connectivity receiver, which Android no
 * longer delivers CONNECTIVITY_ACTION to from the manifest.
 */
public class KomaciApp extends Application {

    public static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        startService(new Intent(this, FinalizingOperationsService.class));
        registerReceiver(new NetworkConnectionListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
