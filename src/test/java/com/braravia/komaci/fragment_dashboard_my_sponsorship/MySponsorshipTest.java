/*
 * Robolectric tests of the my-sponsorship tab and its proposals page. Each test logs in with a
 * seeded token, opens the tab's list, and polls Host until the adapter has loaded rows from the
 * server. The first test checks paging, row text, and which screen each row or button starts. The
 * second checks that a recycled row drops the previous sponsorship's cover. The third checks the
 * empty state for a user with nothing on either page. The items helper counts only loaded
 * sponsorships, because the list wraps its adapter with header views.
 */
package com.braravia.komaci.fragment_dashboard_my_sponsorship;

import static com.braravia.komaci.TestApp.mySponsorshipTab;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.KashEarningActivity;
import com.braravia.komaci.activity.SponsorshipDetailsActivity;
import com.braravia.komaci.activity.SponsorshipSubmissionActivity;
import com.braravia.komaci.util.SingletonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MySponsorshipTest {

    /**
     * The list's own getCount includes the header row, so this unwraps the HeaderViewListAdapter
     * to count loaded sponsorships only. The cast holds only while the list carries a header or
     * footer.
     */
    private static int items(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void listsTheServersSponsorshipsPageByPageAndOpensWhatEachStatusNeeds() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        ListView list = mySponsorshipTab(0, R.id.listView_ms_sponsorship);
        // The first page brings three sponsorships; 15000 bounds the poll.
        assertTrue(Host.runUntil(() -> items(list) == 3, 15000));
        // Selecting the last position, counted with the header, scrolls to the end. That scroll is
        // what makes a second page arrive, and the wait expects it to add exactly one item, going
        // from 3 to 4.
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.runUntil(() -> items(list) == 4, 15000));
        list.setSelection(0);
        // populateItems lays out child views so getChildAt works; child 0 is the header, so the
        // four sponsorships sit at children 1 to 4.
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_sponsorship_title)).getText().toString());
        }
        // The fourth title, from the second page, is appended after the first page's three in the
        // order they came.
        assertEquals(Arrays.asList("Trail series", "Weekend trail run", "Stories from the cafe", "Holiday glow"), titles);
        View first = list.getChildAt(1);
        assertEquals(TestApp.text("home_sponsorship_pending"), ((TextView) first.findViewById(R.id.textView_sponsorship_status)).getText().toString());
        assertEquals("K$ 300", ((TextView) first.findViewById(R.id.textView_kash_earning)).getText().toString());

        // The kash-out button lives in the header row, child 0, not in a sponsorship row.
        tap(list.getChildAt(0).findViewById(R.id.imageView_kash_out));
        assertEquals(KashEarningActivity.class.getName(), started().getComponent().getClassName());
        // Tapping the second sponsorship row starts the details screen. The first, pending row
        // instead starts submission, carrying its JSON in the "sponsorship" extra, matched here by
        // its mysponsorship_id.
        tap(list.getChildAt(2));
        assertEquals(SponsorshipDetailsActivity.class.getName(), started().getComponent().getClassName());
        tap(first);
        Intent submission = started();
        assertEquals(SponsorshipSubmissionActivity.class.getName(), submission.getComponent().getClassName());
        assertEquals("sponsorship", submission.getStringExtra("sponsorshipType"));
        assertTrue(submission.getStringExtra("sponsorship").contains("\"mysponsorship_id\":\"506\""));
    }

    @Test
    public void aRowScrolledToASponsorshipWithoutACoverShowsNoOtherCover() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        // Blanking cover_url on stored brief "103" leaves one sponsorship with no cover; the
        // recycled row below expects that to be "Weekend trail run".
        TestApp.stored("briefs", "103").addProperty("cover_url", "");
        ListView list = mySponsorshipTab(0, R.id.listView_ms_sponsorship);
        assertTrue(Host.runUntil(() -> items(list) == 3, 15000));
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        ImageView cover = row.findViewById(R.id.imageView_sponsorship_thumbnail);
        // The first row must hold a loaded cover before it is reused; otherwise a null drawable
        // later would prove nothing.
        assertTrue(Host.runUntil(() -> cover.getDrawable() != null, 15000));

        // The list recycles the first sponsorship's row for the second, "Weekend trail run":
        // scrolled off, the row leaves the list and is handed back to the adapter.
        list.removeViewInLayout(row);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, row, list);
        assertEquals("Weekend trail run", ((TextView) row.findViewById(R.id.textView_sponsorship_title)).getText().toString());
        // Giving pending image work time to finish means a late load of the old cover would show
        // up in the reused view; null means rebinding cleared it and nothing arrived.
        Host.run(500);
        assertNull(cover.getDrawable());
    }

    @Test
    public void aUserWithoutSponsorshipsOrProposalsSeesTheEmptyStateOnBothPages() throws Exception {
        TestApp.loggedIn("seed-token-dina");
        ListView sponsorships = mySponsorshipTab(1, R.id.listView_ms_sponsorship);
        ListView proposals = SingletonUtil.getInstance().getMySponsorshipViewPager().findViewById(R.id.listView_sponsorship);
        for (ListView list : new ListView[]{sponsorships, proposals}) {
            // populateItems is repeated on each pass because the empty-state row exists only after
            // the adapter changes, and findViewById sees only laid-out children.
            assertTrue(Host.runUntil(() -> {
                shadowOf(list).populateItems();
                return list.findViewById(R.id.textView_error_empty_state) != null;
            }, 15000));
        }
        assertEquals(TestApp.text("no_sponsorship_available"), ((TextView) sponsorships.findViewById(R.id.textView_error_empty_state)).getText().toString());
        assertEquals(TestApp.text("no_proposal_available"), ((TextView) proposals.findViewById(R.id.textView_error_empty_state)).getText().toString());
    }
}
