/*
 * Runs the app's startup chain behind a splash screen. After a one-second delay it checks the
 * installed build against the server's newest build and, if outdated, shows an update dialog that
 * leads to the store. Otherwise it fetches the country list and refreshes the cached country, or
 * sends the user to choose one. With a cached country it either opens language selection or
 * downloads the chosen language file. Once the download completes it parses the file and routes by
 * the cached user. The download receiver registered in onCreate is unregistered on each path that
 * leaves for another screen.
 */
package com.braravia.komaci.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.braravia.komaci.R;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.CountryList;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.model.SettingsOptions;
import com.braravia.komaci.model.User;
import com.braravia.komaci.model.Version;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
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

public class SplashScreenActivity extends BaseActivity {

    /**
     * Name of the language file under the app's external files directory; the download, parse and
     * existence checks all build the same path from it.
     */
    private final String languageFileName = "language.txt";
    /**
     * Stays 0 if the package lookup fails, so any newer server build then triggers the update
     * dialog.
     */
    private int currentVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Uri uri = getIntent().getData();
        // Only deep links with the paths /new-user or /settings are stored in SingletonUtil; other
        // URIs are ignored.
        if(uri != null && (uri.getPath().equalsIgnoreCase("/new-user") || uri.getPath().equalsIgnoreCase("/settings"))) {
            SingletonUtil.getInstance().setDeeplink(uri);
        }

        // Starts the chain on the main thread after 1000 ms so the splash layout stays visible
        // first.
        new Handler().postDelayed(() -> getVersionInfo(), 1000);

        // Listens for DownloadManager completion of the language file. downloadSuccess unregisters
        // it, as does leaving for the store, the country or the language screen without a download.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onSettingsOptionsGetSuccess(SettingsOptions settingsOptions) {
        super.onSettingsOptionsGetSuccess(settingsOptions);
        // Settings options returned by the base class are cached locally.
        CacheManagerUtil.getInstance().saveSettingsOptions(this, settingsOptions);
        new Handler().postDelayed(() -> {

        }, 200);
    }

    private void getVersionInfo() {
        // OkHttp delivers these callbacks on a background thread, so every dialog below goes
        // through runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.getVersion(this)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showConnectionErrorDialog(() -> getVersionInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On success, the installed build is compared with the server's newest Android
                // build.
                if (response.isSuccessful()) {
                    try {
                        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        currentVersionCode = pinfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    Gson gson = new Gson();
                    // The body can be read only once, so it is parsed straight into Version.
                    Version version = gson.fromJson(response.body().string(), Version.class);
                    int newestVersion = version.getAndroidVersion().getBuild();
                    // Example: installed build 42 with a server build of 45 shows the update
                    // dialog; installed build 45 or higher continues to the country request.
                    if (currentVersionCode >= newestVersion) {
                        getCountryInfo();
                    } else {
                        File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
                        // Loads a language file kept from an earlier run, so the update dialog can
                        // use its strings; each empty key falls back to the bundled resource.
                        if (file.exists()) {
                            processLanguageFile();
                        }

                        runOnUiThread(() -> {
                            SingleButtonDialog dialog = new SingleButtonDialog(SplashScreenActivity.this,
                                    StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("app_version_update_message_title")) ? getString(R.string.app_version_update_message_title)
                                            : SingletonUtil.getInstance().getStringValue("app_version_update_message_title"),
                                    StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("app_version_update_message")) ? getString(R.string.app_version_update_message)
                                            : SingletonUtil.getInstance().getStringValue("app_version_update_message"),
                                    StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("button_okay")) ? getString(R.string.button_okay)
                                            : SingletonUtil.getInstance().getStringValue("button_okay")
                                    , () -> redirectGoogleStore());


                            dialog.show();
                        });

                    }
                } else {
                    // The unread body is closed so the connection is released before the retry
                    // dialog.
                    response.close();
                    showConnectionErrorDialog(() -> getVersionInfo());
                }
            }
        });
    }

    private void getCountryInfo() {
        APIsUtil.getInstance().newCall(APIsUtil.getCountry(this)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showConnectionErrorDialog(() -> getCountryInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Country countrySelected = CacheManagerUtil.getCountrySelected(SplashScreenActivity.this);

                    // With a cached country, the server entry of the same name replaces the cached
                    // one, so its stored data matches the server.
                    if (countrySelected != null) {
                        Gson gson = new Gson();
                        List<Country> countryList = gson.fromJson(response.body().string(), CountryList.class).getCountries();
                        for (int i = 0; i < countryList.size(); i++) {
                            if (countryList.get(i).getCountry().equals(countrySelected.getCountry())) {
                                CacheManagerUtil.setCountrySelected(SplashScreenActivity.this, countryList.get(i));
                            }
                        }
                        checkLanguageSelected();
                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this, SelectCountryActivity.class);
                        // Without a cached country, the raw country JSON is passed on for the
                        // selection screen to parse.
                        intent.putExtra("countryList", response.body().string());
                        // Leaving here means no language download will finish, so the receiver is
                        // unregistered first.
                        unregisterReceiver(receiver);
                        startAppActivityWithFinish(intent);
                    }
                } else {
                    response.close();
                    showConnectionErrorDialog(() -> getCountryInfo());
                }
            }
        });
    }

    /**
     * Shown when the version or country request fails, so the startup chain does not stop on the
     * splash. As in the update dialog, a previously downloaded language file is loaded first and
     * each empty key falls back to the bundled resource string. The button sends the request again.
     */
    private void showConnectionErrorDialog(SingleButtonDialog.OnButtonClickListener retry) {
        File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
        if (file.exists()) {
            processLanguageFile();
        }

        runOnUiThread(() -> new SingleButtonDialog(SplashScreenActivity.this,
                StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("dialog_timeout_title")) ? getString(R.string.dialog_timeout_title)
                        : SingletonUtil.getInstance().getStringValue("dialog_timeout_title"),
                StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("dialog_timeout_message")) ? getString(R.string.dialog_timeout_message)
                        : SingletonUtil.getInstance().getStringValue("dialog_timeout_message"),
                StringUtil.isNullOrEmpty(SingletonUtil.getInstance().getStringValue("button_okay")) ? getString(R.string.button_okay)
                        : SingletonUtil.getInstance().getStringValue("button_okay")
                , retry).show());
    }

    /**
     * A user with linked social media goes to the dashboard with this intent's extras. A user
     * without linked social media but with a manage URL gets the browser. Without that URL, or
     * with no cached user, MainActivity opens.
     */
    private void checkingSuccess() {
        User loggedInUserData = CacheManagerUtil.getLoggedInUserData(this);

        if (loggedInUserData != null) {
            if(loggedInUserData.isHasLinkedSocialMedia()) {
                startDashboardActivity(this, getIntent().getExtras());
            } else if(!StringUtil.isNullOrEmpty(loggedInUserData.getManageSocialPageUrl())) {
                openUrlInBrowser(loggedInUserData.getManageSocialPageUrl());
            } else {
                startAppActivityWithFinish(new Intent(SplashScreenActivity.this, MainActivity.class));
            }
        } else {
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            startAppActivityWithFinish(intent);
        }
    }

    private void redirectGoogleStore() {
        final String appName = getPackageName();
        try {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no app can open it.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appName)));
        }
        // The receiver is unregistered before finishing, because the chain ends here without a
        // download.
        unregisterReceiver(receiver);
        finish();
    }

    /**
     * Reached only after a cached country was found and refreshed, so country is read from the
     * cache.
     */
    private void checkLanguageSelected() {
        Language languageSelected = CacheManagerUtil.getLanguageSelected(this);
        if (languageSelected == null) {
            Country country = CacheManagerUtil.getCountrySelected(SplashScreenActivity.this);
            List<Language> languages = country.getLanguages();
            // TypeToken keeps the generic ArrayList<Language> type for Gson when serialising the
            // list for LanguageActivity.
            Type languageListType = new TypeToken<ArrayList<Language>>() {
            }.getType();
            Gson gson = new Gson();
            String languageListString = gson.toJson(languages, languageListType);

            Intent intent = new Intent(SplashScreenActivity.this, LanguageActivity.class);
            intent.putExtra("action", "select");
            intent.putExtra("languages", languageListString);
            unregisterReceiver(receiver);
            startAppActivityWithFinish(intent);
        } else {
            downloadLanguageFile(languageSelected.getDownloadUrl());
        }
    }

    private void downloadLanguageFile(String downloadURL) {
        // A stale file is deleted first; if the delete fails, no download is started.
        File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
        if (file.exists()) {
            if (file.delete()) {
                downloadFile(SplashScreenActivity.this, downloadURL, languageFileName);
            }
        } else {
            downloadFile(SplashScreenActivity.this, downloadURL, languageFileName);
        }
    }

    @Override
    protected void downloadSuccess() {
        super.downloadSuccess();
        dismissProgressDialog();
        unregisterReceiver(receiver);
        processLanguageFile();
        checkingSuccess();
    }

    /**
     * Reads the whole language file line by line and parses it as one JSON object, which goes to
     * toMap. Any read or parse error is printed and skipped, and the progress dialog is dismissed
     * in both cases.
     */
    private void processLanguageFile() {
        runOnUiThread(() -> {
            showProgressDialog(SplashScreenActivity.this);

            File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
            StringBuilder text = new StringBuilder();
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();

                JSONObject json = new JSONObject(text.toString());
                toMap(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismissProgressDialog();
        });
    }
}
