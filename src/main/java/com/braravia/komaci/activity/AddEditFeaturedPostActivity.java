package com.braravia.komaci.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.FeaturedItem;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Adds, edits or deletes one featured item of the logged-in user. The "socialMediaType" extra
 * picks the list: "instagram" (Instagram posts), "blog" (blog posts) or "pressMediaAward" (press,
 * media and awards). Posts carry only a post URL; awards carry a title and a URL. The whole cached
 * user, with the changed list, is sent to the featured-items endpoint; the updated user it replies
 * with replaces the cached one and RESULT_OK is returned.
 */
public class AddEditFeaturedPostActivity extends BaseActivity implements TextWatcher {

    private LinearLayout toolbar;
    private LinearLayout awardTitlePanel;
    private EditText awardTitleEditText;
    private EditText postUrlEditText;
    private LinearLayout saveImageView;  // Wrapper
    private TextView saveTextView;       // Text
    private LinearLayout deleteImageView; // Wrapper
    private TextView deleteTextView;      // Text

    private List<View> editTextList;

    /**
     * "add" appends a new item; "edit" replaces or deletes the item at position.
     */
    private String action;
    /**
     * Index of the edited item in its list (for Instagram posts the index in the flat list, not
     * the grid row). The caller passes -1 when adding.
     */
    private int position = -1;
    private String socialMediaType;
    /**
     * The item being edited, or null when adding (the caller sends the JSON "null").
     */
    private FeaturedItem featuredItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_featured_post);

        AndroidBug5497Workaround.assistActivity(this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            action = bundle.getString("action");
            position = bundle.getInt("position", -1);
            socialMediaType = bundle.getString("socialMediaType");
            // Gson turns the JSON "null" into a null item.
            featuredItem = new Gson().fromJson(bundle.getString("featuredItem"), FeaturedItem.class);
        }

        initializeComponents();
        setupToolbar();
    }

    private void initializeComponents() {

        // Toolbar
        toolbar = (LinearLayout) findViewById(R.id.toolbar);

        // Fields
        awardTitlePanel = (LinearLayout) findViewById(R.id.panel_award_title);
        awardTitleEditText = (EditText) findViewById(R.id.editText_award_title);
        postUrlEditText = (EditText) findViewById(R.id.editText_post_url);
        TextView awardTitleLabelTextView = (TextView) findViewById(R.id.textView_field_award_title);
        TextView postUrlLabelTextView = (TextView) findViewById(R.id.textView_field_post_url);

        // Buttons
        saveImageView = (LinearLayout) findViewById(R.id.imageView_save);
        saveTextView = (TextView) findViewById(R.id.button_save);
        saveTextView.setText(SingletonUtil.getInstance().getStringValue("label_save"));
        deleteImageView = (LinearLayout) findViewById(R.id.imageView_delete);
        deleteTextView = (TextView) findViewById(R.id.button_delete);
        deleteTextView.setText(SingletonUtil.getInstance().getStringValue("label_delete"));

        // Both fields are required for an award; a post needs only its URL.
        editTextList = new ArrayList<View>();

        if (socialMediaType.equalsIgnoreCase("pressMediaAward")) {
            awardTitlePanel.setVisibility(View.VISIBLE);
            awardTitleLabelTextView.setText(SingletonUtil.getInstance().getStringValue("field_award_title"));
            postUrlLabelTextView.setText(SingletonUtil.getInstance().getStringValue("field_award_url"));
            editTextList.add(awardTitleEditText);
        } else {
            awardTitlePanel.setVisibility(View.GONE);
            postUrlLabelTextView.setText(socialMediaType.equalsIgnoreCase("instagram") ?
                    SingletonUtil.getInstance().getStringValue("sponsorship_submission_instagram_post_url") :
                    SingletonUtil.getInstance().getStringValue("field_blog_website_link"));
        }
        editTextList.add(postUrlEditText);

        // An item being edited fills the fields with what it has now.
        if (featuredItem != null) {
            if (socialMediaType.equalsIgnoreCase("pressMediaAward")) {
                awardTitleEditText.setText(featuredItem.getAwardTitle());
                postUrlEditText.setText(featuredItem.getAwardUrl());
            } else {
                postUrlEditText.setText(featuredItem.getPostUrl());
            }
        }

        awardTitleEditText.addTextChangedListener(this);
        postUrlEditText.addTextChangedListener(this);
        updateSaveButton();

        // Only an existing item can be deleted.
        if (action.equalsIgnoreCase("edit")) {
            deleteImageView.setVisibility(View.VISIBLE);
            deleteImageView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    proceedToDelete();
                }
            });
        } else {
            deleteImageView.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        String toolbarTitle;

        if (socialMediaType.equalsIgnoreCase("instagram")) {
            toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_featured_instagram_posts");
        } else if (socialMediaType.equalsIgnoreCase("blog")) {
            toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_featured_blog_posts");
        } else {
            toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_featured_press_media_awards");
        }

        ToolbarUtil.setupToolbar(toolbar, toolbarTitle, R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                Intent intent = new Intent();
                // Leaving through the toolbar button reports RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED, intent);
                onBackPressed();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateSaveButton();
    }

    /**
     * Save is enabled only while every required field is filled.
     */
    private void updateSaveButton() {
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            FormUtil.enableButton(saveImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    proceedToSave();
                }
            });
        } else {
            FormUtil.disableButton(saveImageView);
        }
    }

    /**
     * Editing keeps the item's other fields (for an Instagram post the image, logo and counts the
     * server filled in) and changes only what this screen shows.
     */
    private void proceedToSave() {

        hideKeyboard();

        User user = CacheManagerUtil.getLoggedInUserData(this);
        List<FeaturedItem> featuredItemList = getFeaturedItemList(user);

        FeaturedItem item = (featuredItem != null) ? featuredItem : new FeaturedItem();

        if (socialMediaType.equalsIgnoreCase("pressMediaAward")) {
            item.setAwardTitle(awardTitleEditText.getText().toString().trim());
            item.setAwardUrl(postUrlEditText.getText().toString().trim());
        } else {
            item.setPostUrl(postUrlEditText.getText().toString().trim());
        }

        if (action.equalsIgnoreCase("edit")) {
            featuredItemList.set(position, item);
        } else {
            featuredItemList.add(item);
        }

        updateFeaturedItemApiPostRequest(user);
    }

    private void proceedToDelete() {

        hideKeyboard();

        User user = CacheManagerUtil.getLoggedInUserData(this);
        getFeaturedItemList(user).remove(position);

        updateFeaturedItemApiPostRequest(user);
    }

    /**
     * Returns the user's own list for socialMediaType, so changes made to it go into the user
     * that is sent. A user without that list yet gets an empty one.
     */
    private List<FeaturedItem> getFeaturedItemList(User user) {
        List<FeaturedItem> featuredItemList;

        if (socialMediaType.equalsIgnoreCase("instagram")) {
            if (user.getInstaFeaturedPostList() == null) {
                user.setInstaFeaturedPostList(new ArrayList<FeaturedItem>());
            }
            featuredItemList = user.getInstaFeaturedPostList();
        } else if (socialMediaType.equalsIgnoreCase("blog")) {
            if (user.getBlogFeaturedPostList() == null) {
                user.setBlogFeaturedPostList(new ArrayList<FeaturedItem>());
            }
            featuredItemList = user.getBlogFeaturedPostList();
        } else {
            if (user.getAwardList() == null) {
                user.setAwardList(new ArrayList<FeaturedItem>());
            }
            featuredItemList = user.getAwardList();
        }

        return featuredItemList;
    }

    /**
     * Sends the changed user. OkHttp runs the callbacks off the main thread, so all UI and cache
     * work is posted back with runOnUiThread. The cached user is replaced by the server's reply
     * only on success, so a failed save leaves it as it was.
     */
    private void updateFeaturedItemApiPostRequest(final User user) {

        showProgressDialog(this);

        APIsUtil.getInstance().newCall(APIsUtil.postUpdateFeaturedItem(this, user)).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(AddEditFeaturedPostActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The reply is the updated profile, with what the server filled in for the
                    // items (e.g. an Instagram post's image and counts). The body is read here on
                    // the background thread, because string() does I/O and can be consumed only
                    // once.
                    final User updatedUser = new Gson().fromJson(response.body().string(), User.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updatedUser != null) {
                                // Keeps the current session token on the user before it is saved.
                                updatedUser.setToken(user.getToken());

                                // update local data
                                CacheManagerUtil.saveLoggedInUserData(AddEditFeaturedPostActivity.this, updatedUser);
                            }
                            dismissProgressDialog();

                            // The caller rebuilds its featured list from the cached user on
                            // RESULT_OK.
                            Intent intent = new Intent();
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(AddEditFeaturedPostActivity.this, response);
                        }
                    });
                }
            }
        });
    }
}
