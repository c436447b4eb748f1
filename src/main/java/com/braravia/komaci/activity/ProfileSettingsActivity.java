/*
 * Shows the profile settings menu as a list of localized labels and turns a tapped label into a
 * fragment stacked over the list, a new activity, or a direct action such as logout or an API
 * request. getSettingsList builds the labels, setupProfileSettingListView binds them, and
 * showRelevantFragmentPage matches a label back to its page by comparing it with the same
 * SingletonUtil strings. References to the interests and featured-post fragments are kept so
 * onActivityResult can pass results from child activities into them. onBackPressed removes a
 * stacked fragment before it lets the activity close.
 */
package com.braravia.komaci.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ProfileSettingsListViewAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.fragment_dashboard_profile.ChangeLocationFragment;
import com.braravia.komaci.fragment_dashboard_profile.ChangePasswordFragment;
import com.braravia.komaci.fragment_dashboard_profile.EditProfileFragment;
import com.braravia.komaci.fragment_dashboard_profile.ManageFeaturedPostFragment;
import com.braravia.komaci.fragment_dashboard_profile.ReferralCodeFragment;
import com.braravia.komaci.fragment_sign_up.IdentityFragment;
import com.braravia.komaci.fragment_sign_up.InterestsFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.FeaturedItem;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.braravia.komaci.util.VersionUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult; each must differ so onActivityResult can tell
	 * which child activity is returning. The interests code is public and the other two are
	 * private.
	 */
	public static final int REQUEST_INTERESTS_SELECTION = 10001;
	private static final int REQUEST_ADD_EDIT_DELETE_FEATURED = 10002;
	private static final int REQUEST_KASH_OUT = 10003;

	private LinearLayout toolbar;
	private ListView profileSettingListView;

	/**
	 * Set when the interests or featured-post page is opened from showRelevantFragmentPage and
	 * read in onActivityResult; each stays null until its page has been opened once in this
	 * activity instance.
	 */
	private InterestsFragment interestsFragment;
	private ManageFeaturedPostFragment manageFeaturedPostFragment;

	private KashEarningActivity kashEarningActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_settings);
		AndroidBug5497Workaround.assistActivity(this);

		// Initialize Components.
		initializeComponents();

		// Setup Toolbar.
		setupToolbar();

		// Setup list view.
		setupProfileSettingListView(getSettingsList());

		// Extras let a caller jump straight to a settings page: a true changeLocation flag opens
		// the location page and a true manage_social_media_acc flag opens the social accounts
		// link, both after the list is built. The label goes to showRelevantFragmentPage directly,
		// so it runs even if getSettingsList left that label out, for example when the state list
		// is empty.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.containsKey("changeLocation") && bundle.getBoolean("changeLocation")) {
				showRelevantFragmentPage(SingletonUtil.getInstance().getStringValue("profile_setting_change_location"));
			}

			if (bundle.containsKey("manage_social_media_acc") && bundle.getBoolean("manage_social_media_acc")) {
				showRelevantFragmentPage(SingletonUtil.getInstance().getStringValue("profile_setting_manage_social_media_accounts"));
			}
		}
	}


	private void initializeComponents() {
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		profileSettingListView = (ListView) findViewById(R.id.listView_profile_setting);
	}


	private void setupToolbar() {
		// The back icon sets RESULT_OK before it delegates to onBackPressed; if a fragment is
		// stacked, that press only removes the fragment, but the result stays set for the later
		// exit.
		ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_title"), R.mipmap.icon_backbutton, new SingleClickListener() {
			@Override
			protected void onSingleClick(View v) {
				Intent intent = new Intent();

				setResult(RESULT_OK, intent);

				onBackPressed();
			}
		});
	}

	/**
	 * Binds the labels to a new adapter whose click listener hands back the tapped row's label and
	 * position.
	 */
	private void setupProfileSettingListView(List<String> profileSettingsList) {
		final ProfileSettingsListViewAdapter profileSettingsListViewAdapter = new ProfileSettingsListViewAdapter(this);
		this.profileSettingListView.setAdapter(profileSettingsListViewAdapter);
		profileSettingsListViewAdapter.addProfileSettingsList(profileSettingsList);
		profileSettingsListViewAdapter.notifyDataSetChanged();
		profileSettingsListViewAdapter.setOnItemClickListener(new ProfileSettingsListViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, String item, int position) {
				// The last row is the version and build text, which has no page, so taps on it are
				// ignored; with the 15 rows that are always present, a tap at position 14 is
				// skipped.
				if (position != profileSettingsListViewAdapter.getCount()-1) {
					showRelevantFragmentPage(item);
				}
			}
		});
	}

	/**
	 * Builds the menu labels in display order from localized strings. Fifteen rows are always
	 * present and up to three more depend on the user and cached data, so the list holds 15 to 18
	 * entries. The version row must stay last because the click handler ignores only the final
	 * position.
	 */
	public List<String> getSettingsList() {
		List<String> profileSettingsList = new ArrayList<>();

		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_edit_profile"));

		// Only an unverified user gets the resend-verification row.
		if (!CacheManagerUtil.getInstance().getLoggedInUserData(this).isVerified()) {
			profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_resend_verification_email"));
		}
		// The featured-posts row is added only when the logged-in user's profile URL is null or
		// empty.
		if (StringUtil.isNullOrEmpty(CacheManagerUtil.getLoggedInUserData(this).getProfileUrl())) {
			profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_manage_featured_posts"));
		}

		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_manage_social_media_accounts"));

		// Change location appears only when a non-empty state list has been loaded.
		if (SingletonUtil.getInstance().getStateList() != null && SingletonUtil.getInstance().getStateList().size() > 0) {
			profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_change_location"));
		}

		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_change_interests"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_change_identity"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_change_language"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_change_password"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_kash_earnings"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_referral"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_chat_with_us"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_faq"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_tnc"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_how_it_works"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_privacy_policy"));
		profileSettingsList.add(SingletonUtil.getInstance().getStringValue("profile_setting_logout"));
		// Example: version name 2.1 and code 57 give "Version 2.1 Build 57"; if a lookup fails,
		// the helpers below return their fallbacks instead of throwing.
		profileSettingsList.add("Version " + getVersionName() + " Build " + getVersionCode());

		return profileSettingsList;
	}

	/**
	 * Matches the label case-insensitively against the same localized strings used by
	 * getSettingsList, so a row and its branch must use the same key. Each branch sets at most one
	 * of fragment, intent or url, or acts right away (resend email, social link, logout, chat) and
	 * leaves all three null so nothing more happens. After the chain, a url wins over an intent,
	 * which wins over a fragment. A label that matches no branch does nothing.
	 */
	private void showRelevantFragmentPage(String profileSetting) {
		BaseFragment fragment = null;
		Intent intent = null;
		String url = null, toolbarTitle = null;

		// Used only by the language branch and the four web-page branches.
		Country countrySelected = CacheManagerUtil.getCountrySelected(this);

		// Add Fragment Page.
		if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_edit_profile"))) {
			// Most branches log an analytics event in the settings category before acting; the
			// language, referral, kash earnings and chat branches do not.
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_edit_profile));

			fragment = new EditProfileFragment().newInstance(this);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_resend_verification_email"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_resend_verification_email));

			resendVerificationEmailApiPostRequest(ProfileSettingsActivity.this);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_manage_featured_posts"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_manage_featured_posts));

			fragment = new ManageFeaturedPostFragment().newInstance(this);

			// Kept so onActivityResult can tell this page to refresh after the add, edit or delete
			// activity returns OK.
			manageFeaturedPostFragment = (ManageFeaturedPostFragment) fragment;
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_manage_social_media_accounts"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_manage_social_media_account));

			// The social accounts page is an external URL taken from the user data; with no URL,
			// the tap only records the event.
			if (!StringUtil.isNullOrEmpty(CacheManagerUtil.getLoggedInUserData(this).getManageSocialPageUrl())) {
				openUrlInBrowser(CacheManagerUtil.getLoggedInUserData(this).getManageSocialPageUrl());
			}
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_change_location"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_change_location));

			fragment = new ChangeLocationFragment().newInstance(this);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_change_interests"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_change_interests));

			// Gets the cached interest list and the flag true, as the identity page below does;
			// the reference is kept so a REQUEST_INTERESTS_SELECTION result can update this page.
			fragment = new InterestsFragment().newInstance(this, SingletonUtil.getInstance().getInterestList(), true);

			interestsFragment = (InterestsFragment) fragment;
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_change_identity"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_change_identities));

			fragment = new IdentityFragment().newInstance(this, SingletonUtil.getInstance().getIdentityList(), true);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_change_language"))) {
			// The TypeToken gives Gson the generic ArrayList<Language> type for the country's
			// languages; LanguageActivity gets the JSON with action "change", while
			// SelectCountryActivity sends "select" to the same activity.
			Type listType = new TypeToken<ArrayList<Language>>(){}.getType();
			String languages = new Gson().toJson(countrySelected.getLanguages(), listType);

			intent = new Intent(ProfileSettingsActivity.this, LanguageActivity.class);
			intent.putExtra("action", "change");
			intent.putExtra("languages", languages);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_change_password"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_change_password));

			fragment = new ChangePasswordFragment().newInstance(this);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_logout"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_click_logout));

			logout(ProfileSettingsActivity.this, false);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_referral"))) {
			fragment = new ReferralCodeFragment().newInstance(this);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_kash_earnings"))) {
			intent = new Intent(ProfileSettingsActivity.this, KashEarningActivity.class);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_chat_with_us"))) {
			createNewChatApiPostRequest(ProfileSettingsActivity.this, null);
		}
		else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_faq"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_view_faq));

			// Each document page only picks the selected country's URL and a toolbar title here;
			// the shared block after the chain opens it in WebViewActivity.
			url = countrySelected.getUrls().getFaq();
			toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_setting_faq");
		} else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_tnc"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_view_tnc));

			url = countrySelected.getUrls().getTnc();
			toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_setting_tnc");
		} else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_how_it_works"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_view_how_it_works));

			url = countrySelected.getUrls().getHiw();
			toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_setting_how_it_works");
		} else if (profileSetting.equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_setting_privacy_policy"))) {
			eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_view_privacy_policy));

			url = countrySelected.getUrls().getPp();
			toolbarTitle = SingletonUtil.getInstance().getStringValue("profile_setting_privacy_policy");
		}

		if (url != null) {
			// Open in new web view activity
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("toolbarTitle", toolbarTitle);
			startAppActivity(intent);
		} else if (intent != null) {
			// Start new Activity.
			startAppActivity(intent);
		} else if (fragment != null) {
			// Add Fragment Page.
			FragmentUtil.addNewFragment(this, fragment, R.anim.enter, R.anim.exit, R.id.panel_stacked_fragment_profile_settings, SingletonUtil.getInstance().getStringValue("profile_setting_title"));
		}
	}

	/**
	 * Opens the interest picker with the current interest list serialized as a JSON array. The
	 * result arrives under REQUEST_INTERESTS_SELECTION and is applied to interestsFragment, so the
	 * interests page must have been opened first.
	 */
	public void startInterestsSelectionActivity(Context context) {
		Intent intent = new Intent(context, SignUpSelectInterestsActivity.class);

		intent.putExtra("interests", new Gson().toJson(SingletonUtil.getInstance().getInterestList().toArray()));

		startActivityForResult(intent, REQUEST_INTERESTS_SELECTION);
	}

	/**
	 * Passes the action, list position, social media type and the featured item as JSON. An OK
	 * result makes manageFeaturedPostFragment refresh, so the featured-post page must have been
	 * opened first.
	 */
	public void startAddEditFeaturedPostActivity(Context context, String action, int position, String socialMedia, FeaturedItem featuredItem) {
		Intent intent = new Intent(context, AddEditFeaturedPostActivity.class);

		intent.putExtra("action", action);
		intent.putExtra("position", position);
		intent.putExtra("socialMediaType", socialMedia);
		intent.putExtra("featuredItem", new Gson().toJson(featuredItem));

		startActivityForResult(intent, REQUEST_ADD_EDIT_DELETE_FEATURED);
	}

	/**
	 * Started for REQUEST_KASH_OUT so that its result comes back through onActivityResult.
	 */
	public void startKashOutActivity(Context context) {
		Intent intent = new Intent(context, KashOutActivity.class);

		startActivityForResult(intent, REQUEST_KASH_OUT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == REQUEST_INTERESTS_SELECTION) {
			// The chosen interests come back as a string extra named interests; a result without
			// extras is ignored.
			if (resultCode == RESULT_OK && intent.getExtras() != null) {
				interestsFragment.updateInterestsEditText(intent.getExtras().getString("interests"));
			}
		} else if (requestCode == REQUEST_ADD_EDIT_DELETE_FEATURED) {
			if (resultCode == RESULT_OK) {
				manageFeaturedPostFragment.updateFeaturedPost();
			}
		} else if (requestCode == REQUEST_KASH_OUT) {
			// The kash earnings screen is an activity that takes its own kash-out result, so it is
			// refreshed here only while this screen holds one.
			if (resultCode == RESULT_OK && kashEarningActivity != null) {
				kashEarningActivity.updateKEarnedAmount();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Looks for a stacked page by the tag taken from the profile_setting_title string
		// resource; if one is found, only that page is removed, otherwise the activity closes.
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.profile_setting_title));

		if (fragment != null) {
			FragmentUtil.removeFragment(this, fragment, R.anim.left_to_right, R.anim.right_to_left);

			// Closing a page also clears the Instagram user and OAuth dialog listener on the
			// singleton, so neither stays set after the page is gone.
			SingletonUtil.getInstance().setInstagramUser(null);
			SingletonUtil.getInstance().setOauthDialogListener(null);
		} else {
			// Leaving the activity keeps the result set so far: RESULT_OK after the toolbar's back,
			// otherwise the default RESULT_CANCELED.
			super.onBackPressed();
		}
	}


	/**
	 * Never throws: any exception from VersionUtil leaves the empty default, so getSettingsList
	 * can always build its last row.
	 */
	private String getVersionName() {
		String versionName = "";

		try {
			versionName = VersionUtil.getVersionName(this);
		} catch (Exception e) {
			// Fall back to an empty version name.
		}

		return versionName;
	}
	/**
	 * Like getVersionName, this swallows any exception so that building the version row cannot
	 * fail.
	 */
	private int getVersionCode() {
		int versionCode = 0;

		try {
			versionCode = VersionUtil.getVersionCode(this);
		} catch (Exception e) {
			// Fall back to version code 0.
		}

		return versionCode;
	}
}
