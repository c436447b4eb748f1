/*
 * Runs the forgot-password flow as a two-page pager, with a reset form first and an email-sent
 * confirmation second. forgotPasswordApiPostRequest is public and takes a user from outside the
 * activity. It sends the request asynchronously through the shared OkHttp client. Every outcome is
 * brought back to the UI thread, where the progress dialog closes and then either the pager moves
 * to the confirmation page or the error goes to the base activity's handlers.
 */
package com.braravia.komaci.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.fragment_forgot_password.ForgotPasswordEmailSentFragment;
import com.braravia.komaci.fragment_forgot_password.ForgotPasswordResetPasswordFragment;
import com.braravia.komaci.model.ServerResponse;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.widget.NonSwipeableViewPager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ForgotPasswordActivity extends BaseActivity {

    // View Pager
    private NonSwipeableViewPager forgotPasswordViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Fix for keyboard cover inputs
        AndroidBug5497Workaround.assistActivity(this);

        // Initialize components
        forgotPasswordViewPager = findViewById(R.id.nonSwipeableViewPager_forgot_password);

        setupForgotPasswordViewPager();
    }

    /**
     * Set up the method to instantiate fragments
     */
    private void setupForgotPasswordViewPager() {
        Fragment forgotPasswordFragment = new ForgotPasswordResetPasswordFragment().newInstance(this);
        Fragment emailSentFragment = new ForgotPasswordEmailSentFragment().newInstance(this);

        // Page order matters: index 0 is the reset form shown on open, and index 1 is the
        // confirmation that showEmailSentPage selects.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), Arrays.asList(forgotPasswordFragment, emailSentFragment));

        forgotPasswordViewPager.setAdapter(adapter);
    }


    /**
     * Show the email sent page
     */
    private void showEmailSentPage() {
        // Index 1 is the email-sent fragment because it comes second in the list given to the
        // adapter in setupForgotPasswordViewPager.
        forgotPasswordViewPager.setCurrentItem(1);
    }


    /*
     * User Forgot Password API
     */

    public void forgotPasswordApiPostRequest(User user) {
        // All three callback branches below dismiss the dialog shown here, so it closes however
        // the call ends.
        showProgressDialog(this);

        Call call = APIsUtil.getInstance().newCall(APIsUtil.postUserForgotPassword(this, user));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp runs its callbacks on a background thread, so the dialog and error
                // handling are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stop Progress Dialog
                        dismissProgressDialog();

                        // Handle Error
                        handleFailedApiCall(ForgotPasswordActivity.this, e.getMessage());
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read and parsed here, off the UI thread. It can be consumed only
                    // once, so the posted runnable works from the parsed object.
                    final ServerResponse serverResponse = new Gson().fromJson(response.body().string(), ServerResponse.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stop Progress Dialog
                            dismissProgressDialog();

                            // A null parse result leaves the form page showing with the dialog
                            // closed and no error reported.
                            if(serverResponse != null){
                                showEmailSentPage();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stop Progress Dialog
                            dismissProgressDialog();

                            // Handle Failed API Response
                            handleFailedApiCallResponse(ForgotPasswordActivity.this, response);
                        }
                    });
                }
            }
        });
    }
}
