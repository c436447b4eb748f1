/*
 * Follows the app's launch path under Robolectric from a fresh device. The splash screen fetches
 * version and country data, then routes to country and language choice, to main, to an update
 * prompt, or straight to the dashboard, depending on what is cached and served. next() and
 * started() pick up the activity launched by the previous step, so each test walks the chain one
 * screen at a time. Entries are removed from the served data and put back to cause failures. The
 * last two tests check that main still shows the disconnect toast after the lifecycle moves
 * between screens.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts with no chosen country, no chosen language and no cached user.
        TestApp.newDevice();
    }

    @Test
    public void firstRunChoosesCountryAndLanguageThenShowsMainInThatLanguage() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SelectCountryActivity selectCountry = next();
        GridView countries = selectCountry.findViewById(R.id.grid_country_selection);
        // Item 0 of the grid becomes the country read back as MY.
        shadowOf(countries).performItemClick(0);
        selectCountry.findViewById(R.id.button_select_country_next).performClick();
        assertEquals("MY", CacheManagerUtil.getCountrySelected(app).getCountry());

        LanguageActivity language = next();
        ListView languages = language.findViewById(R.id.listView_language);
        shadowOf(languages).populateItems();
        // Item 1 of the language list becomes the ms language.
        languages.getChildAt(1).findViewById(R.id.textView_language).performClick();
        language.findViewById(R.id.button_select_language).performClick();
        assertEquals("ms", CacheManagerUtil.getLanguageSelected(app).getKey());

        MainActivity main = next();
        // Fetches the language file from its download URL and checks that main shows its
        // label_login text, so main uses the chosen language.
        String served = new String(get(CacheManagerUtil.getLanguageSelected(app).getDownloadUrl(), null), java.nio.charset.StandardCharsets.UTF_8);
        assertEquals(new org.json.JSONObject(served).getString("label_login"), ((TextView) main.findViewById(R.id.textView_login)).getText().toString());
    }

    @Test
    public void aFailedVersionOrCountryRequestShowsTheErrorAndOkTriesAgain() throws Exception {
        // The version request gets no answer, then the country request a server error.
        JsonElement version = StandIns.data().remove("version");
        // With version removed, the splash shows the timeout message.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Dialog dialog = dialog();
        assertEquals(app.getString(R.string.dialog_timeout_message), message(dialog));
        StandIns.data().add("version", version);
        JsonElement countries = StandIns.data().remove("countries");
        // OK retries the requests; version now answers but countries is gone, so another error
        // dialog appears.
        dialog.findViewById(R.id.textView_dialog_button).performClick();
        Dialog again = dialog();
        // The retry shows a new dialog object rather than reusing the first one.
        assertNotSame(dialog, again);
        StandIns.data().add("countries", countries);
        // With both entries restored, the retry reaches country selection.
        again.findViewById(R.id.textView_dialog_button).performClick();
        assertTrue(next() instanceof SelectCountryActivity);
    }

    @Test
    public void signUpBeforeACountryIsChosenGoesThroughTheSplashToTheCountries() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No country has been chosen yet, so sign-up runs the splash first.
        tap(main.findViewById(R.id.textView_sign_up));
        assertTrue(next() instanceof SplashScreenActivity);
        assertTrue(next() instanceof SelectCountryActivity);
    }

    @Test
    public void aNewerBuildOnTheServerAsksForTheUpdateAndOpensTheStore() throws Exception {
        // A server build of 99 counts as newer than the app's own, which brings up the update
        // dialog.
        StandIns.data().getAsJsonObject("version").getAsJsonObject("android").addProperty("build", 99);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Dialog dialog = dialog();
        assertTrue(message(dialog).length() > 0);
        dialog.findViewById(R.id.textView_dialog_button).performClick();
        Intent store = started();
        // OK opens the store page for the app's package and finishes the splash.
        assertEquals("market://details?id=com.braravia.komaci", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aCachedLinkedUserGoesStraightToTheDashboard() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // A cached, linked user skips every choice screen.
        assertEquals(DashboardActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aCachedUserWithoutLinksOrManagePageGoesToMain() throws Exception {
        // Sign-up saves a user who backs out of linking; this one has no manage page.
        User user = TestApp.loggedIn("seed-token-chong");
        // Clearing the manage page and saving the user back makes the cached user unlinked for the
        // splash.
        user.setManageSocialPageUrl(null);
        CacheManagerUtil.saveLoggedInUserData(app, user);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void theSplashClosedAfterMainOpenedLeavesMainTheDisconnectNotice() throws Exception {
        TestApp.firstRunDone("en");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(next() instanceof MainActivity);
        // Main still shows the toast after the splash that opened it is destroyed.
        splash.pause().stop().destroy();
        TestApp.loseNetwork();
        assertEquals("Network disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromLoginToMainLeavesMainTheDisconnectNotice() throws Exception {
        TestApp.firstRunDone("en");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get().findViewById(R.id.textView_login));
        // Follows Android's order when login opens over main and back returns: main pauses, login
        // starts, main stops, then login pauses, main restarts and login is destroyed.
        main.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started()).setup();
        main.stop();
        login.pause();
        main.restart().start().resume();
        login.stop().destroy();
        // Main, resumed last, is the screen that shows the toast.
        TestApp.loseNetwork();
        assertEquals("Network disconnected", ShadowToast.getTextOfLatestToast());
    }
}
