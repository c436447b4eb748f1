package com.braravia.komaci.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.util.CacheManagerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.newDevice();
    }

    private static Activity next() throws Exception {
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        return Host.startNext(null);
    }

    @Test
    public void firstRunChoosesCountryAndLanguageThenShowsMainInThatLanguage() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SelectCountryActivity selectCountry = (SelectCountryActivity) next();
        GridView countries = selectCountry.findViewById(R.id.grid_country_selection);
        shadowOf(countries).performItemClick(0);
        selectCountry.findViewById(R.id.button_select_country_next).performClick();
        assertEquals("MY", CacheManagerUtil.getCountrySelected(app).getCountry());

        LanguageActivity language = (LanguageActivity) next();
        ListView languages = language.findViewById(R.id.listView_language);
        shadowOf(languages).populateItems();
        languages.getChildAt(1).findViewById(R.id.textView_language).performClick();
        language.findViewById(R.id.button_select_language).performClick();
        assertEquals("ms", CacheManagerUtil.getLanguageSelected(app).getKey());

        MainActivity main = (MainActivity) next();
        String served;
        try (java.io.InputStream in = new java.net.URL(CacheManagerUtil.getLanguageSelected(app).getDownloadUrl()).openStream()) {
            served = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        assertEquals(new org.json.JSONObject(served).getString("label_login"), ((TextView) main.findViewById(R.id.textView_login)).getText().toString());
    }

    @Test
    public void aNewerBuildOnTheServerAsksForTheUpdateAndOpensTheStore() throws Exception {
        StandIns.data().getAsJsonObject("version").getAsJsonObject("android").addProperty("build", 99);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.textView_dialog_message)).getText().toString().length() > 0);
        dialog.findViewById(R.id.textView_dialog_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.braravia.komaci", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aCachedLinkedUserGoesStraightToTheDashboard() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
