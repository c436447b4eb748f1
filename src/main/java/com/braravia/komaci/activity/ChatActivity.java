/*
 * Runs one chat conversation screen. It reads the conversation from the launching intent, loads
 * its history page by page over HTTP, shows incoming messages pushed over a private Pusher
 * channel, and sends typed text or photos. Text is shown before its POST completes, and the
 * adapter's removeChatMessage is called if the request fails. Photos are first re-encoded,
 * uploaded to an S3 bucket through TransferUtility, and posted with their URL only once the
 * transfer completes. The fields page, isLoading and hasMoreData are shared between the scroll
 * listener and the history request so that only one scroll-triggered fetch runs at a time and
 * paging stops at the last page. The Pusher client is dropped in onPause and onStop and rebuilt in
 * onResume, and leaving the screen refetches the current page before finishing.
 */
package com.braravia.komaci.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ChatListViewAdapter;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.ChatMessage;
import com.braravia.komaci.model.ChatMessagePagination;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.model.RealTimeChat;
import com.braravia.komaci.model.RealTimeChatData;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AmazonUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.CustomHttpAuthorizer;
import com.braravia.komaci.util.ImageConversionUtil;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Relies on BaseActivity for the request codes, permission requests, progress dialogs, keyboard
 * hiding and failure handlers it calls.
 */
public class ChatActivity extends BaseActivity {

    private LinearLayout toolbar;
    private ListView chatListView;
    private ChatListViewAdapter chatListViewAdapter;
    private LinearLayout chatLoadingStatePanel;
    private TextView chatEmptyStateTextView;
    private EditText messageEditText;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private LayoutInflater layoutInflater;
    private LinearLayout sendChatMessagePanel;

    /**
     * Conversation parsed from the intent's "messaging" JSON extra; setupToolbar, the send
     * listener, Pusher events and every request read it, so the activity expects that extra to be
     * present.
     */
    private Messaging messaging;

    private File mediaFile;
    /**
     * Location of the photo being captured: a content Uri string on Android 10 and above, an
     * absolute file path below it; onActivityResult reads it back using the same version check.
     */
    private String imagePath;
    /**
     * Output target handed to the camera app through EXTRA_OUTPUT.
     */
    private Uri mediaFileUri;

    /**
     * Realtime client; set to null while the activity is paused or stopped, which is how onResume
     * knows to build a new one.
     */
    private Pusher pusher;

    /**
     * Last history page requested, starting at 1; the scroll listener increments it before each
     * older-page fetch, and leaving the screen refetches this same page.
     */
    private int page;
    /**
     * True while a history request is in flight, so the scroll listener does not start a second
     * one.
     */
    private boolean isLoading = false;
    /**
     * Set from the server's next link after each page, and cleared when any history request fails,
     * which stops further paging from the scroll listener.
     */
    private boolean hasMoreData = true;
    /**
     * Spacer header at the top of the list; removed while an older page loads and added again once
     * the last page has arrived.
     */
    private ViewGroup headerView;
    /**
     * Loading indicator header swapped in for headerView during older-page fetches.
     */
    private ViewGroup loadingHeaderView;

    /**
     * Order matters: views are bound before the toolbar and adapter are set up, and the first page
     * request needs the adapter to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        AndroidBug5497Workaround.assistActivity(this);

        Bundle bundle = getIntent().getExtras();

        // Get messaging
        if (bundle != null && bundle.containsKey("messaging")) {
            messaging = new Gson().fromJson(bundle.getString("messaging"), Messaging.class);
        }

        // The Pusher client is built here, so the first onResume finds it non-null and does not
        // build a second one.
        initiatePusher();

        // History starts at page 1, which uses the full-screen loading state instead of the header
        // indicator.
        page = 1;

        // Initialize components
        initializeComponents();

        // Setup toolbar
        setupToolbar();

        // Setup chat list view
        setupChatListView();

        // Fetch chat messages
        messagingListGetRequest(messaging, page);
    }

    private void initiatePusher() {
        // Private channels are authorised against the selected country's backend at
        // /api/broadcasting/auth, with the logged-in user's bearer token in the headers.
        CustomHttpAuthorizer authorizer = new CustomHttpAuthorizer(CacheManagerUtil.getCountrySelected(this).getBase() + "/api/broadcasting/auth");
        final Map<String, String> headers = new HashMap<String, String>() {{
            put("Content-Type", "application/json");
            put("Authorization", "Bearer " + CacheManagerUtil.getLoggedInUserData(ChatActivity.this).getToken());
        }};
        authorizer.setHeaders(headers);
        PusherOptions options = new PusherOptions().setCluster(getString(R.string.pusher_app_cluster));
        options.setAuthorizer(authorizer);
        // Requests an encrypted (TLS) socket connection.
        options.setEncrypted(true);
        pusher = new Pusher(getString(R.string.pusher_app_key), options);
        // Connection state changes and errors are only printed to standard output; no reconnect
        // handling is done here.
        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                System.out.println("State changed to " + change.getCurrentState() + " from " + change.getPreviousState());
            }

            @Override
            public void onError(String message, String code, Exception e) {
                System.out.println("There was a problem connecting!");
            }
        }, ConnectionState.ALL);

        // One listener serves both the private subscription and the bound notification event.
        final PrivateChannelEventListener channelEventListener = new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Log.d("PUSHER_AUTH_FAILURE", e.getMessage());
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Log.d("PUSHER", "Channel subscription " + channelName);
            }

            @Override
            public void onEvent(String channelName, final String eventName, final String data) {
                Log.d("PUSHER_EVENT", channelName + "-" + eventName + "-" + data);
                // The payload is parsed here and the list update is posted to the main thread,
                // since the adapter and ListView are updated only there.
                final RealTimeChat realTimeChat = new Gson().fromJson(data, RealTimeChat.class);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (realTimeChat != null) {
                            RealTimeChatData realTimeChatData = realTimeChat.getRealTimeChatData();
                            // The channel is per user, so events for any other conversation are
                            // ignored by comparing conversation ids.
                            if (realTimeChatData != null && realTimeChatData.getConversationId() == messaging.getConversationId()) {
                                // Incoming pushes are always shown as plain text from the other
                                // side, carrying only the brand image and the latest message text.
                                ChatMessage chatMessage = new ChatMessage();
                                chatMessage.setBrandImageUrl(realTimeChatData.getBrandImageUrl());
                                chatMessage.setMessage(realTimeChatData.getLatestMessage());
                                chatMessage.setMimeType("text/plain");
                                chatMessage.setFromMe(false);
                                // Appended at the end and selected so the newest message scrolls
                                // into view.
                                chatListViewAdapter.addChatMessage(chatListViewAdapter.getCount(), chatMessage);
                                chatListViewAdapter.notifyDataSetChanged();
                                chatListView.setSelection(chatListViewAdapter.getCount());
                            }
                        }
                    }
                });
            }
        };

        // The channel name carries the user id, so one subscription receives notifications for all
        // of that user's conversations.
        Channel channel = pusher.subscribePrivate("private-App.User." + CacheManagerUtil.getLoggedInUserData(this).getId(), channelEventListener);
        // Notifications arrive under this event name; without the bind, onEvent would not be
        // called for them.
        channel.bind("Illuminate\\Notifications\\Events\\BroadcastNotificationCreated", channelEventListener);

        pusher.connect();
    }

    /**
     * Looks up views, sets localized texts from SingletonUtil and wires every listener; it must
     * run before setupChatListView, which uses chatListView.
     */
    private void initializeComponents() {
        // Initialize layout elements
        toolbar = (LinearLayout) findViewById(R.id.toolbar);

        LinearLayout panelParent_chat = (LinearLayout) findViewById(R.id.panel_parent);
        setupUI(panelParent_chat);

        chatListView = (ListView) findViewById(R.id.listView_chat);
        // Stacking from the bottom keeps a short conversation against the input field, like a
        // transcript.
        chatListView.setStackFromBottom(true);
        layoutInflater = getLayoutInflater();
        // The same layout is inflated twice, once as footer and once as top spacer; both are added
        // as non-selectable, so taps on them are ignored.
        ViewGroup footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, chatListView, false);
        headerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, chatListView, false);
        // Prepared here but only attached by messagingListGetRequest, which inflates a fresh one
        // for each older-page fetch.
        loadingHeaderView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, chatListView, false);
        chatListView.addHeaderView(headerView, null, false);
        chatListView.addFooterView(footerView, null, false);

        chatLoadingStatePanel = (LinearLayout) findViewById(R.id.panel_loading_state_chat);
        chatEmptyStateTextView = (TextView) findViewById(R.id.textView_empty_state_chat);
        chatEmptyStateTextView.setText(SingletonUtil.getInstance().getStringValue("no_message"));
        messageEditText = (EditText) findViewById(R.id.editText_message);
        messageEditText.setHint(SingletonUtil.getInstance().getStringValue("say_something_here"));
        ImageView chatAddPhotoButton = (ImageView) findViewById(R.id.imageView_add_photo);
        sendChatMessagePanel = (LinearLayout) findViewById(R.id.panel_send_chat_message);
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanel_chat);
        LinearLayout takePhotoPanel = (LinearLayout) findViewById(R.id.panel_take_photo);
        LinearLayout selectFromLibraryPanel = (LinearLayout) findViewById(R.id.panel_select_from_library);

        TextView takePhotoTextView = (TextView) findViewById(R.id.textView_proposal_submission_take_photo);
        takePhotoTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_take_photo"));
        TextView selectFromLibraryTextView = (TextView) findViewById(R.id.textView_proposal_submission_select_from_library);
        selectFromLibraryTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_select_from_library"));
        TextView cancelTextView = (TextView) findViewById(R.id.textView_proposal_submission_cancel);
        cancelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_cancel"));

        // Listener to scroll list view to last item when EditText is focused
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // While typing, new rows always scroll the list to the bottom; otherwise it
                    // only follows new rows when the last row is already visible.
                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                else {
                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }
            }
        });

        // Send path: the trimmed text is Java-escaped, shown at once as my message, the field is
        // cleared, and the POST is sent; chatMessageApiPostRequest calls removeChatMessage on the
        // adapter if the request fails.
        SingleClickListener sendChatMessageClickListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ChatMessage chatMessage = new ChatMessage();
                // Example: a typed line break becomes the two characters backslash and n, and a
                // double quote gets a backslash before it.
                chatMessage.setMessage(StringEscapeUtils.escapeJava(messageEditText.getText().toString().trim()));
                chatMessage.setMimeType("text/plain");
                chatMessage.setFromMe(true);
                // Clearing the field fires afterTextChanged with empty text, which detaches this
                // listener until new text is typed.
                messageEditText.setText("");
                chatListViewAdapter.addChatMessage(chatListViewAdapter.getCount(), chatMessage);
                chatListViewAdapter.notifyDataSetChanged();
                chatListView.setSelection(chatListViewAdapter.getCount());
                chatMessageApiPostRequest(messaging.getConversationId(), chatMessage);
            }
        };

        // Listener to alter alpha of buttons when text input in EditText changes
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable newText) {
                // The send panel only has a click listener while the field holds text, so an empty
                // field cannot be sent; alpha 0.5 dims it as a disabled cue.
                if (newText.length() > 0) {
                    sendChatMessagePanel.setAlpha(1.0f);
                    sendChatMessagePanel.setOnClickListener(sendChatMessageClickListener);
                }
                else  {
                    sendChatMessagePanel.setAlpha(0.5f);
                    sendChatMessagePanel.setOnClickListener(null);
                }
            }
        });

        // Listener to show sliding up panel when add photo button is clicked
        chatAddPhotoButton.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {

                // The keyboard is hidden first and the photo panel expands 200 ms later, so the
                // keyboard can close before the panel opens.
                hideKeyboard();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }, 200);
            }
        });

        // Listener to handle fetching of more chat messages when list view is scrolled
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Older history is fetched only when scrolling has stopped with list position 0,
                // the top header, visible, no fetch running and a next page known. Example: after
                // page 1, reaching the top sets page to 2 and requests it.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (chatListView.getFirstVisiblePosition() == 0 && !isLoading && hasMoreData) {
                        page++;
                        messagingListGetRequest(messaging, page);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Listener to handle taking photo from camera
        takePhotoPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Hide sliding panel
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                // Camera capture needs the camera permission plus both storage permissions; if any
                // is missing, requestCameraPermission is called with the capture request code
                // instead of starting the camera.
                if (ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                else {
                    requestCameraPermission(REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        // Listener to handle selecting photo from library
        selectFromLibraryPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Hide sliding panel
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                // Gallery picking needs only the two storage permissions.
                if (ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    chooseMediaToUpload();
                }
                else {
                    requestStoragePermission();
                }
            }
        });
    }

    private void setupToolbar() {
        // An empty brand name gives an empty title, which the first history page later fills from
        // its first message. The back icon sets RESULT_OK and then goes through onBackPressed,
        // which collapses the panel or refetches before leaving.
        ToolbarUtil.setupToolbar(toolbar, !StringUtil.isNullOrEmpty(messaging.getBrandName()) ? messaging.getBrandName() : "", R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                onBackPressed();
            }
        });
    }

    private void setupChatListView() {
        chatListViewAdapter = new ChatListViewAdapter(this);
        chatListView.setAdapter(chatListViewAdapter);
        // Item clicks are accepted but do nothing.
        chatListViewAdapter.setOnItemClickListener(new ChatListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ChatMessage chatMessage) {
            }
        });
    }

    /**
     * Loads one history page and prepends it above the current rows. Page 1 shows the full-screen
     * loading state; later pages swap the top spacer for a loading header. isLoading is set before
     * the request and cleared on every outcome on the main thread.
     */
    private void messagingListGetRequest(Messaging messaging, final int page) {
        isLoading = true;

        if (page > 1) {
            // Only one of the two top headers is attached at a time.
            chatListView.removeHeaderView(headerView);
            // Add header loading indicator

            loadingHeaderView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, null);
            chatListView.addHeaderView(loadingHeaderView);
        }
        else {
            showChatLoadingState();
        }


        Call call = APIsUtil.getInstance().newCall(APIsUtil.getChatList(this, messaging, page));
        // Callbacks arrive on OkHttp's background thread, so every view and field change is posted
        // with runOnUiThread.
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        isLoading = false;
                        // Any failure, on any page, hides the list behind the empty state and
                        // stops further paging from the scroll listener.
                        hasMoreData = false;
                        if (page > 1) {
                            //remove header loading indicator
                            chatListView.removeHeaderView(loadingHeaderView);
                        }
                        showChatEmptyState();
                        handleFailedApiCall(ChatActivity.this, e.getMessage());
                    }
                });
            }

            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read and parsed before posting, so the main thread only updates
                    // views.
                    final ChatMessagePagination chatMessagePagination = new Gson().fromJson(response.body().string(), ChatMessagePagination.class);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            isLoading = false;
                            if (page > 1) {
                                //remove header loading indicator
                                chatListView.removeHeaderView(loadingHeaderView);
                            }

                            if (chatMessagePagination != null) {
                                // A non-empty next link in the paging block means an older page
                                // exists.
                                hasMoreData = !StringUtil.isNullOrEmpty(chatMessagePagination.getPaginationPaging().getNext());
                                if (chatMessagePagination.getChatMessageList() != null) {
                                    List<ChatMessage> newChatMessageList = chatMessagePagination.getChatMessageList();
                                    TextView chatToolbarTitle = (TextView) toolbar.findViewById(R.id.textView_toolbar_title);
                                    // Fills the toolbar title from the first message's brand name
                                    // when the intent's conversation had none.
                                    if (StringUtil.isNullOrEmpty(chatToolbarTitle.getText().toString()) && newChatMessageList.size() > 0) {
                                        chatToolbarTitle.setText(newChatMessageList.get(0).getBrandName());
                                    }

                                    showChatList();

                                    // Each message is inserted at index 0, so the page ends up
                                    // above the existing rows in reverse of the response order.
                                    // Example: a response of A, B, C over existing X gives C, B,
                                    // A, X.
                                    for (ChatMessage newChatMessage : newChatMessageList) {
                                        chatListViewAdapter.addChatMessage(0, newChatMessage);
                                    }

                                    chatListViewAdapter.notifyDataSetChanged();

                                    // For older pages the selection is moved near the rows that
                                    // were on screen before, with arithmetic that assumes 10 rows
                                    // per page. Example: after page 3 the adapter holds 30 rows
                                    // and selection goes to 30 - 2 * 10 = 10, around the boundary
                                    // between the new rows and the earlier ones.
                                    if (page != 1) {
                                        // Posted with an uptime already passed, so it runs on a
                                        // later turn of the main loop after this block finishes,
                                        // not inline.
                                        new Handler().postAtTime(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatListView.setSelection(chatListViewAdapter.getCount() - (page - 1) * 10);
                                            }
                                        }, 0);
                                    }
                                    else {
                                        // The first page jumps to the newest row at the bottom.
                                        chatListView.setSelection(chatListViewAdapter.getCount());
                                    }

                                    // After the last older page the spacer header returns at the
                                    // top; on page 1 it was never removed.
                                    if (!hasMoreData && page != 1) {
                                        headerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, null);
                                        chatListView.addHeaderView(headerView);
                                    }
                                }
                            }
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isLoading = false;
                            hasMoreData = false;
                            if (page > 1) {
                                chatListView.removeHeaderView(loadingHeaderView);
                            }
                            showChatEmptyState();
                            // An unsuccessful status is treated like a failure: paging stops, the
                            // empty state shows and the response goes to
                            // handleFailedApiCallResponse.
                            handleFailedApiCallResponse(ChatActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts one message, text or image attachment, to the conversation. A transport failure calls
     * the adapter's removeChatMessage; an unsuccessful HTTP status only reports the error and
     * leaves the list as it is.
     */
    private void chatMessageApiPostRequest(int conversationId, final ChatMessage chatMessage) {
        Call call = APIsUtil.getInstance().newCall(APIsUtil.postChatMessage(this, conversationId, chatMessage));
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        chatListViewAdapter.removeChatMessage();
                        handleFailedApiCall(ChatActivity.this, e.getMessage());
                    }
                });
            }

            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    final ChatMessage chatMessageResponse = new Gson().fromJson(response.body().string(), ChatMessage.class);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Only a reply with an attachment URL adds a row. Messages from
                            // uploadMedia were not shown before the post, so they appear here;
                            // text sends were already appended by the send listener.
                            if (chatMessageResponse != null && !StringUtil.isNullOrEmpty(chatMessageResponse.getAttachmentUrl())) {
                                // The returned attachment URL also serves as the thumbnail.
                                chatMessage.setThumbnail(chatMessageResponse.getAttachmentUrl());
                                chatMessage.setAttachmentUrl(chatMessageResponse.getAttachmentUrl());
                                chatListViewAdapter.addChatMessage(chatListViewAdapter.getCount(), chatMessage);
                                chatListViewAdapter.notifyDataSetChanged();
                                chatListView.setSelection(chatListViewAdapter.getCount());
                            }
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleFailedApiCallResponse(ChatActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each of these three methods leaves exactly one of the list, the loading panel and the empty
     * text visible.
     */
    private void showChatList() {
        chatListView.setVisibility(View.VISIBLE);
        chatLoadingStatePanel.setVisibility(View.GONE);
        chatEmptyStateTextView.setVisibility(View.GONE);
    }

    private void showChatLoadingState() {
        chatListView.setVisibility(View.GONE);
        chatLoadingStatePanel.setVisibility(View.VISIBLE);
        chatEmptyStateTextView.setVisibility(View.GONE);
    }

    private void showChatEmptyState() {
        chatListView.setVisibility(View.GONE);
        chatLoadingStatePanel.setVisibility(View.GONE);
        chatEmptyStateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Prepares a destination for the full-size camera image and starts the camera with
     * EXTRA_OUTPUT pointing at it; the location is kept in imagePath for onActivityResult.
     */
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = MediaUtil.createMediaFile(this, 1201);

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFile.getName());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    // Places the row under Pictures/komaci in shared storage.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + File.separator + "komaci");

                    mediaFileUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri("external"), values);
                    // Keeps the content Uri as a string, which onActivityResult parses back.
                    imagePath = String.valueOf(mediaFileUri);
                }
            }
        }
        else {
            // Below Android 10 the camera writes straight to a file path.
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1201);
            imagePath = new File(mediaFileUri.getPath()).getAbsolutePath();
        }

        // Without a camera app, or without an entry for the photo to go into, nothing is started.
        if (mediaFileUri == null || takePictureIntent.resolveActivity(getPackageManager()) == null) {
            return;
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    public void chooseMediaToUpload() {
        // The chosen image's Uri comes back to onActivityResult under REQUEST_SELECT_FROM_GALLERY.
        Intent getIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(getIntent, REQUEST_SELECT_FROM_GALLERY);
    }

    /**
     * Uploads the file to the configured S3 bucket and, on completion, posts a chat message
     * carrying the object's URL. The progress dialog is shown first and dismissed on completion or
     * on error.
     */
    public void uploadMedia(final Context context, File file) {
        showPercentageProgressDialog(SingletonUtil.getInstance().getStringValue("uploading_media"), SingletonUtil.getInstance().getStringValue("sending"));
        if (file != null) {
            final ChatMessage chatMessage = new ChatMessage();
            // The object key comes from AmazonUtil and the file's absolute path; the same key
            // builds the URL once the upload completes.
            final String s3ObjectKey = AmazonUtil.getObjectKey(context, file.getAbsolutePath());
            final AmazonS3 amazonS3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider(context));
            amazonS3Client.setRegion(Region.getRegion(context.getString(R.string.aws_region)));
            TransferUtility transferUtility = new TransferUtility(amazonS3Client, context);
            TransferObserver transferObserver = transferUtility.upload(getString(R.string.aws_bucket), s3ObjectKey, file);
            transferObserver.setTransferListener(new TransferListener() {
                public void onStateChanged(int transferId, TransferState state) {
                    // Only COMPLETED is acted on; other states leave the dialog open.
                    if (state == TransferState.COMPLETED) {
                        dismissMessageProgressDialog();

                        URL url = amazonS3Client.getUrl(getString(R.string.aws_bucket), s3ObjectKey);
                        Log.i("### URL: ", url.toString());
                        chatMessage.setAttachmentUrl(url.toString());
                        // Every upload is labelled image/jpeg; photos from the camera path have
                        // been re-encoded as JPEG before reaching here.
                        chatMessage.setMimeType("image/jpeg");
                        chatMessage.setFromMe(true);
                        Log.i("### Chat", new Gson().toJson(chatMessage));

                        chatMessageApiPostRequest(messaging.getConversationId(), chatMessage);
                    }
                }

                public void onProgressChanged(int transferId, long current, long total) {
                    chatMessage.setFileSize(total);
                    // The percentage is computed in long before the cast, so large byte counts
                    // don't overflow int. Example: 350000 of 700000 bytes gives 35000000 / 700000
                    // = 50.
                    updateMessageProgressDialogProgress((int) (current * 100L / total));
                    Log.i("### Upload", current + "_" + total);
                }

                public void onError(int transferId, Exception e) {
                    // Errors only close the dialog and log; no chat message is posted.
                    dismissMessageProgressDialog();
                    Log.i("### Upload", e.getMessage());
                }
            });
        }
    }

    /**
     * For a capture, the saved photo is turned upright from its EXIF orientation, passed to
     * scaleDown with 700, recompressed as JPEG at quality 30 over the same file, and uploaded. A
     * gallery pick is resolved to a file path and uploaded as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestedData) {
        super.onActivityResult(requestCode, resultCode, requestedData);

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                File file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and above imagePath holds a content Uri, so MediaUtil.getPath
                    // turns it into a file path for scanning, EXIF reading and rewriting.
                    String filePath = MediaUtil.getPath(this, Uri.parse(imagePath));
                    file = new File(filePath);
                }
                else {
                    file = new File(imagePath);
                }

                // Scanning adds the new photo to the media index so other apps can see it.
                MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, null);

                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // On Android 10 and above the bitmap is decoded again from the content Uri,
                    // replacing the path-based decode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ParcelFileDescriptor parcelFileDescriptor =
                                getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                    }
                    int rotate = 0;
                    // If EXIF cannot be read, rotate stays 0 and the image is used as decoded.
                    try {
                        ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        // Only the three plain rotations are mapped; mirrored and other
                        // orientations leave rotate at 0.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (rotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        // Example: ORIENTATION_ROTATE_90 on a 4000x3000 bitmap gives a 3000x4000
                        // bitmap turned 90 degrees clockwise.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    bitmap = ImageConversionUtil.scaleDown(bitmap, 700, false);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 30 trades detail for a smaller upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
                    // Overwrites the captured file in place, so the re-encoded JPEG is what gets
                    // uploaded; if writing fails, the upload still goes ahead with whatever is on
                    // disk.
                    File f = new File(file.getAbsolutePath());
                    try
                    {
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        fo.write(bytes.toByteArray());
                        fo.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    uploadMedia(ChatActivity.this, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == REQUEST_SELECT_FROM_GALLERY) {
            if (resultCode == RESULT_OK) {
                if (requestedData != null && requestedData.getData() != null) {
                    Uri filePath = requestedData.getData();
                    String absoluteFilePath = MediaUtil.getPath(ChatActivity.this, filePath);
                    // If the Uri cannot be turned into a path, nothing is uploaded.
                    if (absoluteFilePath != null) {
                        uploadMedia(ChatActivity.this, new File(absoluteFilePath));
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A back press while the photo panel is open only collapses it.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else {
            showProgressDialog(this);

            // Leaving refetches the current page before finishing. The activity closes with
            // RESULT_OK after a successful response, and closes as it is after a failed one.
            refreshMessagingStatus(messaging, page);
        }
    }

    /**
     * Re-requests the given history page without reading the body; the outcome only decides how
     * the activity closes.
     */
    private void refreshMessagingStatus(Messaging messaging, final int page) {
        Call call = APIsUtil.getInstance().newCall(APIsUtil.getChatList(this, messaging, page));
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        // Finishes through the base onBackPressed, bypassing this class's override
                        // so it does not start another refresh.
                        ChatActivity.super.onBackPressed();
                    }
                });
            }

            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            Intent resultIntent = new Intent();
                            setResult(Activity.RESULT_OK, resultIntent);
                            ChatActivity.super.onBackPressed();
                            // The Pusher client is disconnected here on leaving, in addition to
                            // onPause and onStop.
                            pusher.disconnect();
                        }
                    });
                }
                else {
                    // An unsuccessful status takes the same path as a network failure; onFailure
                    // never reads the null exception.
                    onFailure(call, null);
                }
            }
        });
    }

    /**
     * Rebuilds the Pusher client after onPause or onStop dropped it; on first start onCreate has
     * already built it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pusher == null) {
            initiatePusher();
        }
    }

    /**
     * When onPause has already nulled pusher, the null check makes this a no-op.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }
    }

    /**
     * Disconnects whenever the screen leaves the foreground, so pushes sent while paused are not
     * shown, and history is not refetched when the screen resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }
    }
}
