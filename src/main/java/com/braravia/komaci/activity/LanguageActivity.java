/*
 * Lets the user pick one of the active languages passed in as a JSON extra. The choice is then
 * either applied by downloading and loading that language's strings file (action "select") or by
 * posting the change to the user's profile (action "change"). The chosen language is cached
 * through CacheManagerUtil before either path runs. On the "select" path, the file is saved as
 * language.txt in the app's external files directory. When the inherited downloadSuccess hook
 * runs, the file is parsed and mapped, and the user is routed by login state. On the "change"
 * path, a successful profile update restarts the app from the splash screen.
 */
package com.braravia.komaci.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.LanguageSelectListViewAdapter;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LanguageActivity extends BaseActivity {

    private Intent intent;
    private String action;
    /**
     * One fixed name is shared by the delete check, the download and the parser, so all three
     * address the same file.
     */
    private String languageFileName = "language.txt";
    /**
     * Starts as the cached language, if any, and is replaced on each row tap. saveLanguage caches
     * and acts on whatever it holds at that moment.
     */
    private Language languageSelected;
    private LinearLayout saveButtonImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        // Preloads the cached language. In "change" mode the save button is enabled without any
        // tap, so saving still has a language to store.
        if (CacheManagerUtil.getLanguageSelected(this) != null) {
            languageSelected = CacheManagerUtil.getLanguageSelected(this);
        }

        // Register the broadcast receiver
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The download-complete receiver is registered above, before initView, so it is already
        // listening by the time a save can start a download.
        initView();
    }

    private void initView() {
        intent = getIntent();

        saveButtonImageView = findViewById(R.id.button_select_language);

        TextView buttonNext = findViewById(R.id.button_next);
        // Falls back to the literal "NEXT" when the localised label is null or empty.
        buttonNext.setText(StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("label_next")) ? "NEXT" : SingletonUtil.getInstance().getStringValue("label_next"));

        // receive data
        String json = intent.getStringExtra("languages");
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Language
        // objects rather than maps. A missing extra makes fromJson return null, which the filter
        // below checks for.
        Type listType = new TypeToken<ArrayList<Language>>(){}.getType();
        List<Language> languageList = new Gson().fromJson(json, listType);
        // The action extra fixes the mode for the whole screen. Every branch below compares it
        // only against "select" and "change".
        action = intent.getStringExtra("action");

        LinearLayout toolbarLinearLayout = findViewById(R.id.toolbar);
        // setup toolbar
        if (action.equals("select")) {
            // Passes no icon and no listener, so first-time selection shows no back control in the
            // toolbar.
            ToolbarUtil.setupToolbar(toolbarLinearLayout, getString(R.string.title_select_language), 0, null);
        }
        else if (action.equals("change")) {
            ToolbarUtil.setupToolbar(toolbarLinearLayout, SingletonUtil.getInstance().getStringValue("title_change_language"), R.mipmap.icon_backbutton, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    onBackPressed();
                }
            });
            // Enabled up front because a language is already chosen when changing. In "select"
            // mode the button only gets its handler from the row click below.
            FormUtil.enableButton(saveButtonImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View view) {
                    saveLanguage();
                }
            });
        }

        ListView languageListView = findViewById(R.id.listView_language);

        if (languageList != null && languageList.size() > 0) {
            // Drops inactive languages in place. After a removal the next item shifts down to
            // index i, so i is decremented to check it. Example: [A off, B off, C on] removes A at
            // i=0, steps back to 0, removes B, then keeps C.
            for (int i = 0; i < languageList.size(); i++) {
                if (!languageList.get(i).isActive()) {
                    languageList.remove(i);
                    i--;
                }
            }
        }

        LanguageSelectListViewAdapter languageSelectListViewAdapter = new LanguageSelectListViewAdapter(this, languageList);
        languageSelectListViewAdapter.setOnItemClickListener(new LanguageSelectListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, Language language) {
                // Each tap overwrites the selection and re-attaches the save handler, so saving
                // always uses the last row tapped.
                languageSelected = language;
                saveButtonImageView.setEnabled(true);
                FormUtil.enableButton(saveButtonImageView, new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        saveLanguage();
                    }
                });
            }
        });

        languageListView.setAdapter(languageSelectListViewAdapter);
    }

    private void saveLanguage() {
        // Cached first, so the choice is kept even if the download or request that follows fails.
        CacheManagerUtil.setLanguageSelected(this, languageSelected);
        if (action.equals("select")) {
            downloadLanguageFile();
        }
        else if (action.equals("change")) {
            updateUserProfileApiPostRequest(CacheManagerUtil.getLoggedInUserData(this));
        }
    }

    private void downloadLanguageFile() {
        // The same path is rebuilt in processLanguageFile, so both must keep the same directory
        // argument and file name.
        File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
        // An old file is deleted first so the new download can reuse the name. If delete returns
        // false, no download starts and the screen stays as it is.
        if (file.exists()) {
            if (file.delete()) {
                downloadFile(this, languageSelected.getDownloadUrl(), languageFileName);
            }
        }
        else {
            downloadFile(this, languageSelected.getDownloadUrl(), languageFileName);
        }
    }

    private void processLanguageFile() {
        showProgressDialog(this);
        File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            // Rebuilds the text line by line, restoring the newline that readLine strips from each
            // line.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            // json to map
            JSONObject json = new JSONObject(text.toString());
            toMap(json);

        } catch (Exception e) {
            // Any read or parse error is only logged. The steps below still run, so the screen
            // moves on even when nothing was mapped.
            e.printStackTrace();
        }
        dismissProgressDialog();
        saveLanguageSuccess();
    }

    private void saveLanguageSuccess() {
        // Reads the action again from the launching intent. It holds the same value as the field
        // set in initView.
        String action = intent.getStringExtra("action");

        if (action.equals("select")) {
            finishSelectLanguage();
        }
        else if (action.equals("change")) {
            onBackPressed();
        }
    }

    /**
     * Routes after a first-time selection: dashboard for a logged-in user with linked social
     * media, the manage-social page for one without, and MainActivity when no user is cached.
     */
    private void finishSelectLanguage() {
        User loggedInUser = CacheManagerUtil.getLoggedInUserData(this);
        if (loggedInUser != null) {
            if (loggedInUser.isHasLinkedSocialMedia()) {
                // Forwards this screen's extras, including the languages JSON and the action, to
                // the dashboard.
                startDashboardActivity(this, getIntent().getExtras());
            }
            else {
                // Opens the manage-social page in the browser and leaves this screen open. When
                // there is no URL, nothing happens.
                if (!StringUtil.isNullOrEmpty(loggedInUser.getManageSocialPageUrl())) {
                    openUrlInBrowser(loggedInUser.getManageSocialPageUrl());
                }
            }
        }
        else {
            startAppActivityWithFinish(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Goes back to the splash screen as a new task with CLEAR_TASK, so the app starts over with the
     * updated user and language and no older screen stays behind it.
     */
    private void forceRestart() {
        finish();
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void downloadSuccess() {
        super.downloadSuccess();
        // Runs the base handling first, then parses the downloaded file. This is how the "select"
        // path continues after downloadLanguageFile.
        processLanguageFile();
    }

    public void updateUserProfileApiPostRequest(final User currentUser) {
        showProgressDialog(this);

        // OkHttp delivers both callbacks on a background thread, so every UI step, including
        // dismissing progress, is posted with runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUpdateUserProfile(this, currentUser)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(LanguageActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread, since string() does blocking I/O
                    // and the body can be consumed only once.
                    final User user = new Gson().fromJson(response.body().string(), User.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("### Updated user ", new Gson().toJson(user));
                            if (user != null) {
                                // The token of the user that was sent is copied onto the returned
                                // user before it replaces the cached one.
                                user.setToken(currentUser.getToken());

                                // update local data
                                CacheManagerUtil.getInstance().saveLoggedInUserData(LanguageActivity.this, user);
                            }
                            dismissProgressDialog();
                            // The restart runs even when the body parsed to null, so a successful
                            // response always ends in a fresh start from the splash screen.
                            forceRestart();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(LanguageActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // REQUEST_WRITE_STORAGE is inherited. Granting it retries the language download; denial
        // only shows a toast.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // Check to see if the required permissions were granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadLanguageFile();
            }
            else {
                // display a message that the app was not allowed to read the contact list
                Toast.makeText(getApplicationContext(), "The app was not allowed to read your contact", Toast.LENGTH_LONG).show();
            }
        }
    }
}
