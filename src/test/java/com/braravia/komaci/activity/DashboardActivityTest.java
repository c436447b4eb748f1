/*
 * Robolectric tests for what the dashboard shows at start-up and for its realtime client. The
 * `dialog` helper looks through every dialog Robolectric recorded as shown and finds an open one,
 * either by its exact title text or, for a null title, by the background image view of the cover
 * notification. `startPromptsFollowTheProfile` builds the dashboard three times. Between builds,
 * `ShadowDialog.reset()` and a fresh login keep each lookup from finding an earlier screen's
 * dialogs. The second test compares the `Pusher` held by `SingletonUtil` before and after the
 * activity is recreated.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.shown;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.tap;
import static com.braravia.komaci.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /** The showing dialog with this title (the app's own dialogs), or the cover notification for null. */
    private static Dialog dialog(String title) {
        // The recorded list still holds dialogs that were later dismissed, so a match must also
        // pass the `isShowing` check below.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(R.id.textView_dialog_title);
            // For a null title, any dialog with an `imageView_bg` counts. For a titled search, the
            // title view must exist and its text must be equal to the title, not just contain it.
            boolean match = title == null ? dialog.findViewById(R.id.imageView_bg) != null
                    : titleView != null && title.equals(titleView.getText().toString());
            if (match && dialog.isShowing()) {
                return dialog;
            }
        }
        // Null means no open dialog matched, and the tests use that with `assertNull` to prove a
        // prompt was not shown.
        return null;
    }

    @Test
    public void startPromptsFollowTheProfile() throws Exception {
        // dina: the action the server asks for, then the location prompt in place of the cover
        // notification, and (not verified) the verification prompt.
        TestApp.loggedIn("seed-token-dina");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Both the location prompt and the verification prompt must appear within the 15000 bound
        // passed to `Host.runUntil`. Only after that does the test look up the server's action
        // dialog.
        assertTrue(Host.runUntil(() -> dialog(TestApp.text("change_location_required_title")) != null
                && dialog(TestApp.text("dialog_verification_needed_title")) != null, 15000));
        Dialog action = dialog("Update your Instagram");
        Dialog location = dialog(TestApp.text("change_location_required_title"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Position in the recorded list is the order of showing, so the server's action dialog
        // must have come up before the location prompt.
        assertTrue(shown.indexOf(action) < shown.indexOf(location));
        // While the location prompt is requested, no cover notification may be open.
        assertNull(dialog(null));
        // The server's two buttons come in reverse order.
        assertEquals("Manage accounts", text(action, R.id.textView_dialog_button1));
        assertEquals("How to switch", text(action, R.id.textView_dialog_button2));
        // The second button opens a browser view intent, not an in-app screen.
        tap(action.findViewById(R.id.textView_dialog_button2));
        // The expected URL is built from the cached selected country's base, so it follows
        // whatever country the login set up.
        String base = CacheManagerUtil.getCountrySelected(dashboard).getBase();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/pages/faq-instagram-business", browser.getDataString());
        // The location prompt's single button opens profile settings with the `changeLocation`
        // extra set to true.
        tap(location.findViewById(R.id.textView_dialog_button));
        Intent settings = started();
        assertEquals(ProfileSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("changeLocation", false));

        // Without the location prompt the cover notification shows, its picture loaded, its link
        // opening the country's page in the app.
        ShadowDialog.reset();
        TestApp.loggedIn("seed-token-dina");
        // Sets `required_location` to false on the stored user record, so the next dashboard has
        // no location prompt to put in place of the cover.
        TestApp.storedUser("dina@example.com").addProperty("required_location", false);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Waiting for a drawable on the image view, and not just for the dialog, makes sure the
        // cover's picture has loaded.
        assertTrue(Host.runUntil(() -> dialog(null) != null
                && ((ImageView) dialog(null).findViewById(R.id.imageView_bg)).getDrawable() != null, 15000));
        Dialog cover = dialog(null);
        assertEquals(TestApp.text("relink_now"), text(cover, R.id.textView_button));
        assertEquals(TestApp.text("label_know_more"), text(cover, R.id.textView_link));
        tap(cover.findViewById(R.id.textView_link));
        // The cover's link opens `WebViewActivity` inside the app, where the browser intent from
        // the first run went outside it. Both point at the same FAQ path.
        WebViewActivity page = next();
        assertEquals(base + "/pages/faq-instagram-business", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(TestApp.text("label_know_more"), shown(page, R.id.textView_toolbar_title));

        // A verified user gets no verification prompt (it is posted half a second after start).
        ShadowDialog.reset();
        TestApp.loggedIn("seed-token-aisyah");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Idling one full second runs past the posting delay, so a missing dialog means it was
        // never posted, not merely not posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(dialog(TestApp.text("dialog_verification_needed_title")));
    }

    @Test
    public void aRecreatedDashboardDisconnectsTheClientOfTheOldOne() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        Pusher old = SingletonUtil.getInstance().getPusher();
        // The test first waits for the old client to reach CONNECTED. That way the later
        // DISCONNECTED is a change caused by recreating the screen, not the client's starting
        // state.
        assertTrue(Host.runUntil(() -> old.getConnection().getState() == ConnectionState.CONNECTED, 15000));
        // Recreating must put a new client in the singleton and bring the old one down; both are
        // checked next.
        controller.recreate();
        assertNotSame(old, SingletonUtil.getInstance().getPusher());
        assertTrue(Host.runUntil(() -> old.getConnection().getState() == ConnectionState.DISCONNECTED, 15000));
    }
}
