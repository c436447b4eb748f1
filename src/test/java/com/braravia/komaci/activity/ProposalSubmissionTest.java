/*
 * Covers sending a proposal for my sponsorship 508: picking a photo, uploading it, storing the
 * idea and media, and seeing them again on the submission screen. It also checks two refusals:
 * Done on an empty idea, and a recorded video that is too large. openFirstProposal is shared. It
 * waits for the proposals list to fill, taps the row at index 1 and returns the loaded submission
 * screen. The first test calls it twice, before and after submitting.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.loaded;
import static com.braravia.komaci.TestApp.mySponsorship;
import static com.braravia.komaci.TestApp.mySponsorshipTab;
import static com.braravia.komaci.TestApp.photo;
import static com.braravia.komaci.TestApp.pick;
import static com.braravia.komaci.TestApp.recordVideo;
import static com.braravia.komaci.TestApp.stored;
import static com.braravia.komaci.TestApp.tap;
import static com.braravia.komaci.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ProposalSubmissionTest {

    private static SponsorshipSubmissionActivity openFirstProposal(ListView proposals) throws Exception {
        // The row at index 1 is tapped, so the wait asks for more than two laid-out children
        // before going on.
        assertTrue(Host.runUntil(() -> {
            shadowOf(proposals).populateItems();
            return proposals.getChildCount() > 2;
        }, 15000));
        tap(proposals.getChildAt(1).findViewById(R.id.panel_sponsorship_1));
        return loaded((SponsorshipSubmissionActivity) Host.startNext(null));
    }

    @Test
    public void aProposalWithOnePhotoIsUploadedSubmittedAndShownBack() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        // Tab 1 of my sponsorships, the same page the pager must return to after submitting.
        ListView proposals = mySponsorshipTab(1, R.id.listView_sponsorship);

        SponsorshipSubmissionActivity submission = openFirstProposal(proposals);
        assertEquals("Skincare routine ideas", ((TextView) submission.findViewById(R.id.textView_sponsorship_title)).getText().toString());
        tap(submission.findViewById(R.id.imageView_submit_proposal));
        ProposalSubmissionActivity proposal = (ProposalSubmissionActivity) Host.startNext(null);
        ((EditText) proposal.findViewById(R.id.editText_proposal_idea)).setText("Three short reels");
        tap(proposal.findViewById(R.id.panel_select_from_library));
        File photo = photo("routine.jpg");
        // The photo's bytes are read before picking, so the check after the upload can show the
        // original file unchanged.
        byte[] picked = Files.readAllBytes(photo.toPath());
        pick(proposal, photo);
        // One picked photo gives an item count of 2, compared with 1 on the untouched screen in
        // the video test.
        assertEquals(2, ((RecyclerView) proposal.findViewById(R.id.recyclerView_proposal_media)).getAdapter().getItemCount());
        tap(proposal.findViewById(R.id.imageView_next));

        Dialog dialog = dialog();
        JsonObject stored = stored("applications", "508");
        // The stored application's status must be 4002 and its idea must match the text typed
        // above.
        assertEquals(4002, stored.get("status").getAsInt());
        assertEquals("Three short reels", stored.get("proposal_idea").getAsString());
        String url = stored.getAsJsonArray("proposal_media").get(0).getAsJsonObject().get("attachment_url").getAsString();
        // The app's reduced copy of the photo sits beside it in the app's Pictures folder; the photo is kept as it was
        File sent = new File(photo.getParentFile(), Uri.parse(url).getLastPathSegment());
        // The URL must point under the upload host's tmp folder, and the file name must start with
        // IMG_, which marks it as a copy rather than routine.jpg.
        assertTrue(url, url.startsWith("https://127.0.0.1:8766/komaci-uploads/tmp/") && sent.getName().startsWith("IMG_"));
        // The bytes served at the URL equal the local copy, so what was uploaded is the copy.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), get(url, null));
        // The original photo keeps exactly the bytes read before it was picked.
        assertArrayEquals(picked, Files.readAllBytes(photo.toPath()));
        assertEquals("Proposal submitted", text(dialog, R.id.textView_dialog_title));

        tap(dialog.findViewById(R.id.textView_dialog_button));
        // The dialog button closes both the proposal screen and the submission screen under it.
        assertTrue(proposal.isFinishing() && submission.isFinishing());
        assertEquals(1, SingletonUtil.getInstance().getMySponsorshipViewPager().getCurrentItem());
        // Reopening the same row shows the submitted idea, its panel made visible and one media
        // item.
        submission = openFirstProposal(proposals);
        assertEquals("Three short reels", ((TextView) submission.findViewById(R.id.textView_proposal_idea)).getText().toString());
        assertEquals(View.VISIBLE, submission.findViewById(R.id.panel_submitted_proposal_idea).getVisibility());
        assertEquals(1, ((RecyclerView) submission.findViewById(R.id.recyclerView_proposal_media)).getAdapter().getItemCount());
    }

    /** The proposal screen of my sponsorship 508, logged in. */
    private static ProposalSubmissionActivity open() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        // Built directly from the mySponsorship intent for 508, without going through the list.
        return Robolectric.buildActivity(ProposalSubmissionActivity.class, mySponsorship(ProposalSubmissionActivity.class, "508")).setup().get();
    }

    @Test
    public void doneOnTheStillEmptyIdeaSubmitsNothing() throws Exception {
        ProposalSubmissionActivity proposal = open();
        ((EditText) proposal.findViewById(R.id.editText_proposal_idea)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper runs anything the Done action posted; no dialog afterwards means
        // nothing was submitted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRecordedVideoStillTooLargeAfterCompressionIsRefused() throws Exception {
        ProposalSubmissionActivity proposal = open();
        // The recording is 64001 * 1024 = 65,537,024 bytes, one KiB past 64000 KiB.
        recordVideo(proposal, 64001 * 1024);
        // The 20000 ms wait leaves time for the processing that comes before the refusal toast.
        assertTrue(Host.runUntil(() -> text("attachments_larger_than_16mb").equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The count stays at 1, so the refused video was never added to the media list.
        assertEquals(1, ((RecyclerView) proposal.findViewById(R.id.recyclerView_proposal_media)).getAdapter().getItemCount());
    }
}
