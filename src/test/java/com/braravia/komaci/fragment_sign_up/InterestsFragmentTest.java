/*
 * Robolectric test of the interests field on the profile settings page. Tapping the field starts
 * SignUpSelectInterestsActivity. The choices made there are returned to settings through the
 * intent peeked before the start, the field's text updates, and Next saves interests by id, with
 * free text typed for Others.
 */
package com.braravia.komaci.fragment_sign_up;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.returnResult;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.braravia.komaci.activity.SignUpSelectInterestsActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class InterestsFragmentTest {

    @Test
    public void interestsChosenFromSettingsAreSaved() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_change_interests");
        View page = page(settings);
        TextView interests = page.findViewById(R.id.textView_interests);
        // The seeded interests are shown as names joined by a comma and a space.
        assertEquals("Food, Travel", interests.getText().toString());

        tap(interests);
        // peekNextStartedActivity keeps the intent without consuming it, so returnResult can later
        // answer that exact request; startNext then starts the screen.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        SignUpSelectInterestsActivity select = (SignUpSelectInterestsActivity) Host.startNext(null);
        ListView list = select.findViewById(R.id.listView_interests);
        shadowOf(list).populateItems();
        // Travel off, Others on (rows follow the header)
        tap(list.getChildAt(4).findViewById(R.id.textView_interest));
        tap(list.getChildAt(6).findViewById(R.id.textView_interest));
        // Confirming sets the picker's result, which returnResult below hands back to settings.
        tap(select.findViewById(R.id.imageView_confirm_selection));
        returnResult(settings, started, select);
        assertEquals("Food, Others", interests.getText().toString());

        ((EditText) page.findViewById(R.id.editText_other)).setText("Gardening");
        tap(page.findViewById(R.id.imageView_next));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));
        JsonArray stored = TestApp.storedUser("aisyah@example.com").getAsJsonArray("interests");
        assertEquals(2, stored.size());
        // Food keeps id 1 and Travel is dropped. Others is saved as id 999 with "Gardening" in its
        // others array, so two entries remain.
        assertEquals(1, stored.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(999, stored.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals("Gardening", stored.get(1).getAsJsonObject().getAsJsonArray("others").get(0).getAsString());
    }
}
