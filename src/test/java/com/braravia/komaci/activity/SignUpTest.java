/*
 * Drives the sign-up wizard through the same taps and results a user would produce. setUp signs in
 * with Facebook from the sign-up main screen and stores the wizard it opens in signUp. The helpers
 * all read the page the ViewPager currently shows through that field, and the login-flow test
 * swaps in its own instance. The helpers type into fields, pick spinner entries and tap Next,
 * waiting for the page index to move by one. Each test then checks the stored user record, the
 * registering user kept in SingletonUtil, refusal dialogs, or the social-media linking page that
 * follows registration.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.find;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.model.SocialMediaPage;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.FacebookLogin;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Facebook user id given to every simulated sign-in result: the one in setUp, the one in the
     * failed-profile test, and those in facebookSignIn.
     */
    private static final String FACEBOOK_USER = "10150001";

    /**
     * Its shadow is used to look for started activities without going through a particular
     * activity.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Wizard under test; the step helpers read pages from whichever instance this holds at the
     * time of the call.
     */
    private SignUpActivity signUp;

    /**
     * From the main screen (which loads the settings options) the user opens the Facebook sign-up,
     * signs in on Facebook's login screen and lands on the wizard's first step.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.firstRunDone("en");
        // The main screen runs first so the settings it loads reach SingletonUtil; setup fails if
        // they have not arrived within 15 seconds.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.runUntil(() -> SingletonUtil.getInstance().getVariable() != null, 15000));
        SignUpMainActivity main = Robolectric.buildActivity(SignUpMainActivity.class).setup().get();
        main.findViewById(R.id.imageView_sign_up).performClick();
        // started() gives the intent the sign-up tap launched (the Facebook login), and
        // receiveResult answers that same intent as a successful sign-in, so the main screen's
        // result handling runs as after a real login.
        Intent login = started();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, FacebookLogin.signedIn(login, FACEBOOK_USER));
        // next() takes the activity that the result handling started, which is the wizard.
        signUp = next();
        // Lets 300 ms of queued work run so the first page is ready before a test reads its views.
        Host.run(300);
    }

    /**
     * The step helpers compare this index before and after a tap to tell whether the wizard moved.
     */
    private int pageIndex() {
        return ((ViewPager) signUp.findViewById(R.id.nonSwipeableViewPager_sign_up)).getCurrentItem();
    }

    /**
     * Looks up the current item's fragment through ViewPagerAdapter so that view ids resolve only
     * inside the visible step, even if another page uses the same ids.
     */
    private View page() {
        ViewPager pager = signUp.findViewById(R.id.nonSwipeableViewPager_sign_up);
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * setText fires the field's text watchers as typing would, so the Next-button enabling logic
     * reacts to it.
     */
    private void type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
    }

    /**
     * Picks the second entry (index 1), then runs 200 ms of queued work so the selection's
     * listeners finish before the next spinner is set; toIdentity sets country, state and city in
     * that order.
     */
    private void select(int spinnerId) throws Exception {
        ((Spinner) page().findViewById(spinnerId)).setSelection(1);
        Host.run(200);
    }

    /** Taps Next and waits until the wizard shows the following step. */
    private void nextStep() throws Exception {
        // The wait below succeeds only on a move of exactly one page from here; a step that stays
        // put, or skips a page, fails the assertion after 15 s.
        int from = pageIndex();
        page().findViewById(R.id.imageView_next).performClick();
        assertTrue(Host.runUntil(() -> pageIndex() == from + 1, 15000));
    }

    /** Taps Next where the step refuses the input: its dialog shows and the step stays. */
    private String refused() throws Exception {
        int at = pageIndex();
        page().findViewById(R.id.imageView_next).performClick();
        // dialog() supplies the dialog the tap showed; the index check right after proves the step
        // did not advance.
        Dialog dialog = dialog();
        assertEquals(at, pageIndex());
        String title = text(dialog, R.id.textView_dialog_title);
        // Dismissed so it does not stay open over the steps a test takes next.
        dialog.dismiss();
        return title;
    }

    /** Every step of the wizard, up to the registration. */
    private void register() throws Exception {
        // The full flow (not from a login) ends on the identity page; choosing an identity and one
        // more Next submits the registration.
        toIdentity(false);
        chooseIdentity();
        nextStep();
    }

    /** The steps up to the identity page; from a login, the email and password pages are left out. */
    private void toIdentity(boolean fromLogin) throws Exception {
        // Pages in the full flow: profile name, names, email, mobile, password, details,
        // interests, identity. From a login, email and password are left out.
        type(R.id.editText_profile_name, "Nadia Bakes");
        nextStep();
        nextStep();
        if (!fromLogin) {
            nextStep();
        }
        type(R.id.editText_mobile_number, "+60123456789");
        nextStep();
        if (!fromLogin) {
            type(R.id.editText_password, "bakes2024");
            nextStep();
        }

        // The date field opens an AlertDialog; DatePicker months count from zero, so (1996, 4, 12)
        // is 12 May 1996, stored as "12/05/1996".
        page().findViewById(R.id.editText_dob).performClick();
        AlertDialog dob = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dob.getWindow().getDecorView(), DatePicker.class).updateDate(1996, 4, 12);
        dob.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each spinner takes its second entry; the registration test expects this to give city 11.
        select(R.id.spinner_country);
        select(R.id.spinner_state);
        select(R.id.spinner_city);
        select(R.id.spinner_gender);
        select(R.id.spinner_race);
        type(R.id.editText_description, "Home baker sharing recipes.");
        type(R.id.editText_referral_code, "AISY01");
        // This Next starts the interest selection screen instead of paging directly; the block
        // below answers it.
        page().findViewById(R.id.imageView_next).performClick();

        // The interests step opens the selection screen; the user picks one and confirms.
        assertTrue(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
        // Peeked rather than taken, so Host.startNext can still create the activity; the same
        // intent is then used as the request when the result is delivered.
        Intent selection = shadowOf(app).peekNextStartedActivity();
        SignUpSelectInterestsActivity interests = (SignUpSelectInterestsActivity) Host.startNext(null);
        ListView interestList = interests.findViewById(R.id.listView_interests);
        // populateItems lays out the rows so getChildAt returns views; the interest in row 1 is
        // tapped and later stored as "Food".
        shadowOf(interestList).populateItems();
        interestList.getChildAt(1).findViewById(R.id.textView_interest).performClick();
        interests.findViewById(R.id.imageView_confirm_selection).performClick();
        // The result the selection screen set on confirm goes back to the wizard against the
        // original request, which is how the chosen interest reaches it.
        shadowOf(signUp).receiveResult(selection, Activity.RESULT_OK, shadowOf(interests).getResultIntent());
        // After the result the wizard shows the interests page: index 6 in the full flow, 4 from a
        // login, since two pages are left out. The Next below reaches the identity page at 7 or 5.
        assertTrue(Host.runUntil(() -> pageIndex() == (fromLogin ? 4 : 6), 15000));
        nextStep();
    }

    /** Opens the identity list (its edit mode). */
    private void editIdentity() {
        // Only an ACTION_DOWN touch, with time and coordinates zero, is sent to the field instead
        // of performClick, and no ACTION_UP follows.
        page().findViewById(R.id.editText_identity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Opens the list, waits 200 ms for the filtered entries, lays the rows out and taps the first;
     * the registration test expects that identity to be stored as "Parent".
     */
    private void chooseIdentity() throws Exception {
        editIdentity();
        ListView identities = page().findViewById(R.id.listView_filtered_identities);
        Host.run(200);
        shadowOf(identities).populateItems();
        identities.getChildAt(0).findViewById(R.id.textView_identity).performClick();
    }

    @Test
    public void theWizardRegistersTheUserAndGoesOnToLinkingSocialMedia() throws Exception {
        register();

        // The record is found by the email carried over from the sign-in; the last name and email
        // were never typed by the test.
        JsonObject stored = TestApp.storedUser("nadia@example.com");
        assertEquals("Nadia Bakes", stored.get("profile_name").getAsString());
        assertEquals("Rahman", stored.get("last_name").getAsString());
        assertEquals("+60123456789", stored.get("mobile_no").getAsString());
        assertEquals("bakes2024", stored.get("_password").getAsString());
        assertEquals("12/05/1996", stored.get("date_of_birth").getAsString());
        assertEquals(11, stored.get("city").getAsInt());
        assertEquals("Home baker sharing recipes.", stored.get("profile_description").getAsString());
        assertEquals("Food", stored.getAsJsonArray("interests").get(0).getAsJsonObject().get("interest").getAsString());
        assertEquals("Parent", stored.getAsJsonArray("identities").get(0).getAsJsonObject().get("identity").getAsString());
        // The id the stored record got must match the registering user that SingletonUtil keeps;
        // the linking page carries on with that user.
        assertEquals(stored.get("id").getAsInt(), SingletonUtil.getInstance().getNewRegisteringUser().getId());
        assertEquals(TestApp.text("onboarding_account_creation_link_social_media_title"),
                ((TextView) signUp.findViewById(R.id.textView_toolbar_title)).getText().toString());
        assertTrue(page().findViewById(R.id.expandableListView_social_media).isShown());
    }

    @Test
    public void fromALoginBackLeavesTheIdentityListThenFromTheLinkPageGoesToTheStart() throws Exception {
        // A login is simulated by hand: a seeded user's profile is fetched from the selected
        // country's base URL with that user's token. It is then set as the registering user before
        // the wizard starts with isFromLogin.
        User user = new Gson().fromJson(new String(TestApp.get(CacheManagerUtil.getCountrySelected(app).getBase() + "/api/v1.1/profile",
                "seed-token-chong"), StandardCharsets.UTF_8), User.class);
        user.setToken("seed-token-chong");
        SingletonUtil.getInstance().setNewRegisteringUser(user);
        // Replaces the wizard from setUp so every helper acts on this instance.
        signUp = Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("isFromLogin", true)).setup().get();
        toIdentity(true);

        // With the identity list open, back closes the list first: the page stays at index 5 and
        // the Next button shows again.
        editIdentity();
        signUp.onBackPressed();
        assertEquals(5, pageIndex());
        assertTrue(page().findViewById(R.id.imageView_next).isShown());
        chooseIdentity();
        nextStep();
        // On the linking page, back after a login starts MainActivity, and the mobile number typed
        // earlier is in the logged-in user data.
        signUp.onBackPressed();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("+60123456789", CacheManagerUtil.getLoggedInUserData(app).getMobileNumber());
    }

    @Test
    public void aFailedFacebookProfileRequestIsShownAndTheSignUpDoesNotGoOn() throws Exception {
        // A second sign-up main screen is built here, apart from the wizard setUp already opened.
        SignUpMainActivity main = Robolectric.buildActivity(SignUpMainActivity.class).setup().get();
        main.findViewById(R.id.imageView_sign_up).performClick();
        Intent login = started();
        // No connection to Facebook's Graph API.
        FacebookSdk.setFacebookDomain("unreachable.example");
        try {
            shadowOf(main).receiveResult(login, Activity.RESULT_OK, FacebookLogin.signedIn(login, FACEBOOK_USER));
            assertEquals(TestApp.text("dialog_timeout_message"), message(dialog()));
        } finally {
            FacebookSdk.setFacebookDomain("facebook.com");
        }
        // After the failure no further screen was started, so the wizard did not open.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aTakenEmailAndAMobileNumberOfTheWrongLengthAreRefusedAtTheirSteps() throws Exception {
        type(R.id.editText_profile_name, "Nadia Bakes");
        nextStep();
        nextStep();
        // This email belongs to a seeded user, so the email step refuses it.
        type(R.id.editText_email, "aisyah@example.com");
        assertEquals(TestApp.text("error_email_taken_title"), refused());
        type(R.id.editText_email, "nadia@example.com");
        nextStep();

        // Ten digits after the plus sign where the accepted number has eleven.
        type(R.id.editText_mobile_number, "+6012345678");
        assertEquals(TestApp.text("dialog_invalid_mobile_no_title"), refused());
        type(R.id.editText_mobile_number, "+60123456789");
        nextStep();
        // Passing these steps stores nothing; the user record is created only when the last step
        // registers.
        assertNull(TestApp.storedUser("nadia@example.com"));
    }

    @Test
    public void theNamesStepOffersNextOnlyWhileBothNamesAreFilled() throws Exception {
        type(R.id.editText_profile_name, "Nadia Bakes");
        nextStep();
        // Next starts enabled because both names come filled from the sign-in. Clearing the first
        // name disables it. It comes back once both are filled again, whichever name is refilled
        // last.
        View next = page().findViewById(R.id.imageView_next);
        assertTrue(next.isEnabled());
        type(R.id.editText_first_name, "");
        assertFalse(next.isEnabled());
        type(R.id.editText_last_name, "");
        type(R.id.editText_last_name, "Rahman");
        type(R.id.editText_first_name, "Nadia");
        assertTrue(next.isEnabled());
    }

    /** Answers the Facebook login the link page started: the user signs in and grants all it asks. */
    private void facebookSignIn() throws Exception {
        // Answers whichever login intent the wizard last started, with the same signed-in result
        // as setUp.
        Intent login = started();
        shadowOf(signUp).receiveResult(login, Activity.RESULT_OK, FacebookLogin.signedIn(login, FACEBOOK_USER));
    }

    /** Taps a network (child -1) or one of its rows. */
    private void tap(ExpandableListView list, int group, int child) throws Exception {
        // Packed positions are turned into flat positions. Subtracting the first visible position
        // gives the index among the laid-out child views, and performItemClick then goes through
        // the list's own group and child click handling.
        int flat = list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        Host.run(200);
    }

    private static List<String> rows(ExpandableListView list, int group) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter rather than from row views, so a group's rows can be read
        // whether or not they are laid out.
        for(int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++){
            names.add(((SocialMediaPage) list.getExpandableListAdapter().getChild(group, i)).getPageName());
        }
        return names;
    }

    @Test
    public void accountsUnderTheMinimumFollowersAreNotOfferedAndTheChosenOnesAreLinked() throws Exception {
        register();
        ExpandableListView list = page().findViewById(R.id.expandableListView_social_media);
        // The Facebook pages came with the sign-in; the one with 420 fans is under the minimum of 1,000.
        List<String> offered = Arrays.asList("Nadia Bakes", TestApp.text("link_social_media_change_account"));
        assertEquals(offered, rows(list, 1));

        // Instagram: a second sign-in asks for the Instagram permissions; the account with 310
        // followers is left out.
        tap(list, 0, -1);
        facebookSignIn();
        facebookSignIn();
        // Waits for the Instagram group to expand once both sign-ins are answered; its rows then
        // match the Facebook group's.
        assertTrue(Host.runUntil(() -> list.isGroupExpanded(0), 15000));
        assertEquals(offered, rows(list, 0));

        // The first account of each group is chosen before linking; the stored page ids below
        // belong to those two rows.
        tap(list, 0, 0);
        tap(list, 1, -1);
        tap(list, 1, 0);
        page().findViewById(R.id.imageView_link_account).performClick();
        // Linking finishes by starting the dashboard and marks the stored user as linked.
        assertEquals(DashboardActivity.class.getName(), started().getComponent().getClassName());
        JsonObject stored = TestApp.storedUser("nadia@example.com");
        assertTrue(stored.get("is_social_linked").getAsBoolean());
        assertEquals("2001", stored.getAsJsonObject("social_media").getAsJsonObject("facebook").get("page_id").getAsString());
        assertEquals("17841400000000001", stored.getAsJsonObject("social_media").getAsJsonObject("instagram").get("page_id").getAsString());
    }
}
