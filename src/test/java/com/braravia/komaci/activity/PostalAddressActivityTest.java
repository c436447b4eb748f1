/*
 * Tests the postal-address step of applying to a sponsorship. The first test follows the whole
 * path from the home list through the details, terms and address screens to the caption screen. It
 * takes each screen as the next started activity, then feeds the activity results back by hand
 * with receiveResult. This lets it check that the details screen and the home list show the
 * applied state. The second test checks that the done button stays disabled while any field is
 * empty.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.application;
import static com.braravia.komaci.TestApp.homeList;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.openFromHome;
import static com.braravia.komaci.TestApp.shown;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.fragment_dashboard_main.HomeFragment;
import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PostalAddressActivityTest {

    @Before
    public void setUp() throws Exception {
        // Both tests run as the seeded user aisyah; application(1, "102") later looks up what this
        // user's actions stored.
        TestApp.loggedIn("seed-token-aisyah");
    }

    /** Fills the address form; the phone field already holds the country's prefix. */
    private static void fill(Activity postal, String city) {
        ((EditText) postal.findViewById(R.id.editText_name)).setText("Aisyah Rahman");
        ((EditText) postal.findViewById(R.id.editText_mobile_number)).append("123456789");
        ((EditText) postal.findViewById(R.id.editText_address_line_1)).setText("12 Jalan Mawar");
        ((EditText) postal.findViewById(R.id.editText_address_line_2)).setText("Taman Bunga");
        ((EditText) postal.findViewById(R.id.editText_postcode)).setText("47400");
        ((EditText) postal.findViewById(R.id.editText_city)).setText(city);
        ((EditText) postal.findViewById(R.id.editText_state)).setText("Selangor");
    }

    @Test
    public void applyingWithAPostalAddressMakesItAppliedAndOpensTheCaptions() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Opens the first item of the public home page; the home-list check at the end reads the
        // same position 0.
        Activity details = openFromHome(dashboard, HomeFragment.PAGE_PUBLIC, 0, true);
        assertEquals("Serum first impressions", shown(details, R.id.textView_sponsorship_title));
        tap(details.findViewById(R.id.imageView_apply_now_1));
        Activity terms = next();
        // The terms screen must show this sponsorship's own terms text before the agreement box is
        // ticked.
        assertEquals("Drafts are reviewed within 3 days.", shown(terms, R.id.textView_sponsorship_terms));
        ((CheckBox) terms.findViewById(R.id.checkBox_sponsorship_agreement)).setChecked(true);
        tap(terms.findViewById(R.id.imageView_next));
        Activity postal = next();
        // The phone field starts with the country's dialling prefix, which is why fill appends the
        // number instead of replacing the text.
        assertEquals("+60", ((EditText) postal.findViewById(R.id.editText_mobile_number)).getText().toString());
        fill(postal, "Petaling Jaya");
        tap(postal.findViewById(R.id.imageView_done));

        Activity captions = next();
        assertEquals(CaptionActivity.class, captions.getClass());
        // Reads the record the app created for brief 102. Status 4001 and the postal fields below
        // show what the form sent.
        JsonObject applied = application(1, "102");
        assertEquals(4001, applied.get("status").getAsInt());
        // The prefix and the appended digits arrive joined: "+60" followed by "123456789".
        assertEquals("+60123456789", applied.getAsJsonObject("postal_address").get("recipient_phone_number").getAsString());
        // The postcode typed as text "47400" is stored as a number.
        assertEquals(47400, applied.getAsJsonObject("postal_address").get("postcode").getAsInt());
        assertEquals(TestApp.text("sponsorship_caption_facebook_desc"), shown(captions, R.id.textView_caption_desc));
        assertEquals("Glowing with #GlowLab", shown(captions, R.id.textView_caption));
        // Tab index 1 is the second caption tab; both the caption and its description change with
        // it.
        tap(((SmartTabLayout) captions.findViewById(R.id.tabLayout_caption_top)).getTabAt(1));
        // Waits up to 5000 ms for the second tab's caption to replace the first.
        assertTrue(Host.runUntil(() -> "#GlowLab serum day one".equals(shown(captions, R.id.textView_caption)), 5000));
        assertEquals(TestApp.text("sponsorship_caption_instagram_desc"), shown(captions, R.id.textView_caption_desc));

        // The address screen finished with the new id; the terms screen hands it on and closes. (It
        // sets RESULT_OK before finishing, which is what Android delivers; a later setResult in its
        // onBackPressed does not reach the caller on a device, so the details get RESULT_OK.)
        assertTrue(postal.isFinishing());
        Intent result = shadowOf(postal).getResultIntent();
        // The finished address screen's result carries the stored application's id under
        // sponsorshipId.
        assertEquals(applied.get("id").getAsString(), result.getStringExtra("sponsorshipId"));
        // The same result intent is passed on by hand, first to the terms screen and then to the
        // details screen.
        shadowOf(terms).receiveResult(new Intent(terms, PostalAddressActivity.class), Activity.RESULT_OK, result);
        assertTrue(terms.isFinishing());
        shadowOf(details).receiveResult(new Intent(details, SponsorshipTermsActivity.class), Activity.RESULT_OK, result);
        // Given RESULT_OK, the details screen switches its status text and button to the applied
        // state.
        assertEquals(TestApp.text("sponsorship_details_applied"), shown(details, R.id.textView_apply_reject));
        assertEquals(TestApp.text("label_submit_draft"), shown(details, R.id.button_submit_draft_1));
        // The apply button is hidden once the sponsorship is applied.
        assertFalse(details.findViewById(R.id.imageView_apply_now_1).isShown());
        ListView list = homeList(dashboard, HomeFragment.PAGE_PUBLIC);
        // Rows must be populated before the first child can be read.
        shadowOf(list).populateItems();
        // The home list's first row now shows the applied label, so the change reached the
        // dashboard as well as the details.
        assertEquals(TestApp.text("home_sponsorship_applied"), ((TextView) list.getChildAt(0).findViewById(R.id.textView_kash_earning_2)).getText().toString());
    }

    @Test
    public void anEmptyFieldKeepsDoneDisabledAndNothingIsSent() throws Exception {
        // Built directly with a sponsorship JSON extra, skipping the details and terms screens;
        // is_post_addr_required is true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostalAddressActivity.class)
                .putExtra("sponsorship", "{\"id\":\"102\",\"brief_id\":\"102\",\"is_post_addr_required\":true}");
        PostalAddressActivity postal = Robolectric.buildActivity(PostalAddressActivity.class, intent).setup().get();
        // After this fill, the empty city is the only blank field.
        fill(postal, "");
        assertFalse(postal.findViewById(R.id.imageView_done).isEnabled());
        // The user's tap on the disabled button (it has no listener, so not TestApp.tap).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The click on the disabled view produces no dialog, no stored application for brief 102
        // and no started screen, as the next three checks show.
        postal.findViewById(R.id.imageView_done).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(application(1, "102"));
        assertNull(shadowOf(postal).peekNextStartedActivity());

        ((EditText) postal.findViewById(R.id.editText_city)).setText("Petaling Jaya");
        // Filling the last empty field enables done with no other action, so the form is rechecked
        // as the text changes.
        assertTrue(postal.findViewById(R.id.imageView_done).isEnabled());
    }
}
