/*
 * Checks the Home page sponsorship lists of a dashboard opened as a seeded user. texts() reads
 * every shown title, earning and empty-state view from each laid-out row, and the tests compare
 * that with the expected cards. Rows hold two cards each, so one row yields up to four texts.
 * Lists load asynchronously, so each check polls homeList until the expected count appears.
 */
package com.braravia.komaci.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.fragment_dashboard_main.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipListFragmentTest {

    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        TestApp.loggedIn("seed-token-dina");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** The Home page's list of the given tab, laid out in full. */
    private ListView homeList(int page) {
        ListView list = TestApp.homeList(dashboard, page);
        // populateItems lays out the rows so that getChildAt can find them.
        shadowOf(list).populateItems();
        return list;
    }

    /** What the list shows, row by row: each card's title and earning or state, and footer texts. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        int[] ids = {R.id.textView_sponsorship_title, R.id.textView_kash_earning, R.id.textView_sponsorship_title_2,
                R.id.textView_kash_earning_2, R.id.textView_error_empty_state};
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView text = list.getChildAt(i).findViewById(id);
                // isShown leaves out views that are hidden themselves or inside hidden parents.
                if (text != null && text.isShown()) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    @Test
    public void publicListShowsEveryBriefPageByPageAndAnEmptyPremiumListSaysSo() throws Exception {
        // Six cards in three rows give twelve texts; the last card shows the close label in place
        // of an earning.
        assertTrue(Host.runUntil(() -> texts(homeList(HomeFragment.PAGE_PUBLIC)).size() == 12, 15000));
        assertEquals(Arrays.asList("Morning brew moments", "K$ 80", "Serum first impressions", "K$ 150",
                "Weekend trail run", "K$ 200", "Stories from the cafe", "K$ 120",
                "Holiday glow", "K$ 60", "New year challenge", TestApp.text("home_sponsorship_close")),
                texts(homeList(HomeFragment.PAGE_PUBLIC)));

        assertTrue(Host.runUntil(() -> !texts(homeList(HomeFragment.PAGE_PREMIUM)).isEmpty(), 15000));
        // An empty premium list shows a single empty-state text.
        assertEquals(Arrays.asList(TestApp.text("no_sponsorship_available")), texts(homeList(HomeFragment.PAGE_PREMIUM)));
    }

    @Test
    public void aGridRowScrolledToBriefsWithoutCoversShowsNoOtherCovers() throws Exception {
        // Blanks the covers of briefs 103 and 104, then builds a new dashboard so it reads the
        // edited briefs.
        TestApp.stored("briefs", "103").addProperty("cover_url", "");
        TestApp.stored("briefs", "104").addProperty("cover_url", "");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> texts(homeList(HomeFragment.PAGE_PUBLIC)).size() == 12, 15000));
        ListView list = homeList(HomeFragment.PAGE_PUBLIC);
        View row = list.getChildAt(0);
        ImageView left = row.findViewById(R.id.imageView_sponsorship_thumbnail);
        ImageView right = row.findViewById(R.id.imageView_sponsorship_thumbnail_2);
        // Both covers of the first row load before the row is recycled.
        assertTrue(Host.runUntil(() -> left.getDrawable() != null && right.getDrawable() != null, 15000));

        // The grid recycles its first row for the second, "Weekend trail run" and "Stories from the cafe":
        // scrolled off, the row leaves the list and is handed back to the adapter.
        list.removeViewInLayout(row);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, row, list);
        assertEquals(Arrays.asList("Weekend trail run", "Stories from the cafe"), Arrays.asList(
                ((TextView) row.findViewById(R.id.textView_sponsorship_title)).getText().toString(),
                ((TextView) row.findViewById(R.id.textView_sponsorship_title_2)).getText().toString()));
        // Waits half a second, so any late image load into the recycled views would already have
        // landed.
        Host.run(500);
        // Both covers are null: no image from the first row's briefs stays on the recycled row.
        assertNull(left.getDrawable());
        assertNull(right.getDrawable());
    }
}
