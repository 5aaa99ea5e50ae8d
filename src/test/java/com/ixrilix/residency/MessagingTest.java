package com.ixrilix.residency;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixrilix.residency.messaging.Message;
import com.ixrilix.residency.ui.ActivityMessagingChat;
import com.ixrilix.residency.ui.FragmentMessagingChat;
import com.ixrilix.residency.ui.MainActivity;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messaging through the real screens against the portal replacement and its chat socket: the inbox
 * drawer, a chat's messages, sending over the socket, composing, pictures, read-only chats, pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestPortal.restart();
        ShellTest.reset();
        mMain = ShellTest.main();
    }

    /** The intent the inbox row of that subject starts. */
    private Intent inboxChat(String subject) throws Exception {
        ListView inbox = mMain.findViewById(R.id.messaging_inbox_list);
        TestPortal.waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() > 0);
        for (int i = 0; i < inbox.getAdapter().getCount(); i++) {
            View row = inbox.getAdapter().getView(i, null, inbox);
            if (subject.equals(text(row, R.id.item_messaging_inbox_subject))) {
                inbox.performItemClick(row, i, i);
                return shadowOf(mMain).getNextStartedActivity();
            }
        }
        throw new AssertionError(subject);
    }

    private static ActivityMessagingChat open(Intent intent) {
        return Robolectric.buildActivity(ActivityMessagingChat.class, intent).setup().get();
    }

    private static FragmentMessagingChat chat(Activity a) {
        return (FragmentMessagingChat) ((ActivityMessagingChat) a).getSupportFragmentManager()
                .findFragmentByTag("FragmentMessagingChat");
    }

    private static ListAdapter messages(Activity a) {
        return ((ListView) a.findViewById(R.id.dh_messaging_list_chat)).getAdapter();
    }

    private static Message message(Activity a, int position) {
        return (Message) messages(a).getItem(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits until the chat's socket is connected. */
    private static void waitConnected(Activity a) throws Exception {
        Field f = FragmentMessagingChat.class.getDeclaredField("mSocketIO");
        f.setAccessible(true);
        TestPortal.waitFor(() -> {
            try {
                DhSocketIOClient client = (DhSocketIOClient) f.get(chat(a));
                return client != null && client.isConnectedToSocket();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.dh_messaging_field)).setText(text);
        a.findViewById(R.id.dh_messaging_chat_btn_send).performClick();
    }

    /** A second member's socket in the chat; what it receives goes into the list. */
    private static SocketIOClient member(String email, String guid, List<JSONObject> received) throws Exception {
        PortalServer server = TestPortal.server();
        SocketIORequest request = new SocketIORequest("http://127.0.0.1:" + server.socketPort + "/" + guid);
        request.setHeader("authorization", server.issueToken(ShellTest.account(email)));
        request.setHeader("chat_guid", guid);
        SocketIOClient client = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, (e, c) -> {
        }).get(10, TimeUnit.SECONDS);
        client.on("updatechat", (args, ack) -> received.add(args.optJSONObject(0)));
        return client;
    }

    @Test
    public void inboxListsTheUsersChatsAndOpensThemOrANewMessage() throws Exception {
        ListView inbox = mMain.findViewById(R.id.messaging_inbox_list);
        TestPortal.waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 2);
        View first = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("Program announcement", text(first, R.id.item_messaging_inbox_subject));
        assertEquals("All residents", text(first, R.id.item_messaging_inbox_to));
        View second = inbox.getAdapter().getView(1, null, inbox);
        assertEquals("Sam Lee, Pat Morgan", text(second, R.id.item_messaging_inbox_to));

        Intent opened = inboxChat("Rounds tomorrow");
        assertEquals(ActivityMessagingChat.class.getName(), opened.getComponent().getClassName());
        ActivityMessagingChat chat = open(opened);
        assertEquals("Rounds tomorrow", text(chat.getWindow().getDecorView(), R.id.dh_messaging_chat_title));

        mMain.findViewById(R.id.messaging_inbox_btn_new).performClick();
        Intent compose = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ActivityMessagingChat.class.getName(), compose.getComponent().getClassName());
        assertNull(compose.getExtras());
    }

    @Test
    public void openChatShowsItsMessagesWithSenderTimeAndSide() throws Exception {
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        ListView list = a.findViewById(R.id.dh_messaging_list_chat);
        View theirs = messages(a).getView(0, null, list);
        assertEquals("Rounds start at 7 tomorrow.", text(theirs, R.id.item_chat_message));
        String time = new java.text.SimpleDateFormat("M/d/yy | hh:mm aaa").format(new java.util.Date(1700000000000L));
        assertEquals("Pat Morgan: " + time, text(theirs, R.id.item_chat_tv_info));
        assertFalse(message(a, 0).isSender());
        assertTrue(message(a, 1).isSender());
        assertEquals(ListAdapterTypes.ME, messages(a).getItemViewType(1));
        assertEquals(ListAdapterTypes.THEM, messages(a).getItemViewType(0));
    }

    /** MessageAdapter's row types. */
    private static final class ListAdapterTypes {
        static final int ME = 0;
        static final int THEM = 1;
    }

    @Test
    public void sentTextComesBackOverTheSocketToSenderAndOtherMember() throws Exception {
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        waitConnected(a);
        List<JSONObject> samGot = new CopyOnWriteArrayList<>();
        SocketIOClient sam = member("sam@example.com", "chat-rounds", samGot);

        send(a, "See you at 7");
        assertEquals("", ((EditText) a.findViewById(R.id.dh_messaging_field)).getText().toString());
        TestPortal.waitFor(() -> messages(a).getCount() == 3 && samGot.size() == 1);
        assertEquals("See you at 7", message(a, 2).getMessage());
        assertTrue(message(a, 2).isSender());
        assertEquals("See you at 7", samGot.get(0).getString("message"));
        assertEquals(2, samGot.get(0).getInt("id"));
        assertEquals("Jane Doe", samGot.get(0).getString("username"));

        sam.emit("sendchat", new JSONArray().put(new JSONObject().put("message", "On my way")));
        TestPortal.waitFor(() -> messages(a).getCount() == 4);
        assertEquals("On my way", message(a, 3).getMessage());
        assertFalse(message(a, 3).isSender());
        assertEquals("Sam Lee", message(a, 3).getUser().getFullName());
        sam.disconnect();
        JsonObject stored = TestPortal.server().data.getAsJsonArray("chats").get(0).getAsJsonObject();
        assertEquals(4, stored.getAsJsonArray("messages").size());
    }
}
