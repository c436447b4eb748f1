package com.braravia.komaci.fragment_sign_up;

import static com.braravia.komaci.activity.ProfileSettingsActivityTest.click;
import static com.braravia.komaci.activity.ProfileSettingsActivityTest.dialog;
import static com.braravia.komaci.activity.ProfileSettingsActivityTest.message;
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
import com.braravia.komaci.activity.ProfileSettingsActivityTest;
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
        ProfileSettingsActivity settings = ProfileSettingsActivityTest.openSettings("seed-token-aisyah");
        ProfileSettingsActivityTest.openEntry(settings, "profile_setting_change_interests");
        View page = ProfileSettingsActivityTest.page(settings);
        TextView interests = page.findViewById(R.id.textView_interests);
        assertEquals("Food, Travel", interests.getText().toString());

        click(interests);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        SignUpSelectInterestsActivity select = (SignUpSelectInterestsActivity) Host.startNext(null);
        ListView list = select.findViewById(R.id.listView_interests);
        shadowOf(list).populateItems();
        // Travel off, Others on (rows follow the header)
        click(list.getChildAt(4).findViewById(R.id.textView_interest));
        click(list.getChildAt(6).findViewById(R.id.textView_interest));
        click(select.findViewById(R.id.imageView_confirm_selection));
        shadowOf(settings).receiveResult(started, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Food, Others", interests.getText().toString());

        ((EditText) page.findViewById(R.id.editText_other)).setText("Gardening");
        click(page.findViewById(R.id.imageView_next));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));
        JsonArray stored = TestApp.storedUser("aisyah@example.com").getAsJsonArray("interests");
        assertEquals(2, stored.size());
        assertEquals(1, stored.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(999, stored.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals("Gardening", stored.get(1).getAsJsonObject().getAsJsonArray("others").get(0).getAsString());
    }
}
