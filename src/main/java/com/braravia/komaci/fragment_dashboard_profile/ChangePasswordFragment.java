/*
 * Shows a change-password form with current, new and confirm fields that are masked with
 * asterisks. Tapping the icon on a field's right edge switches that field between masked and plain
 * text. A text watcher enables the submit button, and the keyboard action on the confirm field,
 * only while all three fields are filled. Submitting validates the fields through FormUtil and
 * checks that the new and confirm entries match. It then posts the old and new passwords on the
 * cached user and saves the returned user under the existing token. A confirmation dialog closes
 * the screen.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AsteriskPasswordTransformationMethod;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ChangePasswordFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * Passed in by newInstance rather than restored from arguments, so when it is null,
     * onCreateView sends the user to the splash screen instead of building the form.
     */
    private Context context;
    private View view;
    private LinearLayout toolbar;

    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmNewPasswordEditText;
    /**
     * Each field has its own visibility flag, read and updated only through
     * togglePasswordVisibility's return value.
     */
    private boolean isCurrentPasswordShown;
    private boolean isNewPasswordShown;

    private LinearLayout changePasswordImageView;
    private TextView changePasswordTextView;


    /**
     * Lists the three inputs in order. It is used both for the all-filled and validation checks
     * and for clearing focus when a field's visibility is toggled.
     */
    private List<View> editTextList;
    private boolean isConfirmNewPasswordShown;

    /**
     * Builds a new fragment and returns it, with all three fields starting masked. The Context is
     * stored directly on the new instance.
     */
    public ChangePasswordFragment newInstance(Context context) {
        Bundle args = new Bundle();
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        changePasswordFragment.context = context;
        changePasswordFragment.isCurrentPasswordShown = false;
        changePasswordFragment.isNewPasswordShown = false;
        changePasswordFragment.isConfirmNewPasswordShown = false;
        changePasswordFragment.setArguments(args);

        return changePasswordFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Without a context, none of the views are set up and only the inflated layout is
        // returned.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            // Initialize components
            initializeComponents();

            // Setup toolbar
            setupToolbar();
        }

        return view;
    }

    private void initializeComponents() {

        toolbar = view.findViewById(R.id.toolbar);
        LinearLayout content = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(content);

        currentPasswordEditText = view.findViewById(R.id.editText_current_password);
        newPasswordEditText = view.findViewById(R.id.editText_new_password);
        confirmNewPasswordEditText = view.findViewById(R.id.editText_confirm_new_password);

        changePasswordImageView = view.findViewById(R.id.imageView_change_password);
        changePasswordTextView = view.findViewById(R.id.button_changepassword);

        // A separate transformation instance masks each field, so one field can later be switched
        // to plain text without affecting the others.
        currentPasswordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        newPasswordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        confirmNewPasswordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        currentPasswordEditText.addTextChangedListener(this);
        newPasswordEditText.addTextChangedListener(this);
        confirmNewPasswordEditText.addTextChangedListener(this);

        // Each field gets its own touch listener so that a tap on its right-hand icon toggles only
        // that field's flag.
        currentPasswordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the finger lifting counts, so a drag that starts on the icon does not
                // toggle twice.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                    // right icon and the layout is expected to give every field one. For example,
                    // with getRight 1000 and an icon 60 wide, a raw X of 940 or more toggles the
                    // field.
                    if (motionEvent.getRawX() >= currentPasswordEditText.getRight() - currentPasswordEditText.getCompoundDrawables()[2].getBounds().width()) {
                        isCurrentPasswordShown = togglePasswordVisibility(currentPasswordEditText, isCurrentPasswordShown);
                        // Returning true consumes the tap so it does not also move the cursor.
                        // Touches anywhere else return false and keep normal editing.
                        return true;
                    }
                }

                return false;
            }
        });

        newPasswordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= newPasswordEditText.getRight() - newPasswordEditText.getCompoundDrawables()[2].getBounds().width()) {
                        isNewPasswordShown = togglePasswordVisibility(newPasswordEditText, isNewPasswordShown);
                        return true;
                    }
                }

                return false;
            }
        });

        confirmNewPasswordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= confirmNewPasswordEditText.getRight() - confirmNewPasswordEditText.getCompoundDrawables()[2].getBounds().width()) {
                        isConfirmNewPasswordShown = togglePasswordVisibility(confirmNewPasswordEditText, isConfirmNewPasswordShown);
                        return true;
                    }
                }

                return false;
            }
        });

        editTextList = new ArrayList<>();
        editTextList.add(currentPasswordEditText);
        editTextList.add(newPasswordEditText);
        editTextList.add(confirmNewPasswordEditText);

        TextView currentPasswordTextView = view.findViewById(R.id.textView_current_password);
        currentPasswordTextView.setText(SingletonUtil.getInstance().getStringValue("field_current_password"));

        TextView newPasswordTextView = view.findViewById(R.id.textView_new_password);
        newPasswordTextView.setText(SingletonUtil.getInstance().getStringValue("field_new_password"));

        TextView descPasswordTextView = view.findViewById(R.id.textView_desc);
        descPasswordTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_password_desc"));

        TextView confirmNewPasswordTextView = view.findViewById(R.id.textView_confirm_new_password);
        confirmNewPasswordTextView.setText(SingletonUtil.getInstance().getStringValue("field_confirm_new_password"));

        changePasswordTextView.setText(SingletonUtil.getInstance().getStringValue("label_change_password"));

    }

    private void setupToolbar() {
        // Initialize toolbar and functionalities
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_change_password"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) context).hideKeyboard();
                FragmentUtil.removeFragment(context, ChangePasswordFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    /**
     * Java passes the boolean by value, so the method returns the new state and each caller stores
     * it back into its own flag.
     */
    private boolean togglePasswordVisibility(EditText editText, boolean isPasswordShown) {
        if (isPasswordShown) {
            // Going from shown to hidden puts the hide icon back and restores asterisk masking.
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_hidepassword, 0);
            editText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
            isPasswordShown = false;
        } else {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_showpassword, 0);
            // A null transformation shows the typed characters as plain text.
            editText.setTransformationMethod(null);
            isPasswordShown = true;
        }

        // Move cursor to end of text input
        editText.setSelection(editText.getText().toString().length());

        // Clear all EditText focus
        for (View editTextView : editTextList) {
            // Focus is cleared from all three fields first so that requestFocus below leaves the
            // toggled field as the only focused one.
            editTextView.clearFocus();
        }

        // Set focus on EditText
        editText.requestFocus();

        return isPasswordShown;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit in any of the three fields, so the button state always matches
        // whether every field has content.
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            FormUtil.enableButton(changePasswordImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    proceedToChangePassword();
                }
            });
            // The keyboard action on the confirm field is attached only while every field is
            // filled and removed otherwise, so pressing it cannot submit an incomplete form.
            confirmNewPasswordEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(changePasswordImageView);
            confirmNewPasswordEditText.setOnEditorActionListener(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        proceedToChangePassword();
        // Returning false lets the system still apply its default handling for the keyboard
        // action.
        return false;
    }

    private void proceedToChangePassword() {
        ((BaseActivity) context).hideKeyboard();

        // The form is checked as a whole first. Only a PASS result goes on to compare the two
        // new-password entries.
        switch (FormUtil.validateFormFields(editTextList)) {
            case PASS:
                // Both entries are trimmed before comparing, so "abc1 " and "abc1" count as a
                // match, and the trimmed values are what gets sent.
                if (newPasswordEditText.getText().toString().trim().equals(confirmNewPasswordEditText.getText().toString().trim())) {
                    CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
                    // The cached user is reused so the request carries the stored profile together
                    // with the old and new passwords.
                    User user = cacheManagerUtil.getLoggedInUserData(context);
                    user.setOldPassword(currentPasswordEditText.getText().toString().trim());
                    user.setNewPassword(newPasswordEditText.getText().toString().trim());

                    // Call API to update the password
                    updateUserProfileApiPostRequest(user);
                } else {
                    // Passwords don't match
                    SingleButtonDialog dialog = new SingleButtonDialog(
                            context,
                            SingletonUtil.getInstance().getStringValue("dialog_password_mismatch_title"),
                            SingletonUtil.getInstance().getStringValue("dialog_password_mismatch_message"),
                            SingletonUtil.getInstance().getStringValue("button_okay"),
                            null);
                    // A null listener means pressing OK only closes the dialog and the form stays
                    // as typed.
                    dialog.show();
                }
                break;
            case INVALID_PASSWORD:
                SingleButtonDialog dialog = new SingleButtonDialog(
                        context,
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_password_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_password_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"),
                        null);
                dialog.show();
                break;
            case FAILED:
                // Disable submit button
                FormUtil.disableButton(changePasswordImageView);
                break;
            default:
                break;
        }
    }

    public void updateUserProfileApiPostRequest(final User userData) {
        ((BaseActivity) context).showProgressDialog(context);

        // Both callbacks arrive on an OkHttp background thread, so every dialog and cache update
        // is posted back with runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUpdateUserProfile(context, userData)).enqueue(new Callback() {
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
                // The body is read once here on the background thread, before switching threads. A
                // null parse result skips the cache update but still shows the dialog.
                if (response.isSuccessful()) {
                    // Get response object
                    final User updatedUser = new Gson().fromJson(response.body().string(), User.class);

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Update user data
                            if (updatedUser != null) {
                                CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
                                // The returned user replaces the cached one, but the token stored
                                // in the cache is copied onto it first so the session token stays
                                // as it was.
                                updatedUser.setToken(cacheManagerUtil.getLoggedInUserData(context).getToken());
                                cacheManagerUtil.saveLoggedInUserData(context, updatedUser);
                            }

                            ((BaseActivity) context).dismissProgressDialog();

                            // Show dialog
                            SingleButtonDialog dialog = new SingleButtonDialog(
                                    context,
                                    updatedUser != null && !StringUtil.isNullOrEmpty(updatedUser.getDialogTitle()) ? updatedUser.getDialogTitle() : SingletonUtil.getInstance().getStringValue("success"),
                                    updatedUser != null && !StringUtil.isNullOrEmpty(updatedUser.getDialogMessage()) ? updatedUser.getDialogMessage() : SingletonUtil.getInstance().getStringValue("success"),
                                    SingletonUtil.getInstance().getStringValue("button_okay"),
                                    new SingleButtonDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClicked() {
                                            FragmentUtil.removeFragment(context, ChangePasswordFragment.this, R.anim.left_to_right, R.anim.right_to_left);
                                        }
                                    });
                            // Title and message come from the response when it provides non-empty
                            // ones, and otherwise both fall back to the localized "success"
                            // string. Pressing OK closes the screen.
                            dialog.show();
                        }
                    });
                } else {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        // A response outside the success range goes to the activity's shared error
                        // handler after the progress dialog is dismissed. The cache is left
                        // unchanged.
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
