/*
 * Tests the sponsorship detail screens for seeded users, who are logged in by token before each
 * test. The screens are reached from the dashboard's Home tab, or started directly with a
 * "sponsorship" extra holding a JSON brief id. Tests tap the shown buttons and wait with
 * Host.runUntil for asynchronous loads. They then check the text shown and the stored application
 * and brief records, as well as toasts, dialogs, started activities and registered broadcast
 * receivers. Stored records are edited in place before a load or a result to set what the screens
 * will fetch.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.application;
import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.homeList;
import static com.braravia.komaci.TestApp.loaded;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.openFromHome;
import static com.braravia.komaci.TestApp.shown;
import static com.braravia.komaci.TestApp.tap;
import static com.braravia.komaci.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.fragment_dashboard_main.HomeFragment;
import com.braravia.komaci.util.CacheManagerUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipDetailsActivityTest {

    @Test
    public void detailsShowTheBriefAndAnImageToUseOpensFullSizeAndDownloads() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity details = openFromHome(dashboard, HomeFragment.PAGE_PUBLIC, 0, false);

        assertEquals("Morning brew moments", shown(details, R.id.textView_sponsorship_title));
        assertEquals("Kopi Kita", shown(details, R.id.textView_sponsorship_brand_category));
        assertEquals("K$ 80", shown(details, R.id.textView_kash_earning));
        assertEquals("1 Mar 2020 - 31 Mar 2020", shown(details, R.id.textView_sponsorship_duration));
        assertEquals("Post one photo of your morning cup.", shown(details, R.id.textView_brief_to_dos));
        assertEquals("Show the cup logo clearly.", shown(details, R.id.textView_brief_requirements));
        assertEquals("#KopiKita #MorningBrew ", shown(details, R.id.textView_brief_hashtags));
        assertEquals("Kopi Kita roasts local beans in small batches.", shown(details, R.id.textView_brief_background));
        assertEquals(TestApp.text("label_apply_now"), shown(details, R.id.button_applynow_1));
        assertTrue(details.findViewById(R.id.imageView_instagram_icon).isShown());

        RecyclerView images = details.findViewById(R.id.recyclerView_sponsorship_images);
        // The thumbnail opens the image viewer; its title ends in "(1/1)" because the brief has
        // one image to use.
        tap(images.getChildAt(0).findViewById(R.id.panel_thumbnail));
        Activity viewImages = next();
        assertEquals(TestApp.text("view_image_title") + " (1/1)", shown(viewImages, R.id.textView_toolbar_title));
        // The toolbar's right icon downloads the shown image; success is seen only through the
        // toast, so the wait polls it for up to 15 s.
        tap(viewImages.findViewById(R.id.imageView_toolbar_right));
        assertTrue(Host.runUntil(() -> TestApp.text("image_downloaded").equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The file lands in a Komaci folder on external storage; exactly one non-empty .png is
        // expected.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Komaci").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
    }

    @Test
    public void aThumbnailReusedFromAnImageForAVideoNoLongerOpensTheImage() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        JsonObject brief = TestApp.stored("briefs", "101");
        // A video entry is added to brief 101 before the dashboard loads. Its URL is derived from
        // the first image URL by swapping the file name for an .mp4, and it is appended to both
        // the image list and the media list, with a .png thumbnail.
        String video = brief.getAsJsonArray("img_to_use_urls").get(0).getAsString().replace("use-101-1.png", "use-101-2.mp4");
        JsonObject media = new JsonObject();
        media.addProperty("url", video);
        media.addProperty("thumbnail", video.replace(".mp4", ".png"));
        brief.getAsJsonArray("img_to_use_urls").add(video);
        brief.getAsJsonArray("media_to_use_urls").add(media);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity details = openFromHome(dashboard, HomeFragment.PAGE_PUBLIC, 0, false);

        // The image's holder is bound again for the video, as the list does when it scrolls.
        RecyclerView images = details.findViewById(R.id.recyclerView_sponsorship_images);
        RecyclerView.ViewHolder holder = images.getChildViewHolder(images.getChildAt(0));
        // Binding position 1 into the holder already used for position 0 imitates recycling; the
        // play button shows for the video.
        images.getAdapter().onBindViewHolder(holder, 1);
        assertTrue(holder.itemView.findViewById(R.id.imageView_play_button).isShown());
        holder.itemView.findViewById(R.id.panel_thumbnail).performClick();
        // One second of queued work runs before the check that the tap started no activity.
        Host.run(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void rejectingAPremiumInvitationSetsItRejected() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity details = openFromHome(dashboard, HomeFragment.PAGE_PREMIUM, 0, false);
        assertEquals("GlowLab ambassador", shown(details, R.id.textView_sponsorship_title));
        assertEquals(TestApp.text("label_accept"), shown(details, R.id.button_accept_1));

        tap(details.findViewById(R.id.imageView_reject_sponsorship));
        // Waits both for the application record of this user and brief 201 to exist and for the
        // reject button to hide; the record's status is then expected to be 4007.
        assertTrue(Host.runUntil(() -> application(1, "201") != null && !details.findViewById(R.id.imageView_reject_sponsorship).isShown(), 15000));
        assertEquals(4007, application(1, "201").get("status").getAsInt());
        assertEquals(TestApp.text("sponsorship_details_rejected"), shown(details, R.id.textView_apply_reject));
        assertTrue(!details.findViewById(R.id.imageView_accept_1).isShown());

        // The dashboard's premium list reflects the rejection too, showing the rejected text in
        // the row's earning field.
        ListView premium = homeList(dashboard, HomeFragment.PAGE_PREMIUM);
        shadowOf(premium).populateItems();
        assertEquals(TestApp.text("home_sponsorship_rejected"), ((TextView) premium.getChildAt(0).findViewById(R.id.textView_kash_earning)).getText().toString());
    }

    @Test
    public void anUnverifiedUserIsAskedToVerifyAndOnceVerifiedGetsTheTerms() throws Exception {
        TestApp.loggedIn("seed-token-dina");
        // Started directly with only a brief id in the extra, so the screen loads the rest itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SponsorshipDetailsActivity.class)
                .putExtra("sponsorship", "{\"brief_id\":\"101\"}");
        SponsorshipDetailsActivity details = Robolectric.buildActivity(SponsorshipDetailsActivity.class, intent).setup().get();
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.imageView_apply_now_1).isShown(), 15000));

        tap(details.findViewById(R.id.imageView_apply_now_1));
        // The progress dialog shows while the status is fetched, then the verification prompt.
        Dialog prompt = dialog();
        assertEquals(TestApp.text("dialog_verification_needed_title"), text(prompt, R.id.textView_dialog_title));
        // While the verification prompt shows, no next screen has started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        tap(prompt.findViewById(R.id.textView_dialog_button));
        // The stored user is marked verified before the second tap, so the status fetched then
        // lets the terms screen open and the cached logged-in user is updated to verified.
        TestApp.storedUser("dina@example.com").addProperty("is_verified", true);
        tap(details.findViewById(R.id.imageView_apply_now_1));
        assertEquals(SponsorshipTermsActivity.class, next().getClass());
        assertTrue(com.braravia.komaci.util.CacheManagerUtil.getLoggedInUserData(details).isVerified());
    }

    @Test
    public void aFailedDownloadClosesItsProgressAndTheClosedViewerStopsListening() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        Application app = RuntimeEnvironment.getApplication();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Counts the receivers for download completions before the viewer exists, to compare after
        // it is destroyed.
        int listening = shadowOf(app).getReceiversForIntent(complete).size();
        // An image that is no longer on the server, so its download fails.
        Intent intent = new Intent(app, ViewImagesActivity.class).putExtra("type", "image")
                .putExtra("images", "[{\"attachment_url\":\"" + CacheManagerUtil.getCountrySelected(app).getBase() + "/img/gone.jpg\"}]");
        ActivityController<ViewImagesActivity> viewer = Robolectric.buildActivity(ViewImagesActivity.class, intent).setup();
        tap(viewer.get().findViewById(R.id.imageView_toolbar_right));
        // The test waits until the latest dialog, the download progress, is no longer showing.
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));

        viewer.pause().stop().destroy();
        // After the viewer is destroyed the receiver count is back to the starting count.
        assertEquals(listening, shadowOf(app).getReceiversForIntent(complete).size());
    }

    /** The intent for a proposal brief's details screen, as the Home tab opens it. */
    private static Intent proposal(String briefId) {
        // The extra carries only the brief id as JSON, as the other detail tests pass it.
        return new Intent(RuntimeEnvironment.getApplication(), SponsorshipDetailsProposalActivity.class)
                .putExtra("sponsorship", "{\"brief_id\":\"" + briefId + "\"}");
    }

    @Test
    public void aProposalStartedThenSubmittedShowsItSubmitted() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        Activity details = loaded(Robolectric.buildActivity(SponsorshipDetailsProposalActivity.class, proposal("301")).setup().get());
        // A proposal not yet started shows no status text.
        assertNull(shown(details, R.id.textView_apply_reject));
        tap(details.findViewById(R.id.imageView_start_proposal_1));
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.imageView_submit_proposal_1).isShown(), 15000));
        tap(details.findViewById(R.id.imageView_submit_proposal_1));
        Intent submit = shadowOf(details).getNextStartedActivityForResult().intent;
        // The submission screen sends the proposal and finishes with RESULT_OK.
        application(1, "301").addProperty("status", 4002);
        shadowOf(details).receiveResult(submit, Activity.RESULT_OK, null);
        assertTrue(Host.runUntil(() -> TestApp.text("sponsorship_proposal_submitted").equals(shown(details, R.id.textView_apply_reject)), 15000));
    }

    @Test
    public void leavingAProposalWhileItLoadsAsksNoRelinkAfterwards() throws Exception {
        // Chong has not linked Instagram, which the brief requires.
        TestApp.loggedIn("seed-token-chong");
        // The user goes back before the details arrive.
        Activity details = Robolectric.buildActivity(SponsorshipDetailsProposalActivity.class, proposal("301")).create().start().resume().get();
        details.onBackPressed();
        // Waiting for the details view to become visible lets the load finish after the user left;
        // no dialog asking to relink Instagram may follow.
        assertTrue(Host.runUntil(() -> details.findViewById(R.id.scrollView_sponsorship_details).getVisibility() == View.VISIBLE, 15000));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
