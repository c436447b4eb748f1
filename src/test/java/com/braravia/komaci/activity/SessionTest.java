/*
 * Tests session handling for the seeded user aisyah. It covers logging out from settings, a token
 * the server no longer accepts, and deep links and dynamic links that start at the splash screen.
 * setUp keeps the returned User so that the rejected-token test can change its token and save it
 * back before the dashboard starts.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.openEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** A logged-in session: log out, a session the server ended (401), and links that need a login. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from setUp so a test can change and save it again.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        user = TestApp.loggedIn("seed-token-aisyah");
    }

    @Test
    public void logOutFromTheSettingsClearsTheUserAndShowsMain() throws Exception {
        ProfileSettingsActivity settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        // Lets the settings screen's startup work run for 900 ms before the logout entry is used.
        Host.run(900);
        openEntry(settings, "profile_setting_logout");
        assertTrue(next() instanceof MainActivity);
        assertNull(CacheManagerUtil.getLoggedInUserData(app));
        // Logging out removes the user but keeps the selected country.
        assertNotNull(CacheManagerUtil.getCountrySelected(app));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLogsOutAfterTheDialog() throws Exception {
        user.setToken("ended-session");
        // The changed token must be saved before the dashboard is built, since the dashboard's
        // requests use the cached user.
        CacheManagerUtil.saveLoggedInUserData(app, user);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Dialog dialog = dialog();
        assertEquals(TestApp.text("error_unauthenticated_message"), message(dialog));
        // The user stays cached while the dialog is open; only its button logs out.
        assertNotNull(CacheManagerUtil.getLoggedInUserData(app));
        dialog.findViewById(R.id.textView_dialog_button).performClick();
        assertTrue(next() instanceof MainActivity);
        assertNull(CacheManagerUtil.getLoggedInUserData(app));
    }

    @Test
    public void theSettingsDeepLinkOpensTheSettingsOverTheDashboard() throws Exception {
        // With a user logged in, the settings link opens the dashboard first and then the settings
        // on top of it.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("komaci://app/settings"))).setup();
        assertTrue(next() instanceof DashboardActivity);
        assertTrue(next() instanceof ProfileSettingsActivity);
    }

    @Test
    public void aDynamicLinkWithAppRedirectSettingsOpensTheSettings() throws Exception {
        // The same link is given both as the intent's data and as the dynamic link that Host
        // attaches.
        Intent link = Host.withDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://komaci.example/?app_redirect=settings")),
                "https://komaci.example/?app_redirect=settings");
        Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
        assertTrue(next() instanceof DashboardActivity);
        assertTrue(next() instanceof ProfileSettingsActivity);
    }

    @Test
    public void aDynamicLinkWithAppRedirectLoginOpensLogInWhenLoggedOut() throws Exception {
        // firstRunDone is called on top of setUp's login; the splash screen then opens the main
        // screen followed by login.
        TestApp.firstRunDone("en");
        Intent link = Host.withDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://komaci.example/?app_redirect=login")),
                "https://komaci.example/?app_redirect=login");
        Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
        assertTrue(next() instanceof MainActivity);
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void theNewUserDeepLinkOpensLogInOnlyWhenLoggedOut() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("komaci://app/new-user"))).setup();
        assertTrue(next() instanceof DashboardActivity);
        // While logged in, the new-user link stops at the dashboard and starts nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
        // After the cache is cleared, the main screen goes on to login.
        CacheManagerUtil.clearCache(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(next() instanceof LoginActivity);
    }
}
