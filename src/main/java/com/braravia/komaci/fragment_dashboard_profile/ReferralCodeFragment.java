/*
 * Shows the logged-in user's referral code with a control that copies it to the clipboard, under a
 * toolbar whose back button removes this fragment with a slide animation. newInstance keeps the
 * context in a field. onCreateView then finds and labels the views, sets up the toolbar and fills
 * in the code from the cached user, in that order because the later steps use the views found
 * first.
 */
package com.braravia.komaci.fragment_dashboard_profile;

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
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;

public class ReferralCodeFragment extends BaseFragment
{
    private View view;
    private Context context;

    private LinearLayout toolbar;
    private TextView referralCodeTextView;
    private LinearLayout copyCodeImageView;
    private TextView copyCodeTextView;

    public ReferralCodeFragment newInstance(final Context context)
    {
        Bundle args = new Bundle();
        ReferralCodeFragment fragment = new ReferralCodeFragment();
        fragment.context = context;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT
        view = inflater.inflate(R.layout.fragment_referral_code, container,false);

        // Without a context, as after the system recreates the fragment through its no-argument
        // constructor, the app restarts at the splash screen and the views stay unset.
        if(context == null)
        {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        }
        else
        {
            //initialize all components
            initializeComponents();

            //setup toolbar
            setupToolbar();

            //setup referral code
            setupReferralCode();
        }

        return(view);
    }

    //initialize all components
    private void initializeComponents()
    {
        toolbar = view.findViewById(R.id.toolbar);
        referralCodeTextView = view.findViewById(R.id.textView_referral_code);
        copyCodeImageView = view.findViewById(R.id.imageView_copy_code);
        // The copy reads the text view at click time, so it copies whatever setupReferralCode put
        // there. Only this container has a click listener; the label below only gets text.
        copyCodeImageView.setOnClickListener(new SingleClickListener()
        {
            @Override
            protected void onSingleClick(final View view)
            {
                StringUtil.copyToClipboard(context,referralCodeTextView.getText().toString());
            }
        });
        copyCodeTextView = view.findViewById(R.id.button_copycode);
        copyCodeTextView.setText(SingletonUtil.getInstance().getStringValue("label_copy_code"));

        // All visible text comes from SingletonUtil string keys rather than Android resources.
        TextView descTextView = view.findViewById(R.id.textView_desc);
        descTextView.setText(SingletonUtil.getInstance().getStringValue("profile_setting_referral_code"));
    }

    //setup toolbar
    private void setupToolbar()
    {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_referral"), R.mipmap.icon_backbutton, new SingleClickListener()
        {
            @Override
            protected void onSingleClick(final View view)
            {
                FragmentUtil.removeFragment(context, ReferralCodeFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    //setup referral code
    private void setupReferralCode()
    {
        // Read from the cache each time the view is created, so a changed code shows on the next
        // visit. The cached user must not be null here.
        referralCodeTextView.setText(CacheManagerUtil.getInstance().getLoggedInUserData(context).getReferralCode());
    }

}
