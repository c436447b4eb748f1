/*
 * Opens the dashboard's profile tab, page 4 of its view pager, as a seeded user and checks the two
 * ways it shows a profile. It shows a native list built from the user's data, or a WebView when
 * the stored user has a profile URL. openProfileTab builds a new dashboard on each call, so edits
 * to the stored user must come before it. The WebView test then feeds links to the view's client
 * and reads which URL and headers were loaded.
 */
package com.braravia.komaci.fragment_dashboard_main;

import static com.braravia.komaci.TestApp.profileTab;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.model.User;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private User user;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        // Kept so the share test can compare the shared text with the user's share URL.
        user = TestApp.loggedIn("seed-token-aisyah");
    }

    private View openProfileTab() throws Exception {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Page 4 of the pager is the profile tab, and profileTab returns its fragment.
        dashboard.<ViewPager>findViewById(R.id.nonSwipeableWithoutAnimationViewPager_dashboard).setCurrentItem(4);
        return profileTab(dashboard).getView();
    }

    @Test
    public void theProfileTabShowsTheUsersDataAndSharesItsLink() throws Exception {
        View tab = openProfileTab();
        RecyclerView list = tab.findViewById(R.id.recyclerView_user_profile);
        // The list loads asynchronously; once it is visible and has rows, the data has arrived.
        assertTrue(Host.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 15000));
        assertEquals("aisyah.eats", ((TextView) tab.findViewById(R.id.textView_profile_name)).getText().toString());
        assertEquals("Food \u2022 Travel", ((TextView) tab.findViewById(R.id.textView_interest)).getText().toString());
        assertEquals("K$ 480", ((TextView) tab.findViewById(R.id.textView_kash_earning)).getText().toString());
        // header, Instagram title and row, awards title and row, footer
        assertEquals(6, list.getAdapter().getItemCount());

        tap(tab.findViewById(R.id.imageView_toolbar_left));
        // Sharing starts a chooser that wraps the send intent as its EXTRA_INTENT.
        Intent chooser = started();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(user.getProfileShareUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aProfileUrlShowsTheWebProfileWithTheUsersTokenAndListedLinksOpenOutside() throws Exception {
        String profileUrl = "http://127.0.0.1:8765/pages/profile-1";
        JsonArray openOutside = new JsonArray();
        openOutside.add("https://instagram.example/aisyah.eats");
        TestApp.storedUser("aisyah@example.com").addProperty("profile_url", profileUrl);
        // Links in this list open outside the app instead of in the WebView.
        TestApp.storedUser("aisyah@example.com").add("profile_url_open_browser", openOutside);
        View tab = openProfileTab();
        WebView web = tab.findViewById(R.id.webView);
        assertTrue(Host.runUntil(() -> web.getVisibility() == View.VISIBLE, 15000));
        // With a profile URL set, the native list is gone.
        assertEquals(View.GONE, tab.findViewById(R.id.recyclerView_user_profile).getVisibility());
        assertEquals(profileUrl, shadowOf(web).getLastLoadedUrl());
        // The page loads with the user's token in a bearer Authorization header.
        assertEquals("Bearer seed-token-aisyah", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // The page's links, as the WebView hands them to the app
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "https://instagram.example/aisyah.eats");
        // A listed link starts a view intent outside the app.
        assertEquals("https://instagram.example/aisyah.eats", started().getDataString());
        client.shouldOverrideUrlLoading(web, profileUrl + "/posts");
        // A link under the profile URL loads in place and keeps the token header.
        assertEquals(profileUrl + "/posts", shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer seed-token-aisyah", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        client.shouldOverrideUrlLoading(web, "https://elsewhere.example/");
        assertEquals("https://elsewhere.example/", shadowOf(web).getLastLoadedUrl());
        // Any other link loads in the WebView with no extra headers, so the token goes only to the
        // profile pages.
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
    }
}
