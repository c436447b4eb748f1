/*
 * Collects an email address for a password reset and hands it to ForgotPasswordActivity to post.
 * The fragment watches its only field: while FormUtil reports all fields filled, the reset control
 * gets a click listener and the field gets the keyboard action listener; otherwise both are
 * removed. Either trigger runs proceedToResetPassword, which hides the keyboard and validates the
 * fields. It then posts the trimmed email, shows an invalid-email dialog, or disables the control.
 * mContext is cast to BaseActivity and, on submit, to ForgotPasswordActivity.
 */
package com.braravia.komaci.fragment_forgot_password;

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
import com.braravia.komaci.activity.ForgotPasswordActivity;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.List;

public class ForgotPasswordResetPasswordFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    private Context mContext;
    private View mView;
    private LinearLayout mToolbar;
    private LinearLayout mResetPasswordImageView;
    private EditText mEmailEditText;
    /**
     * The fields given to FormUtil for the filled and validity checks. Here it holds only the
     * email field.
     */
    private List<View> mEditTextList;

    public ForgotPasswordResetPasswordFragment newInstance(Context context) {

        Bundle args = new Bundle();
        ForgotPasswordResetPasswordFragment fragment = new ForgotPasswordResetPasswordFragment();
        fragment.mContext = context;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_forgot_password_reset_password, container, false);

        if (mContext == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();
            setupToolbar();
        }

        return mView;
    }

    private void initializeComponents() {
        mToolbar = mView.findViewById(R.id.toolbar);
        mResetPasswordImageView = mView.findViewById(R.id.imageView_reset_password);
        ((TextView) mView.findViewById(R.id.button_resetpassword)).setText(SingletonUtil.getInstance().getStringValue("label_reset_password"));
        LinearLayout parentLayout = mView.findViewById(R.id.panel_parent);
        ((BaseActivity) mContext).setupUI(parentLayout);

        mEmailEditText = mView.findViewById(R.id.editText_email);
        // The fragment is its own watcher. Until the first edit, this class attaches no click
        // listener to the reset control and no editor action to the field.
        mEmailEditText.addTextChangedListener(this);

        mEditTextList = new ArrayList<>();
        mEditTextList.add(mEmailEditText);

        ((TextView) mView.findViewById(R.id.textView_desc)).setText(SingletonUtil.getInstance().getStringValue("onboarding_forgot_password_desc"));
        ((TextView) mView.findViewById(R.id.textView_email)).setText(SingletonUtil.getInstance().getStringValue("field_email"));
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(mToolbar, SingletonUtil.getInstance().getStringValue("onboarding_forgot_password_title"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) mContext).onBackPressed();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, so while the check passes a new click listener replaces the old one
        // each keystroke.
        if (FormUtil.checkAllFieldsFilled(mEditTextList)) {
            FormUtil.enableButton(mResetPasswordImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    proceedToResetPassword();
                }
            });
            // Attached only while the form is filled, so Done on an unfilled field triggers
            // nothing from this class.
            mEmailEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(mResetPasswordImageView);
            mEmailEditText.setOnEditorActionListener(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // A hardware Enter arrives with a KeyEvent. The soft keyboard's Done arrives as
        // IME_ACTION_DONE and its event may be null, which is why the null check comes first.
        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            proceedToResetPassword();
        }
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false;
    }

    private void proceedToResetPassword() {

        ((BaseActivity) mContext).hideKeyboard();

        // A result other than these three cases leaves the screen unchanged.
        switch (FormUtil.validateFormFields(mEditTextList)) {
            case PASS:
                User forgotPasswordUserObject = new User();
                forgotPasswordUserObject.setEmail(mEmailEditText.getText().toString().trim());
                ((ForgotPasswordActivity) mContext).forgotPasswordApiPostRequest(forgotPasswordUserObject);
                break;
            case INVALID_EMAIL:
                // The last argument is null, so this call wires no extra action to the dialog's
                // button, and the entered text stays for correction.
                SingleButtonDialog singleButtonDialog = new SingleButtonDialog(
                        mContext,
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_email_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_email_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"),
                        null
                );
                singleButtonDialog.show();

                break;
            case FAILED:
                // The control stays disabled until the next edit runs afterTextChanged again.
                FormUtil.disableButton(mResetPasswordImageView);
                break;
        }

    }
}
