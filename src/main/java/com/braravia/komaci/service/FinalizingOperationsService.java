/*
 * Runs as a foreground service that shows an ongoing notification while the app is alive and
 * reports to one statically registered listener when the user removes the app's task. onCreate
 * promotes the service to the foreground right away, building a notification channel first on
 * Android O and later and a bare notification on older versions. onStartCommand only logs.
 * onTaskRemoved calls the listener with true and then stops the service, so setCallback has to be
 * called before the task can be removed.
 */
package com.braravia.komaci.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.braravia.komaci.R;

public class FinalizingOperationsService extends Service {

    /**
     * Listener told by onTaskRemoved that the task is gone; the service only ever passes true.
     */
    public interface AppKilled{
        void appIsKilled(boolean isKilled);
    }

    /**
     * Static, so one listener serves the whole process; each setCallback call replaces the one
     * before it.
     */
    private static AppKilled mCallback;

    public static void setCallback(AppKilled callback) {
        mCallback = callback;
    }



    public FinalizingOperationsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O, where a notification must be posted to
        // a channel; older versions skip that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.amn.komaci";
            String channelName = "Komaci Background Service";

            // IMPORTANCE_NONE makes the channel as quiet as the platform allows while still
            // letting the service run in the foreground.
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Komaci App is running...")
                    .setPriority(NotificationManager.IMPORTANCE_NONE)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // The notification id passed to startForeground must not be zero; this branch uses 2
            // and the pre-O branch uses 1.
            startForeground(2, notification);
        }
        else{
            startForeground(1,new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("### FOService","Service Started");
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("### FOService","Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("### FOService","Service Ends");
        // The system calls this when a task of this app is removed, for example swiped from
        // recents; the listener is told first and then the service stops itself.
        mCallback.appIsKilled(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so a client that binds gets no binder.
        return null;
    }

}
