/*
 * Tests the draft submission for application 503 of a seeded user, opened from My Sponsorship or
 * started directly. Tests write the proposal idea, pick a photo or record a video, and submit.
 * They then check the stored application, the uploaded bytes, the activity result and the screens
 * that follow. Photos, picker results and recorded videos come from TestApp helpers, and stored
 * records are edited in place to set the status the server holds.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.loaded;
import static com.braravia.komaci.TestApp.mySponsorship;
import static com.braravia.komaci.TestApp.mySponsorshipTab;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.photo;
import static com.braravia.komaci.TestApp.pick;
import static com.braravia.komaci.TestApp.recordVideo;
import static com.braravia.komaci.TestApp.returnResult;
import static com.braravia.komaci.TestApp.stored;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.DraftForSubmission;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipDraftTest {

    @Test
    public void aDraftWithAPhotoIsUploadedSubmittedAndViewable() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        // The My Sponsorship list's second row (application 503, "submit draft") opens its details
        ListView list = mySponsorshipTab(0, R.id.listView_ms_sponsorship);
        // The list wraps its adapter in a HeaderViewListAdapter; the wait is for more than one
        // data row.
        assertTrue(Host.runUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 1, 15000));
        shadowOf(list).populateItems();
        // Child 0 is the header, so child 2 is the second data row, application 503.
        tap(list.getChildAt(2));
        SponsorshipDetailsActivity brief = loaded(next());
        assertTrue(Host.runUntil(() -> brief.findViewById(R.id.imageView_submit_draft_1).isShown(), 15000));
        tap(brief.findViewById(R.id.imageView_submit_draft_1));
        // The request intent is peeked, not taken, so next() can still open the draft screen and
        // returnResult can answer this same request later.
        Intent request = shadowOf(brief).peekNextStartedActivityForResult().intent;
        SponsorshipDraftActivity draft = next();
        ((EditText) draft.findViewById(R.id.editText_proposal_idea)).setText("Sunrise run on the ridge, 60 s cut");
        tap(draft.findViewById(R.id.panel_select_from_library));
        File photo = photo("ridge.jpg");
        // The original bytes are read before picking, so the check after upload can show the photo
        // was left unchanged.
        byte[] picked = Files.readAllBytes(photo.toPath());
        pick(draft, photo);
        tap(draft.findViewById(R.id.imageView_submit));

        // dialog() waits for the dialog shown once submission ends.
        dialog();
        JsonObject stored = stored("applications", "503");
        assertEquals(4002, stored.get("status").getAsInt());
        assertEquals("Sunrise run on the ridge, 60 s cut", stored.get("draft_desc").getAsString());
        String url = stored.getAsJsonArray("draft_media").get(0).getAsJsonObject().get("attachment_url").getAsString();
        // The app's reduced copy of the photo sits beside it in the app's Pictures folder; the photo is kept as it was
        assertArrayEquals(Files.readAllBytes(new File(photo.getParentFile(), Uri.parse(url).getLastPathSegment()).toPath()), get(url, null));
        assertArrayEquals(picked, Files.readAllBytes(photo.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(draft).getResultCode());
        // The result carries the submitted draft as JSON under the DraftForSubmission extra.
        DraftForSubmission sent = new Gson().fromJson(shadowOf(draft).getResultIntent().getStringExtra("DraftForSubmission"), DraftForSubmission.class);
        assertEquals(url, sent.getDraftAttachment().get(0).getAttachmentUrl());

        // The opened row shows Submitted, the first row keeps its own status; then View draft
        returnResult(brief, request, draft);
        shadowOf(list).populateItems();
        assertEquals(TestApp.text("home_sponsorship_pending"), ((TextView) list.getChildAt(1).findViewById(R.id.textView_sponsorship_status)).getText().toString());
        assertEquals(TestApp.text("home_sponsorship_submitted"), ((TextView) list.getChildAt(2).findViewById(R.id.textView_sponsorship_status)).getText().toString());
        assertTrue(Host.runUntil(() -> brief.findViewById(R.id.imageView_view_draft_1).isShown(), 15000));
        tap(brief.findViewById(R.id.imageView_view_draft_1));
        DraftDetailsActivity details = next();
        assertEquals("Sunrise run on the ridge, 60 s cut", ((TextView) details.findViewById(R.id.textView_draft_content)).getText().toString());
        assertEquals(1, ((RecyclerView) details.findViewById(R.id.recyclerView_draft_media)).getAdapter().getItemCount());
        assertTrue(((TextView) details.findViewById(R.id.textView_sponsorship_title)).getText().toString().contains("Weekend trail run"));
    }

    /** The draft screen of my sponsorship 503 as the details screen opens it. */
    private static SponsorshipDraftActivity open() throws Exception {
        return Robolectric.buildActivity(SponsorshipDraftActivity.class, mySponsorship(SponsorshipDraftActivity.class, "503")).setup().get();
    }

    @Test
    public void aDraftTheServerRefusedIsSentAgainWithItsSavedMediaOnce() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        JsonObject application = stored("applications", "503");
        // The application already holds one saved attachment before the draft screen opens.
        application.add("draft_media", JsonParser.parseString("[{\"attachment_url\":\"https://127.0.0.1:8766/komaci-uploads/tmp/trail.jpg\"}]"));
        SponsorshipDraftActivity draft = open();
        ((EditText) draft.findViewById(R.id.editText_proposal_idea)).setText("Sunrise run on the ridge");
        tap(draft.findViewById(R.id.panel_select_from_library));
        pick(draft, photo("ridge.jpg"));
        // With the status set to 4002 before the first submit, that submit is refused; the dialog
        // button below closes the error.
        application.addProperty("status", 4002);
        tap(draft.findViewById(R.id.imageView_submit));
        tap(dialog().findViewById(R.id.textView_dialog_button));

        // With the status back at 4001 the resubmission goes through; the stored media then number
        // two: the saved attachment plus the picked photo.
        application.addProperty("status", 4001);
        tap(draft.findViewById(R.id.imageView_submit));
        dialog();
        assertEquals(2, stored("applications", "503").getAsJsonArray("draft_media").size());
    }

    @Test
    public void aRecordedVideoStillTooLargeAfterCompressionIsRefused() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        SponsorshipDraftActivity draft = open();
        // 64001 KiB is one KiB over 64000 KiB. The toast may take up to 20 s while compression
        // runs, and the list keeps its single item.
        recordVideo(draft, 64001 * 1024);
        assertTrue(Host.runUntil(() -> TestApp.text("attachments_larger_than_16mb").equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(1, ((RecyclerView) draft.findViewById(R.id.recyclerView_proposal_media)).getAdapter().getItemCount());
    }
}
