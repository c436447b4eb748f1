/*
 * Signs a user in with email and password and routes them by the returned account. Every text
 * change re-checks both fields. While both are filled, the login button and the keyboard's done
 * action call proceedToLogin, which validates the fields, builds a User with the push player id
 * and posts it. A first-time user is sent to the cached country's sign-up page in the browser. A
 * user with linked social media is cached, gets the matching country language cached and the app
 * is restarted. Any other user is sent to their manage-social page.
 */
package com.braravia.komaci.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.AsteriskPasswordTransformationMethod;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    private EditText emailEditText;
    private EditText passwordEditText;
    private LinearLayout loginImageView;
    /**
     * Both fields in a fixed order, passed to FormUtil for the fill and validation checks.
     */
    private List<View> editTextList;

    /**
     * Starts false, matching the masked transformation set on the password field in onCreate.
     */
    private boolean isPasswordShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AndroidBug5497Workaround.assistActivity(this);

        // setup Toolbar
        LinearLayout toolbar = findViewById(R.id.toolbar);
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("onboarding_login_title"),  R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                onBackPressed();
            }
        });

        // setup UI
        LinearLayout parentLinearLayout = findViewById(R.id.panel_parent);
        setupUI(parentLinearLayout);

        // set text
        TextView titleTextView = findViewById(R.id.textView_login_title);
        titleTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_login_welcome"));

        TextView emailLabelTextView = findViewById(R.id.textView_login_email_label);
        emailLabelTextView.setText(SingletonUtil.getInstance().getStringValue("field_email"));

        TextView passwordLabelTextView = findViewById(R.id.textView_login_password_label);
        passwordLabelTextView.setText(SingletonUtil.getInstance().getStringValue("field_password"));

        // setup email and password edit text
        emailEditText = findViewById(R.id.editText_email);
        emailEditText.addTextChangedListener(this);

        passwordEditText = findViewById(R.id.editText_password);
        // Starts masked. togglePasswordVisibility swaps this method out and back in.
        passwordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        passwordEditText.addTextChangedListener(this);

        // toggle via the drawable on the right of the password field
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // An up event whose raw x falls within the width of the right compound
                    // drawable (index 2 of left, top, right, bottom) toggles visibility and
                    // consumes the event.
                    if (event.getRawX() >= (passwordEditText.getRight() - passwordEditText.getCompoundDrawables()[2].getBounds().width())) {
                        togglePasswordVisibility();
                        return true;
                    }
                }
                // Returning false for any other touch lets the EditText handle it as usual, for
                // example placing the cursor.
                return false;
            }
        });

        loginImageView = findViewById(R.id.imageView_login);

        // set text and on click
        TextView loginTextView = findViewById(R.id.button_login);
        loginTextView.setText(SingletonUtil.getInstance().getStringValue("label_login"));

        TextView forgotPasswordTextView = findViewById(R.id.textView_forgot_password);
        forgotPasswordTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_login_forgot_password"));
        forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordTextView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                startAppActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        // Built after the watchers are attached, and first read on the next text edit.
        editTextList = new ArrayList<>();
        editTextList.add(emailEditText);
        editTextList.add(passwordEditText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit to either field, so the button state always follows the current
        // contents.
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            FormUtil.enableButton(loginImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View view) {
                    proceedToLogin();
                }
            });
            // The done action is wired only while both fields are filled, so an empty form cannot
            // be submitted from the keyboard.
            passwordEditText.setOnEditorActionListener(this);
        }
        else {
            FormUtil.disableButton(loginImageView);
            passwordEditText.setOnEditorActionListener(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Accepts a hardware enter key event or the IME done action. keyEvent is null for IME
        // actions, hence the null check.
        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            proceedToLogin();
        }
        // Returns false even after submitting, so the system still runs its default handling for
        // the action.
        return false;
    }

    private void togglePasswordVisibility() {
        if (isPasswordShown) {
            isPasswordShown = false;
            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_hidepassword, 0);
            passwordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        }
        else {
            isPasswordShown = true;
            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_showpassword, 0);
            passwordEditText.setTransformationMethod(null);
        }

        // Puts the cursor back at the end, since replacing the transformation method resets the
        // selection.
        passwordEditText.setSelection(passwordEditText.getText().toString().length());
    }

    private void proceedToLogin() {
        hideKeyboard();

        // validation form fields before proceeding
        switch (FormUtil.validateFormFields(editTextList)) {
            case PASS: {
                // Email and password are trimmed, so spaces typed at either end of a field are not
                // sent.
                User user = new User();
                user.setEmail(emailEditText.getText().toString().trim());
                user.setPassword(passwordEditText.getText().toString().trim());
                user.setPlayerId(SingletonUtil.getInstance().getOneSignalPlayerId());
                loginApiPostRequest(user);
                break;
            }
            case INVALID_EMAIL: {
                // show invalid email error
                SingleButtonDialog dialog = new SingleButtonDialog(this, SingletonUtil.getInstance().getStringValue("dialog_invalid_email_title"), SingletonUtil.getInstance().getStringValue("dialog_invalid_email_message"), SingletonUtil.getInstance().getStringValue("button_okay"), null);
                dialog.show();
                break;
            }
            case INVALID_PASSWORD: {
                // show invalid password error
                SingleButtonDialog dialog = new SingleButtonDialog(this, SingletonUtil.getInstance().getStringValue("dialog_invalid_password_title"), SingletonUtil.getInstance().getStringValue("dialog_invalid_password_message"), SingletonUtil.getInstance().getStringValue("button_okay"), null);
                dialog.show();
                break;
            }
            case FAILED:
                // FAILED only turns the login button off; no message is shown.
                FormUtil.disableButton(loginImageView);
                break;
        }
    }

    private void loginApiPostRequest(User user) {
        showProgressDialog(this);

        // Both callbacks arrive off the UI thread, so every dialog and navigation step below is
        // posted with runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUserLogin(this, user)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(LoginActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // Parsing stays inside the try. A malformed body throws
                        // JsonSyntaxException or NumberFormatException, which are caught below.
                        final User user = new Gson().fromJson(response.body().string(), User.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                // First-time users are not cached here. They are sent to sign up
                                // using the cached country and language.
                                if(user.isFirstTimeUser()){
                                    Country selectedCountry = CacheManagerUtil.getCountrySelected(LoginActivity.this);
                                    Language language = CacheManagerUtil.getLanguageSelected(LoginActivity.this);

                                    // Locale.ENGLISH keeps the formatting independent of the
                                    // device locale. Example: sign-up URL S, language key k and
                                    // player id p give S?language=k&player_id=p.
                                    String username_url = String.format(Locale.ENGLISH,"%s?language=%s&player_id=%s", selectedCountry.getUrls().getSignUp(), language.getKey(), SingletonUtil.getInstance().getOneSignalPlayerId());
                                    openUrlInBrowser(username_url);

                                } else {
                                    if (user.isHasLinkedSocialMedia()) {
                                        // save the logged in user in the cache manager
                                        CacheManagerUtil.getInstance().saveLoggedInUserData(LoginActivity.this, user);
                                        // Restarts only once a country language matches the user's
                                        // lan, ignoring case. With no match the user stays cached
                                        // and this screen stays open.
                                        for (Language language : CacheManagerUtil.getCountrySelected(LoginActivity.this).getLanguages()) {
                                            if (language.getKey().equalsIgnoreCase(user.getLan())) {
                                                CacheManagerUtil.setLanguageSelected(LoginActivity.this, language);
                                                forceRestart();
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        if (!StringUtil.isNullOrEmpty(user.getManageSocialPageUrl())) {
                                            openUrlInBrowser(user.getManageSocialPageUrl());
                                        }
                                    }
                                }

                            }
                        });

                    }
                    catch (NumberFormatException | JsonSyntaxException e) {
                        // A parse failure only closes the progress dialog; no error is shown.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(LoginActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Finishes this screen and asks the system to start the splash screen in a new task. It then
     * ends the whole process with exit(0), so nothing held in memory from before login carries
     * into the next start.
     */
    private void forceRestart() {
        finish();
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Runtime.getRuntime().exit(0); // kill the app
    }
}
