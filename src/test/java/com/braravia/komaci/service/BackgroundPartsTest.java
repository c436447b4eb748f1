package com.braravia.komaci.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.MainActivity;
import com.braravia.komaci.util.SingletonUtil;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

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
        TestApp.loseNetwork();

        assertEquals("Network disconnected", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Firebase Analytics keeps its state for the whole process, bound to the first Application it was given;
     * Robolectric creates one per test in the same JVM. A @Config of its own gives this test a sandbox of its
     * own, so the SDK starts with this test's app, as in a new process on a device.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.measurement")
    public void eventNamesAreJoinedAndCleanedBeforeTheyAreLogged() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);

        activity.eventTracking("Profile", "Tap user's link, share");

        assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("FA").stream()
                .anyMatch(log -> log.msg.contains("Logging event: origin=app,name=Profile_Tap_users_link__share,")), 15000));
    }
}
