/*
 * Collects the email for a new account and has the server check it before moving on. Each edit
 * re-checks through FormUtil whether the field is filled, and turns the next button and the
 * keyboard Enter/Done action on or off together. Either one leads to proceedNext, which validates
 * the format locally and, on PASS, posts a User holding just the email through APIsUtil. The
 * answer arrives on an OkHttp worker thread and is passed to the UI thread. There a success stores
 * the email on SingletonUtil's registering user and shows the next page, while failures go to
 * BaseActivity's error handlers.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EmailFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    private View view;
    private LinearLayout nextImageView;
    private EditText emailEditText;
    private List<View> editTextList;
    private Context context;

    /**
     * Optional user whose email prefills the field when the view is created; null leaves it empty.
     */
    private User user;

    /**
     * Context and user are kept in fields; the arguments bundle stays empty.
     */
    public EmailFragment newInstance(Context context, User user) {

        Bundle arguments = new Bundle();
        EmailFragment fragment = new EmailFragment();

        fragment.context = context;
        fragment.user = user;

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_sign_up_email, container, false);

        // Without a context from newInstance no views are wired and the user is sent to the splash
        // screen instead.
        if (context == null) {

            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());

        } else {

            initializeComponents();

            if (user != null) {

                emailEditText.setText(user.getEmail());
                // The watcher is already attached, so setText runs afterTextChanged too; this call
                // repeats the same check, so a prefilled address enables the next button at once.
                checkToProceedNext();
            }
        }

        return view;
    }

    private void initializeComponents() {

        LinearLayout parentView = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentView);

        nextImageView = view.findViewById(R.id.imageView_next);

        TextView nextTextView = view.findViewById(R.id.button_next);
        nextTextView.setText(SingletonUtil.getInstance().getStringValue("label_next"));

        emailEditText = view.findViewById(R.id.editText_email);
        emailEditText.addTextChangedListener(this);

        editTextList = new ArrayList<>();
        editTextList.add(emailEditText);

        TextView titleTextView = view.findViewById(R.id.textView_title);
        titleTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_email"));

        TextView hintTextView = view.findViewById(R.id.textView_email);
        hintTextView.setText(SingletonUtil.getInstance().getStringValue("field_email"));

        TextView descTextView = view.findViewById(R.id.textView_desc);
        descTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_email_desc"));

        TextView noteTextView = view.findViewById(R.id.textView_alert);
        noteTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_email_note"));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        checkToProceedNext();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Either a hardware Enter key event or the soft keyboard's Done action submits; returning
        // false keeps the default editor handling.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            proceedNext();
        }

        return false;
    }

    private void checkToProceedNext() {

        if (FormUtil.checkAllFieldsFilled(editTextList)) {

            FormUtil.enableButton(nextImageView, new SingleClickListener() {

                @Override
                protected void onSingleClick(View v) {

                    ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation), getString(R.string.ga_event_action_enter_email));

                    proceedNext();
                }
            });

            // Enter/Done can submit only while the field is filled; the else branch removes the
            // listener again.
            emailEditText.setOnEditorActionListener(this);

        } else {

            FormUtil.disableButton(nextImageView);
            emailEditText.setOnEditorActionListener(null);
        }
    }

    private void proceedNext() {

        // With no default branch, results other than PASS, FAILED and INVALID_EMAIL have no
        // effect.
        switch (FormUtil.validateFormFields(editTextList)) {

            case PASS:
                // A fresh User carrying only the trimmed email is sent for validation; the shared
                // registering user is not touched until the server accepts it.
                User user = new User();
                user.setEmail(emailEditText.getText().toString().trim());
                registerValidationApiPostRequest(user);
                break;

            case FAILED:
                FormUtil.disableButton(nextImageView);
                break;

            case INVALID_EMAIL:
                SingleButtonDialog dialog = new SingleButtonDialog(context,
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_email_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_email_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"),
                        null);
                dialog.show();
                break;
        }
    }

    public void registerValidationApiPostRequest(User user) {

        Log.i("### User: ", new Gson().toJson(user));

        ((BaseActivity) context).showProgressDialog(context);

        // enqueue runs the request asynchronously and OkHttp calls back on a worker thread, so
        // every branch posts its view work, including dismissing the progress dialog, through
        // runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUserRegisterValidation(context, user)).enqueue(new Callback() {

            // Network and I/O errors land here; only the exception message reaches the activity's
            // failure handler.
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

                // isSuccessful means a 2xx status; the body is not read, so the response is closed
                // at once.
                if (response.isSuccessful()) {
                    response.close();

                    ((BaseActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ((BaseActivity) context).dismissProgressDialog();
                            // The email is read from the field again at this point, not from the
                            // posted User, and is stored trimmed.
                            SingletonUtil.getInstance().getNewRegisteringUser().setEmail(emailEditText.getText().toString().trim());
                            ((SignUpActivity) context).showNextPage(context);
                        }
                    });

                } else {

                    ((BaseActivity) context).runOnUiThread(new Runnable() {

                        // Non-2xx responses are passed whole to handleFailedApiCallResponse on the
                        // UI thread.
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
