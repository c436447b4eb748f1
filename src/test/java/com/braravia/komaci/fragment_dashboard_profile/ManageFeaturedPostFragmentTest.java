/*
 * Robolectric tests of the manage-featured-posts page. That page is a RecyclerView with rows for
 * adding posts and rows for existing posts and awards, and each row opens
 * AddEditFeaturedPostActivity. openRow finds a row by its text, taps it, and starts the screen it
 * asked for. Saving or deleting there finishes that screen. Its result is then handed to settings
 * with request code 10002 so the list reloads, and openRow finding the new text is the check that
 * the reload happened.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.AddEditFeaturedPostActivity;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ManageFeaturedPostFragmentTest {

    private ProfileSettingsActivity settings;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_manage_featured_posts");
        list = page(settings).findViewById(R.id.recyclerView_featured_post);
        // The list fills from the server, so setup waits for its first rows.
        assertTrue(Host.runUntil(() -> list.getChildCount() > 0, 5000));
    }

    /** Taps the row showing the text and hands the screen it opens to the caller. */
    private AddEditFeaturedPostActivity openRow(String text, int id) throws Exception {
        // Each position is scrolled into view and given time to bind, because
        // findViewHolderForAdapterPosition has no holder for unbound positions. The add row is
        // tapped on its text, while a post or award row is tapped on its panel_post_award. No
        // match ends in an AssertionError.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.run(100);
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            TextView row = item.findViewById(id);
            if (row != null && text.equals(row.getText().toString())) {
                tap(id == R.id.textView_add_new ? row : item.findViewById(R.id.panel_post_award));
                return (AddEditFeaturedPostActivity) Host.startNext(null);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void anAddedBlogPostIsStoredAndListed() throws Exception {
        AddEditFeaturedPostActivity add = openRow(TestApp.text("profile_featured_blog_posts_add_desc"), R.id.textView_add_new);
        ((EditText) add.findViewById(R.id.editText_post_url)).setText("https://blog.example/nasi-lemak");
        tap(add.findViewById(R.id.imageView_save));
        // The screen finishes only after the save has gone through.
        assertTrue(Host.runUntil(add::isFinishing, 15000));
        JsonArray blog = TestApp.storedUser("aisyah@example.com").getAsJsonArray("blog_featured_posts");
        assertEquals(1, blog.size());
        assertEquals("https://blog.example/nasi-lemak", blog.get(0).getAsJsonObject().get("post_url").getAsString());
        // the other lists are sent back as they were
        assertEquals(1, TestApp.storedUser("aisyah@example.com").getAsJsonArray("awards").size());

        // The add screen's result code and Intent reach settings under 10002. The list then
        // reloads, and the openRow below fails unless the new URL is listed.
        settings.onActivityResult(10002, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Host.run(300);
        openRow("https://blog.example/nasi-lemak", R.id.textView_post_award);
    }

    @Test
    public void anAwardCanBeEditedAndDeleted() throws Exception {
        AddEditFeaturedPostActivity edit = openRow("Top food creator 2019", R.id.textView_post_award);
        EditText title = edit.findViewById(R.id.editText_award_title);
        assertEquals("Top food creator 2019", title.getText().toString());
        title.setText("Top food creator 2020");
        tap(edit.findViewById(R.id.imageView_save));
        assertTrue(Host.runUntil(edit::isFinishing, 15000));
        // The edited title replaces the first, and only, award in the stored user.
        assertEquals("Top food creator 2020", TestApp.storedUser("aisyah@example.com").getAsJsonArray("awards").get(0).getAsJsonObject().get("award_title").getAsString());

        settings.onActivityResult(10002, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.run(300);
        AddEditFeaturedPostActivity delete = openRow("Top food creator 2020", R.id.textView_post_award);
        tap(delete.findViewById(R.id.imageView_delete));
        assertTrue(Host.runUntil(delete::isFinishing, 15000));
        // Deleting the only award leaves an empty awards array in the stored user.
        assertEquals(0, TestApp.storedUser("aisyah@example.com").getAsJsonArray("awards").size());
    }
}
