/*
 * Builds the sign-up step that asks for a profile name, enabling the next button only once the
 * field holds text. The context and an optional earlier user come in through newInstance; without
 * a context the fragment sends the user back to the splash screen, and with a user it prefills the
 * field. Advancing trims the name, stores it on the registering user in SingletonUtil, creating
 * that user if none exists yet, and asks SignUpActivity for the next page.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.SignUpActivity;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment handles its own text changes and keyboard actions for the single name field.
 */
public class ProfileNameFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Set only by newInstance and not restored from arguments, so it is null after Android
     * recreates the fragment.
     */
    private Context context;
    private User user;

    private View view;

    private EditText profileNameEditText;
    private LinearLayout nextImageView;

    private List<View> editTextList;

    /**
     * Returns a new fragment rather than configuring the one it is called on; the Bundle stays
     * empty, so context and user live only in fields.
     */
    public ProfileNameFragment newInstance(Context context, User user) {
        Bundle args = new Bundle();

        ProfileNameFragment fragment = new ProfileNameFragment();
        fragment.context = context;
        fragment.user = user;

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up_profile_name, container, false);

        if (this.context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();

            // restore previously entered profile name
            if (this.user != null) {
                // The TextWatcher is already attached here, so restoring the name also triggers
                // checkToProceedNext through afterTextChanged.
                this.profileNameEditText.setText(this.user.getProfileName());

                checkToProceedNext();
            }
        }

        return view;
    }

    private void initializeComponents() {
        // initialize UI
        LinearLayout parentPanel = view.findViewById(R.id.panel_parent);
        ((BaseActivity) this.context).setupUI(parentPanel);

        this.profileNameEditText = view.findViewById(R.id.editText_profile_name);
        this.nextImageView = view.findViewById(R.id.imageView_next);

        ((TextView) view.findViewById(R.id.button_next)).setText(SingletonUtil.getInstance().getStringValue("label_next"));

        TextView joinTextView = view.findViewById(R.id.textView_join);
        TextView profileTextView = view.findViewById(R.id.textView_profile);
        TextView descTextView = view.findViewById(R.id.textView_desc);

        joinTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_join_komaci"));
        profileTextView.setText(SingletonUtil.getInstance().getStringValue("field_profile_name"));
        descTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_profile_name_desc"));

        // initialize components listeners
        this.profileNameEditText.addTextChangedListener(this);

        // initialize EditText list
        editTextList = new ArrayList<>();
        // The profile name is the only required field.
        editTextList.add(this.profileNameEditText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        checkToProceedNext();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter or IME done advances straight through proceedToNext, so this path records no
        // tracking event, unlike the button click.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            proceedToNext();
        }
        return false;
    }

    private void checkToProceedNext() {
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            FormUtil.enableButton(this.nextImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    ((BaseActivity) ProfileNameFragment.this.context).eventTracking(
                            getString(R.string.ga_category_account_creation),
                            getString(R.string.ga_event_action_enter_profile_name)
                    );

                    // The button click records the tracking event first and then advances.
                    proceedToNext();
                }
            });

            // The keyboard action is attached only while the name is non-empty, so an empty field
            // cannot be submitted from the keyboard.
            this.profileNameEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(this.nextImageView);
            this.profileNameEditText.setOnEditorActionListener(null);
        }
    }

    private void proceedToNext() {
        // check if there is a new user
        if (SingletonUtil.getInstance().getNewRegisteringUser() == null) {
            SingletonUtil.getInstance().setNewRegisteringUser(new User());
        }

        // Stores the trimmed name, so leading and trailing spaces are dropped.
        SingletonUtil.getInstance().getNewRegisteringUser().setProfileName(this.profileNameEditText.getText().toString().trim());

        ((SignUpActivity) this.context).showNextPage(this.context);
    }
}
