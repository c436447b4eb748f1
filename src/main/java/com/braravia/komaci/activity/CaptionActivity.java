/*
 * Shows a sponsorship's caption messages, grouped under three social-channel tabs. onCreate parses
 * the sponsorship from a JSON intent extra and picks the first channel that has messages. It then
 * wires two pagers: a placeholder pager whose only job is to back the top icon tabs, and a caption
 * pager of message fragments with dot and diamond indicators below it. Selecting a top tab
 * rebuilds the caption pager for that channel, or, if the channel has no messages, posts a
 * snap-back to the previous tab and shows a toast. currentSelectedPage is the state shared by the
 * tab-view factory, both listeners and the setup helpers.
 */
package com.braravia.komaci.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.fragment.CaptionFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.MessageToUse;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToastUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.braravia.komaci.widget.WrapContentViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Arrays;
import java.util.List;

import me.crosswall.lib.coverflow.core.PagerContainer;

public class CaptionActivity extends BaseActivity implements SmartTabLayout.TabProvider {
    /**
     * Parsed with Gson from the "sponsorship" extra and left null when the extra is absent; the
     * code after parsing in onCreate expects it to be set.
     */
    private Sponsorship sponsorship;

    private LinearLayout toolbar;
    private TextView captionDescriptionTextView;
    private SmartTabLayout captionTopTabLayout;
    private ViewPager placeholderViewPager;
    private WrapContentViewPager captionViewPager;
    private TabLayout captionTabLayout;
    private LinearLayout proceedToSocialMediaImageView;
    private TextView proceedToSocialMediaTextView;

    /**
     * Indexed by top-tab position 0..2, in the same order as the placeholder pager's three titles;
     * ICONS_INACTIVE must keep the same order and length.
     */
    private static final int[] ICONS_ACTIVE = new int[]{
            R.mipmap.icon_facebook,
            R.mipmap.icon_instagram,
            R.mipmap.icon_youtube,
    };

    private static final int[] ICONS_INACTIVE = new int[] {
            R.mipmap.icon_facebook_bw,
            R.mipmap.icon_instagram_bw,
            R.mipmap.icon_youtube_bw,
    };

    /**
     * Index of the top tab whose messages fill the caption pager. It starts at the first channel
     * with messages and changes only when a tab with messages is selected. createTabView reads it
     * to decide which icon is drawn as active.
     */
    private int currentSelectedPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsorship_caption);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("sponsorship")) {
            sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);
        }

        initializeComponents();
        setupToolbar();

        // Chooses the first channel with a non-empty message list. For example, lists of [empty, 2
        // messages, 1 message] give currentSelectedPage 1. If no channel has messages, it stays 0.
        for (int i = 0; i < sponsorship.getMessageToUseList().size(); i++) {
            final MessageToUse messageToUse = sponsorship.getMessageToUseList().get(i);

            if (messageToUse.getMessages() != null && messageToUse.getMessages().size() > 0) {
                currentSelectedPage = i;

                break;
            }
        }

        //setup placeholder viewpager
        captionTopTabLayout.setCustomTabView(this);
        // The three title strings mainly give the placeholder adapter three pages; the tabs
        // themselves are drawn by createTabView. The tab provider is set just before setViewPager,
        // which is where SmartTabLayout builds the tabs, so they are created with
        // currentSelectedPage already chosen.
        placeholderViewPager.setAdapter(new MyViewPagerAdapter(this, getSupportFragmentManager(),
                Arrays.asList(SingletonUtil.getInstance().getStringValue("facebook"),
                        SingletonUtil.getInstance().getStringValue("instagram"), SingletonUtil.getInstance().getStringValue("youtube"))));
        captionTopTabLayout.setViewPager(placeholderViewPager);
        // The pager is moved first and the icons are repainted next, so the selected page and the
        // highlighted icon agree from the start.
        placeholderViewPager.setCurrentItem(currentSelectedPage);
        setupTopTabLayout(currentSelectedPage);

        //setup caption viewpager
        captionViewPager.setPageMargin(30);
        captionViewPager.setWrapWidth(true);
        captionViewPager.setWrapHeight(false);
        captionViewPager.setClipChildren(false);
        // The offscreen limit equals the initial channel's message count, so every caption page of
        // that channel is kept alive. It is set only here.
        captionViewPager.setOffscreenPageLimit(sponsorship.getMessageToUseList().get(currentSelectedPage).getMessages().size());
        captionViewPager.setAdapter(new MyViewPagerAdapter(this, getSupportFragmentManager(),
                sponsorship.getMessageToUseList().get(currentSelectedPage).getMessages()));
        captionViewPager.setCurrentItem(0);
        // setupWithViewPager creates one bottom tab per caption page. setupBottomTabLayout has to
        // run after it, or there are no tabs to decorate.
        captionTabLayout.setupWithViewPager(captionViewPager);

        //setup bottom tab indicator
        setupBottomTabLayout(0);

        //setup caption content page
        setupCaptionContentPage(currentSelectedPage);

        // Keeps the diamond indicator on whichever caption page is currently shown.
        captionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setupBottomTabLayout(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        captionTopTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // The snap-back below selects the channel on display again; its pages stay as
                // they are.
                if (position == currentSelectedPage) {
                    return;
                }

                // position is a top tab, so the message-to-use list needs an entry for each of
                // the three tabs.
                List<String> messageList = sponsorship.getMessageToUseList().get(position).getMessages();

                if (messageList != null && messageList.size() > 0) {
                    //change bottom viewpager
                    currentSelectedPage = position;
                    // Clears the previous channel's pages before the new channel's messages, whose
                    // count may differ, are attached.
                    captionViewPager.setAdapter(null);
                    captionViewPager.setAdapter(new MyViewPagerAdapter(CaptionActivity.this, getSupportFragmentManager(),
                            sponsorship.getMessageToUseList().get(position).getMessages()));
                    captionViewPager.setCurrentItem(0);
                    // Relinking the bottom tabs makes their count match the new message list
                    // before setupBottomTabLayout(0) paints them.
                    captionTabLayout.setupWithViewPager(captionViewPager);

                    // setup top tab layout
                    setupTopTabLayout(position);

                    //setup bottom tab indicator
                    setupBottomTabLayout(0);

                    //setup caption content page
                    setupCaptionContentPage(position);
                } else {
                    // channel has no messages: snap back to the previously selected tab
                    new Handler().postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            // Posted rather than run inline, so the placeholder pager is reset
                            // after this selection callback returns. The resulting reselection of
                            // currentSelectedPage hits the early return at the top of
                            // onPageSelected and changes nothing.
                            placeholderViewPager.setCurrentItem(currentSelectedPage);
                        }
                    });

                    ToastUtil.showToast(
                            CaptionActivity.this,
                            SingletonUtil.getInstance().getStringValue("dialog_channel_not_available_title"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initializeComponents() {
        toolbar = (LinearLayout)findViewById(R.id.toolbar);

        captionDescriptionTextView = (TextView)findViewById(R.id.textView_caption_desc);
        captionTopTabLayout = (SmartTabLayout)findViewById(R.id.tabLayout_caption_top);
        placeholderViewPager = (ViewPager)findViewById(R.id.viewPager_placeholder);
        captionViewPager = (WrapContentViewPager)((PagerContainer)findViewById(R.id.pagerContainer)).getViewPager();
        captionTabLayout = (TabLayout)findViewById(R.id.tabLayout_caption);
        proceedToSocialMediaImageView = (LinearLayout) findViewById(R.id.imageView_proceed_to_social_media);
        proceedToSocialMediaTextView = (TextView) findViewById(R.id.button_proceed_to_social_media);

        captionDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_caption_facebook_desc"));
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(
                toolbar,
                SingletonUtil.getInstance().getStringValue("sponsorship_caption_title"),
                R.mipmap.icon_backbutton,
                new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        CaptionActivity.this.onBackPressed();
                    }
                });
    }

    /**
     * SmartTabLayout calls this for each top tab. It reuses the dashboard tab layout with its
     * indicator image hidden and picks the active or inactive icon by comparing position with
     * currentSelectedPage. position indexes the icon arrays, so it must be below 3.
     */
    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        Resources res = container.getContext().getResources();
        View tabView = inflater
                .inflate(R.layout.content_dashboard_tab, container, false);

        ImageView indicatorImageView = (ImageView)tabView.findViewById(R.id.imageView_indicator);
        indicatorImageView.setVisibility(View.GONE);
        ImageView imageView = (ImageView)tabView.findViewById(R.id.imageView_tab);

        if (position == currentSelectedPage) {
            imageView.setImageDrawable(res.getDrawable(ICONS_ACTIVE[position]));
        } else {
            imageView.setImageDrawable(res.getDrawable(ICONS_INACTIVE[position]));
        }

        return tabView;
    }

    /**
     * Repaints all three top tabs as inactive, then marks only the tab at position as active. The
     * bound of 3 matches the icon arrays and the three placeholder pages.
     */
    private void setupTopTabLayout(int position) {
        // reset tab state
        for (int i = 0; i < 3; i++) {
            View tabViewChild = captionTopTabLayout.getTabAt(i);
            ImageView imageView = (ImageView)tabViewChild .findViewById(R.id.imageView_tab);
            imageView.setImageResource(ICONS_INACTIVE[i]);
        }

        View selectedTabViewChild = captionTopTabLayout.getTabAt(position);
        ImageView selectedImageView = (ImageView)selectedTabViewChild .findViewById(R.id.imageView_tab);
        selectedImageView.setImageResource(ICONS_ACTIVE[position]);
    }

    /**
     * Paints every bottom tab as a dot and the tab at position as a diamond. With an empty message
     * list there are no tabs and nothing changes; an out-of-range position yields a null tab and
     * is skipped.
     */
    private void setupBottomTabLayout(int position) {
        if (captionTabLayout.getTabCount() > 0) {
            for (int i = 0; i < captionTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = captionTabLayout.getTabAt(i);

                if (tab != null) {
                    tab.setIcon(R.mipmap.img_pagecontrol_dot);
                }
            }

            TabLayout.Tab tab = captionTabLayout.getTabAt(position);

            if (tab != null) {
                tab.setIcon(R.mipmap.img_pagecontrol_diamond);
            }
        }
    }

    /**
     * Sets the description text for channel index 0, 1 or 2; any other index leaves the previous
     * text. The proceed button's listener is replaced on every call and always returns to the
     * previous screen.
     */
    private void setupCaptionContentPage(int position) {
        switch (position) {
            case 0:
                captionDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_caption_facebook_desc"));
                break;
            case 1:
                captionDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_caption_instagram_desc"));
                break;
            case 2:
                captionDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_caption_youtube_desc"));
                break;
        }

        proceedToSocialMediaTextView.setText(SingletonUtil.getInstance().getStringValue("label_back_to_sponsorship"));

        proceedToSocialMediaImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Used by both pagers and creates one CaptionFragment per string in messageList; getCount
     * follows the list size. As a FragmentStatePagerAdapter, it lets pages out of range be
     * destroyed, with their state saved.
     */
    public class MyViewPagerAdapter extends FragmentStatePagerAdapter {
        private Context context = null;
        private List<String> messageList;

        MyViewPagerAdapter(Context context, FragmentManager fm, List<String> messageList) {
            super(fm);
            this.context = context;
            this.messageList = messageList;
        }

        @Override
        public Fragment getItem(int position) {
            // newInstance is called on a fresh CaptionFragment, and its return value is the page
            // that is used.
            return new CaptionFragment().newInstance(context, messageList.get(position));
        }

        @Override
        public int getCount() {
            return messageList.size();
        }
    }
}
