/*
 * Drives the sponsorship submission screen end to end under Robolectric. Each test logs in as one
 * seeded user, edits the stored brief or application JSON, and opens the screen for sponsorship
 * 504, 505 or 506. It then fills URL rows, stories and attachments, taps submit and reads back
 * what the backend stored. Helpers find a row's URL field and the submit button in the last row,
 * and walk the story picker, so tests share one path through SelectStoryActivity. Brief edits are
 * made before the screen opens, and each submit waits on dialog() before the stored application is
 * read.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.loaded;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.mySponsorship;
import static com.braravia.komaci.TestApp.mySponsorshipTab;
import static com.braravia.komaci.TestApp.photo;
import static com.braravia.komaci.TestApp.pick;
import static com.braravia.komaci.TestApp.recordVideo;
import static com.braravia.komaci.TestApp.returnResult;
import static com.braravia.komaci.TestApp.started;
import static com.braravia.komaci.TestApp.stored;
import static com.braravia.komaci.TestApp.tap;
import static com.braravia.komaci.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipSubmissionTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every screen opens with this user's session and "my
        // sponsorship" ids resolve to this user's applications.
        TestApp.loggedIn("seed-token-aisyah");
    }

    /** The brief of my sponsorship 506 asks for a Facebook post, an Instagram post and one story. */
    private static void askForTwoPostsAndAStory() {
        // Edits stored brief 202 in place, which only affects screens opened afterwards, so
        // callers run this before open() or before tapping into the screen.
        JsonObject brief = stored("briefs", "202");
        // Two channel entries with one post each give the screen two URL rows, which the tests
        // address as row 0 and row 1.
        brief.add("channels_required", JsonParser.parseString(
                "[{\"channel\":3001,\"no_posts\":1},{\"channel\":3002,\"no_posts\":1}]"));
        // Turns on story selection with a count of one, which pickStory and the story insight
        // fields rely on.
        brief.addProperty("allow_select_stories", true);
        brief.addProperty("insta_story_count", 1);
    }

    /** The submission screen of my sponsorship 504, 505 or 506, once it shows the sponsorship. */
    private static SponsorshipSubmissionActivity open(String id) throws Exception {
        // mySponsorship builds an intent for the given id; the extra selects the sponsorship
        // flavour of the screen.
        Intent intent = mySponsorship(SponsorshipSubmissionActivity.class, id).putExtra("sponsorshipType", "sponsorship");
        // setup() runs create, start and resume, and loaded then waits until the sponsorship is
        // shown so callers can use its fields at once.
        return loaded(Robolectric.buildActivity(SponsorshipSubmissionActivity.class, intent).setup().get());
    }

    /** The URL field of the given row of the submission area. */
    private static EditText url(SponsorshipSubmissionActivity submission, int row) {
        // Each URL row is one child of this panel, and the rows are read by their position.
        ViewGroup rows = submission.findViewById(R.id.panel_url_submission_result);
        return rows.getChildAt(row).findViewById(R.id.editText_post_url);
    }

    /**
     * The submit button sits in the last row of the submission area, so with a single row it is
     * that row's own button.
     */
    private static View submit(SponsorshipSubmissionActivity submission) {
        ViewGroup rows = submission.findViewById(R.id.panel_url_submission_result);
        return rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.imageView_submit);
    }

    /** The user adds a story in the first story slot by picking the stories picker's item. */
    private static void pickStory(SponsorshipSubmissionActivity submission, int item) throws Exception {
        // Tapping add starts the story picker for a result, and the request intent is kept so the
        // picker's result can be answered against it.
        tap(submission.findViewById(R.id.panel_add));
        Intent request = shadowOf(submission).getNextStartedActivityForResult().intent;
        // Host.startNext creates and shows the activity just started, here the story picker.
        SelectStoryActivity select = (SelectStoryActivity) Host.startNext(null);
        RecyclerView stories = select.findViewById(R.id.recyclerView_story);
        // Stories load asynchronously, so this polls for up to 15 seconds until the first row is
        // laid out.
        assertTrue(Host.runUntil(() -> stories.getChildCount() > 0, 15000));
        // The item id chooses one tile inside the picker's first row.
        tap(stories.getChildAt(0).findViewById(item));
        tap(select.findViewById(R.id.imageView_submit));
        // The picker must finish on submit before its result is handed back.
        assertTrue(select.isFinishing());
        // Delivers the picker's result to the submission screen as the answer to the saved
        // request.
        returnResult(submission, request, select);
    }

    /** The posts the backend stored for my sponsorship with this id. */
    private static JsonObject submitted(String id) {
        // Reads the stored application on every call, so it reflects the latest submission.
        return stored("applications", id).getAsJsonObject("submitted_posts");
    }

    @Test
    public void aPostWithTwoUrlsAndOneStoryIsSubmittedFromMySponsorship() throws Exception {
        askForTwoPostsAndAStory();
        // Starts from page 0 of the My Sponsorship tab, the path a user takes to reach the screen.
        ListView list = mySponsorshipTab(0, R.id.listView_ms_sponsorship);
        // populateItems lays out the rows; more than two children means row 1 exists and can be
        // tapped.
        assertTrue(Host.runUntil(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() > 2;
        }, 15000));
        // Row 1 opens sponsorship 506, whose stored application is checked below.
        tap(list.getChildAt(1));
        SponsorshipSubmissionActivity submission = loaded((SponsorshipSubmissionActivity) Host.startNext(null));

        url(submission, 0).setText("https://facebook.example/posts/506");
        url(submission, 1).setText("https://instagram.example/p/506");
        pickStory(submission, R.id.panel_grid_item_3);
        // Picking the story fills its insights, so reach shows the story's 850 before any edit,
        // and that same 850 is stored below.
        assertEquals("850", ((TextView) submission.findViewById(R.id.editText_reach)).getText().toString());
        tap(submit(submission));

        // dialog() waits for the confirmation, and only then are the stored results read.
        Dialog dialog = dialog();
        // Status becomes 4002, while a refused upload later in this file leaves it at 4001.
        assertEquals(4002, stored("applications", "506").get("status").getAsInt());
        // Each row's URL is stored in its own list: row 0 in fb_post_urls and row 1 in
        // insta_post_urls.
        assertEquals("[\"https://facebook.example/posts/506\"]", submitted("506").get("fb_post_urls").toString());
        assertEquals("[\"https://instagram.example/p/506\"]", submitted("506").get("insta_post_urls").toString());
        JsonArray stories = submitted("506").getAsJsonArray("stories");
        assertEquals(1, stories.size());
        // 9001 is the id of the story picked from the picker's first row.
        assertEquals(9001, stories.get(0).getAsJsonObject().get("story_id").getAsInt());
        assertEquals(850, stories.get(0).getAsJsonObject().getAsJsonObject("insights").get("reach_count").getAsInt());

        // Closing the dialog finishes the screen and leaves the My Sponsorship pager on page 0.
        tap(dialog.findViewById(R.id.textView_dialog_button));
        assertTrue(submission.isFinishing());
        assertEquals(0, SingletonUtil.getInstance().getMySponsorshipViewPager().getCurrentItem());
        // The list reloads asynchronously, so this polls until row 1 has its status view before
        // reading the status text.
        assertTrue(Host.runUntil(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() > 2 && list.getChildAt(1).findViewById(R.id.textView_sponsorship_status) != null;
        }, 15000));
        assertEquals(TestApp.text("home_sponsorship_submitted"),
                ((TextView) list.getChildAt(1).findViewById(R.id.textView_sponsorship_status)).getText().toString());
    }

    @Test
    public void aSubmitWithoutAnyUrlIsRefusedUntilOneIsGiven() throws Exception {
        SponsorshipSubmissionActivity submission = open("506");
        View submit = submit(submission);
        // With every URL field empty the button is disabled, and performClick returns false
        // because no click handler runs.
        assertFalse(submit.isEnabled());
        assertFalse(submit.performClick());
        // Whitespace alone counts as empty and keeps submit disabled.
        url(submission, 0).setText("   ");
        assertFalse(submit.isEnabled());
        url(submission, 0).setText("https://facebook.example/posts/506");
        // One non-blank URL is enough to enable submit.
        assertTrue(submit.isEnabled());
        tap(submit);
        dialog();
        assertEquals("[\"https://facebook.example/posts/506\"]", submitted("506").get("fb_post_urls").toString());
    }

    @Test
    public void changedStoryInsightsNeedAnUploadedScreenshotBeforeSubmitting() throws Exception {
        askForTwoPostsAndAStory();
        SponsorshipSubmissionActivity submission = open("506");
        url(submission, 0).setText("https://facebook.example/posts/506");
        pickStory(submission, R.id.panel_grid_item_3);
        // Unchanged insights from a picked story need no screenshot, so submit is already enabled.
        assertTrue(submit(submission).isEnabled());
        ((EditText) submission.findViewById(R.id.editText_reach)).setText("851");
        // Changing reach from 850 to 851 shows the attachment panel and blocks submit until a
        // screenshot is uploaded.
        assertEquals(View.VISIBLE, submission.findViewById(R.id.panel_story_insights_attachment).getVisibility());
        assertFalse(submit(submission).isEnabled());

        tap(submission.findViewById(R.id.panel_upload_button));
        // The first upload tap is answered with a content URI from another provider; submit stays
        // disabled, so that answer does not count as an uploaded screenshot.
        Intent cloud = shadowOf(submission).getNextStartedActivityForResult().intent;
        shadowOf(submission).receiveResult(cloud, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/document/insights")));
        assertFalse(submit(submission).isEnabled());
        tap(submission.findViewById(R.id.panel_upload_button));
        File screenshot = photo("insights.jpg");
        // pick supplies a real file, and its upload runs in the background, hence the 20-second
        // poll.
        pick(submission, screenshot);
        assertTrue(Host.runUntil(() -> submit(submission).isEnabled(), 20000));
        tap(submit(submission));

        dialog();
        // The edited reach and the screenshot's URL are both stored in the story's insights.
        JsonObject insights = submitted("506").getAsJsonArray("stories").get(0).getAsJsonObject().getAsJsonObject("insights");
        assertEquals(851, insights.get("reach_count").getAsInt());
        String url = insights.getAsJsonArray("attachments").get(0).getAsString();
        // The bytes served at the stored URL equal the picked file's bytes, so the screenshot was
        // uploaded unchanged.
        assertArrayEquals(Files.readAllBytes(screenshot.toPath()), get(url, null));
    }

    @Test
    public void aStoryUploadedFromTheGalleryIsStoredWithItsImageTypedInsightsAndScreenshot() throws Exception {
        askForTwoPostsAndAStory();
        SponsorshipSubmissionActivity submission = open("506");
        url(submission, 0).setText("https://facebook.example/posts/506");
        tap(submission.findViewById(R.id.panel_add));
        Intent request = shadowOf(submission).getNextStartedActivityForResult().intent;
        SelectStoryActivity select = (SelectStoryActivity) Host.startNext(null);
        RecyclerView stories = select.findViewById(R.id.recyclerView_story);
        // Row 1 appears only after the stories have loaded; its upload button adds a story image
        // from the gallery instead of a listed story.
        assertTrue(Host.runUntil(() -> stories.getChildCount() > 1, 15000));
        tap(stories.getChildAt(1).findViewById(R.id.panel_upload_button));
        File story = photo("story.jpg");
        pick(select, story);
        // The picker finishes by itself once the image upload completes.
        assertTrue(Host.runUntil(select::isFinishing, 20000));
        returnResult(submission, request, select);

        // A gallery story comes with no insights, so reach starts empty.
        assertEquals("", ((TextView) submission.findViewById(R.id.editText_reach)).getText().toString());
        // Typed insights need a screenshot just like edited ones, so submit stays disabled until
        // one is uploaded.
        for (int id : new int[]{R.id.editText_link_clicks, R.id.editText_impression, R.id.editText_reach}) {
            ((EditText) submission.findViewById(id)).setText("40");
        }
        assertFalse(submit(submission).isEnabled());
        tap(submission.findViewById(R.id.panel_upload_button));
        pick(submission, photo("insights.jpg"));
        assertTrue(Host.runUntil(() -> submit(submission).isEnabled(), 20000));
        tap(submit(submission));

        dialog();
        JsonObject stored = submitted("506").getAsJsonArray("stories").get(0).getAsJsonObject();
        // The story image is served byte for byte from its stored content_image_url.
        assertArrayEquals(Files.readAllBytes(story.toPath()), get(stored.get("content_image_url").getAsString(), null));
        assertEquals(40, stored.getAsJsonObject("insights").get("impression_count").getAsInt());
        assertEquals(1, stored.getAsJsonObject("insights").getAsJsonArray("attachments").size());
    }

    @Test
    public void aPostTheServerRefusedIsUploadedAndPostedAgainOnceCompleted() throws Exception {
        JsonObject brief = stored("briefs", "202");
        brief.add("channels_required", JsonParser.parseString("[{\"channel\":3001,\"no_posts\":1},{\"channel\":3002,\"no_posts\":1}]"));
        // Requiring an attachment makes the photo picked below part of the submission.
        brief.addProperty("is_attachment_required", true);
        SponsorshipSubmissionActivity submission = open("506");
        url(submission, 0).setText("https://facebook.example/posts/506");
        tap(submission.findViewById(R.id.panel_select_from_library));
        File photo = photo("cafe.jpg");
        byte[] picked = Files.readAllBytes(photo.toPath());
        pick(submission, photo);
        // Only the first of the two required URLs is filled in, so the submission is refused with
        // the missing-posts title.
        tap(submit(submission));
        Dialog refused = dialog();
        assertEquals(TestApp.text("error_posts_missing_title"), text(refused, R.id.textView_dialog_title));
        tap(refused.findViewById(R.id.textView_dialog_button));

        // Filling row 1 completes the posts, and the retry uploads the photo and posts again.
        url(submission, 1).setText("https://instagram.example/p/506");
        tap(submit(submission));
        assertEquals(TestApp.text("api_post_submitted_title"), text(dialog(), R.id.textView_dialog_title));
        assertEquals(4002, stored("applications", "506").get("status").getAsInt());
        JsonArray attachments = submitted("506").getAsJsonArray("attachment_urls");
        // Exactly one attachment is stored, so the retry does not send the photo twice.
        assertEquals(1, attachments.size());
        // The app's reduced copy of the photo sits beside it in the app's Pictures folder; the photo is kept as it was
        String sent = attachments.get(0).getAsJsonObject().get("attachment_url").getAsString();
        assertArrayEquals(Files.readAllBytes(new File(photo.getParentFile(), Uri.parse(sent).getLastPathSegment()).toPath()), get(sent, null));
        assertArrayEquals(picked, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void aRecordedVideoStillTooLargeAfterCompressionIsRefused() throws Exception {
        stored("briefs", "202").addProperty("is_attachment_required", true);
        SponsorshipSubmissionActivity submission = open("506");
        // Records a video of 64001 KiB, which is 65,537,024 bytes.
        recordVideo(submission, 64001 * 1024);
        // Compression runs in the background, and this toast appears once the compressed video is
        // still too large.
        assertTrue(Host.runUntil(() -> text("attachments_larger_than_16mb").equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The media list keeps a single item, so the refused video is not added.
        assertEquals(1, ((RecyclerView) submission.findViewById(R.id.recyclerView_sponsorship_media)).getAdapter().getItemCount());
    }

    @Test
    public void aResubmissionTheServerRefusedSendsTheEarlierAttachmentOnceWithTheNewPhotoKept() throws Exception {
        JsonObject brief = stored("briefs", "104");
        // The two channels are listed in the other order here, so row 1 takes the facebook.example
        // URL.
        brief.add("channels_required", JsonParser.parseString("[{\"channel\":3002,\"no_posts\":1},{\"channel\":3001,\"no_posts\":1}]"));
        brief.addProperty("is_attachment_required", true);
        // Reuses the earlier story's image URL as an attachment already stored on application 504.
        String earlier = submitted("504").getAsJsonArray("stories").get(0).getAsJsonObject().get("content_image_url").getAsString();
        submitted("504").add("attachment_urls", JsonParser.parseString("[{\"attachment_url\":\"" + earlier + "\"}]"));
        SponsorshipSubmissionActivity submission = open("504");
        // Adds two photos after the earlier attachment, filling media positions 0 to 2.
        for (String name : new String[]{"cafe.jpg", "menu.jpg"}) {
            tap(submission.findViewById(R.id.panel_select_from_library));
            pick(submission, photo(name));
        }
        RecyclerView media = submission.findViewById(R.id.recyclerView_sponsorship_media);
        // Scrolling and idling the main looper binds position 2, so its view holder exists to tap.
        media.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the photo at position 2, menu.jpg, and keeps cafe.jpg.
        tap(media.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView_remove));
        tap(submit(submission));
        // Row 1 is still empty, so the server refuses the submission.
        assertEquals(TestApp.text("error_posts_missing_title"), text(dialog(), R.id.textView_dialog_title));
        tap(dialog().findViewById(R.id.textView_dialog_button));

        url(submission, 1).setText("https://facebook.example/posts/504");
        tap(submit(submission));
        assertEquals(TestApp.text("api_post_submitted_title"), text(dialog(), R.id.textView_dialog_title));
        JsonArray attachments = submitted("504").getAsJsonArray("attachment_urls");
        // Two attachments remain: the earlier one, sent once and first, and the kept photo.
        assertEquals(2, attachments.size());
        assertEquals(earlier, attachments.get(0).getAsJsonObject().get("attachment_url").getAsString());
    }

    @Test
    public void anUploadTheStorageRefusesIsReportedAndNothingIsPosted() throws Exception {
        stored("briefs", "202").addProperty("is_attachment_required", true);
        SponsorshipSubmissionActivity submission = open("506");
        url(submission, 0).setText("https://facebook.example/posts/506");
        tap(submission.findViewById(R.id.panel_select_from_library));
        pick(submission, photo("cafe.jpg"));
        // Emptying the bucket list after the photo is picked makes its upload fail when submit is
        // tapped.
        StandIns.data().add("_s3_buckets", new JsonArray());
        tap(submit(submission));
        // The failed upload is reported with the timeout dialog.
        assertEquals(TestApp.text("dialog_timeout_title"), text(dialog(), R.id.textView_dialog_title));
        // The status stays at 4001, so nothing was posted.
        assertEquals(4001, stored("applications", "506").get("status").getAsInt());
    }

    @Test
    public void aResubmissionKeepsTheUrlsShownAndDeletesTheStoryTheUserRemoved() throws Exception {
        SponsorshipSubmissionActivity submission = open("504");
        // A resubmission pre-fills the earlier URL and the story's insights.
        assertEquals("https://instagram.example/p/504", url(submission, 0).getText().toString());
        assertEquals("900", ((TextView) submission.findViewById(R.id.editText_impression)).getText().toString());
        // Removing the only story brings back the add panel.
        tap(submission.findViewById(R.id.imageView_remove));
        assertEquals(View.VISIBLE, submission.findViewById(R.id.panel_add).getVisibility());
        tap(submit(submission));

        dialog();
        // The removed story is deleted, leaving none stored, while the shown URL is sent again.
        assertEquals(0, submitted("504").getAsJsonArray("stories").size());
        assertEquals("[\"https://instagram.example/p/504\"]", submitted("504").get("insta_post_urls").toString());
    }

    @Test
    public void aCompletedSponsorshipShowsItsResultsInsteadOfFields() throws Exception {
        SponsorshipSubmissionActivity submission = open("505");
        // A completed sponsorship has no editable URL field at all, only result text views.
        assertEquals(null, submission.findViewById(R.id.editText_post_url));
        assertEquals("https://facebook.example/posts/505", ((TextView) submission.findViewById(R.id.textView_post_url)).getText().toString());
        assertEquals("320", ((TextView) submission.findViewById(R.id.textView_like_count)).getText().toString());
        assertEquals("3.4%", ((TextView) submission.findViewById(R.id.textView_engagement_rate)).getText().toString());
    }

    @Test
    public void aSponsorshipOnAnUnlinkedNetworkAsksToRelinkAndOpensTheManagePage() throws Exception {
        // Dropping the facebook link from the stored user makes opening 506 ask the user to
        // relink.
        TestApp.storedUser("aisyah@example.com").getAsJsonObject("social_media").remove("facebook");
        open("506");
        Dialog dialog = dialog();
        assertEquals(TestApp.text("accept_campaign_relink_social_media"), message(dialog));
        // The second button opens the user's manage page with a view intent.
        tap(dialog.findViewById(R.id.textView_dialog_button2));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(CacheManagerUtil.getLoggedInUserData(RuntimeEnvironment.getApplication()).getManageSocialPageUrl(), browser.getDataString());
    }
}
