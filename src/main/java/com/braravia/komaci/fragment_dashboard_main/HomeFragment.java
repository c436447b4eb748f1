/*
 * Builds the dashboard home screen: an image toolbar, a ViewPager holding three
 * SponsorshipListFragment pages ("public", "premium", "proposal") and a TabLayout whose tabs get
 * custom views. The pager is set up before the tabs, because setupWithViewPager creates the tabs
 * that setupHomeTabLayout then fetches by index. Selecting a page swaps which views of each tab
 * are visible, hides that page's new-item badge and sends a tracking event. Other code can call
 * showNewBriefIndicator to put a count badge on a tab that is not selected. When context was never
 * set through newInstance, the screen is not built and the user is sent to the splash screen
 * instead.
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
import com.braravia.komaci.fragment.SponsorshipListFragment;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

public class HomeFragment extends BaseFragment {

    /**
     * Page indexes. They must match the order of fragments given to the adapter in
     * setupHomeViewPager and the tab indexes read in setupHomeTabLayout, so reordering one means
     * reordering all three.
     */
    public static final int PAGE_PUBLIC = 0;
    public static final int PAGE_PREMIUM = 1;
    public static final int PAGE_PROPOSAL = 2;

    private LinearLayout toolbar;

    private TabLayout homeTabLayout;
    private ViewPager homeViewPager;

    /**
     * Each tab has a background LinearLayout shown only while its page is selected, a label in the
     * textView_tab view shown only while it is not selected, and a badge for new items; the
     * button_tab text is set once and its visibility never changes.
     */
    private LinearLayout publicTabImageView;
    private LinearLayout premiumTabImageView;
    private LinearLayout proposalTabImageView;

    private TextView publicTabText;
    private TextView publicTabTextView;
    private TextView premiumTabText;
    private TextView premiumTabTextView;
    private TextView proposalTabText;
    private TextView proposalTabTextView;

    private TextView publicTabIndicatorTextView;
    private TextView premiumTabIndicatorTextView;
    private TextView proposalTabIndicatorTextView;

    /**
     * Set only by newInstance. It is not stored in the arguments Bundle, so an instance made any
     * other way has a null context.
     */
    private Context context;
    private View view;

    /**
     * An instance method that returns a different, new fragment, so callers write new
     * HomeFragment().newInstance(ctx). The Bundle it attaches is empty.
     */
    public HomeFragment newInstance(Context context) {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.context = context;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_home, container, false);

        // A null context means this instance did not come from newInstance, so no views are set up
        // and the host activity opens the splash screen; the inflated but unfilled view is still
        // returned.
        if (context == null) {

            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        }
        else {

            // Order matters: views must be referenced before use, and the pager must be attached
            // before the tab layout, since setupWithViewPager rebuilds the tabs and would drop
            // custom views set earlier.
            initializeComponents();
            ToolbarUtil.setupImageToolbar(toolbar, R.mipmap.img_logo_komaci_home);
            setupHomeViewPager();
            setupHomeTabLayout();
        }

        return view;
    }

    //region Components

    /**
     * Method to reference the components
     */
    private void initializeComponents() {

        toolbar = view.findViewById(R.id.toolbar);
        homeTabLayout = view.findViewById(R.id.tabLayout_home);
        homeViewPager = view.findViewById(R.id.viewPager_home);
    }

    //endregion

    //region Tab Layout

    /**
     * Method to setup the layout for the dashboard home tab, which displays the buttons to change
     * the view between public/premium/proposal briefs.
     */
    private void setupHomeTabLayout() {

        if (context == null) { return; }

        // Public tab
        View publicTabView = LayoutInflater.from(context).inflate(R.layout.content_tab, null);
        // The public tab starts in the selected look: background shown, unselected label hidden.
        // This matches the pager, which starts on page 0.
        publicTabImageView = publicTabView.findViewById(R.id.imageView_tab);
        publicTabImageView.setBackgroundResource(R.mipmap.img_button_small_grey);
        publicTabImageView.setVisibility(View.VISIBLE);
        publicTabText = publicTabView.findViewById(R.id.button_tab);
        publicTabText.setText(SingletonUtil.getInstance().getStringValue("label_public"));
        publicTabTextView = publicTabView.findViewById(R.id.textView_tab);
        publicTabTextView.setText(SingletonUtil.getInstance().getStringValue("home_public"));
        publicTabTextView.setVisibility(View.GONE);
        publicTabIndicatorTextView = publicTabView.findViewById(R.id.textView_indicator);
        publicTabIndicatorTextView.setVisibility(View.GONE);

        // getTabAt returns null for an index with no tab. The tabs come from the adapter's three
        // pages, so the check only matters if the page count changes, and then the custom view is
        // skipped.
        TabLayout.Tab publicTabIcon = homeTabLayout.getTabAt(PAGE_PUBLIC);

        // Adding custom view to the first tab
        if (publicTabIcon != null) {
            publicTabIcon.setCustomView(publicTabView);
        }

        // Premium tab
        View premiumTabView = LayoutInflater.from(context).inflate(R.layout.content_tab, null);
        // The premium tab starts in the unselected look: background hidden, label shown.
        premiumTabImageView = premiumTabView.findViewById(R.id.imageView_tab);
        premiumTabImageView.setBackgroundResource(R.mipmap.img_button_small_grey);
        premiumTabImageView.setVisibility(View.GONE);
        premiumTabText = premiumTabView.findViewById(R.id.button_tab);
        premiumTabText.setText(SingletonUtil.getInstance().getStringValue("label_premium"));
        premiumTabTextView = premiumTabView.findViewById(R.id.textView_tab);
        premiumTabTextView.setText(SingletonUtil.getInstance().getStringValue("home_premium"));
        premiumTabTextView.setVisibility(View.VISIBLE);
        premiumTabIndicatorTextView = premiumTabView.findViewById(R.id.textView_indicator);
        premiumTabIndicatorTextView.setVisibility(View.GONE);

        TabLayout.Tab premiumTabIcon = homeTabLayout.getTabAt(PAGE_PREMIUM);

        // Adding custom view to the second tab
        if (premiumTabIcon != null) {
            premiumTabIcon.setCustomView(premiumTabView);
        }

        // Proposal tab
        View proposalTabView = LayoutInflater.from(this.context).inflate(R.layout.content_tab, null);
        // The proposal tab also starts unselected, in the same way as the premium tab.
        proposalTabImageView = proposalTabView.findViewById(R.id.imageView_tab);
        proposalTabImageView.setBackgroundResource(R.mipmap.img_button_small_grey);
        proposalTabImageView.setVisibility(View.GONE);
        proposalTabText = proposalTabView.findViewById(R.id.button_tab);
        proposalTabText.setText(SingletonUtil.getInstance().getStringValue("label_proposal"));
        proposalTabTextView = proposalTabView.findViewById(R.id.textView_tab);
        proposalTabTextView.setText(SingletonUtil.getInstance().getStringValue("home_proposal"));
        proposalTabTextView.setVisibility(View.VISIBLE);
        proposalTabIndicatorTextView = proposalTabView.findViewById(R.id.textView_indicator);
        proposalTabIndicatorTextView.setVisibility(View.GONE);

        TabLayout.Tab proposalTabIcon = homeTabLayout.getTabAt(PAGE_PROPOSAL);

        // Adding custom view to the third tab
        if (proposalTabIcon != null) {
            proposalTabIcon.setCustomView(proposalTabView);
        }
    }

    //endregion

    //region View Pager

    /**
     * Method to setup the dashboard view pager and event listener which will change the sponsorship
     * list fragment view when swiping left or right.
     */
    private void setupHomeViewPager() {

        if (context == null) { return; }

        // Each list fragment gets its feed type as a string, in PAGE_PUBLIC, PAGE_PREMIUM,
        // PAGE_PROPOSAL order.
        SponsorshipListFragment publicSponsorshipListFragment = new SponsorshipListFragment().newInstance(context, "public");
        SponsorshipListFragment premiumSponsorshipListFragment = new SponsorshipListFragment().newInstance(context, "premium");
        SponsorshipListFragment proposalSponsorshipListFragment = new SponsorshipListFragment().newInstance(context, "proposal");

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), Arrays.<Fragment>asList(publicSponsorshipListFragment, premiumSponsorshipListFragment, proposalSponsorshipListFragment));

        // With three pages the limit is 3, so every page stays created while swiping and no list
        // is rebuilt when its tab is revisited.
        homeViewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
        homeViewPager.setAdapter(viewPagerAdapter);
        // This replaces the TabLayout's tabs with one per adapter page, which setupHomeTabLayout
        // then customizes.
        homeTabLayout.setupWithViewPager(homeViewPager);

        homeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The badge for the page just opened is cleared first. Badges on the other tabs
                // stay as they are.
                hideNewBriefIndicator(position);

                // In each case the chosen tab shows its background and hides its label, and the
                // other two do the reverse. For example, choosing page 1 shows premium's
                // background and the public and proposal labels.
                switch (position) {

                    case PAGE_PUBLIC:

                        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_feed), context.getString(R.string.ga_event_action_view_public_feed));

                        publicTabImageView.setVisibility(View.VISIBLE);
                        publicTabTextView.setVisibility(View.GONE);
                        publicTabIndicatorTextView.setVisibility(View.GONE);
                        premiumTabImageView.setVisibility(View.GONE);
                        premiumTabTextView.setVisibility(View.VISIBLE);
                        proposalTabImageView.setVisibility(View.GONE);
                        proposalTabTextView.setVisibility(View.VISIBLE);
                        break;

                    case PAGE_PREMIUM:

                        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_feed), context.getString(R.string.ga_event_action_view_premium_feed));

                        publicTabImageView.setVisibility(View.GONE);
                        publicTabTextView.setVisibility(View.VISIBLE);
                        premiumTabImageView.setVisibility(View.VISIBLE);
                        premiumTabTextView.setVisibility(View.GONE);
                        premiumTabIndicatorTextView.setVisibility(View.GONE);
                        proposalTabImageView.setVisibility(View.GONE);
                        proposalTabTextView.setVisibility(View.VISIBLE);
                        break;

                    case PAGE_PROPOSAL:

                        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_feed), context.getString(R.string.ga_event_action_view_proposal_feed));

                        publicTabImageView.setVisibility(View.GONE);
                        publicTabTextView.setVisibility(View.VISIBLE);
                        premiumTabImageView.setVisibility(View.GONE);
                        premiumTabTextView.setVisibility(View.VISIBLE);
                        proposalTabImageView.setVisibility(View.VISIBLE);
                        proposalTabTextView.setVisibility(View.GONE);
                        proposalTabIndicatorTextView.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //endregion

    //region New Brief Indicator

    /**
     * Method to show the new brief indicator in the home tab layout
     * @param pageNumber - page number
     * @param numberOfNewItems - number of new brief items
     */
    public void showNewBriefIndicator(int pageNumber, int numberOfNewItems) {

        // A badge is shown only for a page other than the one on screen. For example, with page 0
        // showing, showNewBriefIndicator(2, 5) shows "5" on the proposal tab, while
        // showNewBriefIndicator(0, 5) does nothing. Page numbers other than 0 to 2 match no case.
        // Views must exist, so this needs onCreateView to have run with a context.
        if (homeViewPager.getCurrentItem() != pageNumber) {

            switch (pageNumber) {

                case HomeFragment.PAGE_PUBLIC:

                    // The count is shown as given, so a call with 0 shows "0".
                    publicTabIndicatorTextView.setText(String.valueOf(numberOfNewItems));
                    publicTabIndicatorTextView.setVisibility(View.VISIBLE);
                    break;

                case HomeFragment.PAGE_PREMIUM:

                    premiumTabIndicatorTextView.setText(String.valueOf(numberOfNewItems));
                    premiumTabIndicatorTextView.setVisibility(View.VISIBLE);
                    break;

                case HomeFragment.PAGE_PROPOSAL:

                    proposalTabIndicatorTextView.setText(String.valueOf(numberOfNewItems));
                    proposalTabIndicatorTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Method to hide the new brief indicator in the home tab layout
     * @param pageNumber - page number
     */
    private void hideNewBriefIndicator(int pageNumber) {

        // Hides only the badge of the given page; page numbers outside 0 to 2 change nothing.
        switch (pageNumber) {

            case HomeFragment.PAGE_PUBLIC:

                publicTabIndicatorTextView.setVisibility(View.GONE);
                break;

            case HomeFragment.PAGE_PREMIUM:

                premiumTabIndicatorTextView.setVisibility(View.GONE);
                break;

            case HomeFragment.PAGE_PROPOSAL:

                proposalTabIndicatorTextView.setVisibility(View.GONE);
                break;
        }
    }

    //endregion
}
