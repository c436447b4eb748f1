/*
 * Landing screen shown before sign-in, with a version line, a three-page auto-scrolling quote
 * pager and buttons for sign-up and login. The pager's tabs show a diamond on the current page and
 * dots on the others. Sign-up opens the selected country's sign-up URL in the browser with the
 * language key and push player id, or goes back to the splash screen when either is not cached.
 * Login opens LoginActivity. If any of six settings values in SingletonUtil is null and a country
 * is cached, settings are requested, and deep and dynamic links are handled last.
 */
package com.braravia.komaci.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.fragment.OnboardingQuoteFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.VersionUtil;
import com.braravia.komaci.widget.QuoteViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView versionTextView = findViewById(R.id.textView_version_build);
        // Example: version name 1.2 and code 34 give "Version 1.2 Build 34". If both lookups fail,
        // the text becomes "Version  Build 0".
        versionTextView.setText(String.format(Locale.ENGLISH, "Version %s Build %d", getVersionName(), getVersionCode()));

        QuoteViewPager viewPager = findViewById(R.id.viewPager_onboarding_quote);
        viewPager.setAdapter(new MyViewPagerAdapter(this, getSupportFragmentManager()));
        viewPager.setWrapWidth(true);
        viewPager.setWrapHeight(true);
        viewPager.startAutoScroll();

        tabLayout = findViewById(R.id.tabLayout_onboarding_quote);
        tabLayout.setupWithViewPager(viewPager);
        // Page 0 is styled directly because onPageSelected does not fire for the initial page.
        setupTabLayout(0);
        viewPager.addOnPageChangeListener(this);

        TextView signUpTextView = findViewById(R.id.textView_sign_up);
        signUpTextView.setText(SingletonUtil.getInstance().getStringValue("label_sign_up"));
        signUpTextView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                Country selectedCountry = CacheManagerUtil.getCountrySelected(MainActivity.this);
                Language language = CacheManagerUtil.getLanguageSelected(MainActivity.this);

                // With no cached country or language, the splash screen has them chosen first.
                if (selectedCountry == null || language == null) {
                    // Returns right away, so no URL is built from a missing country or language.
                    startSplashScreenActivity(MainActivity.this);
                    return;
                }

                String username_url = String.format(Locale.ENGLISH,"%s?language=%s&player_id=%s", selectedCountry.getUrls().getSignUp(), language.getKey(), SingletonUtil.getInstance().getOneSignalPlayerId());
                openUrlInBrowser(username_url);
            }
        });

        TextView loginTextView = findViewById(R.id.textView_login);
        loginTextView.setText(SingletonUtil.getInstance().getStringValue("label_login"));
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAppActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });

        // get settings and options
        if (SingletonUtil.getInstance().getVariable() == null || SingletonUtil.getInstance().getGenderList() == null
                || SingletonUtil.getInstance().getRaceList() == null
                || SingletonUtil.getInstance().getInterestList() == null
                || SingletonUtil.getInstance().getIdentityList() == null
                || SingletonUtil.getInstance().getCountryList() == null) {
            // The settings request is made only when a country is already cached.
            if (CacheManagerUtil.getCountrySelected(this) != null) {
                settingsOptionsGetRequest();
            }
        }

        // set copyright text
        TextView copyRightTextView = findViewById(R.id.textView_main_copyright);
        copyRightTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_main_copyright"));

        // Link handling runs after every view and listener is in place.
        handleDeepLink();
        handleDynamicLink();
    }

    private String getVersionName() {
        String versionName = "";
        try {
            versionName = VersionUtil.getVersionName(this);
        }
        catch (Exception e) {
        }
        // Returns "" when VersionUtil throws; getVersionCode likewise falls back to 0.
        return versionName;
    }

    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = VersionUtil.getVersionCode(this);
        }
        catch (Exception e) {
        }
        return versionCode;
    }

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

    private void setupTabLayout(int position) {
        // set all unselected tabs with dot drawable
        for (int i = 0; i < 3; i++) {
            // The count of 3 matches getCount. getTabAt returns null past the last tab, and the
            // check skips that case.
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(R.mipmap.img_pagecontrol_dot);
            }
        }
        // set the selected tab with highlighted drawable
        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);
        if (selectedTab != null) {
            selectedTab.setIcon(R.mipmap.img_pagecontrol_diamond);
        }
    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        MyViewPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Folds any position into 0..2. With getCount fixed at 3, positions already fall in
            // that range.
            position = position % 3;
            // FragmentPagerAdapter only calls getItem for a page whose fragment the manager does
            // not already hold, so a new fragment is built once per page.
            return new OnboardingQuoteFragment().newInstance(context, position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
