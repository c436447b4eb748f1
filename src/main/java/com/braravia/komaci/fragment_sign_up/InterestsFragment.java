/*
 * Runs the interests step for both sign-up and profile settings, with isFromSettings choosing the
 * mode. updateInterestsEditText takes a comma-joined list of interest names, shows it, shows the
 * free-text field when "Others" is in the list, and decides whether the proceed button is live. In
 * settings mode, processSelectedInterests first rebuilds that list from the cached user.
 * Proceeding then posts the updated user to the server, caches the reply, and closes the fragment
 * after a dialog. In sign-up mode, proceeding moves the sign-up activity to its next page. A
 * shared interests-selected flag in SingletonUtil is set and cleared along these paths and read on
 * sign-up entry.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.braravia.komaci.activity.SignUpActivity;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Interest;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class InterestsFragment extends BaseFragment implements TextWatcher {
    private Context context;
    private View view;
    private LinearLayout toolbar;

    private TextView interestsTextView;
    private LinearLayout otherFieldPanel;
    private EditText otherEditText;
    private LinearLayout nextImageView;
    private List<View> editTextList;

    /**
     * Full list of interests passed in for settings mode; processSelectedInterests marks its
     * entries selected in place, so the caller's objects change. It stays null in sign-up mode,
     * where it is never read.
     */
    private List<Interest> interestList;

    /**
     * Chooses settings behaviour: toolbar shown, save label, and the server update on proceed.
     * When false, the fragment runs the sign-up behaviour instead.
     */
    private boolean isFromSettings;

    /**
     * Sign-up entry point, called on an existing instance; it returns a new fragment whose context
     * field is set and whose settings flag is false.
     */
    public InterestsFragment newInstance(Context context) {
        Bundle args = new Bundle();
        InterestsFragment fragment = new InterestsFragment();
        fragment.context = context;
        fragment.isFromSettings = false;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Settings entry point; interestList must be non-null when isFromSettings is true, because
     * processSelectedInterests iterates it.
     */
    public InterestsFragment newInstance(Context context, List<Interest> interestList, boolean isFromSettings) {
        Bundle args = new Bundle();
        InterestsFragment fragment = new InterestsFragment();
        fragment.context = context;
        fragment.interestList = interestList;
        fragment.isFromSettings = isFromSettings;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up_interests, container, false);

        // The context field is set only through newInstance, so a fragment built any other way
        // finds it null and restarts at the splash screen instead of building its views.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();

            if (isFromSettings) {
                processSelectedInterests();
            } else {
                // On sign-up entry the shared flag decides the button. If interests are already
                // marked selected, the button goes straight to the next page, without the
                // others-field handling that enableProceedButton adds.
                if (!SingletonUtil.getInstance().isInterestsSelected()) {
                    FormUtil.disableButton(nextImageView);
                } else {
                    FormUtil.enableButton(nextImageView, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Event tracking
                            ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation), getString(R.string.ga_event_action_select_interests));

                            ((BaseActivity) context).hideKeyboard();
                            ((SignUpActivity) context).showNextPage(context);
                        }
                    });
                }
            }
        }

        return view;
    }

    private void initializeComponents() {
        toolbar = (LinearLayout) view.findViewById(R.id.toolbar);

        // The toolbar with its back button only appears in settings mode; sign-up hides it
        // entirely.
        if (isFromSettings)
            toolbar.setVisibility(View.VISIBLE);
        else
            toolbar.setVisibility(View.GONE);

        setupToolbar();

        LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentLayout);

        interestsTextView = (TextView) view.findViewById(R.id.textView_interests);
        interestsTextView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // The cast must match the hosting activity, so the settings flag picks
                // ProfileSettingsActivity or SignUpActivity.
                if (isFromSettings)
                    ((ProfileSettingsActivity) context).startInterestsSelectionActivity(context);
                else
                    ((SignUpActivity) context).startInterestsSelectionActivity(context);
            }
        });

        otherFieldPanel = (LinearLayout) view.findViewById(R.id.panel_field_other);
        otherEditText = (EditText) view.findViewById(R.id.editText_other);
        // The fragment watches the others field itself; afterTextChanged re-checks the required
        // fields on every edit.
        otherEditText.addTextChangedListener(this);

        String titleString = SingletonUtil.getInstance().getStringValue("onboarding_account_creation_interests_selection");
        TextView titleTextView = (TextView) view.findViewById(R.id.textView_title);
        titleTextView.setText(titleString);

        String descString = SingletonUtil.getInstance().getStringValue("onboarding_account_creation_select_interests_desc");
        TextView descTextView = (TextView) view.findViewById(R.id.textView_desc);
        descTextView.setText(descString);

        String interestsString = SingletonUtil.getInstance().getStringValue("field_interests");
        TextView interestsTitleTextView = (TextView) view.findViewById(R.id.textView_interests_title);
        interestsTitleTextView.setText(interestsString);

        String otherString = SingletonUtil.getInstance().getStringValue("field_other");
        TextView otherTextView = (TextView) view.findViewById(R.id.textView_other);
        otherTextView.setText(otherString);

        otherEditText.setHint(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_interests_selection_please_specify"));

        // Only the others field is passed to FormUtil's filled check, so the selected interests
        // never count toward it.
        editTextList = new ArrayList<>();
        editTextList.add(otherEditText);

        nextImageView = (LinearLayout) view.findViewById(R.id.imageView_next);

        TextView buttonText = ((TextView) view.findViewById(R.id.button_next));
        if (isFromSettings)
            buttonText.setText(SingletonUtil.getInstance().getStringValue("label_save"));
        else
            buttonText.setText(SingletonUtil.getInstance().getStringValue("label_next"));
    }

    /**
     * Needs interestList, the cached logged-in user, and initialized views, so it runs only after
     * initializeComponents. It sets the shared flag to true first.
     */
    private void processSelectedInterests() {
        SingletonUtil.getInstance().setInterestsSelected(true);

        // Prepopulate interests list again
        User persistedUser = CacheManagerUtil.getInstance().getLoggedInUserData(context);
        // Separate first-item flags let each builder join with ", " without a leading separator.
        boolean isFirstInterest = true;
        boolean isFirstOthers = true;
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder othersBuilder = new StringBuilder();
        List<Interest> interestsList = persistedUser.getInterestsList();

        // For each known interest, the first cached user interest with the same id is found,
        // marked, and then removed from the cached list. The removal is followed by break, so the
        // inner loop never continues after the change. Example: known ids [1, 2, 999] and user ids
        // [2, 999] give two matches, and the builder holds the user's names for ids 2 and 999
        // joined by ", ".
        for (Interest interest : interestList) {
            if (interestsList != null && interestsList.size() > 0) {
                for (Interest interestUser : interestsList) {
                    if (interestUser.getId() == interest.getId()) {
                        interest.setSelected(true);

                        if (isFirstInterest) {
                            stringBuilder.append(interestUser.getInterest());
                            isFirstInterest = false;
                        } else {
                            stringBuilder.append(", ");
                            stringBuilder.append(interestUser.getInterest());
                        }

                        // Only the matched entry with id 999 contributes its others list; for
                        // example, others ["Golf", "Chess"] become "Golf, Chess" in othersBuilder.
                        if (interest.getId() == 999 && interestUser.getOthers() != null) {
                            // Check other interests
                            for (String others : interestUser.getOthers()) {
                                if (isFirstOthers) {
                                    othersBuilder.append(others);
                                    isFirstOthers = false;
                                } else {
                                    othersBuilder.append(", ");
                                    othersBuilder.append(others);
                                }
                            }
                        }

                        // This edits the list held by persistedUser; the break right after leaves
                        // the loop before the next step of iteration.
                        interestsList.remove(interestUser);
                        break;
                    }
                }
            }
        }

        // Setting the text fires afterTextChanged, which sets the button from the filled check.
        // updateInterestsEditText then runs and decides the final button state.
        if (othersBuilder.toString().length() > 0) {
            otherEditText.setText(othersBuilder.toString());
            otherFieldPanel.setVisibility(View.VISIBLE);
        }

        String concatenatedInterest = stringBuilder.toString();

        updateInterestsEditText(concatenatedInterest);
    }

    /**
     * Splits on exactly ", " and looks for the literal entry "Others". For example, "Art, Others"
     * gives ["Art", "Others"], which shows the others panel. An empty string splits to [""], so it
     * takes the branch that hides the panel and enables the button.
     */
    public void updateInterestsEditText(String interests) {
        interestsTextView.setText(interests);

        List<String> interestsList = new ArrayList<>(Arrays.asList(interests.split(", ")));

        if (interestsList.contains("Others")) {
            otherFieldPanel.setVisibility(View.VISIBLE);

            // With "Others" chosen, proceeding also needs the others field filled.
            if (FormUtil.checkAllFieldsFilled(editTextList)) {
                enableProceedButton();
            } else {
                FormUtil.disableButton(nextImageView);
            }
        } else {
            // Clearing fires afterTextChanged, which may disable the button; enableProceedButton
            // is called after it, so its state wins.
            otherEditText.setText("");
            otherFieldPanel.setVisibility(View.GONE);

            enableProceedButton();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Re-evaluated on every edit of the others field; an enabled button gets a fresh click
     * listener each time.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            enableProceedButton();
        } else {
            FormUtil.disableButton(nextImageView);
        }
    }

    /**
     * On click, it takes the interest list from the user being registered, or else from the cached
     * logged-in user. It writes the others text into that list, then either saves or advances. The
     * list it reads must be non-null whenever the others field has text.
     */
    private void enableProceedButton() {
        FormUtil.enableButton(nextImageView, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity) context).hideKeyboard();

                        List<Interest> interestsList;

                        if (SingletonUtil.getInstance().getNewRegisteringUser() != null) {
                            interestsList = SingletonUtil.getInstance().getNewRegisteringUser().getInterestsList();
                        } else {
                            User persistedUser = CacheManagerUtil.getInstance().getLoggedInUserData(context);
                            interestsList = persistedUser.getInterestsList();
                        }

                        // Check others
                        if (otherEditText.getText().toString().trim().length() > 0) {
                            // Example: text "  Golf ,Chess " is trimmed and split into ["Golf",
                            // "Chess"].
                            for (Interest interest : interestsList) {
                                if (interest.getId() == 999) {
                                    // Split on "," with the spaces around it. Example: "Golf,
                                    // Chess" gives ["Golf", "Chess"]. Only the first entry with
                                    // id 999 is updated.
                                    interest.setOthers(new ArrayList<>(Arrays.asList(otherEditText.getText().toString().trim().split("\\s*,\\s*"))));
                                    break;
                                }
                            }
                        }

                        // In settings mode a fresh copy of the cached user receives the list and
                        // is sent to the server. Nothing else is cached until the reply arrives.
                        if (isFromSettings) {
                            // Event tracking
                            ((BaseActivity) context).eventTracking(getString(R.string.ga_category_settings), getString(R.string.ga_event_action_change_interests));

                            User persistedUser = CacheManagerUtil.getInstance().getLoggedInUserData(context);
                            persistedUser.setInterestsList(interestsList);

                            updateUserProfileApiPostRequest(persistedUser);
                        } else {
                            // Event tracking
                            ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation), getString(R.string.ga_event_action_select_interests));

                            ((BaseActivity) context).hideKeyboard();
                            ((SignUpActivity) context).showNextPage(context);
                        }
                    }
                }
        );
    }

    /**
     * The back button clears the shared selected flag before removing the fragment, so a later
     * sign-up entry starts with the button disabled.
     */
    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_change_interests"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) context).hideKeyboard();
                SingletonUtil.getInstance().setInterestsSelected(false);

                FragmentUtil.removeFragment(context, InterestsFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    /**
     * Shows the progress dialog, then runs the request asynchronously with OkHttp. The callbacks
     * arrive off the main thread, so every view and dialog change is posted with runOnUiThread,
     * and each outcome dismisses the progress dialog.
     */
    public void updateUserProfileApiPostRequest(User updateUser) {
        ((BaseActivity) context).showProgressDialog(context);

        Request request = APIsUtil.postUpdateUserProfile(context, updateUser);

        APIsUtil.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) context).dismissProgressDialog();

                        // Show failed API call handling
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read and parsed on the callback thread. A response body can only be
                // read once, so it is read here and nowhere else.
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    final User user = gson.fromJson(response.body().string(), User.class);

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("### Updated user ", new Gson().toJson(user));

                            // The cached token is copied onto the parsed user before saving, so
                            // the saved user keeps the token from the cached copy. When parsing
                            // yields null, nothing is saved.
                            if (user != null) {
                                // Re-insert user token
                                user.setToken(CacheManagerUtil.getInstance().getLoggedInUserData(context).getToken());

                                // Re-save user data
                                CacheManagerUtil.saveLoggedInUserData(context, user);
                            }

                            ((BaseActivity) context).dismissProgressDialog();

                            // Title and message come from the reply when they are present and
                            // non-empty; otherwise both fall back to the "success" string.
                            SingleButtonDialog singleButtonDialog = new SingleButtonDialog(
                                    context,
                                    (user != null && !StringUtil.isNullOrEmpty(user.getDialogTitle())) ? user.getDialogTitle() : SingletonUtil.getInstance().getStringValue("success"),
                                    (user != null && !StringUtil.isNullOrEmpty(user.getDialogMessage())) ? user.getDialogMessage() : SingletonUtil.getInstance().getStringValue("success"),
                                    SingletonUtil.getInstance().getStringValue("button_okay"),
                                    new SingleButtonDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClicked() {
                                            // Pressing okay clears the shared flag and closes this
                                            // fragment with the same animations as the toolbar
                                            // back button.
                                            SingletonUtil.getInstance().setInterestsSelected(false);

                                            FragmentUtil.removeFragment(context, InterestsFragment.this, R.anim.left_to_right, R.anim.right_to_left);
                                        }
                                    }
                            );
                            singleButtonDialog.show();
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
