/*
 * Robolectric tests of the change-location settings page. It offers a state spinner and a city
 * spinner, the city spinner depends on the chosen state, and Save stays disabled until a city is
 * picked. One test edits a seeded user's saved location. The other enters the page from the
 * dashboard's required-location prompt, using a user who must set a location, and checks that
 * saving clears that flag. Both read back the stored user to see the values the server kept.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationFragmentTest {

    @Test
    public void theChosenStateAndCityAreSaved() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_change_location");
        View page = page(settings);
        Spinner state = page.findViewById(R.id.spinner_state);
        Spinner city = page.findViewById(R.id.spinner_city);
        // Running the Host gives the spinners time to fill and to select the user's saved state
        // and city before the asserts.
        Host.run(300);
        assertEquals("Selangor", state.getSelectedItem().toString());
        assertEquals("Petaling Jaya", city.getSelectedItem().toString());

        state.setSelection(3);
        Host.run(300);
        // The saved city is not in Johor, so no city is chosen yet and Save is off.
        assertEquals(0, city.getSelectedItemPosition());
        assertFalse(page.findViewById(R.id.imageView_save).isEnabled());
        // State position 3 is stored as 3, while city position 2 in Johor's list is stored as 32.
        // This shows the page sends location ids, not spinner positions.
        city.setSelection(2);
        Host.run(300);
        tap(page.findViewById(R.id.imageView_save));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));

        JsonObject stored = TestApp.storedUser("aisyah@example.com");
        assertEquals(3, stored.get("state").getAsInt());
        assertEquals(32, stored.get("city").getAsInt());
        // The cached logged-in user is updated too, not only the server's copy.
        assertEquals(32, CacheManagerUtil.getLoggedInUserData(settings).getCity());
    }

    @Test
    public void aRequiredLocationPromptOpensThisPageAndSavingClearsIt() throws Exception {
        TestApp.loggedIn("seed-token-dina");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The wait also covers the singleton's state list, which the location page's spinners then
        // show.
        assertTrue(Host.runUntil(() -> prompt() != null && SingletonUtil.getInstance().getStateList() != null, 15000));
        tap(prompt().findViewById(R.id.textView_dialog_button));
        // The prompt's button starts the settings screen, and page(settings) finds it already on
        // the location page.
        ProfileSettingsActivity settings = (ProfileSettingsActivity) Host.startNext(null);
        View page = page(settings);
        ((Spinner) page.findViewById(R.id.spinner_state)).setSelection(1);
        Host.run(300);
        ((Spinner) page.findViewById(R.id.spinner_city)).setSelection(1);
        Host.run(300);
        tap(page.findViewById(R.id.imageView_save));
        dialog();
        JsonObject stored = TestApp.storedUser("dina@example.com");
        // State 1 with city position 1 gives city id 11, and the save turns required_location off.
        assertEquals(11, stored.get("city").getAsInt());
        assertFalse(stored.get("required_location").getAsBoolean());
    }

    /**
     * Scans every shown dialog for the one whose message is the required-location text. It returns
     * null while none is up, so runUntil keeps polling.
     */
    private static Dialog prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.textView_dialog_message);
            if (message != null && message.getText().toString().equals(TestApp.text("change_location_required_message"))) {
                return dialog;
            }
        }
        return null;
    }
}
