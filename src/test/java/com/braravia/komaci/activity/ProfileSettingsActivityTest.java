/*
 * Checks entries of the profile settings list. Web pages open the selected country's URLs in the
 * web view, and the resend-verification entry is absent for aisyah but queues one mail for chong.
 * Chat opens a chat, a language change restarts the app in Malay, and the referral page copies its
 * code. Each test gets its screen from openSettings with a seed token, then triggers an entry
 * through openEntry by its string resource name and inspects the started intent, dialog or page.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.current;
import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.profileTab;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.util.CacheManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest {

    @Test
    public void webPagesOpenTheCountrysUrlsInTheWebView() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_tnc");
        Intent web = started();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The expected URL is read from the cached country's urls, so the test follows whichever
        // country is selected.
        assertEquals(CacheManagerUtil.getCountrySelected(settings).getUrls().getTnc(), web.getStringExtra("url"));
        assertEquals(TestApp.text("profile_setting_tnc"), web.getStringExtra("toolbarTitle"));
        // Building the web view from the same intent shows that the url extra is loaded, through
        // the shadow's last loaded URL.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(web.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void onlyAnUnverifiedUserCanHaveTheVerificationEmailSentAgain() throws Exception {
        ListAdapter entries = ((ListView) openSettings("seed-token-aisyah").findViewById(R.id.listView_profile_setting)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each adapter item is compared as a string with the entry's text; none may match for
            // this user.
            assertFalse(TestApp.text("profile_setting_resend_verification_email").equals(entries.getItem(i)));
        }

        ProfileSettingsActivity settings = openSettings("seed-token-chong");
        // The outbox size is read before the entry is used, so the check below counts exactly one
        // new mail whatever the seed already holds.
        int mails = StandIns.data().getAsJsonArray("_outbox").size();
        openEntry(settings, "profile_setting_resend_verification_email");
        // The %s in the message is filled with the user's address.
        assertEquals(TestApp.text("api_verification_sent_message").replace("%s", "chong@example.com"), message(dialog()));
        assertEquals(mails + 1, StandIns.data().getAsJsonArray("_outbox").size());
    }

    @Test
    public void chatWithUsOpensANewChat() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_chat_with_us");
        assertEquals(ChatActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void changingTheLanguageRestartsInTheNewLanguage() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_change_language");
        // startNext returns the language screen that the entry started.
        LanguageActivity language = (LanguageActivity) Host.startNext(null);
        ListView languages = language.findViewById(R.id.listView_language);
        shadowOf(languages).populateItems();
        // Picks the row at index 1; the stored lan checked below shows it is ms.
        tap(languages.getChildAt(1).findViewById(R.id.textView_language));
        tap(language.findViewById(R.id.button_select_language));
        // Polls until the selection starts a new activity, which the next lines read without
        // removing it.
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        // The choice is saved on the stored user as well as applied locally.
        assertEquals("ms", TestApp.storedUser("aisyah@example.com").get("lan").getAsString());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
        // Starting the splash screen leads on to the dashboard returned by next.
        Host.startNext(null);
        DashboardActivity dashboard = next();
        // "Profil" as the toolbar title shows the restarted dashboard loaded Malay text.
        assertEquals("Profil", ((TextView) profileTab(dashboard).getView().findViewById(R.id.textView_toolbar_title)).getText().toString());
    }

    @Test
    public void theReferralCodeIsCopiedAndBackClosesThePageAlsoInMalay() throws Exception {
        // Opens settings already in Malay, so the page title is added in that language.
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah", "ms");
        openEntry(settings, "profile_setting_referral");
        View page = page(settings);
        assertEquals("AISY01", ((TextView) page.findViewById(R.id.textView_referral_code)).getText().toString());
        tap(page.findViewById(R.id.imageView_copy_code));
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item holds the same code the page displays.
        assertEquals("AISY01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The page was added under the Malay title but is looked up under R.string's English one;
        // back still closes only the page.
        settings.onBackPressed();
        // Waits up to 5000 ms until no page is current, while the settings activity itself keeps
        // running.
        assertTrue(Host.runUntil(() -> current(settings) == null, 5000));
        assertFalse(settings.isFinishing());
    }
}
