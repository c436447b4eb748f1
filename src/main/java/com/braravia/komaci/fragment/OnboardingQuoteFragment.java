package com.braravia.komaci.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.util.SingletonUtil;

/**
 * One page of the onboarding quote pager. It shows the quote of its position from the language
 * file, under the keys onboarding_quote_1, onboarding_quote_2 and onboarding_quote_3.
 */
public class OnboardingQuoteFragment extends BaseFragment {

    private Context context;
    private View view;
    private int position;

    /**
     * The fields are set on the new instance, not on this one. position is the pager position,
     * 0 to 2.
     */
    public OnboardingQuoteFragment newInstance(Context context, int position) {
        Bundle args = new Bundle();
        OnboardingQuoteFragment onboardingQuoteFragment = new OnboardingQuoteFragment();
        onboardingQuoteFragment.context = context;
        onboardingQuoteFragment.position = position;
        onboardingQuoteFragment.setArguments(args);
        return onboardingQuoteFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_onboarding_quote, container, false);
        // context is only set in newInstance. A fragment recreated through the no-arg constructor
        // arrives here with null and goes to the splash screen.
        if(context == null) {
            ((BaseActivity)getContext()).startSplashScreenActivity(getContext());
        }
        else {
            initializeComponents();
        }
        return view;
    }

    private void initializeComponents() {
        TextView quoteTextView = view.findViewById(R.id.textView_quote);
        // The keys count from 1, so position 0 shows onboarding_quote_1.
        quoteTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_quote_" + (position + 1)));
    }
}
