/*
 * Robolectric tests for messaging, each starting from a logged-in user and driving
 * DashboardActivity, ChatActivity and SponsorshipDetailsActivity through clicks and intents. Each
 * test checks two sides: what the screens show, and what the backend stored, read through
 * StandIns.data(). The app works asynchronously, so every check waits with Host.runUntil for at
 * most 15 s (30 s for an upload) rather than asserting at once. The private helpers cover the
 * shared steps: loading the conversation list, opening a chat by id, waiting for its first page,
 * and reading the last message row or a conversation's stored messages.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.loaded;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.next;
import static com.braravia.komaci.TestApp.pick;
import static com.braravia.komaci.TestApp.returnResult;
import static com.braravia.komaci.TestApp.stored;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.ChatMessage;
import com.braravia.komaci.util.CacheManagerUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.Host;
import standin.StandIns;

/** Messaging tab, chat (text, photo, paging), starting a chat, and realtime messages over Pusher. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh device: first run done in English, then logged in with
        // this token, with the user fetched from the profile endpoint and cached.
        TestApp.loggedIn("seed-token-aisyah");
    }

    /** The dashboard with its messaging tab's list loaded. */
    private static ListView conversations(DashboardActivity dashboard) throws Exception {
        ((ViewPager) dashboard.findViewById(R.id.nonSwipeableWithoutAnimationViewPager_dashboard)).setCurrentItem(DashboardActivity.PAGE_MESSAGING);
        ListView list = dashboard.findViewById(R.id.listView_messaging);
        // The backend holds two conversations for this user; waiting for both keeps getChildAt(1)
        // in the callers pointing at the second one.
        assertTrue(Host.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2, 15000));
        // Robolectric does not lay out the list by itself; without this, getChildAt returns null.
        shadowOf(list).populateItems();
        return list;
    }

    /** The chat as a notification opens it: the conversation id alone, the title from its messages. */
    private static ChatActivity openChat(int conversationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("messaging", "{\"conversation_id\":" + conversationId + "}");
        // setup() runs create, start and resume, so the chat starts loading its messages straight
        // away.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Waits for the chat's first page and returns its list. */
    private static ListView chatList(ChatActivity chat) throws Exception {
        ListView list = chat.findViewById(R.id.listView_chat);
        assertTrue(Host.runUntil(() -> list.getVisibility() == View.VISIBLE, 15000));
        // The user reads for a moment: taps within 800 ms of the screen's start count as double taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list;
    }

    /** The text of the chat's last message row (rows sit between one header and one footer). */
    private static String lastRowText(ListView list) {
        shadowOf(list).populateItems();
        // The adapter wraps rows in one header and one footer, so the footer is at count - 1 and
        // the last message is at count - 2. With 12 entries (10 messages), that is index 10.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list);
        return ((TextView) row.findViewById(R.id.textView_chat)).getText().toString();
    }

    private static JsonArray storedMessages(int conversationId) {
        // The conversation's stored messages array. Tests read its size before and after an action
        // to see whether a message reached the backend.
        return stored("conversations", String.valueOf(conversationId)).getAsJsonArray("messages");
    }

    @Test
    public void theMessagingTabListsTheConversationsAndOpensOne() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView list = conversations(dashboard);
        View kopiKita = list.getChildAt(1);
        assertEquals("Kopi Kita", ((TextView) kopiKita.findViewById(R.id.textView_receiver)).getText().toString());
        assertEquals("Reviewed: all good, thank you!", ((TextView) kopiKita.findViewById(R.id.textView_last_message)).getText().toString());
        assertEquals("2", ((TextView) kopiKita.findViewById(R.id.textView_new_message_count)).getText().toString());

        // The intent is only peeked, so it stays queued for Host.startNext and can be passed to
        // returnResult later.
        kopiKita.performClick();
        Intent opened = shadowOf(dashboard).peekNextStartedActivityForResult().intent;
        ChatActivity chat = (ChatActivity) Host.startNext(null);
        ListView messages = chatList(chat);
        assertEquals("Kopi Kita", ((TextView) chat.findViewById(R.id.textView_toolbar_title)).getText().toString());
        // The first page holds 10 messages; the 2 extra entries are the header and footer.
        assertEquals(10 + 2, messages.getAdapter().getCount());
        assertEquals("Reviewed: all good, thank you!", lastRowText(messages));

        // Scrolled to the top, the older page comes in above.
        messages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(messages, "mOnScrollListener")).onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(Host.runUntil(() -> messages.getAdapter().getCount() == 12 + 2, 15000));
        // The older page adds 2 messages (10 to 12); index 1 is the first message below the
        // header.
        assertEquals("Hi Aisyah, thanks for joining Stories from the cafe!", ((ChatMessage) messages.getAdapter().getItem(1)).getMessage());

        // Back in the list, the conversation read has no unread count left.
        chat.findViewById(R.id.imageView_toolbar_left).performClick();
        assertTrue(Host.runUntil(chat::isFinishing, 15000));
        // Android would deliver the chat's result to the dashboard; here it is passed on by hand,
        // which makes the dashboard reload its list.
        returnResult(dashboard, opened, chat);
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 2, 15000));
        shadowOf(list).populateItems();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.textView_new_message_count).getVisibility());
    }

    @Test
    public void sendingATextStoresItEscapedAndShowsIt() throws Exception {
        ChatActivity chat = openChat(1);
        ListView list = chatList(chat);
        assertEquals("Kopi Kita", ((TextView) chat.findViewById(R.id.textView_toolbar_title)).getText().toString());
        // The text includes a non-ASCII dash and a newline, so escaping changes what is stored.
        String typed = "Jumpa Rabu \u2014 OK?\nTerima kasih";
        ((EditText) chat.findViewById(R.id.editText_message)).setText(typed);
        chat.findViewById(R.id.panel_send_chat_message).performClick();
        // The row shows the text as typed before the backend has it; the size check below waits
        // for the stored copy.
        assertEquals(typed, lastRowText(list));
        JsonArray stored = storedMessages(1);
        // Conversation 1 starts with 12 stored messages, so the sent one becomes index 12.
        assertTrue(Host.runUntil(() -> stored.size() == 13, 15000));
        JsonObject sent = stored.get(12).getAsJsonObject();
        assertEquals(1, sent.get("_sender_id").getAsInt());
        assertEquals(StringEscapeUtils.escapeJava(typed), sent.get("message").getAsString());
    }

    @Test
    public void aPhotoFromTheLibraryIsUploadedThenSent() throws Exception {
        ChatActivity chat = openChat(1);
        ListView list = chatList(chat);
        int shown = list.getAdapter().getCount();
        File photo = new File(chat.getCacheDir(), "cafe.jpg");
        // The photo's content is 7 bytes; the uploaded attachment must come back with the same
        // length.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        chat.findViewById(R.id.panel_select_from_library).performClick();
        pick(chat, photo);
        JsonArray stored = storedMessages(1);
        // The longer limit covers two requests in a row: the upload, then the message that refers
        // to it.
        assertTrue(Host.runUntil(() -> stored.size() == 13 && list.getAdapter().getCount() == shown + 1, 30000));
        JsonObject sent = stored.get(12).getAsJsonObject();
        assertEquals("image/jpeg", sent.get("mime_type").getAsString());
        // The attachment URL is fetched without a token.
        assertEquals(7, get(sent.get("attachment_url").getAsString(), null).length);
    }

    @Test
    public void withoutACameraAppTakingAPhotoStartsNothing() throws Exception {
        ChatActivity chat = openChat(1);
        chatList(chat);
        // No app is registered for the capture intent, so tapping the panel must start nothing.
        tap(chat.findViewById(R.id.panel_take_photo));
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void backLeavesAChatWhoseRefreshIsRefused() throws Exception {
        // A conversation that is no longer there: its messages and the refresh on leaving get 404.
        ChatActivity chat = openChat(99);
        // Loading the messages fails and shows a dialog; it is dismissed before pressing back.
        tap(dialog().findViewById(R.id.textView_dialog_button));
        chat.onBackPressed();
        assertTrue(Host.runUntil(chat::isFinishing, 15000));
    }

    @Test
    public void anEmptyMessageIsNotSentAndABlankOneIsRefused() throws Exception {
        ChatActivity chat = openChat(1);
        chatList(chat);
        EditText field = chat.findViewById(R.id.editText_message);
        View send = chat.findViewById(R.id.panel_send_chat_message);
        // Sending with an empty field, including one that was emptied after typing, must send
        // nothing.
        send.performClick();
        field.setText("x");
        field.setText("");
        send.performClick();
        // One second for any request to reach the backend before the count is checked.
        Host.run(1000);
        assertEquals(12, storedMessages(1).size());

        field.setText("   ");
        send.performClick();
        // A field holding only spaces is refused with the language file's error text.
        assertEquals(TestApp.text("error_message_empty_message"), message(dialog()));
        assertEquals(12, storedMessages(1).size());
    }

    @Test
    public void aMessageFromTheBrandAppearsInTheOpenChatAndUpdatesTheDashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView conversations = conversations(dashboard);
        ((ViewPager) dashboard.findViewById(R.id.nonSwipeableWithoutAnimationViewPager_dashboard)).setCurrentItem(DashboardActivity.PAGE_HOME);
        ChatActivity chat = openChat(1);
        ListView list = chatList(chat);
        int shown = list.getAdapter().getCount();
        // The dashboard and the chat each subscribe to the user's channel.
        assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("PUSHER").size() == 2, 15000));

        // The brand sends the message through the backend with its own token, so the app hears of
        // it only over the realtime channel.
        HttpURLConnection post = (HttpURLConnection) new URL(CacheManagerUtil.getCountrySelected(chat).getBase() + "/api/v1.1/conversations/1/messages").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer seed-token-kopikita");
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"message\":\"See you Wednesday!\",\"mime_type\":\"text/plain\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        View badge = ((TabLayout) dashboard.findViewById(R.id.tabLayout_dashboard)).getTabAt(DashboardActivity.PAGE_MESSAGING).getCustomView().findViewById(R.id.imageView_indicator);
        // Both screens must react: the chat gains one row, and the dashboard shows the messaging
        // tab's indicator.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == shown + 1 && badge.getVisibility() == View.VISIBLE, 15000));
        assertEquals("See you Wednesday!", lastRowText(list));
        shadowOf(conversations).populateItems();
        assertEquals("See you Wednesday!", ((TextView) conversations.getChildAt(1).findViewById(R.id.textView_last_message)).getText().toString());
        // The arriving message leaves one unread message in that conversation.
        assertEquals("1", ((TextView) conversations.getChildAt(1).findViewById(R.id.textView_new_message_count)).getText().toString());
    }

    @Test
    public void talkToUsOnASponsorshipStartsAChatWithItsBrand() throws Exception {
        // Only the brief id is passed; the details screen loads the rest, and loaded() waits for
        // that.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SponsorshipDetailsActivity.class).putExtra("sponsorship", "{\"brief_id\":\"102\"}");
        SponsorshipDetailsActivity details = loaded(Robolectric.buildActivity(SponsorshipDetailsActivity.class, intent).setup().get());
        tap(details.findViewById(R.id.panel_talk_to_us));
        ChatActivity chat = next();
        // A new conversation has no messages, so only the header and footer are counted.
        assertEquals(2, chatList(chat).getAdapter().getCount());
        assertEquals("Serum first impressions", ((TextView) chat.findViewById(R.id.textView_toolbar_title)).getText().toString());
        JsonArray conversations = StandIns.data().getAsJsonArray("conversations");
        // The conversation is appended last in the backend's data, and the other party's id is 12.
        assertEquals(12, conversations.get(conversations.size() - 1).getAsJsonObject().get("_other_id").getAsInt());
    }
}
