package com.braravia.komaci.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.fragment_dashboard_main.HomeFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipDetailsActivityTest {

    static Activity next() throws Exception {
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
        return Host.startNext(null);
    }

    /**
     * The user's tap, a moment after the last one: the app's SingleClickListener drops a click
     * within 800 ms of the previous one (or of the clock's start).
     */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    /** Taps a card of a Home tab's grid (row, left or right) and returns the details screen once loaded. */
    static Activity openFromHome(DashboardActivity dashboard, int tab, int row, boolean right) throws Exception {
        ViewPager pager = dashboard.findViewById(R.id.viewPager_home);
        ListView list = ((ViewPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listView_sponsorship);
        assertTrue(Host.runUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > row, 15000));
        shadowOf(list).populateItems();
        tap(list.getChildAt(row).findViewById(right ? R.id.panel_sponsorship_2 : R.id.panel_sponsorship_1));
        Activity details = next();
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.scrollView_sponsorship_details).isShown(), 15000));
        return details;
    }

    static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /** The stand-in's record of the user's application to a brief, or null. */
    static JsonObject application(int userId, String briefId) {
        for (JsonElement e : StandIns.data().getAsJsonArray("applications")) {
            JsonObject app = e.getAsJsonObject();
            if (app.get("_user_id").getAsInt() == userId && app.get("brief_id").getAsString().equals(briefId)) {
                return app;
            }
        }
        return null;
    }

    @Test
    public void detailsShowTheBriefAndAnImageToUseOpensFullSizeAndDownloads() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity details = openFromHome(dashboard, HomeFragment.PAGE_PUBLIC, 0, false);

        assertEquals("Morning brew moments", shown(details, R.id.textView_sponsorship_title));
        assertEquals("Kopi Kita", shown(details, R.id.textView_sponsorship_brand_category));
        assertEquals("K$ 80", shown(details, R.id.textView_kash_earning));
        assertEquals("1 Mar 2020 - 31 Mar 2020", shown(details, R.id.textView_sponsorship_duration));
        assertEquals("Post one photo of your morning cup.", shown(details, R.id.textView_brief_to_dos));
        assertEquals("Show the cup logo clearly.", shown(details, R.id.textView_brief_requirements));
        assertEquals("#KopiKita #MorningBrew ", shown(details, R.id.textView_brief_hashtags));
        assertEquals("Kopi Kita roasts local beans in small batches.", shown(details, R.id.textView_brief_background));
        assertEquals(TestApp.text("label_apply_now"), shown(details, R.id.button_applynow_1));
        assertTrue(details.findViewById(R.id.imageView_instagram_icon).isShown());

        RecyclerView images = details.findViewById(R.id.recyclerView_sponsorship_images);
        tap(images.getChildAt(0).findViewById(R.id.panel_thumbnail));
        Activity viewImages = next();
        assertEquals(TestApp.text("view_image_title") + " (1/1)", shown(viewImages, R.id.textView_toolbar_title));
        tap(viewImages.findViewById(R.id.imageView_toolbar_right));
        assertTrue(Host.runUntil(() -> TestApp.text("image_downloaded").equals(ShadowToast.getTextOfLatestToast()), 15000));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Komaci").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
    }

    @Test
    public void rejectingAPremiumInvitationSetsItRejected() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity details = openFromHome(dashboard, HomeFragment.PAGE_PREMIUM, 0, false);
        assertEquals("GlowLab ambassador", shown(details, R.id.textView_sponsorship_title));
        assertEquals(TestApp.text("label_accept"), shown(details, R.id.button_accept_1));

        tap(details.findViewById(R.id.imageView_reject_sponsorship));
        assertTrue(Host.runUntil(() -> application(1, "201") != null && !details.findViewById(R.id.imageView_reject_sponsorship).isShown(), 15000));
        assertEquals(4007, application(1, "201").get("status").getAsInt());
        assertEquals(TestApp.text("sponsorship_details_rejected"), shown(details, R.id.textView_apply_reject));
        assertTrue(!details.findViewById(R.id.imageView_accept_1).isShown());

        ViewPager pager = dashboard.findViewById(R.id.viewPager_home);
        ListView premium = ((ViewPagerAdapter) pager.getAdapter()).getItem(HomeFragment.PAGE_PREMIUM).getView().findViewById(R.id.listView_sponsorship);
        shadowOf(premium).populateItems();
        assertEquals(TestApp.text("home_sponsorship_rejected"), ((TextView) premium.getChildAt(0).findViewById(R.id.textView_kash_earning)).getText().toString());
    }

    @Test
    public void anUnverifiedUserIsAskedToVerifyAndOnceVerifiedGetsTheTerms() throws Exception {
        TestApp.loggedIn("seed-token-dina");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SponsorshipDetailsActivity.class)
                .putExtra("sponsorship", "{\"brief_id\":\"101\"}");
        SponsorshipDetailsActivity details = Robolectric.buildActivity(SponsorshipDetailsActivity.class, intent).setup().get();
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.imageView_apply_now_1).isShown(), 15000));

        tap(details.findViewById(R.id.imageView_apply_now_1));
        // The progress dialog shows while the status is fetched, then the verification prompt.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_title) != null, 15000));
        assertEquals(TestApp.text("dialog_verification_needed_title"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_title)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        tap(ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_button));
        TestApp.storedUser("dina@example.com").addProperty("is_verified", true);
        tap(details.findViewById(R.id.imageView_apply_now_1));
        assertEquals(SponsorshipTermsActivity.class, next().getClass());
    }
}
