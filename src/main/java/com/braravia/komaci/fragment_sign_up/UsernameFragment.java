/*
 * Collects a registering user's first and last name as one step of sign-up. newInstance hands over
 * the host context and an optional prefilled User. onCreateView either restarts the app at the
 * splash screen when that context is missing, or wires up the two fields and their labels. Every
 * edit runs checkToProceedNext, which enables Next, and the keyboard action on the last-name
 * field, only while both fields are filled. Either trigger calls proceedNext, which validates the
 * names and then either stores the trimmed values on the shared registering user and asks
 * SignUpActivity for the next page, or shows an error dialog.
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
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;

import java.util.ArrayList;
import java.util.List;

public class UsernameFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Host supplied by newInstance, not by the framework. It stays null on any instance not built
     * through newInstance, and onCreateView treats that as a reason to go back to the splash
     * screen.
     */
    private Context context;
    private View view;
    private EditText firstNameEditText, lastNameEditText;
    /**
     * The Next control, a LinearLayout; checkToProceedNext switches its enabled state and replaces
     * its click listener on each check.
     */
    private LinearLayout nextImageView;
    /**
     * Both name fields, first then last, handed to FormUtil for the fill check and for validation.
     */
    private List<View> editTextList;
    /**
     * Optional prefill; when non-null, its names are copied into the fields once the view is
     * created.
     */
    private User user;

    /**
     * Builds a new fragment and sets its fields directly. The Bundle stays empty, so context and
     * user are not kept in the arguments for the framework to restore. Because this is an instance
     * method, a caller needs an existing instance to call it.
     */
    public UsernameFragment newInstance(Context context, User user) {
        Bundle args = new Bundle();

        UsernameFragment fragment = new UsernameFragment();

        fragment.context = context;
        fragment.user = user;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up_username, container, false);

        // A null context means the instance was not set up through newInstance. The framework's
        // own getContext is cast to BaseActivity to restart from the splash screen, and the
        // inflated view is returned without its fields wired.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();

            // setText on each field already fires the watcher; the final check then evaluates both
            // fields together once both are set.
            if (user != null) {
                firstNameEditText.setText(user.getFirstName());
                lastNameEditText.setText(user.getLastName());

                checkToProceedNext();
            }
        }
        return view;
    }

    private void initializeComponents() {
        LinearLayout parentLinearLayout = (LinearLayout) view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentLinearLayout);

        firstNameEditText = (EditText) view.findViewById(R.id.editText_first_name);
        lastNameEditText = (EditText) view.findViewById(R.id.editText_last_name);
        // Both names have this text watcher, so the Next state refreshes on every edit of either.
        firstNameEditText.addTextChangedListener(this);
        lastNameEditText.addTextChangedListener(this);
        nextImageView = (LinearLayout) view.findViewById(R.id.imageView_next);

        ((TextView) view.findViewById(R.id.button_next)).setText(SingletonUtil.getInstance().
                getStringValue("label_next"));

        // Labels come from SingletonUtil lookups by string key rather than from Android string
        // resources.
        TextView helloTextView = (TextView) view.findViewById(R.id.textView_hello);
        TextView firstNameTextView = (TextView) view.findViewById(R.id.textView_first_name);
        TextView lastNameTextView = (TextView) view.findViewById(R.id.textView_last_name);

        helloTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_hello"));
        firstNameTextView.setText(SingletonUtil.getInstance().getStringValue("field_first_name"));
        lastNameTextView.setText(SingletonUtil.getInstance().getStringValue("field_last_name"));

        // The list is filled last, and checkToProceedNext reads it, so that check must not run
        // before initializeComponents has finished.
        editTextList = new ArrayList<>();
        editTextList.add(firstNameEditText);
        editTextList.add(lastNameEditText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit of either name field, so the Next state always matches the current
        // contents.
        checkToProceedNext();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts a hardware Enter key event or the soft keyboard Done action. This listener sits
        // on the last-name field only while both fields are filled.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || (actionId == EditorInfo.IME_ACTION_DONE)) {

            proceedNext();
        }

        // Returning false leaves the event unconsumed, so the editor's default handling still
        // runs.
        return false;
    }

    private void checkToProceedNext() {
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            // A fresh SingleClickListener is set on each check, so its 800 ms repeat guard starts
            // over whenever the text changes, and the first tap after an edit is never dropped.
            FormUtil.enableButton(nextImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation),
                            getString(R.string.ga_event_action_enter_real_name));

                    // The tracking event is sent before validation, so it fires even when the
                    // names are then rejected.
                    proceedNext();
                }
            });

            // The keyboard path mirrors the button: it is attached when Next is enabled and
            // removed when Next is disabled.
            lastNameEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(nextImageView);

            lastNameEditText.setOnEditorActionListener(null);
        }
    }

    private void proceedNext() {
        // Only PASS stores the names and moves on. The two invalid cases show a one-button dialog
        // and keep the user on this page. Any other outcome matches no case and does nothing.
        switch (FormUtil.validateLetterNumberAndChineseWordOnly(editTextList)) {
            case PASS:
                // Names are trimmed before storing, so " Ann " is saved as "Ann". They go to the
                // shared registering user, not to the user field.
                SingletonUtil.getInstance().getNewRegisteringUser().setFirstName(firstNameEditText.getText().
                        toString().trim());
                SingletonUtil.getInstance().getNewRegisteringUser().setLastName(lastNameEditText.getText().
                        toString().trim());

                ((SignUpActivity) context).showNextPage(context);
                break;
            case INVALID_FIRST_NAME:
                // The dialog's title, message and button text all come from string keys, and its
                // last argument is null.
                new SingleButtonDialog(context, SingletonUtil.getInstance().getStringValue(
                        "dialog_invalid_first_name_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_first_name_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"),
                        null)
                        .show();
                break;
            case INVALID_LAST_NAME:
                new SingleButtonDialog(context, SingletonUtil.getInstance().getStringValue(
                        "dialog_invalid_last_name_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_last_name_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"),
                        null)
                        .show();
                break;
        }
    }
}
