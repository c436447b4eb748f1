package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.loaded;
import static com.braravia.komaci.TestApp.mySponsorshipTab;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.photo;
import static com.braravia.komaci.TestApp.pick;
import static com.braravia.komaci.TestApp.returnResult;
import static com.braravia.komaci.TestApp.stored;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(Host.runUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 1, 15000));
        shadowOf(list).populateItems();
        tap(list.getChildAt(2));
        SponsorshipDetailsActivity brief = loaded(next());
        assertTrue(Host.runUntil(() -> brief.findViewById(R.id.imageView_submit_draft_1).isShown(), 15000));
        tap(brief.findViewById(R.id.imageView_submit_draft_1));
        Intent request = shadowOf(brief).peekNextStartedActivityForResult().intent;
        SponsorshipDraftActivity draft = next();
        ((EditText) draft.findViewById(R.id.editText_proposal_idea)).setText("Sunrise run on the ridge, 60 s cut");
        tap(draft.findViewById(R.id.panel_select_from_library));
        File photo = photo("ridge.jpg");
        pick(draft, photo);
        tap(draft.findViewById(R.id.imageView_submit));

        dialog();
        JsonObject stored = stored("applications", "503");
        assertEquals(4002, stored.get("status").getAsInt());
        assertEquals("Sunrise run on the ridge, 60 s cut", stored.get("draft_desc").getAsString());
        String url = stored.getAsJsonArray("draft_media").get(0).getAsJsonObject().get("attachment_url").getAsString();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get(url, null));
        assertEquals(Activity.RESULT_OK, shadowOf(draft).getResultCode());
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
}
