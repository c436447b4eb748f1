/*
 * Shows the confirmation screen after a password-reset email is sent. It fills the title,
 * description and back-to-login label from localized strings, and sets up the toolbar with the
 * forgot-password title. Tapping the back-to-login control runs the hosting activity's back
 * handling.
 */
package com.braravia.komaci.fragment_forgot_password;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;

public class ForgotPasswordEmailSentFragment extends BaseFragment {

    private Context mContext;
    private View mView;
    private LinearLayout mToolbar;
    private LinearLayout mBackToLoginImageView;
    private TextView mBackToLoginTextView;

    /**
     * Keeps the context in a field like the other screens. A fragment not built here has a null
     * mContext and sends the user to the splash screen.
     */
    public ForgotPasswordEmailSentFragment newInstance(Context context) {

        Bundle args = new Bundle();
        ForgotPasswordEmailSentFragment fragment = new ForgotPasswordEmailSentFragment();
        fragment.mContext = context;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_forgot_password_email_sent, container, false);

        if (mContext == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();
            setupToolbar();
            setupClickListener();
        }

        return mView;
    }

    private void initializeComponents() {
        mToolbar = mView.findViewById(R.id.toolbar);
        mBackToLoginImageView = mView.findViewById(R.id.imageView_login);
        mBackToLoginTextView = mView.findViewById(R.id.button_backtologin);
        ((TextView) mView.findViewById(R.id.textView_title)).setText(SingletonUtil.getInstance().getStringValue("onboarding_forgot_password_email_sent"));
        ((TextView) mView.findViewById(R.id.textView_desc)).setText(SingletonUtil.getInstance().getStringValue("onboarding_forgot_password_email_sent_desc"));
        mBackToLoginTextView.setText(SingletonUtil.getInstance().getStringValue("label_back_to_login"));
    }

    private void setupToolbar() {
        // Passes icon 0 and no click listener, whereas the reset screen passes the back icon and a
        // listener.
        ToolbarUtil.setupToolbar(mToolbar, SingletonUtil.getInstance().getStringValue("onboarding_forgot_password_title"), 0,null);
    }

    private void setupClickListener() {
        // The listener goes on the layout held in mBackToLoginImageView. The text view that shows
        // the label gets no listener of its own.
        mBackToLoginImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) mContext).onBackPressed();
            }
        });
    }

}
