/*
 * Runs a multi-page sign-up wizard in a non-swipeable pager whose pages are fragments chosen from
 * two intent flags and the registering user held in SingletonUtil. Each page gets this activity,
 * and moving forward goes through showNextPage, which registration and profile update also call
 * once their request succeeds. Pages can be left out, so every index used for navigation, titles
 * and back handling is shifted by two when the user comes from login without linking social media.
 * Interests are picked in a separate activity, and its result either updates the interests page or
 * steps the pager back.
 */
package com.braravia.komaci.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.fragment_sign_up.CreatePasswordFragment;
import com.braravia.komaci.fragment_sign_up.EmailFragment;
import com.braravia.komaci.fragment_sign_up.IdentityFragment;
import com.braravia.komaci.fragment_sign_up.InterestsFragment;
import com.braravia.komaci.fragment_sign_up.LinkSocialMediaFragment;
import com.braravia.komaci.fragment_sign_up.MobileNumberFragment;
import com.braravia.komaci.fragment_sign_up.MoreInfoFragment;
import com.braravia.komaci.fragment_sign_up.ProfileNameFragment;
import com.braravia.komaci.fragment_sign_up.UsernameFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.AddressState;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Identity;
import com.braravia.komaci.model.Interest;
import com.braravia.komaci.model.Race;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.braravia.komaci.widget.NonSwipeableViewPager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SignUpActivity extends BaseActivity {

    /**
     * Positions of each page in the full, unfiltered list, plus its page count. When email and
     * password are left out, later pages sit two lower, so the methods below subtract 2.
     * TOTAL_STEP only sets the starting progress; later progress uses the adapter's real count.
     */
    private static final int PAGE_PROFILE_NAME = 0, PAGE_USERNAME = 1, PAGE_EMAIL = 2, PAGE_MOBILE_NUMBER = 3, PAGE_PASSWORD = 4,
            PAGE_MORE_INFO = 5, PAGE_INTERESTS = 6, PAGE_IDENTITY = 7, PAGE_LINK_SOCIAL_MEDIA = 8, TOTAL_STEP = 9;
    /**
     * Request code that onActivityResult matches to recognise the interests selection result.
     */
    public static final int REQUEST_INTERESTS_SELECTION = 10001;

    private ViewPagerAdapter pagerAdapter;
    private LinearLayout toolbar;
    private ProgressBar signUpProgressBar;
    private NonSwipeableViewPager signUpViewPager;

    /**
     * Read from intent extras in onCreate. Both true means a login user who only links social
     * media; isFromLogin alone means a login user completing a profile; otherwise it is a full new
     * sign-up.
     */
    private boolean isFromLogin = false, isToLinkSocialMedia = false;
    /**
     * Kept in fields because onActivityResult passes chosen interests to one and onBackPressed
     * asks the other whether it is in edit mode.
     */
    private InterestsFragment interestsFragment;
    private IdentityFragment identityFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        AndroidBug5497Workaround.assistActivity(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("isFromLogin")) {
                isFromLogin = bundle.getBoolean("isFromLogin");
            }

            if (bundle.containsKey("isToLinkSocialMedia")) {
                isToLinkSocialMedia = bundle.getBoolean("isToLinkSocialMedia");
            }
        }

        // Requests the settings options when any cached option list is missing, but only if a
        // country is already chosen; otherwise the pager is built with whatever lists are present,
        // which may be null.
        if ((SingletonUtil.getInstance().getVariable() == null || SingletonUtil.getInstance().getGenderList() == null ||
                SingletonUtil.getInstance().getRaceList() == null || SingletonUtil.getInstance().getInterestList() == null ||
                SingletonUtil.getInstance().getIdentityList() == null || SingletonUtil.getInstance().getCountryList() == null) && CacheManagerUtil.getCountrySelected(this) != null) {
            settingsOptionsGetRequest();
        }


        // Starts from an empty User so pages can read its fields even when no registering user
        // exists; a user stored by SignUpMainActivity after Facebook login replaces it.
        User tempUser = new User();
        //get new registering user data
        if (SingletonUtil.getInstance().getNewRegisteringUser() != null) {
            tempUser = SingletonUtil.getInstance().getNewRegisteringUser();
        }

        // Views must be looked up first, because both the toolbar and pager setup use them.
        initializeComponents();
        setupToolbar();
        setupSignUpViewPager(tempUser, SingletonUtil.getInstance().getGenderList(), SingletonUtil.getInstance().getRaceList(), SingletonUtil.getInstance().getIdentityList(), SingletonUtil.getInstance().getCountryList(), SingletonUtil.getInstance().getStateList());
    }

    private void initializeComponents() {
        toolbar = findViewById(R.id.toolbar);
        signUpProgressBar = findViewById(R.id.progressBar_sign_up);
        signUpViewPager = findViewById(R.id.nonSwipeableViewPager_sign_up);
    }

    private void setupToolbar() {
        // The link-only flow gets no back icon and no click listener, so the toolbar cannot step
        // back through pages there.
        if (isFromLogin && isToLinkSocialMedia) {
            ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_title"), 0, null);
        } else {
            ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_title"), R.mipmap.icon_backbutton, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    showPreviousPage();
                }
            });
        }
    }

    /**
     * Builds every page fragment, then adds them in page order. Email and password are skipped for
     * a login user who is not linking, and the link page is skipped when the user has already
     * linked social media and isRequiredUpgradeToInstaProAcc is false.
     */
    private void setupSignUpViewPager(User checkedUser, List<String> genderList, List<Race> raceList, List<Identity> identityList, List<Country> countryList, List<AddressState> stateList) {
        ProfileNameFragment profileNameFragment = new ProfileNameFragment().newInstance(this, checkedUser);
        UsernameFragment usernameFragment = new UsernameFragment().newInstance(this, checkedUser);
        EmailFragment emailFragment = new EmailFragment().newInstance(this, checkedUser);
        MobileNumberFragment mobileNumberFragment = new MobileNumberFragment().newInstance(this);
        CreatePasswordFragment createPasswordFragment = new CreatePasswordFragment().newInstance(this);
        MoreInfoFragment moreInfoFragment = new MoreInfoFragment().newInstance(this, genderList, raceList, countryList, stateList);
        interestsFragment = new InterestsFragment().newInstance(this);
        identityFragment = new IdentityFragment().newInstance(this, identityList);
        LinkSocialMediaFragment linkSocialMediaFragment = new LinkSocialMediaFragment().newInstance(this, checkedUser.getFbAccessToken(), checkedUser.getFacebookUserId(), isFromLogin, isToLinkSocialMedia);

        //init list of page fragment
        List pageFragmentsList = new ArrayList<>();
        //add fragments into the list
        pageFragmentsList.add(profileNameFragment);
        pageFragmentsList.add(usernameFragment);

        //conditional adding page fragment
        if (isFromLogin == false || isToLinkSocialMedia == true) {
            pageFragmentsList.add(emailFragment);
        }

        pageFragmentsList.add(mobileNumberFragment);

        if (isFromLogin == false || isToLinkSocialMedia == true) {
            pageFragmentsList.add(createPasswordFragment);
        }

        pageFragmentsList.add(moreInfoFragment);
        pageFragmentsList.add(interestsFragment);
        pageFragmentsList.add(identityFragment);

        if (checkedUser.isHasLinkedSocialMedia() == false || checkedUser.isRequiredUpgradeToInstaProAcc() == true) {
            pageFragmentsList.add(linkSocialMediaFragment);
        }

        //page adapter for viewpager
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), (isFromLogin == true && isToLinkSocialMedia == true) ? pageFragmentsList.subList(PAGE_LINK_SOCIAL_MEDIA, pageFragmentsList.size()) : pageFragmentsList);
        // Keeping every page loaded stops the pager from destroying fragments, and what was typed
        // into them, when the user moves away.
        signUpViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        signUpViewPager.setAdapter(pagerAdapter);

        //set progress bar to default progress min value
        signUpProgressBar.setProgress((isFromLogin == true && isToLinkSocialMedia == true) ? 100 : 100 / TOTAL_STEP);
    }

    /**
     * Moves forward one page and sets the title and progress for the target. Moving onto the
     * interests page needs a chosen interest; without one, it opens the selection activity and
     * moves the pager 500 ms later. If the user then cancels with nothing chosen, onActivityResult
     * steps back.
     */
    public void showNextPage(Context context) {
        int totalStep = pagerAdapter.getCount();
        int pageInterest = PAGE_INTERESTS;
        // The page moved to. Title and progress are set for it, also while the move to the
        // interests page waits.
        int nextPage = signUpViewPager.getCurrentItem() + 1;

        if (isFromLogin == true && isToLinkSocialMedia == false) {
            // Email and password pages are absent in this flow, so interests sits two positions
            // earlier.
            pageInterest -= 2;
        }

        if ((signUpViewPager.getCurrentItem() + 1) == pageInterest) {
            if (SingletonUtil.getInstance().isInterestsSelected()) {
                signUpViewPager.setCurrentItem(signUpViewPager.getCurrentItem() + 1);
            } else {
                startInterestsSelectionActivity(context);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        signUpViewPager.setCurrentItem(signUpViewPager.getCurrentItem() + 1);
                    }
                }, 500);
            }
        } else {
            signUpViewPager.setCurrentItem(signUpViewPager.getCurrentItem() + 1);
        }

        updateToolbar(nextPage);
        // Progress is (100 / count) times the pages reached, but the last page is forced to 100
        // because integer division leaves a remainder. With 9 pages, index 2 gives 11 * 3 = 33,
        // and index 8 gives 100 instead of 99.
        signUpProgressBar.setProgress((nextPage + 1) != totalStep ? ((100 / totalStep) * (nextPage + 1)) : 100);
    }

    public void showPreviousPage() {
        int totalStep = pagerAdapter.getCount();

        // Order matters. The title uses the target index before the move, and the progress reads
        // the current item after it: going from 3 to 2 with 9 pages gives 11 * 3 = 33.
        if (signUpViewPager.getCurrentItem() > 0) {
            updateToolbar(signUpViewPager.getCurrentItem() - 1);

            signUpViewPager.setCurrentItem(signUpViewPager.getCurrentItem() - 1);
            signUpProgressBar.setProgress(((100 / totalStep))* (signUpViewPager.getCurrentItem() + 1));
        } else {
            // Back from the first page leaves sign-up entirely, and clearing the shared
            // registration data makes a later sign-up start fresh.
            SingletonUtil.getInstance().clearResetSingletonData();

            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * page is the index of the page being shown. Interests, identity and link pages have their own
     * titles; all others use the general title.
     */
    private void updateToolbar(int page) {
        int pageInterest = PAGE_INTERESTS, pageIdentity = PAGE_IDENTITY, pageSocialMedia = PAGE_LINK_SOCIAL_MEDIA;

        // Same two-page shift as showNextPage and onBackPressed; all three must stay in step with
        // the page order built in setupSignUpViewPager.
        if (isFromLogin == true && isToLinkSocialMedia == false) {
            pageInterest -= 2;
            pageIdentity -= 2;
            pageSocialMedia -= 2;
        }

        if (page == pageInterest) {
            ToolbarUtil.updateToolbarTitle(this, toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_interests_selection_title"));
        } else if (page == pageIdentity) {
            ToolbarUtil.updateToolbarTitle(this, toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_identity_selection_title"));
        } else if (page == pageSocialMedia) {
            ToolbarUtil.updateToolbarTitle(this, toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_title"));
        } else {
            ToolbarUtil.updateToolbarTitle(this, toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_title"));
        }
    }

    /**
     * Open SignUpSelectInterestsActivity class
     */
    public void startInterestsSelectionActivity(Context context) {
        Intent intent = new Intent(context, SignUpSelectInterestsActivity.class);
        // The whole shared interest list is sent as a JSON array string; the selection activity's
        // answer comes back under the same extra key.
        intent.putExtra("interests", (new Gson()).toJson(SingletonUtil.getInstance().getInterestList().toArray()));
        startActivityForResult(intent, REQUEST_INTERESTS_SELECTION);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_INTERESTS_SELECTION) {
            // OK hands the returned interests string to the interests page. Cancel matters because
            // showNextPage has already moved onto the interests page: if nothing in the shared
            // list is selected, the pager steps back off it.
            if (resultCode == RESULT_OK) {
                if (data.getExtras() != null) {
                    String interests = data.getExtras().getString("interests");
                    interestsFragment.updateInterestsEditText(interests);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (!isInterestsSelected(SingletonUtil.getInstance().getInterestList())) {
                    showPreviousPage();
                }
            }
        }
    }

    /**
     * Returns true at the first selected interest; an empty list gives false.
     */
    private boolean isInterestsSelected(List<Interest> list) {
        for (Interest interest : list) {
            if (interest.isSelected()) {
                return true;
            }
        }

        return false;
    }

    public void registerNewOrFirstTimeUser(User inputUser) {
        //hit different api for form login and registering new user

        if (isFromLogin == true && isToLinkSocialMedia == false) {
            updateUserProfileApiPostRequest(inputUser);
        } else {
            if (CacheManagerUtil.getLanguageSelected(this) != null && CacheManagerUtil.getLanguageSelected(this).getKey() != null) {
                inputUser.setLan(CacheManagerUtil.getLanguageSelected(this).getKey());
            }

            registerApiPostRequest(inputUser);
        }
    }

    /* Register API Request */
    public void registerApiPostRequest(final User inputUser) {
        Log.i("### User: ", (new Gson()).toJson(inputUser));
        showProgressDialog(this);
        // OkHttp runs these callbacks off the main thread, so the body is read there, and all
        // dialog and pager work is posted with runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUserRegister(SignUpActivity.this, inputUser)).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(SignUpActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String resp = response.body().string();

                    final User user = (new Gson()).fromJson(resp, User.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // The server's user replaces the shared registering user before the
                            // pager advances, so later pages read the registered account.
                            SingletonUtil.getInstance().setNewRegisteringUser(user);
                            showNextPage(SignUpActivity.this);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(SignUpActivity.this, response);
                        }
                    });

                }
            }
        });
    }

    /* Update User Profile API Request */
    public void updateUserProfileApiPostRequest(final User userToUpdate) {
        showProgressDialog(this);
        APIsUtil.getInstance().newCall(APIsUtil.postUpdateUserProfile(SignUpActivity.this, userToUpdate)).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(SignUpActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String resp = response.body().string();

                    final User user = (new Gson()).fromJson(resp, User.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("### Updated user ", (new Gson()).toJson(user));
                            // The token is copied from the request's user onto the parsed one
                            // before it is cached as the logged-in user. If parsing yields null,
                            // both caching and navigation are skipped: the dialog closes and the
                            // user stays on the current page.
                            if (user != null) {
                                //save token from userToUpdate
                                user.setToken(userToUpdate.getToken());
                                CacheManagerUtil.getInstance().saveLoggedInUserData(SignUpActivity.this, user);
                            }
                            dismissProgressDialog();

                            if (user != null) {
                                // Users already linked to social media go to the dashboard; others
                                // move on to the next page.
                                if (user.isHasLinkedSocialMedia()) {
                                    startDashboardActivity(SignUpActivity.this, null);
                                } else {
                                    showNextPage(SignUpActivity.this);
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(SignUpActivity.this, response);
                        }
                    });

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In link-only mode or on the link page, back caches the shared user as logged in and
        // opens the main screen, ending sign-up instead of going back a page. On the identity page
        // it first leaves edit mode, and only steps back when not editing.
        int pageIdentity = PAGE_IDENTITY, pageSocialMedia = PAGE_LINK_SOCIAL_MEDIA;

        if (isFromLogin == true && isToLinkSocialMedia == false) {
            pageIdentity -= 2;
            pageSocialMedia -= 2;
        }

        if (isFromLogin == true && isToLinkSocialMedia == true) {
            CacheManagerUtil.getInstance().saveLoggedInUserData(this, SingletonUtil.getInstance().getNewRegisteringUser());

            startMainActivity(this);
        } else if (signUpViewPager.getCurrentItem() == pageSocialMedia) {
            CacheManagerUtil.getInstance().saveLoggedInUserData(this, SingletonUtil.getInstance().getNewRegisteringUser());

            startMainActivity(this);
        } else if (signUpViewPager.getCurrentItem() == pageIdentity) {
            if (identityFragment.isEditMode) {
                identityFragment.showDisplayMode();
            } else {
                showPreviousPage();
            }
        } else {
            showPreviousPage();
        }
    }

}
