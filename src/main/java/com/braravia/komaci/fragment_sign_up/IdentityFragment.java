/*
 * Lets the user pick up to MAX_SELECTION_NUMBER identities, either during sign-up or from
 * settings. Touching the text field switches to edit mode, where typing filters the adapter's
 * list. Picking a row switches back to display mode and adds a tag with a remove icon to the flow
 * layout. totalSelection counts the tags, dims the field when full, and enables the next button
 * when at least one is chosen. On next, chosen identities with id 999 are folded into one "Others"
 * entry, which is either posted to the profile update API or handed to SignUpActivity for
 * registration.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.SignUpActivity;
import com.braravia.komaci.adapter.IdentitiesListViewAdapter;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Identity;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.braravia.komaci.widget.ExpandableHeightListView;
import com.braravia.komaci.widget.FlowLayoutDetail;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The fragment is its own TextWatcher for identityEditText, so every keystroke reaches
 * onTextChanged below.
 */
public class IdentityFragment extends BaseFragment implements TextWatcher {

    /**
     * True while the filtered list is shown; showEditMode and showDisplayMode are the only places
     * here that set it.
     */
    public boolean isEditMode = false;
    /**
     * Set only by newInstance, never from the Bundle, so it is null when the system recreates the
     * fragment; onCreateView checks for that.
     */
    private Context context;
    private View view;
    private LinearLayout toolbar;
    private LinearLayout identityFieldPanel;
    private FlowLayoutDetail flowLayout;
    private EditText identityEditText;
    private ExpandableHeightListView filteredIdentityListView;
    private LinearLayout nextImageView;
    private IdentitiesListViewAdapter identitiesListViewAdapter;
    private List<Identity> identityList;
    /**
     * Number of tags currently shown. addSelectedIdentity adds one, a remove tap subtracts one,
     * and addSelectedIdentityToFlowLayout overwrites it with its list size.
     */
    private int totalSelection = 0;
    /**
     * Chooses toolbar visibility, the button label, whether the user's saved identities are
     * preloaded, and whether next saves the profile or continues registration.
     */
    private boolean isFromSettings;
    public static final int MAX_SELECTION_NUMBER = 3;

    /**
     * Called on an existing instance, it returns a new fragment whose fields are assigned
     * directly; the argument Bundle stays empty, so none of these values survive recreation.
     */
    public IdentityFragment newInstance(Context context, List<Identity> identityList) {
        Bundle args = new Bundle();
        IdentityFragment fragment = new IdentityFragment();
        fragment.context = context;
        fragment.identityList = identityList;
        fragment.isFromSettings = false;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument form, plus the isFromSettings flag that switches the fragment into
     * settings mode.
     */
    public IdentityFragment newInstance(Context context, List<Identity> identityList, boolean isFromSettings) {
        Bundle args = new Bundle();
        IdentityFragment fragment = new IdentityFragment();
        fragment.context = context;
        fragment.identityList = identityList;
        fragment.isFromSettings = isFromSettings;
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up_identity, container, false);

        // A null context means the fragment was built without newInstance, for example after
        // process recreation. The app then restarts from the splash screen and returns the bare
        // view with no components set up.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            // Only when the singleton has no list yet is it filled from cached settings options,
            // and identityList is replaced by it. Otherwise, or when the cache is empty too, the
            // list passed to newInstance is kept.
            if (SingletonUtil.getInstance().getIdentityList() == null) {
                if (CacheManagerUtil.getInstance().getSettingsOptions(context) != null) {
                    SingletonUtil.getInstance().setIdentityList(CacheManagerUtil.getInstance().getSettingsOptions(context).getIdentityList());
                    identityList = SingletonUtil.getInstance().getIdentityList();
                }
            }
            initializeComponents();
            // Must run after initializeComponents, because it needs the adapter, flow layout and
            // field panel created there.
            if (isFromSettings)
                processSelectedIdentities();
        }

        return view;
    }

    private void initializeComponents() {

        toolbar = (LinearLayout) view.findViewById(R.id.toolbar);
        // The toolbar with its back button only appears when opened from settings; during sign-up
        // it is hidden.
        toolbar.setVisibility(isFromSettings ? View.VISIBLE : View.GONE);
        setupToolbar();

        LinearLayout panelParent = (LinearLayout) view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(panelParent);
        identityFieldPanel = (LinearLayout) view.findViewById(R.id.panel_field_identity);
        flowLayout = (FlowLayoutDetail) view.findViewById(R.id.flowLayout_identity);
        identityEditText = (EditText) view.findViewById(R.id.editText_identity);
        nextImageView = (LinearLayout) view.findViewById(R.id.imageView_next);
        TextView buttonNext = (TextView) view.findViewById(R.id.button_next);
        // From settings the button reads as save, because the click posts the profile at once.
        buttonNext.setText(isFromSettings ? SingletonUtil.getInstance().getStringValue("label_save") : SingletonUtil.getInstance().getStringValue("label_next"));
        filteredIdentityListView = (ExpandableHeightListView) view.findViewById(R.id.listView_filtered_identities);
        filteredIdentityListView.setExpanded(true);
        filteredIdentityListView.setTextFilterEnabled(true);
        // The adapter holds both this fragment and identityList, so rows it marks selected are the
        // same objects this fragment edits.
        identitiesListViewAdapter = new IdentitiesListViewAdapter(this, context);
        identitiesListViewAdapter.addIdentityList(identityList);
        filteredIdentityListView.setAdapter(identitiesListViewAdapter);

        identitiesListViewAdapter.setOnItemClickListener(new IdentitiesListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Identity identity) {
                // Marks the row, adds a tag (capped by updateSelectedIdentityFlowLayout), then
                // appends the identity to identityList unless it already holds it: that list is the
                // shared catalogue, which a pick must not fill with copies.
                identity.setSelected(true);
                updateSelectedIdentityFlowLayout(identity);
                if (!identityList.contains(identity))
                    identityList.add(identity);
            }
        });

        // Identity edit text
        identityEditText.addTextChangedListener(this);
        identityEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the list while the count is at or below the maximum. Returning false still
                // lets the EditText take focus and place the cursor.
                if (totalSelection <= MAX_SELECTION_NUMBER) {
                    showEditMode();
                }
                return false;
            }
        });

        ((TextView) view.findViewById(R.id.textView_title)).setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_identity_selection"));
        ((TextView) view.findViewById(R.id.textView_desc)).setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_identity_selection_desc"));
        ((TextView) view.findViewById(R.id.textView_identity)).setText(SingletonUtil.getInstance().getStringValue("field_identity"));
        // Hint text, like the labels above, comes from the singleton's string table by key.
        identityEditText.setHint(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_identity_selection_hint"));
    }

    private void setupToolbar() {
        // Back from settings hides the keyboard, clears the singleton's identity-selected flag,
        // and removes this fragment with a slide animation.
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_change_identity"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) context).hideKeyboard();
                SingletonUtil.getInstance().setIdentitySelected(false);
                FragmentUtil.removeFragment(context, IdentityFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    /**
     * Preloads the logged-in user's saved identities as tags. Catalogue entries whose id matches a
     * saved one are marked selected. The saved id-999 entry is then replaced by one id-999
     * Identity per name in its others list. Example: saved [A(1), Others(999, others=[x, y])]
     * becomes [A, x, y], giving three tags.
     */
    private void processSelectedIdentities() {
        List<String> others = new ArrayList<>();
        List<Identity> identitiesList = CacheManagerUtil.getInstance().getLoggedInUserData(context).getIdentitiesList();

        for (Identity identity : identityList) {
            for (int i = 0; i < identitiesList.size(); i++) {
                if (identitiesList.get(i).getId() == identity.getId()) {
                    identity.setSelected(true);
                    break;
                }
            }
        }

        for (Identity identity : identitiesList) {
            if (identity.getId() == 999) {
                others = identity.getOthers();
                // Removing while iterating with for-each is survivable only because the loop
                // breaks right after, before the iterator is advanced again.
                identitiesList.remove(identity);
                break;
            }
        }

        // Each free-text name becomes its own tag; processIdentityList later folds these back into
        // one "Others" entry.
        for (String name : others) {
            Identity identity = new Identity();
            identity.setId(999);
            identity.setIdentity(name);
            identitiesList.add(identity);
        }

        addSelectedIdentityToFlowLayout(identitiesList);
    }

    /**
     * Adds one tag per entry. The count is set to the list's size, not added to it, and no cap is
     * applied while adding. If the inflater is null, the adapter and count still include the entry
     * but no tag appears.
     */
    private void addSelectedIdentityToFlowLayout(List<Identity> identitiesList) {
        showDisplayMode();
        totalSelection = identitiesList.size();
        for (Identity identity : identitiesList) {
            identitiesListViewAdapter.addSelectedIdentity(identity);
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                final View identityTagView = layoutInflater.inflate(R.layout.content_flow_layout_identity, null, false);
                final TextView identityTagTextView = (TextView) identityTagView.findViewById(R.id.textView_identity_tag);
                FlowLayoutDetail.LayoutParams params = new FlowLayoutDetail.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so each tag gets 16 px of space to its right and below.
                params.setMargins(0, 0, 16, 16);
                identityTagTextView.setText(identity.getIdentity());
                identityTagTextView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Index 2 is the right compound drawable. A press whose x, taken in
                            // the tag's own coordinates, falls within that drawable's width of the
                            // tag's right edge counts as tapping the remove icon. The tag layout
                            // must supply that drawable or this throws.
                            if (event.getX() >= (identityTagTextView.getWidth() - identityTagTextView.getCompoundDrawables()[2].getBounds().width())) {
                                // Remove flow tag view
                                flowLayout.removeView(identityTagView);
                                // After the tag is gone, the count drops and the adapter unselects
                                // by the tag's text, not by id. Below the maximum the field is
                                // usable again, and checkToProceedNext disables next when the
                                // count reaches zero.
                                totalSelection--;
                                identitiesListViewAdapter.removeSelectedIdentity(identityTagTextView.getText().toString());
                                if (totalSelection < MAX_SELECTION_NUMBER) {
                                    identityFieldPanel.setAlpha(1.0f);
                                    identityEditText.setEnabled(true);
                                }
                                checkToProceedNext();
                                // Consuming the press stops the tag from handling it further;
                                // presses outside the icon return false and fall through.
                                return true;
                            }
                        }
                        return false;
                    }
                });

                flowLayout.addView(identityTagView, params);
            }
        }

        // At or above the maximum the panel is faded to 24% alpha and the field disabled, so its
        // touch listener no longer opens the list.
        if (totalSelection >= MAX_SELECTION_NUMBER) {
            identityFieldPanel.setAlpha(0.24f);
            identityEditText.setEnabled(false);
        }

        checkToProceedNext();
    }

    /**
     * Adds a single picked identity: bumps the count, records it in the adapter, disables the
     * field once full, and inflates the same removable tag as addSelectedIdentityToFlowLayout.
     */
    private void addSelectedIdentity(Identity identity) {
        totalSelection++;
        identitiesListViewAdapter.addSelectedIdentity(identity);

        if (totalSelection >= MAX_SELECTION_NUMBER) {
            identityFieldPanel.setAlpha(0.24f);
            identityEditText.setEnabled(false);
        }

        // Cleared again by the toolbar back button and by the success dialog's OK button.
        SingletonUtil.getInstance().setIdentitySelected(true);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            final View identityTagView = layoutInflater.inflate(R.layout.content_flow_layout_identity, null, false);
            final TextView identityTagTextView = (TextView) identityTagView.findViewById(R.id.textView_identity_tag);
            FlowLayoutDetail.LayoutParams params = new FlowLayoutDetail.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 16, 16);
            identityTagTextView.setText(identity.getIdentity());
            identityTagTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Same right-drawable hit test as the preloaded tags use.
                        if (event.getX() >= (identityTagTextView.getWidth() - identityTagTextView.getCompoundDrawables()[2].getBounds().width())) {
                            // Remove flow tag view
                            flowLayout.removeView(identityTagView);
                            totalSelection--;
                            identitiesListViewAdapter.removeSelectedIdentity(identityTagTextView.getText().toString());
                            if (totalSelection < MAX_SELECTION_NUMBER) {
                                identityFieldPanel.setAlpha(1.0f);
                                identityEditText.setEnabled(true);
                            }
                            checkToProceedNext();
                            return true;
                        }
                    }
                    return false;
                }
            });
            flowLayout.addView(identityTagView, params);
        }
        // Re-evaluated after each add so the first pick enables the next button.
        checkToProceedNext();
    }

    /**
     * Called from the adapter's row click. It always returns to display mode, clearing the search
     * text, even when the selection is already full and nothing gets added.
     */
    public void updateSelectedIdentityFlowLayout(Identity identity) {
        showDisplayMode();
        // Only add while below the maximum selection of identities
        if (totalSelection < MAX_SELECTION_NUMBER)
            addSelectedIdentity(identity);
    }

    /**
     * A count above zero enables the button with a fresh click listener; zero disables it. The
     * listener reads the adapter's selection at click time, not when it was attached.
     */
    private void checkToProceedNext() {
        if (totalSelection > 0) {
            FormUtil.enableButton(nextImageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) context).hideKeyboard();
                    if (isFromSettings) {
                        ((BaseActivity) context).eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_change_identities));
                        // Settings path: the cached user's identities are replaced by the
                        // regrouped selection and sent to the profile update endpoint.
                        User user = CacheManagerUtil.getInstance().getLoggedInUserData(context);
                        user.setIdentitiesList(processIdentityList(identitiesListViewAdapter.getSelectedIdentityList()));
                        updateUserProfileApiPostRequest(user);
                    } else {
                        ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation), getString(R.string.ga_event_action_select_identity));
                        // Sign-up path: the regrouped selection is stored on the singleton's
                        // registering user, which SignUpActivity then registers.
                        User user = SingletonUtil.getInstance().getNewRegisteringUser();
                        user.setIdentitiesList(processIdentityList(identitiesListViewAdapter.getSelectedIdentityList()));
                        ((SignUpActivity) context).registerNewOrFirstTimeUser(SingletonUtil.getInstance().getNewRegisteringUser());
                    }
                }
            });
        } else {
            FormUtil.disableButton(nextImageView);
        }
    }

    /**
     * Regroups a selection for saving. Entries with other ids, and an id-999 entry named "Others"
     * in any case, are copied across. Other id-999 names are gathered and set as the others list
     * of the first id-999 entry kept; if none was kept, a new "Others" entry is added. Example:
     * [A(1), x(999), y(999)] gives [A, Others(999, others=[x, y])]. Each id-999 entry needs a
     * non-null name.
     */
    private List<Identity> processIdentityList(List<Identity> identitiesList) {
        List<String> others = new ArrayList<>();
        List<Identity> finalIdentitiesList = new ArrayList<>();
        boolean isOthersFound = false;
        for (Identity identity : identitiesList) {
            if (identity.getId() == 999) {
                if (identity.getIdentity().equalsIgnoreCase("Others")) {
                    isOthersFound = true;
                    finalIdentitiesList.add(identity);
                } else {
                    others.add(identity.getIdentity());
                }
            } else {
                finalIdentitiesList.add(identity);
            }
        }

        if (others.size() > 0) {
            if (isOthersFound) {
                // Only an entry named "Others" can carry id 999 here, so the first match is that
                // entry; it is the adapter's own object, changed in place.
                for (Identity identity : finalIdentitiesList) {
                    if (identity.getId() == 999) {
                        identity.setOthers(others);
                        break;
                    }
                }
            } else {
                Identity otherIdentity = new Identity();
                otherIdentity.setId(999);
                otherIdentity.setIdentity("Others");
                otherIdentity.setOthers(others);
                finalIdentitiesList.add(otherIdentity);
            }
        }
        return finalIdentitiesList;
    }

    /**
     * Setting the text to empty fires onTextChanged, which resets the filter. The edit text is
     * then unfocused and the keyboard hidden before the tags and next button replace the list.
     */
    public void showDisplayMode() {
        // Clear text
        identityEditText.setText("");
        identityEditText.clearFocus();
        ((BaseActivity) context).hideKeyboard();
        isEditMode = false;
        flowLayout.setVisibility(View.VISIBLE);
        filteredIdentityListView.setVisibility(View.GONE);
        nextImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the tags and next button and shows the list. Filtering on the empty string makes the
     * whole catalogue visible before anything is typed.
     */
    public void showEditMode() {
        isEditMode = true;
        flowLayout.setVisibility(View.GONE);
        filteredIdentityListView.setVisibility(View.VISIBLE);
        nextImageView.setVisibility(View.GONE);
        identitiesListViewAdapter.getFilter().filter("");
    }

    @Override   // TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The filter runs on every change, including the programmatic clear in showDisplayMode.
        identitiesListViewAdapter.getFilter().filter(s);
    }

    /**
     * Required by TextWatcher; filtering is done only in onTextChanged.
     */
    @Override   // TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Required by TextWatcher; nothing is done after the text changes.
     */
    @Override   // TextWatcher
    public void afterTextChanged(Editable s) {
    }


    /**
     * Shows a progress dialog, then enqueues the update asynchronously on OkHttp. Its callbacks
     * arrive off the main thread, so every dialog or UI step below is posted through
     * runOnUiThread. A network failure dismisses the progress dialog and passes the exception
     * message to the activity.
     */
    public void updateUserProfileApiPostRequest(final User user) {
        ((BaseActivity) context).showProgressDialog(context);
        APIsUtil.getInstance().newCall(APIsUtil.postUpdateUserProfile(context, user)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) context).dismissProgressDialog();
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read and parsed here on the background thread, before posting,
                    // so no network read happens on the UI thread. Gson yields null for an empty
                    // body, which the UI step checks.
                    final User updatedUser = new Gson().fromJson(response.body().string(), User.class);
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("### Updated user ", new Gson().toJson(updatedUser));
                            if (updatedUser != null) {
                                // Before the parsed user replaces the cached one, the token is
                                // copied over from the cached user, so the token is kept.
                                updatedUser.setToken(CacheManagerUtil.getInstance().getLoggedInUserData(context).getToken());
                                CacheManagerUtil.getInstance().saveLoggedInUserData(context, updatedUser);
                            }

                            ((BaseActivity) context).dismissProgressDialog();

                            // Show success dialog
                            SingleButtonDialog dialog = new SingleButtonDialog(context, updatedUser != null && !StringUtil.isNullOrEmpty(updatedUser.getDialogTitle()) ? updatedUser.getDialogTitle() : SingletonUtil.getInstance().getStringValue("success"),
                                    updatedUser != null && !StringUtil.isNullOrEmpty(updatedUser.getDialogMessage()) ? updatedUser.getDialogMessage() : SingletonUtil.getInstance().getStringValue("success"),
                                    SingletonUtil.getInstance().getStringValue("button_okay"),
                                    new SingleButtonDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClicked() {
                                            // Closing the success dialog clears the
                                            // identity-selected flag and removes this fragment, as
                                            // the toolbar back button does.
                                            SingletonUtil.getInstance().setIdentitySelected(false);
                                            FragmentUtil.removeFragment(context, IdentityFragment.this, R.anim.left_to_right, R.anim.right_to_left);
                                        }
                                    });
                            dialog.show();
                        }
                    });
                } else {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

}
