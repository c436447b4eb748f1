/*
 * Shows the user's kash earnings screen once its text is localized. It fetches settings options,
 * downloads the selected language file and parses it, and only then builds the earnings label, the
 * toolbar and a two-tab pager of transactions and history. The steps run in order: onCreate,
 * onSettingsOptionsGetSuccess, checkLanguageSelected, downloadSuccess, then the delayed setup, so
 * the view fields stay null until the download completes. The kash-out button opens the kash-out
 * screen only when the cached cash-out amount reaches the configured threshold. A successful
 * kash-out result refreshes the label from cached user data.
 */
package com.braravia.komaci.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment_dashboard_profile.HistoryFragment;
import com.braravia.komaci.fragment_dashboard_profile.TransactionFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.SettingsOptions;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class KashEarningActivity extends BaseActivity implements SmartTabLayout.TabProvider {

    // Constants
    private static final int REQUEST_KASH_OUT = 10003;

    // Language File Name
    private String languageFileName = "language.txt";

    // Layout Components
    private LinearLayout toolbar;
    private TextView kashEarningTextView;

    // Smart Tab Layout
    private SmartTabLayout kashEarningTabLayout;

    // View Pager
    private ViewPager kashEarningViewPager;

    private boolean isFromSettings;

    // User Data
    private User user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kash_earning);

        // Loads the logged-in user from the cache; its earnings fill the label in
        // initializeComponents.
        if (user == null) {
            user = CacheManagerUtil.getInstance().getLoggedInUserData(this);
        }

        // The rest of the setup continues in onSettingsOptionsGetSuccess once the settings request
        // succeeds.
        settingsOptionsGetRequest();
    }

    @Override
    protected void onSettingsOptionsGetSuccess(SettingsOptions settingsOptions) {
        super.onSettingsOptionsGetSuccess(settingsOptions);

        checkLanguageSelected();
    }

    /**
     * Register for download completion and download the selected language file.
     */
    private void checkLanguageSelected() {
        // downloadSuccess unregisters the receiver registered here, so each download pairs one
        // registration with one removal.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadLanguageFile(CacheManagerUtil.getLanguageSelected(this).getDownloadUrl());
    }

    /**
     * Start the language download with the provided download url
     */
    private void downloadLanguageFile(String downloadUrl) {
        // Any previous copy is deleted first so the new download is written under the same name.
        // If that delete fails, no download is started.
        File file = new File(getExternalFilesDir("/") + "/" + languageFileName);

        if (file.exists()) {
            if (file.delete()) {
                downloadFile(KashEarningActivity.this, downloadUrl, languageFileName);
            }
        } else {
            downloadFile(KashEarningActivity.this, downloadUrl, languageFileName);
        }
    }

    @Override
    protected void downloadSuccess() {
        super.downloadSuccess();
        unregisterReceiver(receiver);

        processLanguageFile();

        // The screen's views, toolbar and pager are built only here, 200 ms after the language
        // file goes to processLanguageFile, and every label and tab title comes from
        // getStringValue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initializeComponents();
                setupToolbar();
                setupKashEarningViewPager();
            }
        }, 200);
    }

    /**
     * Converts JSON Key, Value data from string to a Hashmap
     */
    private void processLanguageFile() {
        // Reading and parsing run inside a runnable posted to the UI thread, with the progress
        // dialog shown around them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(KashEarningActivity.this);

                File file = new File(getExternalFilesDir("/") + "/" + languageFileName);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    // Lines are joined back with newlines so the whole file is parsed as one JSON
                    // object.
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                    JSONObject jsonObject = new JSONObject(text.toString());
                    // The parsed key-value object is passed to toMap; nothing is returned to this
                    // method.
                    toMap(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The amount is refreshed only after a kash-out that returns RESULT_OK. A recreated screen
        // gets the result before it is built, and then shows the cached amount when it is built.
        if (requestCode == REQUEST_KASH_OUT) {
            if (resultCode == RESULT_OK && kashEarningTextView != null) {
                updateKEarnedAmount();
            }
        }
    }

    /**
     * Initialize all needed layout components of the screen
     */
    private void initializeComponents() {
        // Initialize layout components
        toolbar = findViewById(R.id.toolbar);
        LinearLayout kashOutImageView = findViewById(R.id.imageView_kash_out);
        TextView kashOutButton = findViewById(R.id.button_kash_out);
        kashEarningTextView = findViewById(R.id.textView_kash_earning);
        kashEarningTabLayout = findViewById(R.id.tabLayout_kash_earning);
        kashEarningViewPager = findViewById(R.id.viewPager_kash_earning);

        // Set needed data
        // Set text for Kash earning
        kashEarningTextView.setText(String.format(Locale.ENGLISH, "$%d", user.getkEarnings()));

        // Initialize kash earning text view for updating
        SingletonUtil.getInstance().setKashEarnedTextView(kashEarningTextView);

        // Set button action listeners
        kashOutImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // Check first if cash out amount in current user data is more than or equal
                // to the cash out threshold. If so then allow the user to cash out, else
                // show message with cash out description on why they can't cash out.
                if (CacheManagerUtil.getInstance().getLoggedInUserData(KashEarningActivity.this).getCashOutAmount() < SingletonUtil.getInstance().getVariable().getCashOutThreshold()) {
                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(
                            KashEarningActivity.this,
                            SingletonUtil.getInstance().getStringValue("kash_out_title"),
                            SingletonUtil.getInstance().getStringValue("cash_out_desc"),
                            SingletonUtil.getInstance().getStringValue("button_okay"),
                            null
                    );

                    singleButtonDialog.show();
                } else {
                    Intent kashOutIntent = new Intent(KashEarningActivity.this, KashOutActivity.class);
                    // Started for a result so that onActivityResult can refresh the label after a
                    // successful kash-out.
                    startActivityForResult(kashOutIntent, REQUEST_KASH_OUT);
                }
            }
        });

        // Set text for kash earnings
        TextView kashEarningsTextView = findViewById(R.id.textView_earned);
        kashEarningsTextView.setText(SingletonUtil.getInstance().getStringValue("profile_setting_kash_earned"));

        // Set text for cash out button
        kashOutButton.setText(SingletonUtil.getInstance().getStringValue("label_kashout"));
    }

    /**
     * Setup the toolbar for the screen
     */
    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_kash_earnings"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Set up the method to instantiate fragments
     */
    private void setupKashEarningViewPager() {
        Fragment transactionFragment = new TransactionFragment().newInstance(this);
        Fragment historyFragment = new HistoryFragment().newInstance(this);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), Arrays.asList(transactionFragment, historyFragment));

        // A limit equal to the page count, 2, keeps both fragments alive while the user switches
        // tabs.
        kashEarningViewPager.setOffscreenPageLimit(adapter.getCount());
        kashEarningViewPager.setAdapter(adapter);
        // Tabs are drawn by createTabView in this activity, which is why it implements the tab
        // provider interface.
        kashEarningTabLayout.setCustomTabView(this);
        kashEarningTabLayout.setViewPager(kashEarningViewPager);

        kashEarningViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setupTabLayout(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The first tab is coloured by hand because the page listener fires only on later
        // selections, not for the initial page.
        setupTabLayout(0);
    }

    @Override
    public View createTabView(final ViewGroup container, final int position, final PagerAdapter adapter) {
        View tabView = LayoutInflater.from(container.getContext()).inflate(R.layout.content_kash_earning_tab, container, false);
        TextView title = tabView.findViewById(R.id.textView_tab);

        // Position 0 is transactions and 1 is history, matching the pager order; any other
        // position keeps the layout's default text.
        switch (position) {
            case 0:
                title.setText(SingletonUtil.getInstance().getStringValue("profile_setting_transations"));
                break;
            case 1:
                title.setText(SingletonUtil.getInstance().getStringValue("profile_setting_history"));
                break;
        }

        return tabView;
    }

    private void setupTabLayout(int position) {
        // The fixed count of 2 matches the two pages. Every tab is reset to the hint colour before
        // the selected one is highlighted, so only one tab stands out.
        for (int i = 0; i < 2; i++) {
            ((TextView) kashEarningTabLayout.getTabAt(i).findViewById(R.id.textView_tab)).setTextColor(ContextCompat.getColor(this, R.color.color_edit_text_hint));
        }

        // Change text color of selected item
        ((TextView) kashEarningTabLayout.getTabAt(position).findViewById(R.id.textView_tab)).setTextColor(ContextCompat.getColor(this, R.color.color_general_text));
    }

    /**
     * Method to update the Kash Earned Amount
     */
    public void updateKEarnedAmount() {
        // Reads earnings from the cached user rather than the user field, so it reflects data
        // refreshed after a kash-out. It needs kashEarningTextView, which is set only in
        // initializeComponents.
        kashEarningTextView.setText(String.format(Locale.ENGLISH, "$%d", CacheManagerUtil.getInstance().getLoggedInUserData(this).getkEarnings()));
    }
}
