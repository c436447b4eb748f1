package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.mySponsorship;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.photo;
import static com.braravia.komaci.TestApp.pick;
import static com.braravia.komaci.TestApp.stored;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.DraftForSubmission;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SponsorshipDraftTest {

    @Test
    public void aDraftWithAPhotoIsUploadedSubmittedAndViewable() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        SponsorshipDraftActivity draft = Robolectric.buildActivity(SponsorshipDraftActivity.class,
                mySponsorship(SponsorshipDraftActivity.class, "503")).setup().get();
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

        // View draft on the details screen, which fetched the brief as the My Sponsorship list opens it
        SponsorshipDetailsActivity brief = Robolectric.buildActivity(SponsorshipDetailsActivity.class, new Intent(draft,
                SponsorshipDetailsActivity.class).putExtra("sponsorship", "{\"brief_id\":\"103\"}")).setup().get();
        assertTrue(Host.runUntil(() -> brief.findViewById(R.id.imageView_view_draft_1).isShown(), 15000));
        tap(brief.findViewById(R.id.imageView_view_draft_1));
        DraftDetailsActivity details = next();
        assertEquals("Sunrise run on the ridge, 60 s cut", ((TextView) details.findViewById(R.id.textView_draft_content)).getText().toString());
        assertEquals(1, ((RecyclerView) details.findViewById(R.id.recyclerView_draft_media)).getAdapter().getItemCount());
        assertTrue(((TextView) details.findViewById(R.id.textView_sponsorship_title)).getText().toString().contains("Weekend trail run"));
    }
}
