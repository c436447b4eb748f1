package com.braravia.komaci.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.fragment_dashboard_main.ProfileFragment;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest {

    /** Logs the seed user in, opens the dashboard and, from its Profile tab, the settings. */
    public static ProfileSettingsActivity openSettings(String token) throws Exception {
        return openSettings(token, "en");
    }

    public static ProfileSettingsActivity openSettings(String token, String languageKey) throws Exception {
        com.braravia.komaci.model.User user = TestApp.loggedIn(token);
        if (!languageKey.equals("en")) {
            CacheManagerUtil.saveLoggedInUserData(TestApp.firstRunDone(languageKey), user);
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> SingletonUtil.getInstance().getInterestList() != null, 15000));
        click(profileTab(dashboard).getView().findViewById(R.id.imageView_toolbar_right));
        return (ProfileSettingsActivity) Host.startNext(null);
    }

    public static ProfileFragment profileTab(DashboardActivity dashboard) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                return (ProfileFragment) fragment;
            }
        }
        return null;
    }

    /** A tap as the user makes it, a while after the last one (the app drops quick double taps). */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings entry with the language file's text for the key. */
    public static void openEntry(ProfileSettingsActivity settings, String key) {
        ListView list = settings.findViewById(R.id.listView_profile_setting);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (TestApp.text(key).equals(adapter.getItem(i))) {
                click(adapter.getView(i, null, list).findViewById(R.id.textView_profile_setting));
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** The settings page stacked last, once it shows. */
    public static View page(ProfileSettingsActivity settings) throws Exception {
        assertTrue(Host.runUntil(() -> current(settings) != null && current(settings).getView() != null, 15000));
        return current(settings).getView();
    }

    private static Fragment current(ProfileSettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.panel_stacked_fragment_profile_settings);
    }

    /** Waits for the app's dialog and returns it. */
    public static Dialog dialog() throws Exception {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_message) != null, 15000));
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textView_dialog_message)).getText().toString();
    }

    @Test
    public void webPagesOpenTheCountrysUrlsInTheWebView() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_tnc");
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(CacheManagerUtil.getCountrySelected(settings).getUrls().getTnc(), web.getStringExtra("url"));
        assertEquals(TestApp.text("profile_setting_tnc"), web.getStringExtra("toolbarTitle"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(web.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void onlyAnUnverifiedUserCanHaveTheVerificationEmailSentAgain() throws Exception {
        ListAdapter entries = ((ListView) openSettings("seed-token-aisyah").findViewById(R.id.listView_profile_setting)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            assertFalse(TestApp.text("profile_setting_resend_verification_email").equals(entries.getItem(i)));
        }

        ProfileSettingsActivity settings = openSettings("seed-token-chong");
        int mails = StandIns.data().getAsJsonArray("_outbox").size();
        openEntry(settings, "profile_setting_resend_verification_email");
        assertEquals(TestApp.text("api_verification_sent_message").replace("%s", "chong@example.com"), message(dialog()));
        assertEquals(mails + 1, StandIns.data().getAsJsonArray("_outbox").size());
    }

    @Test
    public void chatWithUsOpensANewChat() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_chat_with_us");
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        assertEquals(ChatActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingTheLanguageRestartsInTheNewLanguage() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_change_language");
        LanguageActivity language = (LanguageActivity) Host.startNext(null);
        ListView languages = language.findViewById(R.id.listView_language);
        shadowOf(languages).populateItems();
        click(languages.getChildAt(1).findViewById(R.id.textView_language));
        click(language.findViewById(R.id.button_select_language));
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        assertEquals("ms", TestApp.storedUser("aisyah@example.com").get("lan").getAsString());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
        Host.startNext(null);
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        DashboardActivity dashboard = (DashboardActivity) Host.startNext(null);
        assertEquals("Profil", ((TextView) profileTab(dashboard).getView().findViewById(R.id.textView_toolbar_title)).getText().toString());
    }

    @Test
    public void theReferralCodeIsCopiedAndBackClosesThePageAlsoInMalay() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah", "ms");
        openEntry(settings, "profile_setting_referral");
        View page = page(settings);
        assertEquals("AISY01", ((TextView) page.findViewById(R.id.textView_referral_code)).getText().toString());
        click(page.findViewById(R.id.imageView_copy_code));
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AISY01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The page was added under the Malay title but is looked up under R.string's English one;
        // back still closes only the page.
        settings.onBackPressed();
        assertTrue(Host.runUntil(() -> current(settings) == null, 5000));
        assertFalse(settings.isFinishing());
    }
}
