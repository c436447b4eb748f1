/*
 * Drives the dashboard's Notifications tab under Robolectric for the seeded user aisyah. It checks
 * how the list is drawn, how a tapped row is marked read and which screen it starts, and where an
 * opened push notification lands. selectNotificationsTab builds the dashboard and stores its list
 * view in the shared list field, which allLoaded, row and shownRead then read, so list must be set
 * first. tap chains these helpers: it clicks a row, captures the started intent, then polls until
 * the reloaded list holds seven items again and shows that row as read.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.pull;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.model.Sponsorship;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** The Notifications tab, where a tapped notification leads, and opening the app from a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Application context used to resolve the colour resources that row backgrounds are compared
     * against.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by selectNotificationsTab or directly by a test; it stays null until then, so row and
     * allLoaded would throw a NullPointerException if called first.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Every test starts as this user, whose two pages hold seven notifications;
        // aUserWithoutNotificationsSeesTheEmptyState logs in another user after this.
        TestApp.loggedIn("seed-token-aisyah");
    }

    /** The dashboard with its Notifications tab selected. */
    private DashboardActivity selectNotificationsTab() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((TabLayout) dashboard.findViewById(R.id.tabLayout_dashboard)).getTabAt(DashboardActivity.PAGE_NOTIFICATION).select();
        // Looked up after the tab is selected; every later helper reads the list through this
        // field.
        list = dashboard.findViewById(R.id.listView_notification);
        return dashboard;
    }

    /** As above, with both pages of the seed's seven notifications loaded. */
    private void openNotificationsTab() throws Exception {
        selectNotificationsTab();
        // Polls for up to 15000 ms. A false result means the list never became visible with seven
        // items, and the assertion fails here instead of a later row lookup throwing.
        assertTrue(Host.runUntil(this::allLoaded, 15000));
    }

    private boolean allLoaded() {
        // A Robolectric ListView lays out no rows by itself; populateItems creates them so that
        // getChildCount and the row lookups can see them.
        shadowOf(list).populateItems();
        // Seven is the total across both pages, so this becomes true only after the second page
        // has been added and the list is visible.
        return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 7;
    }

    private View row(String title) {
        // Searches only the rows currently laid out as children and matches the title exactly;
        // with duplicate titles the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.textView_notification_title);
            if (titleView != null && titleView.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Throwing AssertionError fails the test and names the missing title.
        throw new AssertionError("no row " + title);
    }

    private boolean shownRead(String title) {
        // A row counts as read when its background is plain white; the unread invitation uses
        // color_highlight instead. The cast assumes the background is a ColorDrawable.
        return ((ColorDrawable) row(title).getBackground()).getColor() == app.getColor(R.color.color_white);
    }

    /** Taps the row, returns the screen it starts, and waits until the reloaded list shows it read. */
    private Intent tap(String title) throws Exception {
        row(title).performClick();
        // Captured right after the click, before the wait below.
        Intent intent = started();
        // Waiting for both conditions means the read mark came back through the reload, so a
        // caller tapping another row next finds a freshly populated list.
        assertTrue(Host.runUntil(() -> allLoaded() && shownRead(title), 15000));
        return intent;
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static Sponsorship sponsorship(Intent intent) {
        // The screens receive the sponsorship as a JSON string extra; Gson turns it back into the
        // model so its ids can be compared.
        return new Gson().fromJson(intent.getStringExtra("sponsorship"), Sponsorship.class);
    }

    @Test
    public void listShowsUnreadAndReadItemsOfBothPages() throws Exception {
        openNotificationsTab();
        assertEquals("GlowLab invited you to GlowLab ambassador.",
                ((TextView) row("Premium invitation").findViewById(R.id.textView_notification_desc)).getText().toString());
        // The invitation is still unread, so its background is the highlight colour rather than
        // white.
        assertEquals(app.getColor(R.color.color_highlight), ((ColorDrawable) row("Premium invitation").getBackground()).getColor());
        assertTrue(shownRead("Submission reviewed"));
        assertTrue(shownRead("Tips for better posts"));
    }

    @Test
    public void pullingAgainWhileTheListReloadsShowsEachItemOnce() throws Exception {
        openNotificationsTab();
        // In this layout the list's grandparent is the SwipeRefreshLayout; changing the view
        // nesting breaks this cast.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent().getParent();
        pull(swipe);
        pull(swipe);
        assertTrue(Host.runUntil(this::allLoaded, 15000));
        // An extra second lets any late response from the double pull arrive, so a duplicated
        // append would show in the count below.
        Host.run(1000);
        // A count of seven rather than fourteen shows that the second pull did not add its results
        // on top of the first.
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void tappingAnUnreadItemMarksItReadAndOpensItsScreen() throws Exception {
        openNotificationsTab();
        Intent details = tap("Premium invitation");
        // A nonzero read_at on stored record 9004 shows the tap reached the stored data, not just
        // the row colour.
        assertNotEquals(0, stored("notifications", "9004").get("read_at").getAsLong());
        assertEquals(SponsorshipDetailsActivity.class.getName(), screen(details));
        assertEquals("201", sponsorship(details).getId());
        assertEquals("201", sponsorship(details).getBriefId());
        // The default is true, so this fails both when the extra is missing and when it is true.
        assertFalse(details.getBooleanExtra("isMySponsorship", true));
    }

    @Test
    public void eachKindOpensItsScreen() throws Exception {
        openNotificationsTab();
        // The four taps can run in sequence because tap waits for each reload before returning.
        Intent sponsorship = tap("New sponsorship");
        assertEquals(SponsorshipDetailsActivity.class.getName(), screen(sponsorship));
        assertEquals("101", sponsorship(sponsorship).getBriefId());

        Intent proposal = tap("New proposal brief");
        assertEquals(SponsorshipDetailsProposalActivity.class.getName(), screen(proposal));
        assertEquals("301", sponsorship(proposal).getBriefId());

        Intent chat = tap("New message");
        assertEquals(ChatActivity.class.getName(), screen(chat));
        // The chat screen gets a messaging JSON extra instead of a sponsorship; its conversation
        // id must be 1.
        assertEquals(1, new Gson().fromJson(chat.getStringExtra("messaging"), Messaging.class).getConversationId());

        Intent web = tap("Tips for better posts");
        assertEquals(WebViewActivity.class.getName(), screen(web));
        // Only the path suffix is checked; the rest of the URL is left unchecked.
        assertTrue(web.getStringExtra("url").endsWith("/pages/tips"));
    }

    @Test
    public void aSubmissionOpensTheSubmissionOrForAReturnedDraftTheDetails() throws Exception {
        openNotificationsTab();
        Intent submission = tap("Submission reviewed");
        assertEquals(SponsorshipSubmissionActivity.class.getName(), screen(submission));
        assertEquals("503", sponsorship(submission).getSponsorshipId());
        assertEquals("sponsorship", submission.getStringExtra("sponsorshipType"));

        Intent proposal = tap("Proposal received");
        assertEquals(SponsorshipSubmissionActivity.class.getName(), screen(proposal));
        assertEquals("509", sponsorship(proposal).getSponsorshipId());
        assertEquals("proposal", proposal.getStringExtra("sponsorshipType"));

        // Changing application 503's status to 4004 changes where the same notification leads: the
        // second tap opens the details of brief 103 instead of the submission screen.
        stored("applications", "503").addProperty("status", 4004);
        Intent details = tap("Submission reviewed");
        assertEquals(SponsorshipDetailsActivity.class.getName(), screen(details));
        assertEquals("103", sponsorship(details).getBriefId());
    }

    /** The user opens a push notification; returns the dashboard the launcher it starts leads to. */
    private DashboardActivity openNotification(String additionalData, String launchUrl) throws Exception {
        Host.openNotification(additionalData, launchUrl);
        // The first started activity must be the splash screen; the one after it is returned as
        // the dashboard.
        assertTrue(next() instanceof SplashScreenActivity);
        return next();
    }

    @Test
    public void anOpenedNotificationLandsOnItsScreen() throws Exception {
        // The empty url in the data does not stop a submission-type notification from reaching the
        // submission screen.
        openNotification("{\"type\":\"submission\",\"type_id\":\"503\",\"url\":\"\"}", null);
        assertTrue(next() instanceof SponsorshipSubmissionActivity);

        // The launch URL comes from stored notification 9001's own data and the additional data is
        // empty, so the web view opens from the URL alone.
        openNotification("{}", stored("notifications", "9001").getAsJsonObject("notification_data").get("url").getAsString());
        assertTrue(next() instanceof WebViewActivity);

        // A kind the app does not know opens the Notifications tab with its list.
        DashboardActivity dashboard = openNotification("{\"type\":\"news\",\"type_id\":\"7\"}", null);
        // This dashboard is a new activity, so list must point at its list view before allLoaded
        // can be used.
        list = dashboard.findViewById(R.id.listView_notification);
        assertTrue(Host.runUntil(this::allLoaded, 15000));
        // The pager's current page, not just the loaded list, shows the Notifications tab was
        // chosen.
        assertEquals(DashboardActivity.PAGE_NOTIFICATION,
                ((androidx.viewpager.widget.ViewPager) dashboard.findViewById(R.id.nonSwipeableWithoutAnimationViewPager_dashboard)).getCurrentItem());
    }

    @Test
    public void aUserWithoutNotificationsSeesTheEmptyState() throws Exception {
        // Switches the session to a user with no notifications after setUp's login.
        TestApp.loggedIn("seed-token-dina");
        DashboardActivity dashboard = selectNotificationsTab();
        View empty = dashboard.findViewById(R.id.textView_empty_state_notification);
        assertTrue(Host.runUntil(() -> empty.getVisibility() == View.VISIBLE, 15000));
        // The list view is hidden while the empty-state text is shown.
        assertEquals(View.GONE, list.getVisibility());
    }
}
