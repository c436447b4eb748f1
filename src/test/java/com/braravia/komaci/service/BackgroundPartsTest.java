package com.braravia.komaci.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.MainActivity;
import com.braravia.komaci.util.SingletonUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.firstRunDone("en");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theAppStartsTheServiceAndRemovingTheTaskDropsPusher() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FinalizingOperationsService.class.getName(), started.getComponent().getClassName());
        FinalizingOperationsService service = Robolectric.buildService(FinalizingOperationsService.class, started).create().startCommand(0, 1).get();
        SingletonUtil.getInstance().setPusher(new Pusher("key", new PusherOptions()));

        service.onTaskRemoved(started);

        assertNull(SingletonUtil.getInstance().getPusher());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aLostConnectionReachesTheScreen() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Network disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventNamesAreJoinedAndCleanedBeforeTheyAreLogged() {
        activity.eventTracking("Profile", "Tap user's link, share");

        assertTrue(FirebaseAnalytics.getLoggedEvents().contains("Profile_Tap_users_link__share"));
    }
}
