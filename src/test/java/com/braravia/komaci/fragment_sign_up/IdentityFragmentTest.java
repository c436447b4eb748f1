/*
 * Robolectric tests of the identity picker reached from profile settings. Typing into the identity
 * field filters a list, tapping its single match adds a tag to a flow layout, and Next saves the
 * tags. Two tests check the ids saved for seeded and typed identities. The third checks that a tag
 * is removed only by a touch on its end icon, and that leaving without saving restores the list
 * offered on return.
 */
package com.braravia.komaci.fragment_sign_up;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class IdentityFragmentTest {

    /** Types the text into the identity field and taps the one identity the list then offers. */
    private static void add(View page, String text) throws Exception {
        EditText field = page.findViewById(R.id.editText_identity);
        // The field gets a down event before the text is set. After that, the filtered list is
        // expected to narrow to exactly one identity.
        field.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.setText(text);
        ListView list = page.findViewById(R.id.listView_filtered_identities);
        // Text that matches several identities, or none, makes this wait fail.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1, 5000));
        org.robolectric.Shadows.shadowOf(list).populateItems();
        tap(list.getChildAt(0).findViewById(R.id.textView_identity));
    }

    @Test
    public void aTypedIdentityIsSavedUnderOthers() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_change_identity");
        View page = page(settings);
        add(page, "Gamer");
        tap(page.findViewById(R.id.imageView_next));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));

        JsonArray stored = TestApp.storedUser("aisyah@example.com").getAsJsonArray("identities");
        assertEquals(2, stored.size());
        // The user's existing identity, id 3, stays first. "Gamer" is not a listed identity, so it
        // is saved under id 999 with the typed text in its others array.
        assertEquals(3, stored.get(0).getAsJsonObject().get("id").getAsInt());
        JsonObject others = stored.get(1).getAsJsonObject();
        assertEquals(999, others.get("id").getAsInt());
        assertEquals("Gamer", others.getAsJsonArray("others").get(0).getAsString());
    }

    @Test
    public void aUserWithoutIdentitiesAddsTwo() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-dina");
        openEntry(settings, "profile_setting_change_identity");
        View page = page(settings);
        add(page, "Parent");
        add(page, "Student");
        tap(page.findViewById(R.id.imageView_next));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));

        JsonArray stored = TestApp.storedUser("dina@example.com").getAsJsonArray("identities");
        assertEquals(2, stored.size());
        // "Parent" and "Student" are saved as ids 1 and 2, in the order they were added.
        assertEquals(1, stored.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(2, stored.get(1).getAsJsonObject().get("id").getAsInt());
    }

    /** Touches the tag x pixels from its left edge (from its right edge when x is negative), on the screen. */
    private static void touch(ProfileSettingsActivity settings, View tag, int x) {
        // x below zero counts back from the right edge: with a 200-pixel tag, -2 touches at 198.
        // The y coordinate is the tag's vertical middle.
        int[] at = new int[2];
        tag.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + (x < 0 ? tag.getWidth() + x : x), at[1] + tag.getHeight() / 2f, 0));
    }

    @Test
    public void aTagIsRemovedByItsIconOnlyAndAPickLeavesTheListAsItWas() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-dina");
        openEntry(settings, "profile_setting_change_identity");
        View page = page(settings);
        add(page, "Parent");
        add(page, "Student");
        ViewGroup tags = page.findViewById(R.id.flowLayout_identity);
        // Lets the flow layout measure and place the tags, so widths and screen positions exist.
        Host.run(100);
        TextView tag = (TextView) tags.getChildAt(1);
        // Drawable index 2 is the right-hand icon. One pixel left of its width lands on the text
        // and keeps both tags, while -2 lands inside the icon and removes the tag.
        touch(settings, tag, -tag.getCompoundDrawables()[2].getBounds().width() - 1);
        assertEquals(2, tags.getChildCount());
        touch(settings, tag, -2);
        assertEquals(1, tags.getChildCount());

        // Back without saving, and in again: the list offers "Student" once, as before.
        tap(page.findViewById(R.id.imageView_toolbar_left));
        // add requires exactly one match for "Student" again, so a removed but unsaved tag is
        // neither duplicated nor missing from the list.
        openEntry(settings, "profile_setting_change_identity");
        add(page(settings), "Student");
    }
}
