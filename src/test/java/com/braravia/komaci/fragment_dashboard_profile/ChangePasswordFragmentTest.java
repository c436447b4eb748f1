/*
 * Robolectric tests of the change-password page for the seeded user whose stored password is
 * "secret123". The change helper fills the current, new and confirm fields, taps the button, and
 * returns the text of the dialog that follows. storedPassword reads the "_password" field from the
 * stored user, so each test can tell whether the server's password actually changed.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.ProfileSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {

    private View page;

    @Before
    public void setUp() throws Exception {
        ProfileSettingsActivity settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_change_password");
        page = page(settings);
    }

    /**
     * Returns whichever dialog message appears, whether it comes from checks before sending or
     * from the server's reply.
     */
    private String change(String current, String next, String confirm) throws Exception {
        ((EditText) page.findViewById(R.id.editText_current_password)).setText(current);
        ((EditText) page.findViewById(R.id.editText_new_password)).setText(next);
        ((EditText) page.findViewById(R.id.editText_confirm_new_password)).setText(confirm);
        tap(page.findViewById(R.id.imageView_change_password));
        return message(dialog());
    }

    private String storedPassword() {
        return TestApp.storedUser("aisyah@example.com").get("_password").getAsString();
    }

    @Test
    public void aWrongCurrentPasswordGetsTheServersMessage() throws Exception {
        assertEquals(TestApp.text("error_password_wrong_message"), change("secret999", "newpass123", "newpass123"));
        // A refused change leaves the stored password as seeded.
        assertEquals("secret123", storedPassword());
    }

    @Test
    public void theRightCurrentPasswordSetsTheNewOne() throws Exception {
        assertEquals(TestApp.text("api_password_changed_message"), change("secret123", "newpass123", "newpass123"));
        assertEquals("newpass123", storedPassword());
    }

    @Test
    public void aMismatchOrAWeakPasswordIsRefusedBeforeSending() throws Exception {
        // A confirm that differs by one character, and a five-letter password, are each refused
        // with their own message, and the stored password stays "secret123".
        assertEquals(TestApp.text("dialog_password_mismatch_message"), change("secret123", "newpass123", "newpass124"));
        assertEquals(TestApp.text("dialog_invalid_password_message"), change("secret123", "short", "short"));
        assertEquals("secret123", storedPassword());
    }
}
