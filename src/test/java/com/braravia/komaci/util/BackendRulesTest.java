/*
 * Checks how the backend answers login, profile updates, list paging and sponsorship status
 * changes, using the app's own APIsUtil request builders. Each test builds a request and runs it
 * through call, which checks the HTTP code and parses the JSON body into the model the test
 * expects. Tests that need a session first call TestApp.loggedIn with a seed token, and every
 * later request in that test runs under it.
 */
package com.braravia.komaci.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.ServerResponse;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.model.SponsorshipPagination;
import com.braravia.komaci.model.User;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The backend stand-in's rules that the jobs rest on, through the app's own APIsUtil requests.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the request synchronously on the app's shared client. The code is asserted before
     * parsing, so a wrong status fails here and not as a Gson error; error bodies are parsed into
     * ServerResponse. The response is closed either way.
     */
    private static <T> T call(Request request, int expectedCode, Class<T> type) throws Exception {
        try (Response response = APIsUtil.getInstance().newCall(request).execute()) {
            assertEquals(expectedCode, response.code());
            return new Gson().fromJson(response.body().string(), type);
        }
    }

    /**
     * Builds a User carrying only the credentials, used as the login request body.
     */
    private static User login(String email, String password) {
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        return user;
    }

    @Test
    public void loginChecksThePasswordAndTokensGuardTheRest() throws Exception {
        TestApp.firstRunDone("en");
        User user = call(APIsUtil.postUserLogin(context, login("aisyah@example.com", "secret123")), 200, User.class);
        assertFalse(StringUtil.isNullOrEmpty(user.getToken()));

        // The same email with a wrong password must give 422 and an error message, not a user.
        ServerResponse wrong = call(APIsUtil.postUserLogin(context, login("aisyah@example.com", "wrong123")), 422, ServerResponse.class);
        assertFalse(StringUtil.isNullOrEmpty(wrong.getError().getMessage()));

        // Saving a user with a bad token makes the next request send it, so the profile call must
        // be refused with 401.
        user.setToken("not-a-token");
        CacheManagerUtil.saveLoggedInUserData(context, user);
        assertNotNull(call(APIsUtil.getUserProfile(context), 401, ServerResponse.class).getError());
    }

    @Test
    public void anUpdateChangesOnlyTheFieldsItCarries() throws Exception {
        User before = TestApp.loggedIn("seed-token-aisyah");
        User change = new User();
        change.setFirstName("Aisha");
        // Only the first name is set on the change, so the asserts below show that fields left out
        // of an update keep their stored values.
        call(APIsUtil.postUpdateUserProfile(context, change), 200, User.class);

        User after = call(APIsUtil.getUserProfile(context), 200, User.class);
        assertEquals("Aisha", after.getFirstName());
        assertEquals(before.getLastName(), after.getLastName());
        assertEquals(before.getCountry(), after.getCountry());
        assertEquals(before.isVerified(), after.isVerified());
    }

    @Test
    public void listsPageUntilNextIsEmpty() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        SponsorshipPagination first = call(APIsUtil.getSponsorshipList(context, "public", 1), 200, SponsorshipPagination.class);
        SponsorshipPagination last = call(APIsUtil.getSponsorshipList(context, "public", 2), 200, SponsorshipPagination.class);
        assertFalse(StringUtil.isNullOrEmpty(first.getPaginationPaging().getNext()));
        assertTrue(StringUtil.isNullOrEmpty(last.getPaginationPaging().getNext()));
        // Different first ids show that page 2 is not a repeat of page 1.
        assertFalse(first.getSponsorshipList().get(0).getId().equals(last.getSponsorshipList().get(0).getId()));
    }

    @Test
    public void applyingAndRejectingMoveTheStatus() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        Sponsorship brief = call(APIsUtil.getSponsorshipDetails(context, "101", false), 200, Sponsorship.class);
        assertEquals(4000, brief.getStatus());

        // The status is read back through the application's id with the flag set to true; it goes
        // from 4000 to 4001.
        SponsorshipApplication application = call(APIsUtil.postSponsorshipApplication(context, brief, null), 200, SponsorshipApplication.class);
        assertEquals(4001, call(APIsUtil.getSponsorshipDetails(context, application.getId(), true), 200, Sponsorship.class).getStatus());

        Sponsorship premium = call(APIsUtil.getSponsorshipDetails(context, "201", false), 200, Sponsorship.class);
        // Only the code matters here, so the body is parsed as a plain Object.
        call(APIsUtil.postSponsorshipRejection(context, premium), 200, Object.class);
        assertEquals(4007, call(APIsUtil.getSponsorshipDetails(context, "201", false), 200, Sponsorship.class).getStatus());
    }
}
