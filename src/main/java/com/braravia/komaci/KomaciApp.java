package com.braravia.komaci;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.braravia.komaci.activity.SplashScreenActivity;
import com.braravia.komaci.listener.NetworkConnectionListener;
import com.braravia.komaci.service.FinalizingOperationsService;
import com.braravia.komaci.util.SingletonUtil;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

/**
 * The Application. Firebase is set up from the google_app_id, google_api_key and project_id
 * resources, and the analytics instance is kept for BaseActivity.eventTracking. It starts the
 * service that outlives the screens and registers the connectivity receiver, which Android no
 * longer delivers CONNECTIVITY_ACTION to from the manifest. OneSignal gives the player id that log in,
 * log out and sign-up send; an opened notification starts the launcher with its data and launch URL,
 * which the launcher hands on to the dashboard.
 */
public class KomaciApp extends Application {

    public static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        OneSignal.init(this, (additionalData, launchUrl) -> startActivity(new Intent(this, SplashScreenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("from", "notification")
                .putExtra("notificationData", additionalData.toString()).putExtra("launchUrl", launchUrl == null ? "" : launchUrl)));
        SingletonUtil.getInstance().setOneSignalPlayerId(OneSignal.getUserId());

        startService(new Intent(this, FinalizingOperationsService.class));
        registerReceiver(new NetworkConnectionListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
