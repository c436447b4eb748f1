/*
 * Lets the user pick one story to hand back to the calling screen, either from a list fetched from
 * the server or by uploading a gallery image to S3. onCreate reads the caller's position, wires
 * the views and toolbar, then starts an asynchronous fetch whose callback parses JSON into Story
 * objects and, on the UI thread, passes them to compileStoryData to build the adapter's row list.
 * The submit button takes the adapter's selected story, and a finished upload builds a new Story.
 * Both go through proceedToNext, which writes the position and the story as JSON into the result
 * and closes the screen.
 */
package com.braravia.komaci.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.StoryMultiViewTypeAdapter;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.model.Story;
import com.braravia.komaci.model.StoryData;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AmazonUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SelectStoryActivity extends BaseActivity {
    private TextView emptyErrorStateTextView;
    private LinearLayout loadingStatePanel;
    private LinearLayout contentPanel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView storyRecyclerView;
    private StoryMultiViewTypeAdapter storyMultiViewTypeAdapter;
    /**
     * Slot index passed in by the caller and returned unchanged with the result; it stays 0 when
     * the extra is absent.
     */
    private int position;
    private LinearLayout submitImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_story);

        // Extras can be null when the activity is started without any, hence the check before
        // reading position.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("position")) {
                position = bundle.getInt("position", 0);
            }
        }

        initializeComponents();
        setupToolbar();
        // The first load runs here, and later loads run from the swipe-to-refresh listener; both
        // reset the panels the same way.
        userIgStoriesGetRequest();
    }

    private void initializeComponents() {
        emptyErrorStateTextView = findViewById(R.id.textView_error_empty_state);
        loadingStatePanel = findViewById(R.id.panel_loading_state);
        contentPanel = findViewById(R.id.panel_content);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::userIgStoriesGetRequest);

        storyRecyclerView = findViewById(R.id.recyclerView_story);
        submitImageView = findViewById(R.id.imageView_submit);

        TextView submitTextView = findViewById(R.id.button_submit);
        submitTextView.setText(SingletonUtil.getInstance().getStringValue("label_submit"));

        // The adapter is only created after a successful fetch, so this click reads whichever
        // adapter the latest load installed.
        FormUtil.enableButton(submitImageView, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                proceedToNext(storyMultiViewTypeAdapter.getSelectedStory());
            }
        });
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(findViewById(R.id.toolbar), SingletonUtil.getInstance().getStringValue("select_story"), R.mipmap.icon_backbutton,
                new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        onBackPressed();
                    }
                });
    }

    /**
     * Shows the loading panel, then fetches the user's stories; the OkHttp callbacks run off the
     * main thread, so every view change is posted through runOnUiThread.
     */
    private void userIgStoriesGetRequest() {
        emptyErrorStateTextView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);

        Call mCall = APIsUtil.getInstance().newCall(APIsUtil.getUserStories(this));
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A transport failure shows the exception's message in the error view and stops
                // the refresh spinner.
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    emptyErrorStateTextView.setVisibility(View.VISIBLE);
                    loadingStatePanel.setVisibility(View.GONE);
                    contentPanel.setVisibility(View.GONE);

                    emptyErrorStateTextView.setText(e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Parsing and reading the body happen on the network thread, and string() also
                    // consumes the body; only the finished list is handed to the UI thread.
                    final List<Story> stories = new ArrayList<Story>(Arrays.asList(new Gson().fromJson(response.body().string(), Story[].class)));

                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        loadingStatePanel.setVisibility(View.GONE);
                        contentPanel.setVisibility(View.VISIBLE);

                        compileStoryData(stories);
                    });
                } else {
                    // The non-success body is never read, so the response is closed explicitly
                    // before showing a generic error.
                    response.close();

                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        emptyErrorStateTextView.setVisibility(View.VISIBLE);
                        loadingStatePanel.setVisibility(View.GONE);
                        contentPanel.setVisibility(View.GONE);

                        emptyErrorStateTextView.setText("Error");
                    });
                }
            }
        });
    }

    // Groups stories by creation time (newest first) into rows of three, with a footer after each block
    private void compileStoryData(List<Story> stories) {
        // Stories sharing the same creation time end up in one list, in server order.
        Map<Integer, List<Story>> tempMap = new HashMap<Integer, List<Story>>();

        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);

            if (tempMap.containsKey(story.getCreatedTime())) {
                List<Story> tempStories = tempMap.get(story.getCreatedTime());
                tempStories.add(story);
            } else {
                List<Story> tempStories = new ArrayList<Story>();
                tempStories.add(story);

                tempMap.put(story.getCreatedTime(), tempStories);
            }
        }

        // Descending keys put the largest creation time first.
        Map<Integer, List<Story>> treeMap = new TreeMap<Integer, List<Story>>(Collections.reverseOrder());
        treeMap.putAll(tempMap);

        int size = 3;
        List<Story> tempList = new ArrayList<Story>();
        int counter = 0;
        List<StoryData> storyDatas = new ArrayList<>();

        for (Map.Entry<Integer, List<Story>> entry : treeMap.entrySet()) {
            List<Story> list = entry.getValue();
            // The first story of each creation-time group is flagged, so the adapter can tell
            // where a group starts.
            Story firstItem = list.get(0);
            firstItem.setFirstItem(true);

            // Every third group closes the block built so far. Example: group sizes 2, 1, 4, 1
            // give a block of 7 stories (ceil(7/3) = 3 rows at indexes 0, 1, 2) plus a 541 entry,
            // then the last group alone gives 1 row plus a 541 entry.
            if ((counter != 0 && counter % size == 0) || counter == treeMap.size()) {
                // Adds ceil(n/3) entries that all share the same tempList, each with its row
                // index, so every entry refers to its own three-item slice of that list.
                for (int i = 0; i < ((tempList.size() % size == 0) ? tempList.size()/size : (tempList.size()/size)+1); i++) {
                    StoryData storyData = new StoryData(540, i, tempList);
                    storyDatas.add(storyData);
                }

                StoryData footerStoryData = new StoryData(541, -1, null);
                storyDatas.add(footerStoryData);

                // A fresh list is needed because the entries just added still hold a reference to
                // the old one.
                tempList = new ArrayList<Story>();
            }
            tempList.addAll(list);
            counter += 1;

            // The last group flushes whatever is left, even if fewer than three groups are
            // pending.
            if (counter == treeMap.size()) {
                for (int i = 0; i < ((tempList.size() % size == 0) ? tempList.size()/size : (tempList.size()/size)+1); i++) {
                    StoryData storyData = new StoryData(540, i, tempList);
                    storyDatas.add(storyData);
                }

                StoryData footerStoryData = new StoryData(541, -1, null);
                storyDatas.add(footerStoryData);
            }
        }

        // With no stories the loops add nothing, so a lone 541 entry is added and the submit
        // button is hidden.
        if (stories.size() == 0) {
            StoryData footerStoryData = new StoryData(541, -1, null);
            storyDatas.add(footerStoryData);

            submitImageView.setVisibility(View.GONE);
        } else {
            submitImageView.setVisibility(View.VISIBLE);
        }

        // Each load replaces the adapter and layout manager rather than updating the old adapter.
        storyMultiViewTypeAdapter = new StoryMultiViewTypeAdapter(this, storyDatas);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        storyRecyclerView.setLayoutManager(linearLayoutManager);
        storyRecyclerView.setItemAnimator(new DefaultItemAnimator());
        storyRecyclerView.setAdapter(storyMultiViewTypeAdapter);
    }

    private void proceedToNext(Story story) {
        // A null story, such as no selection on submit, leaves the screen open and sets no result.
        if (story != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("position", position);
            returnIntent.putExtra("story", new Gson().toJson(story));
            setResult(Activity.RESULT_OK,returnIntent);
            // setResult has to come before leaving the screen so that the caller receives
            // RESULT_OK with both extras.
            onBackPressed();
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, which
     * the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        // The picked content URI is turned into a file path; when no path comes
                        // back, nothing is uploaded.
                        String resultURI = MediaUtil.getPath(SelectStoryActivity.this, result.getData().getData());
                        if (resultURI != null) {
                            uploadIgMedia(SelectStoryActivity.this, new File(resultURI));
                        }
                    }
                }
            }
    );

    /**
     * Opens the system picker for images in external storage; the result arrives in
     * activityResultLauncher above.
     */
    public void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activityResultLauncher.launch(intent);
    }

    /**
     * Uploads the file to the configured bucket under a key from AmazonUtil; on completion the
     * file becomes a new Story that is returned like a selected one.
     */
    public void uploadIgMedia(Context context, File file) {
        showProgressDialog(context);

        if (file != null) {
            String pathOnS3 = AmazonUtil.getObjectKey(context, file.getAbsolutePath());

            final AmazonS3 s3 = new AmazonS3Client(AmazonUtil.getCredentialsProvider(context));
            s3.setRegion(Region.getRegion(getString(R.string.aws_region)));

            TransferUtility transferUtility = new TransferUtility(s3, context);
            TransferObserver transferObserver = transferUtility.upload(getString(R.string.aws_bucket),pathOnS3, file);

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED triggers the result; other states such as in-progress are
                    // ignored here.
                    if (state == TransferState.COMPLETED) {
                        URL url = s3.getUrl(getString(R.string.aws_bucket), pathOnS3);
                        Log.i("### URL: ", url.toString());

                        // The attachment takes the object's public S3 URL, a MIME type worked out
                        // from that URL, and the byte total reported by the transfer.
                        ProposalAttachment proposalAttachment = new ProposalAttachment();
                        proposalAttachment.setAttachmentUrl(url.toString());
                        proposalAttachment.setMimeType(MediaUtil.getMimeType(url.toString()));
                        proposalAttachment.setFileSize(transferObserver.getBytesTotal());

                        dismissProgressDialog();

                        Story story = new Story();
                        // Id 0 marks the story as built from an upload rather than taken from the
                        // fetched list.
                        story.setId(0);
                        story.setContentImage(proposalAttachment);
                        proceedToNext(story);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.i("### Upload", bytesCurrent + "_" + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    // On failure the progress dialog is closed and a toast is shown, and the
                    // screen stays open for another try.
                    dismissProgressDialog();

                    Log.i("### Upload", ex.getMessage());
                    Toast.makeText(SelectStoryActivity.this, "Upload error", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
