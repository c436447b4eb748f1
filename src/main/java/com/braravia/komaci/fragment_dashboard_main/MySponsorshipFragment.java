/*
 * Shows the user's sponsorships and proposals as two swipeable pages under a toolbar, with custom
 * tab headers. onCreateView inflates the layout and, when a context was supplied through
 * newInstance, finds the views, builds the pager with its two child fragments, then replaces the
 * auto-created tabs with custom views. A page-change listener switches each tab between an active
 * image and inactive text, and the reload methods forward to the child fragments.
 */
package com.braravia.komaci.fragment_dashboard_main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.fragment_dashboard_my_sponsorship.ProposalFragment;
import com.braravia.komaci.fragment_dashboard_my_sponsorship.SponsorshipFragment;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

public class MySponsorshipFragment extends BaseFragment {

    /**
     * These page indexes must match the order in which the fragments are passed to the adapter,
     * because they also select the tabs and the listener cases.
     */
    public static final int PAGE_SPONSORSHIPS = 0;
    public static final int PAGE_PROPOSALS = 1;

    private Context context;

    private View view;

    private LinearLayout toolbar;

    private TabLayout mySponsorshipTabLayout;
    private ViewPager mySponsorshipViewPager;

    private SponsorshipFragment mySponsorshipFragment;
    private ProposalFragment myProposalFragment;

    private LinearLayout sponsorshipsTabImageView;
    private TextView sponsorshipsTabTextView;
    private TextView sponsorshipsTabText;

    private LinearLayout proposalsTabImageView;
    private TextView proposalsTabTextView;
    private TextView proposalsTabText;

    /**
     * Can be called on any existing instance and returns a new fragment. The context is kept in a
     * field rather than in the empty arguments bundle, so a fragment created any other way has a
     * null context.
     */
    public MySponsorshipFragment newInstance(Context context) {
        Bundle args = new Bundle();

        MySponsorshipFragment fragment = new MySponsorshipFragment();

        fragment.context = context;

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_sponsorship, container, false);

        // Check if context is null then start splash screen
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            // Initialize components
            initializeComponents();

            // Setup toolbar
            ToolbarUtil.setupTextToolbar(
                    toolbar, SingletonUtil.getInstance().getStringValue("my_sponsorships_title"));

            // Setup my sponsorship view pager and tab layout
            setupMySponsorshipViewPager();
            // Must run after the pager setup, since setupWithViewPager creates the tabs that
            // getTabAt looks up; before that the tab layout has no tabs to customise.
            setupMySponsorshipTabLayout();
        }

        return view;
    }

    // Initialize components
    private void initializeComponents() {
        toolbar = view.findViewById(R.id.toolbar);

        mySponsorshipTabLayout = view.findViewById(R.id.tabLayout_my_sponsorship);
        mySponsorshipViewPager = view.findViewById(R.id.viewPager_my_sponsorship);
    }

    // Setup my sponsorship view pager
    private void setupMySponsorshipViewPager() {
        // Both child fragments are built only here and kept in fields for the reload methods, so
        // calling those methods before the view has been built with a context reaches null fields.
        mySponsorshipFragment = new SponsorshipFragment().newInstance(context);
        myProposalFragment = new ProposalFragment().newInstance(context);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(),
                Arrays.asList(new Fragment[]{mySponsorshipFragment, myProposalFragment})
        );
        // The limit equals the page count of 2, so neither page is destroyed while off screen and
        // both keep their state.
        mySponsorshipViewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
        mySponsorshipViewPager.setAdapter(viewPagerAdapter);

        // Creates one tab per adapter page in adapter order, so tab 0 is sponsorships and tab 1 is
        // proposals.
        mySponsorshipTabLayout.setupWithViewPager(mySponsorshipViewPager);

        mySponsorshipViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            // Uses the tab view fields that setupMySponsorshipTabLayout fills, which are set
            // before the user can change page. Any position other than the two constants leaves
            // the tabs unchanged.
            @Override
            public void onPageSelected(int position) {
                // Check position
                switch (position) {
                    // When sponsorships is selected, its image shows and its plain text hides,
                    // while proposals takes the opposite, inactive look.
                    case PAGE_SPONSORSHIPS:
                        sponsorshipsTabImageView.setVisibility(View.VISIBLE);
                        sponsorshipsTabTextView.setVisibility(View.GONE);

                        proposalsTabImageView.setVisibility(View.GONE);
                        proposalsTabTextView.setVisibility(View.VISIBLE);
                        break;
                    case PAGE_PROPOSALS:
                        // Set sponsorship tab inactive layout
                        sponsorshipsTabImageView.setVisibility(View.GONE);
                        sponsorshipsTabTextView.setVisibility(View.VISIBLE);

                        // Set proposal tab active layout
                        proposalsTabImageView.setVisibility(View.VISIBLE);
                        proposalsTabTextView.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        // Set my sponsorship view pager instance
        SingletonUtil.getInstance().setMySponsorshipViewPager(mySponsorshipViewPager);
    }

    // Setup my sponsorship tab layout
    private void setupMySponsorshipTabLayout() {
        // Sponsorship
        View sponsorshipTabView = LayoutInflater.from(context).inflate(R.layout.content_tab, null);
        // The inflate above passes no parent; the view is attached when it is set as the tab's
        // custom view. Sponsorships starts in the active look to match page 0, which the pager
        // shows first.
        sponsorshipsTabImageView = sponsorshipTabView.findViewById(R.id.imageView_tab);
        sponsorshipsTabImageView.setBackgroundResource(R.mipmap.img_button_small2);
        sponsorshipsTabImageView.setVisibility(View.VISIBLE);
        sponsorshipsTabText = sponsorshipTabView.findViewById(R.id.button_tab);
        sponsorshipsTabText.setText(SingletonUtil.getInstance().getStringValue("label_sponsorships"));
        sponsorshipsTabTextView = sponsorshipTabView.findViewById(R.id.textView_tab);
        sponsorshipsTabTextView.setText(SingletonUtil.getInstance().getStringValue("my_sponsorships_sponsorships"));
        sponsorshipsTabTextView.setVisibility(View.GONE);

        TextView sponsorshipIndicatorTextView = sponsorshipTabView.findViewById(R.id.textView_indicator);
        // The indicator text is hidden on both tabs.
        sponsorshipIndicatorTextView.setVisibility(View.GONE);

        // getTabAt returns null for an index with no tab, so the custom view is set only when the
        // tab exists.
        TabLayout.Tab sponsorshipTab = mySponsorshipTabLayout.getTabAt(PAGE_SPONSORSHIPS);
        // Check my sponsorship tab
        if (sponsorshipTab != null) {
            sponsorshipTab.setCustomView(sponsorshipTabView);
        }


        // Proposal
        View proposalTabView = LayoutInflater.from(context).inflate(R.layout.content_tab, null);
        proposalsTabImageView = proposalTabView.findViewById(R.id.imageView_tab);
        // Proposals start inactive, the mirror of the sponsorships tab; when selected they show
        // the same active button image.
        proposalsTabImageView.setBackgroundResource(R.mipmap.img_button_small2);
        proposalsTabImageView.setVisibility(View.GONE);
        proposalsTabText = proposalTabView.findViewById(R.id.button_tab);
        proposalsTabText.setText(SingletonUtil.getInstance().getStringValue("label_proposals"));
        proposalsTabTextView = proposalTabView.findViewById(R.id.textView_tab);
        proposalsTabTextView.setText(SingletonUtil.getInstance().getStringValue("my_sponsorships_proposals"));
        proposalsTabTextView.setVisibility(View.VISIBLE);

        TextView proposalIndicatorTextView = proposalTabView.findViewById(R.id.textView_indicator);
        proposalIndicatorTextView.setVisibility(View.GONE);

        TabLayout.Tab proposalTab = mySponsorshipTabLayout.getTabAt(PAGE_PROPOSALS);
        // Check my proposal tab
        if (proposalTab != null) {
            proposalTab.setCustomView(proposalTabView);
        }
    }

    /**
     * Reloads both lists, sponsorships first, using the child fragments built in
     * setupMySponsorshipViewPager.
     */
    public void reloadMySponsorshipData() {
        reloadMySponsorshipListData();
        reloadMyProposalListData();
    }

    public void reloadMySponsorshipListData() {
        mySponsorshipFragment.reloadData();
    }

    public void reloadMyProposalListData() {
        myProposalFragment.reloadData();
    }

}
