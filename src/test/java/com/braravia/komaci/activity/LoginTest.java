/*
 * Robolectric tests of logging in and password reset. Each test first marks the first run as done
 * with "ms" selected, then opens the login screen from `MainActivity` through its login text.
 * `logIn` only fills both fields and taps the button, so each test waits on its own for a dialog,
 * a browser intent, the process exit status or the cache. Results are checked against
 * `CacheManagerUtil`'s cached user and language, the server's stored user records, and the
 * `_outbox` mail list.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import standin.Host;
import standin.StandIns;

/** Log in and forgot password, from the login screen reached through "Log in" on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // "ms" is the language in the sign-up URL expected below, and the starting language before
        // a successful login switches it.
        TestApp.firstRunDone("ms");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.textView_login).performClick();
        login = (LoginActivity) Host.startNext(null);
        // Lets 900 ms pass before any tap, the same kind of wait `openKashEarnings` makes before
        // its taps.
        Host.run(900);
    }

    /**
     * Overwrites both fields, so a test can call this again with new values on the same screen.
     */
    private void logIn(String email, String password) {
        ((EditText) login.findViewById(R.id.editText_email)).setText(email);
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        login.findViewById(R.id.imageView_login).performClick();
    }

    /**
     * Takes the next started intent, requires it to be a view intent and returns its URL.
     */
    private String browsed() throws Exception {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void logInRestartsTheAppInTheUsersLanguageOnTheDashboardWithTheUserCached() throws Exception {
        logIn("aisyah@example.com", "secret123");
        // A successful login ends with a non-null exit status from `Host`, which is how the
        // restart shows up here.
        assertTrue(Host.runUntil(() -> Host.exitStatus() != null, 15000));
        User cached = CacheManagerUtil.getLoggedInUserData(app);
        assertEquals("aisyah@example.com", cached.getEmail());
        assertFalse(cached.getToken().isEmpty());
        // The language switches from "ms" to the user's "en".
        assertEquals("en", CacheManagerUtil.getLanguageSelected(app).getKey());
        // The player id from `SingletonUtil` must have been saved on the user's server record.
        assertEquals(SingletonUtil.getInstance().getOneSignalPlayerId(), TestApp.storedUser("aisyah@example.com").get("player_id").getAsString());

        // the new process starts with nothing in memory; Android creates the splash the app started
        SingletonUtil.getInstance().setLanguageMap(new HashMap<>());
        assertTrue(Host.startNext(null) instanceof SplashScreenActivity);
        // The splash must lead straight to the dashboard, because the user is cached.
        assertTrue(next() instanceof DashboardActivity);
        // After the restart the language map is loaded again, so the label reads in English.
        assertEquals("Log in", TestApp.text("label_login"));
    }

    @Test
    public void usersNotReadyForTheAppAreSentToTheWebAndNotCached() throws Exception {
        logIn("ben@example.com", "secret123");
        String signUp = CacheManagerUtil.getCountrySelected(app).getUrls().getSignUp();
        // The sign-up URL carries the "ms" language from `setUp` and the player id as query
        // parameters.
        assertEquals(signUp + "?language=ms&player_id=" + SingletonUtil.getInstance().getOneSignalPlayerId(), browsed());
        logIn("chong@example.com", "secret123");
        // The second user is sent to the page URL stored on their own server record.
        assertEquals(TestApp.storedUser("chong@example.com").get("manage_social_page_url").getAsString(), browsed());
        assertNull(CacheManagerUtil.getLoggedInUserData(app));
        // No exit status means the app did not restart for either user.
        assertNull(Host.exitStatus());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        logIn("aisyah@example.com", "secret124");
        assertEquals(TestApp.text("error_login_failed_message"), message(dialog()));
        assertNull(CacheManagerUtil.getLoggedInUserData(app));
    }

    @Test
    public void aReplyThatIsNoUserEndsTheWaitAndCachesNothing() throws Exception {
        // Turns the stored user's `reach` into text, so the login reply no longer reads as a user.
        // The wait dialog must still close.
        TestApp.storedUser("aisyah@example.com").addProperty("reach", "18.2k");
        logIn("aisyah@example.com", "secret123");
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertNull(CacheManagerUtil.getLoggedInUserData(app));
    }

    @Test
    public void fieldsAreCheckedBeforeAnyRequest() throws Exception {
        // The button starts at half opacity.
        assertEquals(0.5f, login.findViewById(R.id.imageView_login).getAlpha(), 0);
        logIn("  ", "secret123");
        Host.run(500);
        // After a blank email the button has no click listener, so the tap did nothing and no
        // dialog was shown.
        assertFalse(login.findViewById(R.id.imageView_login).hasOnClickListeners());
        assertNull(ShadowDialog.getLatestDialog());

        logIn("aisyah@example", "secret123");
        // The email without a top-level domain is refused with the invalid email message.
        assertEquals(TestApp.text("dialog_invalid_email_message"), message(dialog()));
        logIn("aisyah@example.com", "secretsecret");
        // "secretsecret" is refused locally with the invalid password message.
        assertEquals(TestApp.text("dialog_invalid_password_message"), message(dialog()));
        // Neither refusal started an activity or cached a user.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(CacheManagerUtil.getLoggedInUserData(app));
    }

    @Test
    public void thePasswordIsMaskedWhereverItsTextIsRead() throws Exception {
        EditText password = login.findViewById(R.id.editText_password);
        password.setText("secret123");
        CharSequence shown = password.getTransformationMethod().getTransformation(password.getText(), password);
        // Each of the nine characters of "secret123" shows as one star.
        assertEquals("*********", new StringBuilder(shown).toString());
        // A slice of the masked text is masked too, so reading part of it gives no real
        // characters.
        assertEquals("***", new StringBuilder(shown.subSequence(2, 5)).toString());
    }

    @Test
    public void forgotPasswordSendsTheResetMailAndShowsTheEmailSentPage() throws Exception {
        login.findViewById(R.id.textView_forgot_password).performClick();
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) Host.startNext(null);
        Host.run(900);
        ((EditText) forgot.findViewById(R.id.editText_email)).setText("aisyah@example.com ");
        forgot.findViewById(R.id.imageView_reset_password).performClick();
        androidx.viewpager.widget.ViewPager pager = forgot.findViewById(R.id.nonSwipeableViewPager_forgot_password);
        // Pager page 1 is the email-sent page, and it is only reached after the reset request.
        assertTrue(Host.runUntil(() -> pager.getCurrentItem() == 1, 15000));
        // The last entry in `_outbox` is the mail this request sent.
        JsonElement mail = StandIns.data().getAsJsonArray("_outbox").get(StandIns.data().getAsJsonArray("_outbox").size() - 1);
        assertEquals("aisyah@example.com", mail.getAsJsonObject().get("to").getAsString());
        assertEquals("password_reset", mail.getAsJsonObject().get("kind").getAsString());
    }
}
