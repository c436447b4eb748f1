/*
 * Runs the main dashboard screen. It hosts five fragments in a non-swipeable ViewPager tied to a
 * TabLayout with custom icon tabs, keeps a Pusher client for live chat and notification events,
 * and sends the user to detail screens when opened from a notification. onCreate builds the pager
 * before the tabs, because setupWithViewPager creates the tabs that later get custom views. It
 * then starts Pusher, handles the launch extras, fetches the profile and handles links. OkHttp
 * callbacks and Pusher events post their view work to the UI thread, and the fragment fields let
 * tab changes, events and activity results trigger reloads.
 */
package com.braravia.komaci.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.dialog.DoubleButtonDialog;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment_dashboard_main.HomeFragment;
import com.braravia.komaci.fragment_dashboard_main.MessagingFragment;
import com.braravia.komaci.fragment_dashboard_main.MySponsorshipFragment;
import com.braravia.komaci.fragment_dashboard_main.NotificationFragment;
import com.braravia.komaci.fragment_dashboard_main.ProfileFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.CoverNotification;
import com.braravia.komaci.model.Dialog;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.model.NotificationData;
import com.braravia.komaci.model.RealTimeChat;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.ConstantUtil;
import com.braravia.komaci.util.CustomHttpAuthorizer;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.widget.NonSwipeableWithoutAnimationViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends BaseActivity {

    // Constants
    public static final int PAGE_HOME = 0;
    /**
     * The page constants are positions in fragmentList, tab positions and indexes into both icon
     * arrays, so all four orders must stay in step.
     */
    public static final int PAGE_MESSAGING = 1;
    public static final int PAGE_MY_SPONSORSHIP = 2;
    public static final int PAGE_NOTIFICATION = 3;
    private static final int PAGE_PROFILE = 4;
    /**
     * Window in milliseconds for the second back press. With a first press at 10000 and a second
     * at 11500, 10000 + 2000 > 11500, so the activity exits.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to decide which
     * fragment to reload.
     */
    private static final int REQUEST_UPDATE_PROFILE = 10003;
    private static final int REQUEST_CHAT = 10004;
    /**
     * Set true in onStart and onResume and false in onPause and onDestroy. It is static, so it
     * reflects whichever instance ran those callbacks last.
     */
    public static boolean isActive;

    /**
     * Grey tab icons, indexed by the PAGE_ constants. An entry must exist for each tab position or
     * the icon lookups go out of bounds.
     */
    private static final int[] ICONS_INACTIVE = new int[] {
            R.mipmap.icon_home,
            R.mipmap.icon_messaging,
            R.mipmap.icon_mysponsorship,
            R.mipmap.icon_notifications,
            R.mipmap.icon_profile
    };
    /**
     * Highlighted icons for the selected tab, indexed the same way as ICONS_INACTIVE.
     */
    private static final int[] ICONS_ACTIVE = new int[] {
            R.mipmap.icon_home_yellow,
            R.mipmap.icon_messaging_yellow,
            R.mipmap.icon_mysponsorship_yellow,
            R.mipmap.icon_notifications_yellow,
            R.mipmap.icon_profile_yellow
    };

    // Variables
    private TabLayout dashboardTabLayout;
    /**
     * Only home, messaging and notification keep their badge views in fields, since these are the
     * only pages the show and hide badge methods handle.
     */
    private ImageView homeTabIndicator;
    private ImageView messagingTabIndicator;
    private ImageView notificationTabIndicator;
    /**
     * Tab icon views whose image and background are swapped between the active and inactive sets
     * each time a page is selected.
     */
    private ImageView homeTabImageView;
    private ImageView messagingTabImageView;
    private ImageView mySponsorshipTabImageView;
    private ImageView notificationTabImageView;
    private ImageView profileTabImageView;
    private NonSwipeableWithoutAnimationViewPager dashboardViewPager;
    /**
     * Fragments are kept so that Pusher events, page selection and activity results can call their
     * reload methods directly.
     */
    private HomeFragment homeFragment;
    private MessagingFragment messagingFragment;
    private MySponsorshipFragment mySponsorshipFragment;
    private NotificationFragment notificationFragment;
    private ProfileFragment profileFragment;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always shows the toast.
     */
    private long mBackPressed;
    /**
     * Value of the "from" extra. Once it is set, it is never cleared for this instance, and any
     * non-empty value delays later notification reloads by 500 ms.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Stores this instance in the shared SingletonUtil before any setup, so code that reads it
        // from there sees this dashboard.
        SingletonUtil.getInstance().setDashboardActivity(this);
        initializeComponents();
        // The pager must be set up before the tab layout, because setupWithViewPager inside it
        // creates the tabs that getTabAt returns.
        setupDashboardViewPager();
        setupDashboardTabLayout();
        initiatePusher();

        // Settings options are requested only when one of the cached lists or the variable is
        // missing. They are also requested only when a country has been selected, since the
        // request depends on that choice.
        if (SingletonUtil.getInstance().getVariable() == null || SingletonUtil.getInstance().getGenderList() == null
        || SingletonUtil.getInstance().getRaceList() == null || SingletonUtil.getInstance().getInterestList() == null
                || SingletonUtil.getInstance().getIdentityList() == null || SingletonUtil.getInstance().getCountryList() == null
        ) {
            if (CacheManagerUtil.getCountrySelected(this) != null) {
                settingsOptionsGetRequest();
            }
        }

        // Opened from a notification
        Bundle bundle = getIntent().getExtras();
        // Both the notificationData and launchUrl keys must be present. If either is missing, the
        // extras are ignored apart from storing from.
        if (bundle != null && bundle.containsKey("from")) {
            from = bundle.getString("from");

            if (!StringUtil.isNullOrEmpty(from) && from.equalsIgnoreCase("notification")
                    && bundle.containsKey("notificationData") && bundle.containsKey("launchUrl")) {

                String launchUrl = bundle.getString("launchUrl");

                // Gson returns null for a null JSON string. handleNotificationRedirection then
                // falls through to the notification tab unless launchUrl is non-empty.
                NotificationData notificationData = new Gson().fromJson(bundle.getString("notificationData"),
                        NotificationData.class);

                // This runs after setupDashboardViewPager has stored the pager in SingletonUtil,
                // which the fallback branches of the redirection use.
                handleNotificationRedirection(this, notificationData, launchUrl);
            }
        }

        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        // The cached user is read without a null check here, so a logged-in user must be cached
        // before this screen opens.
        User user = cacheManagerUtil.getLoggedInUserData(DashboardActivity.this);
        if (!user.isVerified()) {
            // Handler() binds to the main looper of onCreate, so the verification dialog is built
            // and shown on the UI thread 500 ms after creation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(DashboardActivity.this,
                            SingletonUtil.getInstance().getStringValue("dialog_verification_needed_title"),
                            SingletonUtil.getInstance().getStringValue("dialog_verification_needed_message"),
                            SingletonUtil.getInstance().getStringValue("button_okay"), null);
                    singleButtonDialog.show();
                }
            }, 500);
        }

        // The profile request is asynchronous. Its dialogs appear later, after onCreate has
        // returned, and the inherited link handlers run immediately after it is sent.
        userProfileGetRequest();
        handleDeepLink();
        handleDynamicLink();
    }

    /**
     * Creates a Pusher client, stores it in SingletonUtil and subscribes to the logged-in user's
     * private channel. onCreate calls it, and onResume calls it again whenever no client is
     * stored.
     */
    public void initiatePusher() {
        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        final User user = cacheManagerUtil.getLoggedInUserData(DashboardActivity.this);

        if (user != null) {
            // The authorizer endpoint is the selected country's base URL with
            // /api/broadcasting/auth appended, so a country must be selected before this runs.
            final CustomHttpAuthorizer authorizer = new CustomHttpAuthorizer(CacheManagerUtil
                    .getCountrySelected(DashboardActivity.this).getBase() + "/api/broadcasting/auth");
            // Double-brace initialisation builds an anonymous HashMap subclass holding the JSON
            // content type and the user's token as a Bearer authorization header.
            authorizer.setHeaders(new HashMap<String, String>() {
                {
                    put("Content-Type", "application/json");
                    put("Authorization", "Bearer " + user.getToken());
                }
            });
            // The cluster and app key come from string resources. setEncrypted(true) makes the
            // client use an encrypted connection.
            PusherOptions options = new PusherOptions().setCluster(getString(R.string.pusher_app_cluster));
            options.setAuthorizer(authorizer);
            options.setEncrypted(true);

            // A client left by an earlier dashboard, e.g. before a recreation, is disconnected
            // before it is replaced, so its listeners on that dashboard stop.
            if (SingletonUtil.getInstance().getPusher() != null) {
                SingletonUtil.getInstance().getPusher().disconnect();
            }
            SingletonUtil.getInstance().setPusher(new Pusher(getString(R.string.pusher_app_key), options));
            // Listens to every connection state only to print transitions and errors. A failed
            // connection is not retried here.
            SingletonUtil.getInstance().getPusher().connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    System.out.println("State changed to " + change.getCurrentState()
                            + " from " + change.getPreviousState());
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    System.out.println("There was a problem connecting!");
                }
            }, ConnectionState.ALL);
        }

        // One listener serves both the private subscription and the bound event, so all channel
        // traffic ends up in onEvent.
        PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Log.d("PUSHER_AUTH_FAILURE", e.getMessage());
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Log.d("PUSHER", "Channel subscription " + channelName);
            }

            // Pusher delivers events off the UI thread. The message is parsed here and the
            // fragment and view work is posted with runOnUiThread.
            @Override
            public void onEvent(String channel, String event, String message) {
                Log.d("PUSHER_EVENT", channel + "-" + event + "-" + message);

                Gson gson = new Gson();
                final RealTimeChat realTimeChat = gson.fromJson(message , RealTimeChat.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (realTimeChat != null) {
                            // An empty tab marks a chat message, which goes straight into the
                            // messaging list. Otherwise nothing happens unless the badge flag is
                            // on.
                            if (StringUtil.isNullOrEmpty(realTimeChat.getTab())) {
                                messagingFragment.updateMessagingList(realTimeChat);
                            } else if (realTimeChat.getRealTimeChatData().isBadgeOn()) {
                                // Tab values are compared ignoring case. Values other than
                                // "message" and "notification" are ignored.
                                if (realTimeChat.getTab().equalsIgnoreCase("message")) {
                                    showNewBriefDashboardTabIndicator(PAGE_MESSAGING);
                                } else if (realTimeChat.getTab().equalsIgnoreCase("notification")) {
                                    // When the notification page is already showing, its list is
                                    // reloaded instead of badging the tab the user is looking at.
                                    if (dashboardViewPager.getCurrentItem() == PAGE_NOTIFICATION) {
                                        notificationFragment.reloadNotificationData();
                                    } else {
                                        showNewBriefDashboardTabIndicator(PAGE_NOTIFICATION);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };

        // Concatenation gives "private-App.User." plus the user id, for example
        // "private-App.User.42". The "private-" prefix is what makes Pusher call the authorizer
        // for the subscription.
        Channel channel = SingletonUtil.getInstance().getPusher().subscribePrivate("private" +
                "-App.User." + CacheManagerUtil.getLoggedInUserData
                (DashboardActivity.this).getId(), privateChannelEventListener);
        // Binds the named event on the channel to the same listener so that its payloads reach
        // onEvent.
        channel.bind("Illuminate\\Notifications\\Events\\BroadcastNotificationCreated", privateChannelEventListener);

        SingletonUtil.getInstance().getPusher().connect();
    }

    private void initializeComponents() {
        dashboardViewPager = findViewById(R.id.nonSwipeableWithoutAnimationViewPager_dashboard);
        dashboardTabLayout = findViewById(R.id.tabLayout_dashboard);
    }

    /**
     * Gives each of the five tabs an inflated icon view with its badge hidden. Home starts active
     * to match the pager's first page. A tab missing from the layout is skipped, but its fields
     * are still assigned.
     */
    private void setupDashboardTabLayout() {
        // Each tab inflates its own copy of the layout because a view can have only one parent.
        // The same local variable is reused for each copy.
        View customView = LayoutInflater.from(this).inflate(R.layout.content_dashboard_tab, null);
        homeTabIndicator = customView.findViewById(R.id.imageView_indicator);
        homeTabIndicator.setVisibility(View.GONE);
        homeTabImageView = customView.findViewById(R.id.imageView_tab);
        homeTabImageView.setImageResource(ICONS_ACTIVE[PAGE_HOME]);
        homeTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab);
        TabLayout.Tab tabHome = dashboardTabLayout.getTabAt(PAGE_HOME);
        if (tabHome != null) {
            tabHome.setCustomView(customView);
        }
        customView = LayoutInflater.from(this).inflate(R.layout.content_dashboard_tab, null);
        messagingTabIndicator = customView.findViewById(R.id.imageView_indicator);
        messagingTabIndicator.setVisibility(View.GONE);
        messagingTabImageView = customView.findViewById(R.id.imageView_tab);
        messagingTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MESSAGING]);
        messagingTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
        TabLayout.Tab tabMessaging = dashboardTabLayout.getTabAt(PAGE_MESSAGING);
        if (tabMessaging != null) {
            tabMessaging.setCustomView(customView);
        }
        customView = LayoutInflater.from(this).inflate(R.layout.content_dashboard_tab, null);
        // The sponsorship and profile badge views are hidden through a local variable and never
        // referenced again, so those tabs cannot show a badge.
        ImageView indicatorImageView = customView.findViewById(R.id.imageView_indicator);
        indicatorImageView.setVisibility(View.GONE);
        mySponsorshipTabImageView = customView.findViewById(R.id.imageView_tab);
        mySponsorshipTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MY_SPONSORSHIP]);
        mySponsorshipTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
        TabLayout.Tab tabMySponsorship = dashboardTabLayout.getTabAt(PAGE_MY_SPONSORSHIP);
        if (tabMySponsorship != null) {
            tabMySponsorship.setCustomView(customView);
        }
        customView = LayoutInflater.from(this).inflate(R.layout.content_dashboard_tab, null);
        notificationTabIndicator = customView.findViewById(R.id.imageView_indicator);
        notificationTabIndicator.setVisibility(View.GONE);
        notificationTabImageView = customView.findViewById(R.id.imageView_tab);
        notificationTabImageView.setImageResource(ICONS_INACTIVE[PAGE_NOTIFICATION]);
        notificationTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
        TabLayout.Tab tabNotification = dashboardTabLayout.getTabAt(PAGE_NOTIFICATION);
        if (tabNotification != null) {
            tabNotification.setCustomView(customView);
        }
        customView = LayoutInflater.from(this).inflate(R.layout.content_dashboard_tab, null);
        indicatorImageView = customView.findViewById(R.id.imageView_indicator);
        indicatorImageView.setVisibility(View.GONE);
        profileTabImageView = customView.findViewById(R.id.imageView_tab);
        profileTabImageView.setImageResource(ICONS_INACTIVE[PAGE_PROFILE]);
        profileTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
        TabLayout.Tab tabProfile = dashboardTabLayout.getTabAt(PAGE_PROFILE);
        if (tabProfile != null) {
            tabProfile.setCustomView(customView);
        }
    }

    /**
     * Creates the five fragments in page-constant order, attaches them through ViewPagerAdapter,
     * links the tab layout and reacts to page selection. It then stores the pager for use outside
     * this method.
     */
    private void setupDashboardViewPager() {
        homeFragment = new HomeFragment().newInstance(this);
        messagingFragment = new MessagingFragment().newInstance(this);
        mySponsorshipFragment = new MySponsorshipFragment().newInstance(this);
        notificationFragment = new NotificationFragment().newInstance(this);
        profileFragment = new ProfileFragment().newInstance(this);
        List<Fragment> fragmentList = Arrays.asList(homeFragment, messagingFragment,
                mySponsorshipFragment, notificationFragment, profileFragment);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        // The limit equals the page count, five, so every page stays within range of the current
        // one. Fragments are therefore kept rather than destroyed when tabs change.
        dashboardViewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
        dashboardViewPager.setAdapter(viewPagerAdapter);
        // setupWithViewPager rebuilds the TabLayout's tabs from the adapter, which is why custom
        // tab views are added only afterwards.
        dashboardTabLayout.setupWithViewPager(dashboardViewPager);
        dashboardViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Selecting a page clears its badge, highlights its icon and greys the other four.
            // Messaging, sponsorship and notification pages also reload their data; home and
            // profile do not.
            @Override
            public void onPageSelected(int position) {
                // Hide New Brief Indicator
                hideNewBriefIndicator(position);

                switch (position) {
                    case PAGE_HOME:
                        homeTabImageView.setImageResource(ICONS_ACTIVE[PAGE_HOME]);
                        homeTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab);
                        messagingTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MESSAGING]);
                        messagingTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        mySponsorshipTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MY_SPONSORSHIP]);
                        mySponsorshipTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        notificationTabImageView.setImageResource(ICONS_INACTIVE[PAGE_NOTIFICATION]);
                        notificationTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        profileTabImageView.setImageResource(ICONS_INACTIVE[PAGE_PROFILE]);
                        profileTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        break;
                    case PAGE_MESSAGING:
                        homeTabImageView.setImageResource(ICONS_INACTIVE[PAGE_HOME]);
                        homeTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        messagingTabImageView.setImageResource(ICONS_ACTIVE[PAGE_MESSAGING]);
                        messagingTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab);
                        mySponsorshipTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MY_SPONSORSHIP]);
                        mySponsorshipTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        notificationTabImageView.setImageResource(ICONS_INACTIVE[PAGE_NOTIFICATION]);
                        notificationTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        profileTabImageView.setImageResource(ICONS_INACTIVE[PAGE_PROFILE]);
                        profileTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        messagingFragment.reloadData();
                        break;
                    case PAGE_MY_SPONSORSHIP:
                        homeTabImageView.setImageResource(ICONS_INACTIVE[PAGE_HOME]);
                        homeTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        messagingTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MESSAGING]);
                        messagingTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        mySponsorshipTabImageView.setImageResource(ICONS_ACTIVE[PAGE_MY_SPONSORSHIP]);
                        mySponsorshipTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab);
                        notificationTabImageView.setImageResource(ICONS_INACTIVE[PAGE_NOTIFICATION]);
                        notificationTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        profileTabImageView.setImageResource(ICONS_INACTIVE[PAGE_PROFILE]);
                        profileTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        mySponsorshipFragment.reloadMySponsorshipData();
                        break;
                    case PAGE_NOTIFICATION:
                        homeTabImageView.setImageResource(ICONS_INACTIVE[PAGE_HOME]);
                        homeTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        messagingTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MESSAGING]);
                        messagingTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        mySponsorshipTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MY_SPONSORSHIP]);
                        mySponsorshipTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        notificationTabImageView.setImageResource(ICONS_ACTIVE[PAGE_NOTIFICATION]);
                        notificationTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab);
                        profileTabImageView.setImageResource(ICONS_INACTIVE[PAGE_PROFILE]);
                        profileTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);

                        // The delay is 0 ms normally and 500 ms when the screen was opened with a
                        // non-empty "from" extra. For example, arriving from a notification makes
                        // every later switch to this tab wait 500 ms before reloading.
                        long durationSetAsRead = 0;
                        if (!StringUtil.isNullOrEmpty(from)) {
                            durationSetAsRead = 500;
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notificationFragment.reloadNotificationData();
                            }
                        }, durationSetAsRead);
                        break;
                    case PAGE_PROFILE:
                        homeTabImageView.setImageResource(ICONS_INACTIVE[PAGE_HOME]);
                        homeTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        messagingTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MESSAGING]);
                        messagingTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        mySponsorshipTabImageView.setImageResource(ICONS_INACTIVE[PAGE_MY_SPONSORSHIP]);
                        mySponsorshipTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        notificationTabImageView.setImageResource(ICONS_INACTIVE[PAGE_NOTIFICATION]);
                        notificationTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab_transparent);
                        profileTabImageView.setImageResource(ICONS_ACTIVE[PAGE_PROFILE]);
                        profileTabImageView.setBackgroundResource(R.drawable.background_dashboard_tab);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Storing the pager lets handleNotificationRedirection switch tabs through SingletonUtil.
        SingletonUtil.getInstance().setDashboardViewPager(dashboardViewPager);
    }

    /**
     * Chooses a target in priority order. A non-empty launchUrl opens the web view. Otherwise a
     * listed notification type opens its screen. Unlisted types and null data switch to the
     * notification tab. A listed type that matches no branch does nothing.
     */
    public void handleNotificationRedirection(Context context, NotificationData notificationData,
                                              String launchUrl) {

        // Launch Url
        if (!StringUtil.isNullOrEmpty(launchUrl)) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", launchUrl);
            startAppActivity(intent);
        }

        // Notification data
        else if (notificationData != null) {
            if (ConstantUtil.PUSHER_NOTIFICATION_TYPE_LIST.contains(notificationData.getType())) {
                // Sponsorship types open a details screen right away. The type id is used as both
                // id and briefId of a placeholder Sponsorship, and "proposal-sponsorship" selects
                // the proposal details screen.
                if (notificationData.getType().equalsIgnoreCase("sponsorship") ||
                        notificationData.getType().equalsIgnoreCase("premium-sponsorship") ||
                        notificationData.getType().equalsIgnoreCase("proposal-sponsorship")) {
                    Intent intent;
                    if (notificationData.getType().equalsIgnoreCase("sponsorship") ||
                            notificationData.getType().equalsIgnoreCase("premium-sponsorship")) {
                        intent = new Intent(context, SponsorshipDetailsActivity.class);
                    } else {
                        intent = new Intent(context, SponsorshipDetailsProposalActivity.class);
                    }
                    Sponsorship sponsorship = new Sponsorship();
                    sponsorship.setId(notificationData.getTypeId());
                    sponsorship.setBriefId(notificationData.getTypeId());
                    intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                    intent.putExtra("isMySponsorship", false);
                    startAppActivity(intent);
                } else if (notificationData.getType().equalsIgnoreCase("submission") ||
                        notificationData.getType().equalsIgnoreCase("proposal-submission")) {
                    final Sponsorship sponsorship = new Sponsorship();
                    sponsorship.setId(notificationData.getTypeId());
                    sponsorship.setSponsorshipId(notificationData.getTypeId());
                    sponsorshipDetailsGetRequest(context, notificationData, sponsorship, true);
                } else if (notificationData.getType().equalsIgnoreCase("chat")) {
                    Messaging messaging = new Messaging();
                    // The type id must be a decimal integer string. Anything else makes
                    // Integer.parseInt throw NumberFormatException.
                    messaging.setConversationId(Integer.parseInt(notificationData.getTypeId()));
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("messaging", new Gson().toJson(messaging));
                    startAppActivity(intent);
                }
            } else {
                SingletonUtil.getInstance().getDashboardViewPager().setCurrentItem(PAGE_NOTIFICATION);
            }
        } else {
            SingletonUtil.getInstance().getDashboardViewPager().setCurrentItem(PAGE_NOTIFICATION);
        }
    }

    /**
     * Back does not leave at once. It goes through the two-press check.
     */
    @Override
    public void onBackPressed() {
        showTapTwiceExitToast();
    }

    /**
     * A press within TIME_INTERVAL of the last recorded one finishes the activity and disconnects
     * Pusher. Otherwise a toast is shown and the press time is recorded. The return skips updating
     * mBackPressed on exit.
     */
    private void showTapTwiceExitToast() {
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
            SingletonUtil.getInstance().getPusher().disconnect();
            return;
        } else {
            Toast.makeText(getBaseContext(), SingletonUtil.getInstance().getStringValue("exit_application"), Toast.LENGTH_SHORT).show();
        }

        mBackPressed = System.currentTimeMillis();
    }

    /**
     * No badge is shown on the page already being viewed. Pages without a badge field, sponsorship
     * and profile, fall through the switch unchanged.
     */
    public void showNewBriefDashboardTabIndicator(int page) {
        if (dashboardViewPager.getCurrentItem() != page) {
            switch (page) {
                case PAGE_HOME:
                    homeTabIndicator.setVisibility(View.VISIBLE);
                    break;
                case PAGE_MESSAGING:
                    messagingTabIndicator.setVisibility(View.VISIBLE);
                    break;
                case PAGE_NOTIFICATION:
                    notificationTabIndicator.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Unlike the show method, this hides the badge regardless of the current page and ignores
     * pages without a badge field.
     */
    public void hideNewBriefIndicator(int page) {
        switch (page) {
            case PAGE_HOME:
                homeTabIndicator.setVisibility(View.GONE);
                break;
            case PAGE_MESSAGING:
                messagingTabIndicator.setVisibility(View.GONE);
                break;
            case PAGE_NOTIFICATION:
                notificationTabIndicator.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Delegates to the home fragment, so it must be called only after setupDashboardViewPager has
     * created it.
     */
    public void showNewBriefHomeTabIndicator(int page, int position) {
        homeFragment.showNewBriefIndicator(page, position);
    }

    /**
     * Extras from the bundle are copied into the intent when given. A RESULT_OK from that screen
     * reloads the profile fragment.
     */
    public void startProfileSettingsActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ProfileSettingsActivity.class);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivityForResult(intent, REQUEST_UPDATE_PROFILE);
    }

    /**
     * The messaging object is passed as Gson JSON. A RESULT_OK from the chat reloads the messaging
     * list.
     */
    public void startChatActivity(Messaging messaging) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("messaging", new Gson().toJson(messaging));
        startActivityForResult(intent, REQUEST_CHAT);
    }

    public void reloadMySponsorshipListData() {
        mySponsorshipFragment.reloadMySponsorshipListData();
    }

    public void reloadMyProposalListData() {
        mySponsorshipFragment.reloadMyProposalListData();
    }

    /**
     * Fetches the user profile. A server action dialog is shown if one exists. Then either a
     * required-location dialog or the first cover notification is shown, never both. Failures go
     * to the inherited failure handlers on the UI thread.
     */
    private void userProfileGetRequest() {
        APIsUtil.getInstance().newCall(APIsUtil.getUserProfile(DashboardActivity.this))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleFailedApiCall(DashboardActivity.this, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read on the OkHttp worker thread. string() consumes it,
                            // so it can be read only once.
                            String jsonData = response.body().string();
                            Gson gson = new Gson();
                            final User user = gson.fromJson(jsonData, User.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (user.getUserActionRequired() != null) {
                                        appLaunchDialog(user.getUserActionRequired());
                                    }

                                    // The location dialog's button opens profile settings with
                                    // changeLocation set, for a result, so a successful update
                                    // reloads the profile page.
                                    if (user.isRequiredLocation()) {
                                        SingleButtonDialog singleButtonDialog = new SingleButtonDialog(DashboardActivity.this,
                                                SingletonUtil.getInstance().getStringValue("change_location_required_title"),
                                                SingletonUtil.getInstance().getStringValue("change_location_required_message"),
                                                SingletonUtil.getInstance().getStringValue("change_location_required_button"),
                                                new SingleButtonDialog.OnButtonClickListener() {
                                                    @Override
                                                    public void onButtonClicked() {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putBoolean("changeLocation", true);
                                                        startProfileSettingsActivity(DashboardActivity.this, bundle);
                                                    }
                                                });
                                        singleButtonDialog.show();
                                    } else {
                                        if (user.getCoverNotificationsJsonString() != null) {
                                            try {
                                                // The cover notification value is re-serialised with
                                                // Gson and parsed into a JSONObject, so each of its
                                                // keys can be turned into one CoverNotification.
                                                JSONObject jsonObject = new JSONObject(new Gson().toJson(user.getCoverNotificationsJsonString()));
                                                List<CoverNotification> coverNotificationList = setupCoverNotificationList(jsonObject);
                                                // Only the first entry from the key iterator is
                                                // shown. An empty object, or a first entry that
                                                // parsed to null, shows nothing.
                                                if (coverNotificationList.size() > 0 && coverNotificationList.get(0) != null) {
                                                    showCoverNotificationDialog(coverNotificationList.get(0));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleFailedApiCallResponse(DashboardActivity.this, response);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Converts each top-level value into a CoverNotification with Gson. An entry that throws
     * JSONException is logged and skipped, so the list can be shorter than the key count.
     */
    private List<CoverNotification> setupCoverNotificationList(JSONObject jsonObject) {
        List<CoverNotification> coverNotificationList = new ArrayList<>();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String nextDate = (String) iterator.next();
            try {
                CoverNotification coverNotification = new Gson().fromJson(jsonObject.get(nextDate).toString(), CoverNotification.class);
                coverNotificationList.add(coverNotification);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return coverNotificationList;
    }

    /**
     * Exactly one button shows SingleButtonDialog. Exactly two show DoubleButtonDialog. Any other
     * count, a null list or a null button shows nothing. An empty or null title or message becomes
     * "".
     */
    private void appLaunchDialog(final Dialog dialog) {
        if (dialog != null) {
            if ((dialog.getButtons() != null) && (dialog.getButtons().size() == 1)) {
                if (dialog.getButtons().get(0) != null) {
                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(this,
                            StringUtil.isNullOrEmpty(dialog.getTitle())
                                    ? ""
                                    : dialog.getTitle(),
                            StringUtil.isNullOrEmpty(dialog.getMessage())
                                    ? ""
                                    : dialog.getMessage(),
                            dialog.getButtons().get(0).getLabel(),
                            new SingleButtonDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClicked() {
                                    // A button opens its URL with ACTION_VIEW only when the URL is
                                    // non-null and non-empty. Otherwise the click only closes the
                                    // dialog, if the dialog does that itself.
                                    if (dialog.getButtons().get(0).getUrl() != null && !dialog.getButtons().get(0).getUrl().equals("")) {
                                        String uriStr = dialog.getButtons().get(0).getUrl();
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                                        startActivity(intent);
                                    }
                                }
                            });
                    singleButtonDialog.show();
                }
            } else if (dialog.getButtons() != null && dialog.getButtons().size() == 2) {
                if ((dialog.getButtons().get(0) != null) && (dialog.getButtons().get(1) != null)) {
                    // List order is reversed for the two-button dialog. With buttons [A, B],
                    // button 1 gets B's label and URL and button 2 gets A's.
                    DoubleButtonDialog doubleButtonDialog = new DoubleButtonDialog(this,
                            StringUtil.isNullOrEmpty(dialog.getTitle())
                                    ? ""
                                    : dialog.getTitle(),
                            StringUtil.isNullOrEmpty(dialog.getMessage())
                                    ? ""
                                    : dialog.getMessage(),
                            dialog.getButtons().get(1).getLabel(),
                            dialog.getButtons().get(0).getLabel(),
                            new DoubleButtonDialog.OnButtonClickListener() {
                                @Override
                                public void onButton1Clicked() {
                                    if (dialog.getButtons().get(1).getUrl() != null && !dialog.getButtons().get(1).getUrl().equals("")) {
                                        String uriStr = dialog.getButtons().get(1).getUrl();
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onButton2Clicked() {
                                    if (dialog.getButtons().get(0).getUrl() != null && !dialog.getButtons().get(0).getUrl().equals("")) {
                                        String uriStr = dialog.getButtons().get(0).getUrl();
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                                        startActivity(intent);
                                    }
                                }
                            });
                    doubleButtonDialog.show();
                }
            }
        }
    }

    /**
     * Shows a full-screen dialog with the cover image and a close control. The action button is
     * wired only when its label is non-empty, and so is the underlined link. Each label is passed
     * to getStringValue, and the text it returns is displayed.
     */
    private void showCoverNotificationDialog(final CoverNotification coverNotification) {
        final android.app.Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.dialog_cover_notification);

        ImageView backgroundImageView = dialog.findViewById(R.id.imageView_bg);
        String bgImage = coverNotification.getBgImage();
        // Picasso loads the image into the view asynchronously. fit() resizes it to the view's
        // measured size, and centerInside keeps the whole image visible.
        Picasso.get().load(bgImage).fit().centerInside().into(backgroundImageView);

        ImageView closeImageView = dialog.findViewById(R.id.imageView_close);
        closeImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                dialog.dismiss();
            }
        });

        if (!StringUtil.isNullOrEmpty(coverNotification.getBtnLabel())) {
            TextView buttonTextView = dialog.findViewById(R.id.textView_button);
            buttonTextView.setText(SingletonUtil.getInstance().getStringValue(coverNotification.getBtnLabel()));
            buttonTextView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    dialog.dismiss();
                    // The button always opens profile settings with manage_social_media_acc set,
                    // whatever the cover notification contains besides its label.
                    Intent intent = new Intent(DashboardActivity.this, ProfileSettingsActivity.class);
                    intent.putExtra("manage_social_media_acc", true);
                    startActivity(intent);
                }
            });
        }

        if (!StringUtil.isNullOrEmpty(coverNotification.getLinkLabel())) {
            final TextView linkTextView = dialog.findViewById(R.id.textView_link);
            linkTextView.setText(SingletonUtil.getInstance().getStringValue(coverNotification.getLinkLabel()));
            // OR-ing the underline flag keeps the paint flags already set on the view.
            linkTextView.setPaintFlags(linkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            linkTextView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    dialog.dismiss();

                    Country country = CacheManagerUtil.getCountrySelected(DashboardActivity.this);
                    Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
                    // The link opens the selected country's getFaqInstBiz URL, with the link's
                    // displayed text as the toolbar title.
                    intent.putExtra("url", country.getUrls().getFaqInstBiz());
                    intent.putExtra("toolbarTitle", linkTextView.getText().toString());
                    startAppActivity(intent);
                }
            });
        }

        dialog.show();
    }

    /**
     * Requests the sponsorship by the sponsorshipId set from the notification's type id. On
     * success, the placeholder and the fetched record both go to checkSponsorshipRedirect.
     */
    private void sponsorshipDetailsGetRequest(final Context context, final NotificationData notificationData, final Sponsorship sponsorship,
                                              final boolean mySponsorshipPage) {
        APIsUtil.getInstance().newCall(APIsUtil.getSponsorshipDetails(context, sponsorship.getSponsorshipId(), mySponsorshipPage))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleFailedApiCall(DashboardActivity.this, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String jsonData = response.body().string();
                            Gson gson = new Gson();
                            final Sponsorship mSponsorship = gson.fromJson(jsonData, Sponsorship.class);
                            checkSponsorshipRedirect(context, notificationData, sponsorship, mSponsorship);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleFailedApiCallResponse(context, response);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Status 4002 or 4004 with a progress stage of "submit draft", compared ignoring case, opens
     * the details screen. Anything else opens the submission screen. For example, status 4004 with
     * stage "Submit Draft" goes to details, while status 4002 with any other stage goes to
     * submission.
     */
    private void checkSponsorshipRedirect(Context context, NotificationData notificationData, Sponsorship sponsorship,
                                          Sponsorship sponsorshipResult) {
        Intent intent;
        if (((sponsorshipResult.getStatus() == 4002) || (sponsorshipResult.getStatus() == 4004)) &&
                sponsorshipResult.getProgressStage().equalsIgnoreCase("submit draft")
        ) {
            // Sponsorship Details
            sponsorship.setBriefId(sponsorshipResult.getBriefId());
            intent = new Intent(context, SponsorshipDetailsActivity.class);
            intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
            intent.putExtra("isMySponsorship", false);
        } else {
            // Sponsorship Submission
            intent = new Intent(context, SponsorshipSubmissionActivity.class);
            intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
            // "submission" maps to type "sponsorship", and every other type reaching here,
            // "proposal-submission" in practice, maps to "proposal".
            if (notificationData.getType().equalsIgnoreCase("submission")) {
                intent.putExtra("sponsorshipType", "sponsorship");
            } else {
                intent.putExtra("sponsorshipType", "proposal");
            }
        }
        startAppActivity(intent);
    }

    /**
     * Only RESULT_OK triggers a reload. Other result codes and unknown request codes change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPDATE_PROFILE) {
            if (resultCode == RESULT_OK) {
                profileFragment.reloadProfileData();
            }
        } else if (requestCode == REQUEST_CHAT) {
            if (resultCode == RESULT_OK) {
                messagingFragment.reloadData();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Only a missing client is rebuilt. A client disconnected by the back-press exit stays
        // stored and is not reconnected here.
        if (SingletonUtil.getInstance().getPusher() == null) {
            initiatePusher();
        }
    }
}
