/*
 * Drives the chat screens under Robolectric against a freshly restarted TestPortal and its socket
 * server. Each test reaches a chat from the inbox, an explicit intent or a push, then checks the
 * rendered rows, toasts and the server's stored JSON. The helpers share the static sOpened
 * controller, so restored() always rebuilds whichever chat open() or restored() produced last; a
 * test must call open before restored. Steps that rely on the live socket first call
 * waitConnected, and every asynchronous result is polled with TestPortal.waitFor rather than
 * assumed after a fixed wait.
 */
package com.ixrilix.residency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SectionIndexer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.ixrilix.residency.messaging.Chat;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.ui.ActivityResidentSelector;
import com.ixrilix.residency.widget.FlowLayout;
import com.ixrilix.residency.widget.GestureImageViewFragment;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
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
import com.ixrilix.residency.utils.PreferenceUtils;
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
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messaging through the real screens against the portal replacement and its chat socket: the inbox
 * drawer, a chat's messages, sending over the socket, composing, pictures, read-only chats, pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Main screen from ShellTest.main(); its inbox drawer and new-message button are where most
     * chats here are started.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Gives every test the portal's starting data again, since tests add messages, pictures
        // and chats to TestPortal.server().data.
        TestPortal.restart();
        ShellTest.reset();
        mMain = ShellTest.main();
    }

    /** The intent the inbox row of that subject starts. */
    private Intent inboxChat(String subject) throws Exception {
        ListView inbox = mMain.findViewById(R.id.messaging_inbox_list);
        // The inbox fills asynchronously; the loop below needs the adapter set and at least one
        // row before it can search.
        TestPortal.waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() > 0);
        for (int i = 0; i < inbox.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so its subject text is
            // read without the list having laid anything out.
            View row = inbox.getAdapter().getView(i, null, inbox);
            if (subject.equals(text(row, R.id.item_messaging_inbox_subject))) {
                // The click goes through the list's item listener, whose startActivity is recorded
                // by the shadow rather than run, so the intent is taken back here.
                inbox.performItemClick(row, i, i);
                return shadowOf(mMain).getNextStartedActivity();
            }
        }
        // No row had that subject; the subject becomes the failure message so the missing chat is
        // named.
        throw new AssertionError(subject);
    }

    /**
     * Controller of the last chat built by open or restored; restored() reads its intent and state
     * and then replaces it with the rebuilt one.
     */
    private static ActivityController<ActivityMessagingChat> sOpened;

    private static ActivityMessagingChat open(Intent intent) {
        // setup() runs create, start, resume and makes the window visible, so the chat fragment
        // has its views when this returns.
        sOpened = Robolectric.buildActivity(ActivityMessagingChat.class, intent).setup();
        return sOpened.get();
    }

    /** The last opened chat as the system brings it back after ending its process: its saved state through a parcel. */
    private static ActivityMessagingChat restored() {
        Bundle saved = new Bundle();
        Intent intent = sOpened.get().getIntent();
        // State is saved between pause and stop, as the platform does, and the old instance is
        // destroyed so nothing survives in memory.
        sOpened.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing to a parcel and reading back makes every saved value go through parcelling, so
        // state that only works as a live object fails here.
        parcel.writeBundle(saved);
        // Rewinding to position 0 is required, or readBundle would start after the written data.
        parcel.setDataPosition(0);
        // Message's class loader lets parcelled Message objects inside the bundle be unmarshalled;
        // setup(Bundle) hands the state to the new activity's creation.
        sOpened = Robolectric.buildActivity(ActivityMessagingChat.class, intent).setup(parcel.readBundle(Message.class.getClassLoader()));
        return sOpened.get();
    }

    private static FragmentMessagingChat chat(Activity a) {
        // The cast fails fast when a is not a chat activity; null is returned if the fragment has
        // not been added under that tag.
        return (FragmentMessagingChat) ((ActivityMessagingChat) a).getSupportFragmentManager()
                .findFragmentByTag("FragmentMessagingChat");
    }

    private static ListAdapter messages(Activity a) {
        return ((ListView) a.findViewById(R.id.dh_messaging_list_chat)).getAdapter();
    }

    private static Message message(Activity a, int position) {
        // Adapter positions match the list order, so position 0 is the oldest message shown.
        return (Message) messages(a).getItem(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The value of a private field of the open chat's fragment. */
    private static Object field(Activity a, String name) {
        try {
            // getDeclaredField only looks at FragmentMessagingChat itself, so a renamed or
            // inherited field makes the caller fail with an AssertionError.
            Field f = FragmentMessagingChat.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(chat(a));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the chat's socket is connected. */
    private static void waitConnected(Activity a) throws Exception {
        TestPortal.waitFor(() -> {
            // The field stays null until the fragment creates its client, which the null check
            // covers while waiting.
            DhSocketIOClient client = (DhSocketIOClient) field(a, "mSocketIO");
            return client != null && client.isConnectedToSocket();
        });
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.dh_messaging_field)).setText(text);
        // Clicking send runs the fragment's own send path with whatever the field holds, including
        // its checks for an empty message, subject and recipients.
        a.findViewById(R.id.dh_messaging_chat_btn_send).performClick();
    }

    /** A second member's socket in the chat; what it receives goes into the list. */
    private static SocketIOClient member(String email, String guid, List<JSONObject> received) throws Exception {
        PortalServer server = TestPortal.server();
        // The chat's guid is the path of the socket address, and the same guid is sent again in
        // the chat_guid header.
        SocketIORequest request = new SocketIORequest("http://127.0.0.1:" + server.socketPort + "/" + guid);
        // A token issued for that account lets the server tell which member this socket is.
        request.setHeader("authorization", server.issueToken(ShellTest.account(email)));
        request.setHeader("chat_guid", guid);
        // The connect callback does nothing; get blocks until the connection is made and throws a
        // TimeoutException, failing the test, after 10 seconds.
        SocketIOClient client = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, (e, c) -> {
        }).get(10, TimeUnit.SECONDS);
        // Events arrive on the client's thread while the test thread reads the list, which is why
        // callers pass a CopyOnWriteArrayList.
        client.on("updatechat", (args, ack) -> received.add(args.optJSONObject(0)));
        return client;
    }

    @Test
    public void inboxListsTheUsersChatsAndOpensThemOrANewMessage() throws Exception {
        ListView inbox = mMain.findViewById(R.id.messaging_inbox_list);
        // The signed-in account belongs to exactly two chats in the portal's data, so the count
        // must settle at 2.
        TestPortal.waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 2);
        View first = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("Program announcement", text(first, R.id.item_messaging_inbox_subject));
        assertEquals("All residents", text(first, R.id.item_messaging_inbox_to));
        View second = inbox.getAdapter().getView(1, null, inbox);
        // A chat's recipients are shown joined with ", ".
        assertEquals("Sam Lee, Pat Morgan", text(second, R.id.item_messaging_inbox_to));

        Intent opened = inboxChat("Rounds tomorrow");
        assertEquals(ActivityMessagingChat.class.getName(), opened.getComponent().getClassName());
        ActivityMessagingChat chat = open(opened);
        assertEquals("Rounds tomorrow", text(chat.getWindow().getDecorView(), R.id.dh_messaging_chat_title));

        mMain.findViewById(R.id.messaging_inbox_btn_new).performClick();
        Intent compose = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ActivityMessagingChat.class.getName(), compose.getComponent().getClassName());
        // The new-message button starts the chat with no extras at all, which is the compose case.
        assertNull(compose.getExtras());
    }

    @Test
    public void openChatShowsItsMessagesWithSenderTimeAndSide() throws Exception {
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        ListView list = a.findViewById(R.id.dh_messaging_list_chat);
        View theirs = messages(a).getView(0, null, list);
        assertEquals("Rounds start at 7 tomorrow.", text(theirs, R.id.item_chat_message));
        // The expected text is formatted with the same pattern in the machine's default zone and
        // locale, so it matches wherever the test runs; the fixture stores the message time in
        // seconds, hence the millisecond literal.
        String time = new SimpleDateFormat("M/d/yy | hh:mm aaa").format(new Date(1700000000000L));
        assertEquals("Pat Morgan: " + time, text(theirs, R.id.item_chat_tv_info));
        // Row 0 comes from the other member and row 1 from the signed-in account, which picks the
        // left and right row types below.
        assertFalse(message(a, 0).isSender());
        assertTrue(message(a, 1).isSender());
        // MessageAdapter's row types: 0 own text (right), 1 others' text (left)
        assertEquals(1, messages(a).getItemViewType(0));
        assertEquals(0, messages(a).getItemViewType(1));
    }

    @Test
    public void sentTextComesBackOverTheSocketToSenderAndOtherMember() throws Exception {
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        // Sending before the socket is connected would leave the echo this test waits for
        // unreceived.
        waitConnected(a);
        // netty-socketio 1.6.7 tells a socket it is connected before it runs the join to the room, but handles the
        // socket's own messages after that join: a socket's own echo shows it is in the room for the others' messages.
        send(a, "See you at 7");
        // The field is cleared at once on send, before any echo arrives.
        assertEquals("", ((EditText) a.findViewById(R.id.dh_messaging_field)).getText().toString());
        // Two fixture rows plus the sent text give three once the echo arrives.
        TestPortal.waitFor(() -> messages(a).getCount() == 3);
        assertEquals("See you at 7", message(a, 2).getMessage());
        assertTrue(message(a, 2).isSender());

        List<JSONObject> samGot = new CopyOnWriteArrayList<>();
        // A second account joins the same chat over its own socket and collects every updatechat
        // event it receives.
        SocketIOClient sam = member("sam@example.com", "chat-rounds", samGot);
        sam.emit("sendchat", new JSONArray().put(new JSONObject().put("message", "On my way")));
        // The second member's message reaches the chat screen as a fourth row and comes back to
        // its own socket, so both sides must see it.
        TestPortal.waitFor(() -> messages(a).getCount() == 4 && samGot.size() == 1);
        assertEquals("On my way", message(a, 3).getMessage());
        assertFalse(message(a, 3).isSender());
        assertEquals("Sam Lee", message(a, 3).getUser().getFullName());

        send(a, "Thanks");
        TestPortal.waitFor(() -> samGot.size() == 2);
        // samGot[0] is the member's own echo, so index 1 is the chat screen's second message as
        // the other member received it.
        assertEquals("Thanks", samGot.get(1).getString("message"));
        // The payload carries the sender's id and name; id 2 is the signed-in account, matching
        // the user_ids [2,4] in the compose test.
        assertEquals(2, samGot.get(1).getInt("id"));
        assertEquals("Jane Doe", samGot.get(1).getString("username"));
        sam.disconnect();
        JsonObject stored = TestPortal.server().data.getAsJsonArray("chats").get(0).getAsJsonObject();
        // Two fixture messages plus the three sent in this test give five stored messages in the
        // first chat.
        assertEquals(5, stored.getAsJsonArray("messages").size());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aSocketThatCannotConnectIsTriedAgainAfterGrowingDelaysThenTheUserIsTold() throws Exception {
        // Binding port 0 takes a free port and closing it leaves one nothing listens on, so each
        // connect is refused almost at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The chat socket is pointed at the closed port through the residency.chat_url system
            // property.
            System.setProperty("residency.chat_url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        // n is the attempt number and delay doubles each round: 2000, 4000, 8000, 16000 and 32000
        // ms for n = 1 to 5.
        for (int n = 1, delay = 2000; n <= 5; n++, delay *= 2) {
            int scheduled = n;
            // The attempt counter is an Integer field, so equals compares it with the boxed n.
            TestPortal.waitFor(() -> field(a, "mSocketConnectionAttemps").equals(scheduled));
            // no attempt halfway through the delay (a refused connect fails within milliseconds), then one after it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay / 2));
            // A real pause lets the refused connect fail on its background thread before the
            // looper runs what it posted.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(n, field(a, "mSocketConnectionAttemps"));
            assertNull(toast());
            // Advancing the main looper by the full delay carries the clock past the scheduled
            // retry, which then makes attempt n + 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        }
        // After the fifth attempt fails, the user is told through a toast instead of being given
        // another retry.
        TestPortal.waitFor(() -> toast() != null);
        assertTrue(toast().startsWith("There was a problem connecting to the chat."));
    }

    @Test
    public void composeChecksThenPostsANewChatWithChipsAndSelectorAndGoesLive() throws Exception {
        mMain.findViewById(R.id.messaging_inbox_btn_new).performClick();
        ActivityMessagingChat a = open(shadowOf(mMain).getNextStartedActivity());
        // The checks run in order: message first, then subject, then recipients, each stopping the
        // send with its own toast.
        send(a, "");
        assertEquals("You must enter a message.", toast());
        send(a, "Hello");
        assertEquals(a.getString(R.string.dh_messaging_chat_error_subject_needed), toast());
        // nothing was sent: the text stays in the field and is not shown as a message
        assertEquals("Hello", ((EditText) a.findViewById(R.id.dh_messaging_field)).getText().toString());
        assertEquals(0, messages(a).getCount());
        ((EditText) a.findViewById(R.id.dh_messaging_chat_field_subject)).setText("Handover");
        send(a, "Hello");
        assertEquals(a.getString(R.string.dh_messaging_chat_error_recipients_needed), toast());

        // suggestions: users/all without the admin and the signed-in user, matched on any word's start
        MultiAutoCompleteTextView to = a.findViewById(R.id.dh_messaging_chat_field_to);
        // The suggestion list settles at four users.
        TestPortal.waitFor(() -> to.getAdapter().getCount() == 4);
        // Typing narrows the suggestions to the users with a word starting with the typed text,
        // here two.
        to.append("lee");
        TestPortal.waitFor(() -> to.getAdapter().getCount() == 2);
        assertEquals("Sam Lee", ((User) to.getAdapter().getItem(0)).getFullName());
        // Picking suggestion 0 adds that user as a chip in the recipients layout.
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);
        FlowLayout chips = a.findViewById(R.id.dh_messaging_chat_layout_recipients);
        assertEquals(1, chips.getChildCount());
        assertEquals("Sam Lee", text(chips.getChildAt(0), R.id.item_chips_recipient_name));
        // Narrowing to the same user and picking them again must be refused with a toast, leaving
        // one chip.
        to.append("sa");
        TestPortal.waitFor(() -> to.getAdapter().getCount() == 1);
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Sam Lee has already been added.", toast());
        assertEquals(1, chips.getChildCount());

        // the selector's choice replaces the recipients and their chips
        a.findViewById(R.id.dh_messaging_chat_btn_add_to).performClick();
        // The add button starts the resident selector for a result; its intent is built into a
        // real selector activity below.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityResidentSelector selector = Robolectric.buildActivity(ActivityResidentSelector.class, pick).setup().get();
        ListView people = selector.findViewById(R.id.dh_messaging_contact_selector_list);
        TestPortal.waitFor(() -> people.getAdapter().getCount() == 4);
        assertEquals("Pat Morgan", ((User) people.getAdapter().getItem(1)).getFullName());
        // Row 1 is chosen in the selector, then done finishes it with a result intent.
        people.performItemClick(people.getAdapter().getView(1, null, people), 1, 1);
        selector.findViewById(R.id.dh_messaging_contact_selector_btn_done).performClick();
        assertTrue(selector.isFinishing());
        // Handing the selector's result back replaces the earlier chip, so exactly one chip shows
        // the selected user.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals(1, chips.getChildCount());
        assertEquals("Pat Morgan", text(chips.getChildAt(0), R.id.item_chips_recipient_name));

        send(a, "Please cover bed 4");
        // The title changes to the subject only once the portal has created the chat, which marks
        // the post as done.
        TestPortal.waitFor(() -> "Handover".equals(text(a.getWindow().getDecorView(), R.id.dh_messaging_chat_title)));
        JsonArray chats = TestPortal.server().data.getAsJsonArray("chats");
        JsonObject created = chats.get(chats.size() - 1).getAsJsonObject();
        // The new chat holds the signed-in account and the selected user, id 4; the user picked
        // from suggestions was replaced and is absent.
        assertEquals("[2,4]", created.get("user_ids").toString());
        assertEquals("Please cover bed 4", created.getAsJsonArray("messages").get(0).getAsJsonObject().get("message").getAsString());
        // A chat created here goes live: its socket connects and later sends come back like in any
        // existing chat.
        waitConnected(a);
        int shown = messages(a).getCount();
        send(a, "Thanks");
        TestPortal.waitFor(() -> messages(a).getCount() == shown + 1);
        assertEquals("Thanks", message(a, shown).getMessage());
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap is enough, since only the size of the JPEG matters to the tests;
        // quality 90 is an arbitrary valid value.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps the camera button and the dialog's item; returns the intent started for its result. */
    private static Intent attach(Activity a, int item) {
        a.findViewById(R.id.dh_messaging_chat_btn_camera).performClick();
        // Item 0 of the dialog picks from the gallery and item 1 takes a camera picture.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * The device's media provider as far as the camera intent needs it: for an app of this target SDK the platform
     * has the file:// output scanned (MediaStore.scanFile) before the camera starts.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * The argument of the last scan call: the file path the camera intent was given, where the
         * test then writes the picture.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            // Answers the scan with a content URI under EXTRA_STREAM, the form the platform's scan
            // call reads its result from.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        /**
         * The other provider operations are not needed by the camera path, so they do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromGalleryOrCameraIsResizedUploadedSentAndOpensFullScreen() throws Exception {
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        waitConnected(a);

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver will return a 2000×1200 JPEG for the picked URI.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(2000, 1200)));
        Intent gallery = attach(a, 0);
        // The gallery option goes through a chooser intent, whose result carries the picked URI as
        // its data.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // shown at once, then again from the socket's echo
        TestPortal.waitFor(() -> messages(a).getCount() == 4);
        Message sent = message(a, 2);
        assertTrue(sent.hasImage() && sent.isSender());
        assertTrue(sent.getMedia().startsWith(TestPortal.server().url() + "chat_media/"));
        // The message time is in seconds, so it must be later than the fixture's seconds value.
        assertTrue(sent.getTime() > 1700000000L);
        BufferedImage stored = ImageIO.read(new URL(sent.getMedia()));
        // The upload is scaled from 2000×1200 to 1000×600, keeping the 5:3 shape.
        assertEquals(1000, stored.getWidth());
        assertEquals(600, stored.getHeight());

        // The provider must be registered before the camera tap so the platform's scan call lands
        // in MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent camera = attach(a, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture to the path the camera would have filled.
        try (FileOutputStream out = new FileOutputStream(MediaScanner.scanned)) {
            out.write(jpeg(800, 600));
        }
        // The camera returns no data intent; the app reads the file it named itself.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        TestPortal.waitFor(() -> messages(a).getCount() == 6);
        // The 800-wide camera picture arrives at 800 wide, unscaled.
        assertEquals(800, ImageIO.read(new URL(message(a, 4).getMedia())).getWidth());

        ListView list = a.findViewById(R.id.dh_messaging_list_chat);
        // Tapping the picture row and draining the main looper opens the full-screen viewer
        // fragment.
        list.performItemClick(null, 2, 2);
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("GestureImageViewFragment") instanceof GestureImageViewFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChatCreatedHereComesBackLiveAfterItsProcessEndsAndTakesTheCamerasPicture() throws Exception {
        User pat = new User();
        pat.setRemoteId(4);
        pat.setFirstName("Pat");
        pat.setLastName("Morgan");
        // A null chat and a recipient start a new message addressed to that user.
        ActivityMessagingChat a = open(ActivityMessagingChat.getActivityIntent(mMain, null, pat));
        ((EditText) a.findViewById(R.id.dh_messaging_chat_field_subject)).setText("Night shift");
        send(a, "Who covers tonight?");
        TestPortal.waitFor(() -> "Night shift".equals(text(a.getWindow().getDecorView(), R.id.dh_messaging_chat_title)));
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The camera is started, and the process ends before its result comes back.
        attach(a, 1);
        try (FileOutputStream out = new FileOutputStream(MediaScanner.scanned)) {
            out.write(jpeg(800, 600));
        }
        // The chat is rebuilt from its parcelled state, so the created chat and the camera's file
        // have to survive the restart.
        ActivityMessagingChat b = restored();
        waitConnected(b);
        // The camera result is delivered straight to the restored fragment under request code 105,
        // as the platform would after the restart.
        chat(b).onActivityResult(105, Activity.RESULT_OK, null);
        // shown at once, then again from the socket's echo
        TestPortal.waitFor(() -> messages(b).getCount() == 3);
        assertTrue(message(b, 2).hasImage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesOfARestoredChatStayPicturesAndOpenFittedOrEndTheirSpinner() throws Exception {
        JsonArray stored = TestPortal.server().data.getAsJsonArray("chats").get(0).getAsJsonObject().getAsJsonArray("messages");
        // Two pictures from the other member are added to the first chat; the viewer's spinner
        // must end for each, whether or not its file loads.
        for (String file : new String[] {"ward.png", "gone.jpg"}) {
            JsonObject picture = new JsonObject();
            picture.addProperty("user_id", 4);
            picture.addProperty("media", TestPortal.server().url() + "media/content/" + file);
            picture.addProperty("media_type", "image");
            picture.addProperty("time", 1700000600);
            stored.add(picture);
        }
        ActivityMessagingChat opened = open(inboxChat("Rounds tomorrow"));
        // Two fixture messages plus the two pictures give four rows.
        TestPortal.waitFor(() -> messages(opened).getCount() == 4);
        // Rebuilding from the parcel checks that picture messages are still pictures after their
        // saved state is restored.
        ActivityMessagingChat a = restored();
        // MessageAdapter's row type 3: others' picture
        assertEquals(3, messages(a).getItemViewType(2));
        assertEquals(3, messages(a).getItemViewType(3));

        ListView list = a.findViewById(R.id.dh_messaging_list_chat);
        for (int row = 2; row <= 3; row++) {
            list.performItemClick(null, row, row);
            shadowOf(a.getMainLooper()).idle();
            View viewer = a.getSupportFragmentManager().findFragmentByTag("GestureImageViewFragment").getView();
            // The spinner is gone once the viewer is done, for the picture that loads and for the
            // one that does not.
            TestPortal.waitFor(() -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE);
            ImageView image = viewer.findViewById(R.id.gesture_image_view_image_view);
            if (row == 2) {
                // the zoom matrix fits the arrived picture into the view, centred
                RectF shown = new RectF(image.getDrawable().getBounds());
                // Maps the drawable's bounds through the view's matrix to view coordinates, so the
                // check below tests where the picture is drawn.
                image.getImageMatrix().mapRect(shown);
                assertTrue(image.getHeight() > 0);
                // A centred fit puts the picture's vertical centre at half the view height, within
                // one pixel.
                assertEquals(image.getHeight() / 2f, shown.centerY(), 1f);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatCannotBePreparedOrUploadedEndsTheProgressAndSaysSo() throws Exception {
        ActivityMessagingChat a = open(inboxChat("Rounds tomorrow"));
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        // a picked file that is no picture, then an upload the portal refuses (an expired token)
        for (int pick = 1; pick <= 2; pick++) {
            // Clearing toasts makes toast() show only what this pick produced.
            ShadowToast.reset();
            Uri picked = Uri.parse("content://media/external/images/media/" + pick);
            // Pick 1 is two bytes that cannot be decoded as a picture; pick 2 is a valid 300×200
            // JPEG.
            shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pick == 1 ? new byte[] {1, 2} : jpeg(300, 200)));
            if (pick == 2) {
                // A token the portal does not accept makes it refuse the upload of the second
                // pick.
                PreferenceUtils.setAuthToken(a, "expired");
            }
            shadowOf(a).receiveResult(attach(a, 0), Activity.RESULT_OK, new Intent().setData(picked));
            // The progress dialog must close on failure, not only on success.
            TestPortal.waitFor(() -> !((ProgressDialog) field(a, "mDialogProgress")).isShowing());
            assertEquals(a.getString(R.string.dh_messaging_pic_failed), toast());
            // A failed picture adds no row, so the count stays at the two fixture messages.
            assertEquals(2, messages(a).getCount());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectorRowsShowOnlyTheirOwnPictureAndTheIndexBarPassesAUserWithoutALastName() throws Exception {
        JsonArray users = TestPortal.server().data.getAsJsonArray("users");
        // Users at indexes 2 and 5 of the portal data get a picture and an empty last name.
        users.get(2).getAsJsonObject().addProperty("image", TestPortal.server().url() + "media/content/sam.png");
        users.get(5).getAsJsonObject().addProperty("last_name", "");
        ActivityResidentSelector selector = Robolectric.buildActivity(ActivityResidentSelector.class).setup().get();
        ListView people = selector.findViewById(R.id.dh_messaging_contact_selector_list);
        // The selector lists four users.
        TestPortal.waitFor(() -> people.getAdapter().getCount() == 4);
        // sorted by last name: Lee (none), Sam Lee, Pat Morgan, Nia New
        View row = people.getAdapter().getView(1, null, people);
        ImageView picture = row.findViewById(R.id.item_contact_selector_img);
        Drawable blank = picture.getDrawable();
        // The row first shows a placeholder; the loaded picture replaces it.
        TestPortal.waitFor(() -> picture.getDrawable() != blank);
        Drawable sams = picture.getDrawable();
        // Reusing the same row view for position 2 must replace the picture, so a recycled row
        // never keeps the previous user's picture.
        people.getAdapter().getView(2, row, people);
        assertNotSame(sams, picture.getDrawable());

        // Touching the index bar at x = 5, y = 0 makes the adapter compute its sections, including
        // the user with an empty last name, without failing.
        selector.findViewById(R.id.res_sidebar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        // Section 'M' starts at position 2.
        assertEquals(2, ((SectionIndexer) people.getAdapter()).getPositionForSection('M'));
    }

    @Test
    public void readOnlyChatOpenedByGuidHidesTheInputAndShowsTheNotice() throws Exception {
        // A chat opened only by its guid extra is loaded from the portal, with no chat object
        // passed in.
        ActivityMessagingChat a = open(new Intent(mMain, ActivityMessagingChat.class).putExtra("chat_guid", "chat-announcement"));
        TestPortal.waitFor(() -> messages(a).getCount() == 1);
        assertEquals("Program announcement", text(a.getWindow().getDecorView(), R.id.dh_messaging_chat_title));
        // This chat is read-only, so the input area and the recipients field are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.dh_messaging_layout_submit).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dh_messaging_chat_field_to).getVisibility());
        assertEquals(a.getString(R.string.dh_messaging_admin_message),
                text(a.getWindow().getDecorView(), R.id.dh_messaging_chat_tv_to));
    }

    @Test
    public void chatPushNotifiesAndOpensTheChatOrRefreshesTheOpenChat() throws Exception {
        // The push is built like a cloud message received for this app's package, carrying a chat
        // guid and the text.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mMain.getPackageName())
                .putExtra("chat_guid", "chat-rounds").putExtra("message", "Rounds moved to 8");
        mMain.sendBroadcast(push);
        shadowOf(mMain.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // With no chat open, the push shows exactly one notification.
        assertEquals(1, shown.size());
        // The notification's pending intent holds the intent the tap would start, which is opened
        // as a chat below.
        Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        ActivityMessagingChat a = open(tapped);
        TestPortal.waitFor(() -> messages(a).getCount() == 2);
        assertEquals("Rounds tomorrow", text(a.getWindow().getDecorView(), R.id.dh_messaging_chat_title));

        JsonObject moved = new JsonObject();
        moved.addProperty("user_id", 4);
        moved.addProperty("message", "Rounds moved to 8");
        // Message times are stored in seconds.
        moved.addProperty("time", System.currentTimeMillis() / 1000);
        // The new message is placed on the portal before the second push, so the refresh can fetch
        // it.
        TestPortal.server().data.getAsJsonArray("chats").get(0).getAsJsonObject().getAsJsonArray("messages").add(moved);
        mMain.sendBroadcast(push);
        // With the chat open, the same push refreshes its list to three rows instead of notifying
        // again, so the notification count stays at one.
        TestPortal.waitFor(() -> messages(a).getCount() == 3);
        assertEquals("Rounds moved to 8", message(a, 2).getMessage());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void refusalsFromThePortalShowItsMessage() throws Exception {
        // A chat with a guid the portal does not have; its refusal text must reach the user as a
        // toast.
        Chat gone = new Gson().fromJson("{\"guid\":\"no-such-chat\",\"subject\":\"Gone\",\"users\":[]}", Chat.class);
        open(ActivityMessagingChat.getActivityIntent(mMain, gone, null));
        TestPortal.waitFor(() -> "No such chat.".equals(toast()));

        User stranger = new User();
        stranger.setRemoteId(99);
        stranger.setFirstName("Ex");
        stranger.setLastName("Member");
        // User id 99 is not in the portal's data, so posting a new chat to them is refused.
        ActivityMessagingChat a = open(ActivityMessagingChat.getActivityIntent(mMain, null, stranger));
        // The recipient's full name is shown in the To field.
        assertEquals("Ex Member", ((TextView) a.findViewById(R.id.dh_messaging_chat_field_to)).getText().toString());
        ((EditText) a.findViewById(R.id.dh_messaging_chat_field_subject)).setText("Hi");
        send(a, "Still there?");
        TestPortal.waitFor(() -> "No user with id 99.".equals(toast()));
    }
}
