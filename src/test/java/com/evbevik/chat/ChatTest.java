/*
 * Exercises chatting between the app and a raw-XMPP peer. setUp registers the app, gives it a
 * number, opens a StandIn.Client for the peer and stores the peer as an active contact under the
 * app's number. peerE2e is a separate End2EndEncryptionService on a temporary folder that plays
 * the peer's side of the double ratchet under PEER_SESSION. It decrypts what the app sends and
 * encrypts what the peer sends. Tests drive the UI through MainActivity and its fragments, or call
 * the service directly. They read results from the persistence service, Cache and the messages
 * content provider, waiting with StandIn.await.
 */
package com.evbevik.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.doubleratchet.DRHermes;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;
import com.evbevik.gui.EmojiEditText;
import com.evbevik.gui.EmojiTextView;
import com.evbevik.parser.MessageParser;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.persistence.FileBackend;
import com.evbevik.services.End2EndEncryptionService;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.Callback;
import com.evbevik.ui.ChatFragment;
import com.evbevik.ui.ChatlistFragment;
import com.evbevik.ui.End2EndEncryptionIdentityFragment;
import com.evbevik.ui.MainActivity;
import com.evbevik.ui.StartChatFragment;
import com.evbevik.utils.DiverseUtils;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.stanzas.MessagePacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Two users chat: the app, and a peer speaking raw XMPP that runs the app's own double ratchet. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** The peer's session with the app: "<number id>_<contact id>" as the app names sessions. */
    private static final String PEER_SESSION = "1_1";
    /**
     * A fresh folder for each test holds the peer's ratchet storage, so no session carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private XmppConnectionService service;
    private StandIn.Client peer;
    private End2EndEncryptionService peerE2e;
    private long own;
    private CocoContact contact;

    @Before
    public void setUp() throws Exception {
        // Static status reset so StandIn.register's waits see only this test's connection.
        Account.setStatus(-1);
        standIn = new StandIn(app);
        register("chat@example.com");
        own = StandIn.newNumber(service);
        peer = standIn.client();
        // The peer's encryption keeps its ratchet in its own folder but is handed the app's
        // persistence service.
        peerE2e = new End2EndEncryptionService(new DRHermes(folder.newFolder()), service.persistenceService);
        contact = new CocoContact(peer.number);
        contact.setIsActive(true);
        // Tying the contact to the app's own number id places its chat under that number and makes
        // the app's session name "<number id>_<contact id>".
        contact.setAssociatedNumberId(Cache.getActiveNumber(own).getId());
        service.persistenceService.maybeAddContact(contact, false);
        // Re-read from Cache so contact carries the id assigned on insert, which openChat,
        // chatIdWithPeer and resetSession use.
        contact = Cache.getActiveContact(peer.number);
    }

    @After
    public void tearDown() throws Exception {
        // Peer socket first, then the app's connection, then the server; the status wait keeps the
        // next test from seeing this connection.
        peer.close();
        service.disconnect(true);
        standIn.close();
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void emojiViewsTakeNoTextAndTheirImageCoversTheEmojiAlone() {
        EmojiTextView view = new EmojiTextView(app);
        // A null text shows as an empty string rather than failing.
        view.setText(null);
        assertEquals("", view.getText().toString());

        // emoji art for U+263A, as the views look it up by name
        Resources art = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("emoji_263a") ? R.drawable.tick : 0;
            }
        };
        // The views read the art through this context's getResources.
        Context withArt = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return art;
            }
        };
        for (TextView shown : new TextView[] {new EmojiTextView(withArt), new EmojiEditText(withArt)}) {
            shown.setText("\u263A!");
            Spanned text = (Spanned) shown.getText();
            ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
            assertEquals(1, images.length);
            assertEquals(1, text.getSpanEnd(images[0]));
        }
    }

    @Test
    public void textsTravelEncryptedAfterTheFirstAndTicksFollowTheReceipts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartChatFragment.onChatButtonPressed(main, contact.getId(), false);
        // Opening the chat goes through a fragment transaction, so the test waits until
        // ChatFragment holds android.R.id.content.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatFragment);
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // tap: a "speak" bubble, in plain text with a pre-key offer
        ((EditText) chat.requireView().findViewById(R.id.editText1)).setText("hello");
        chat.requireView().findViewById(R.id.send_btn).performClick();
        // Group 1 is the whole first chat stanza; the lazy .*? with DOTALL stops at its first
        // </message>.
        String first = peer.expect("(<message[^>]*type=\"chat\".*?</message>)");
        Element body = body(first);
        assertEquals("hello", body.getContent());
        // The first text carries a pko attribute in plain text, and processing it yields Keyed on
        // the peer's side.
        assertNotNull(body.getAttribute("pko"));
        assertEquals("1", child(first, "bubbletype"));
        assertTrue(peerE2e.processIncoming(body, PEER_SESSION) instanceof End2EndEncryptionService.Result.Keyed);
        String uuid = attr(first, "id");
        // The receipt is sent only after status 2, and then moves the message on to 7, with
        // displayed moving it to 8.
        StandIn.await(() -> status(uuid) == 2);

        // the receipt carries the peer's first encrypted words: the app's side of the session is secured
        Element crypto = new Element("crypto").setContent("123");
        peerE2e.processOutgoing(crypto, PEER_SESSION);
        peer.send(normal("<received xmlns='urn:xmpp:chat-markers:0' id='" + uuid + "'>" + crypto + "</received>"));
        StandIn.await(() -> status(uuid) == 7);
        StandIn.await(() -> systemMessages().contains(110));
        peer.send(normal("<displayed xmlns='urn:xmpp:chat-markers:0' id='" + uuid + "'/>"));
        StandIn.await(() -> status(uuid) == 8);

        // long press: a "think" bubble, now encrypted
        ((EditText) chat.requireView().findViewById(R.id.editText1)).setText("secret");
        // A long click sends the same text box with bubble type 2 instead of 1.
        chat.requireView().findViewById(R.id.send_btn).performLongClick();
        String second = peer.expect("(<message[^>]*type=\"chat\".*?</message>)");
        assertFalse(second.contains("secret"));
        assertEquals("2", child(second, "bubbletype"));
        body = body(second);
        // processIncoming decrypts in place: after Decrypted, body holds the plain text.
        assertTrue(peerE2e.processIncoming(body, PEER_SESSION) instanceof End2EndEncryptionService.Result.Decrypted);
        assertEquals("secret", body.getContent());

        // the peer answers encrypted; the app stores the plain text
        body = new Element("body").setContent("hi there");
        // Encryption replaces the body's text with an e child, as asserted next.
        peerE2e.processOutgoing(body, PEER_SESSION);
        assertTrue(body.hasChild("e"));
        peer.send("<message type='chat' id='p1' cfrom='" + peer.number + "' cto='" + own + "'>"
                + "<contenttype>0</contenttype><bubbletype>1</bubbletype><markable xmlns='urn:xmpp:chat-markers:0'/>"
                + body + "</message>");
        StandIn.await(() -> bodies().contains("hi there"));
        // The markable child makes the app answer p1 with a received marker.
        peer.expect("<received[^>]*id=\"p1\"");

        // both sides show the same fingerprints: the app's own against the peer's view of it, and back
        Bundle args = new Bundle();
        // Arguments for the app's own fingerprint: own true with the number and its id.
        args.putBoolean("own", true);
        args.putLong("lnum", own);
        args.putInt("lnum_id", contact.getAssociatedNumberId());
        // The peer knows the app as contact id 1, matching the second part of PEER_SESSION.
        CocoContact appSeenByPeer = new CocoContact(own);
        appSeenByPeer.setId(1);
        // Both sides pass through niceFingerprintFormat so formatted texts are compared.
        assertEquals(DiverseUtils.Companion.niceFingerprintFormat(peerE2e.fingerprint(appSeenByPeer)), fingerprintShown(main, args));
        args = new Bundle();
        args.putBoolean("own", false);
        // Arguments for the contact's fingerprint, checked against the peer's own key fingerprint.
        args.putLong("contact_lnum", peer.number);
        args.putInt("contact_lnum_id", contact.getId());
        assertEquals(DiverseUtils.Companion.niceFingerprintFormat(peerE2e.fingerprint(new Number(peer.number))), fingerprintShown(main, args));
    }

    @Test
    public void aResendRequestIsAnsweredAndAnUnreadableMessageIsAskedForAgain() throws Exception {
        Message sent = textMessage("keep me");
        service.sendMessage(sent);
        Element body = body(peer.expect("(<message[^>]*type=\"chat\".*?</message>)"));
        // Processing the first, pre-key message sets up the peer's side before the resend request.
        peerE2e.processIncoming(body, PEER_SESSION);
        StandIn.await(() -> status(sent.getUuid()) == 2);

        // the peer asks for the app's message again: it comes back encrypted, with its delay stamp
        Element crypto = new Element("crypto").setContent("123");
        peerE2e.processOutgoing(crypto, PEER_SESSION);
        // The request names the message by uuid and carries encrypted crypto from the peer.
        peer.send(normal("<resend xmlns='coconut:resend' id='" + sent.getUuid() + "'>" + crypto + "</resend>"));
        // The app answers with the same id, a delay stamp and a body the peer can decrypt.
        String resent = peer.expect("(<message[^>]*id=\"" + sent.getUuid() + "\".*?</message>)");
        assertTrue(resent.contains("urn:xmpp:delay"));
        body = body(resent);
        assertTrue(peerE2e.processIncoming(body, PEER_SESSION) instanceof End2EndEncryptionService.Result.Decrypted);
        assertEquals("keep me", body.getContent());

        // a request without a sender number is ignored
        MessagePacket anonymous = new MessagePacket();
        anonymous.setType(2);
        anonymous.addChild("resend", "coconut:resend").setAttribute("id", sent.getUuid()).addChild(crypto);
        new MessageParser(service).onMessagePacketReceived(anonymous);

        // the app has lost its session: the peer's encrypted message is dropped and asked for again
        service.end2EndEncryptionService.resetSession(contact.getAssociatedNumberId() + "_" + contact.getId());
        body = new Element("body").setContent("lost");
        peerE2e.processOutgoing(body, PEER_SESSION);
        peer.send("<message type='chat' id='p2' cfrom='" + peer.number + "' cto='" + own + "'>"
                + "<contenttype>0</contenttype><bubbletype>1</bubbletype>" + body + "</message>");
        // Unable to decrypt, the app answers with a resend request naming p2, and stores nothing.
        String request = peer.expect("(<resend xmlns=\"coconut:resend\".*?</resend>)");
        assertEquals("p2", attr(request, "id"));
        assertFalse(bodies().contains("lost"));
    }

    @Test
    public void aMessageWrittenOfflineIsSentOnReconnect() throws Exception {
        // Disconnect first and wait for -1 so sendMessage finds no connection.
        service.disconnect(true);
        StandIn.await(() -> Account.getStatus() == -1);
        Message offline = textMessage("later");
        service.sendMessage(offline);
        // Status 5 is already stored synchronously by sendMessage while offline.
        assertEquals(5, (int) status(offline.getUuid()));
        // On reconnect the queued message goes out with its original uuid and reaches status 2.
        service.reconnectAccount(true);
        String sent = peer.expect("(<message[^>]*id=\"" + offline.getUuid() + "\".*?</message>)");
        assertEquals("later", body(sent).getContent());
        StandIn.await(() -> status(offline.getUuid()) == 2);
    }

    @Test
    public void theChatsTabListsUnreadChatsAndOpensOneWithItsEarlierMessages() throws Exception {
        // The peer reports itself online, which the chat's subtitle shows later.
        peer.send("<iq type='set' id='o'><query xmlns='coconut:iq:presence:online'/></iq>");
        service.persistenceService.maybeInsertNumber(own + 1, 0); // a later number: the chat stays under its own
        // 21 messages, p1 to p21, all unread.
        for (int i = 1; i <= 21; i++) peer.send(fromPeer("p" + i, "text " + i));
        StandIn.await(() -> bodies().contains("text 21"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatlistFragment chats = child(main, ChatlistFragment.class);
        ListView list = chats.requireView().findViewById(R.id.listview_of_numbers_and_chats);
        // Three rows are awaited, and the chat row must be at index 1.
        StandIn.await(() -> list.getAdapter().getCount() == 3);
        int row = chatRow(list);
        assertEquals(1, row);
        View chatView = list.getAdapter().getView(row, null, list);
        // Unread count 21, newest text last, and a non-empty time stamp.
        assertEquals("21", ((TextView) chatView.findViewById(R.id.unread_messages)).getText().toString());
        assertEquals("text 21", ((TextView) chatView.findViewById(R.id.text_of_message)).getText().toString());
        assertFalse(((TextView) chatView.findViewById(R.id.chat_timestamp)).getText().toString().isEmpty());

        // a pull shows the chats alone, and is kept
        chats.onRefresh();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(app.getSharedPreferences("com.evbevik", 0).getBoolean("showOnlyChats", false));

        list.performItemClick(chatView, chatRow(list), 0);
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatFragment);
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment's bubble list is looked up by view id 0.
        ListView bubbles = chat.requireView().findViewById(0);
        // The count is one above the messages shown: 20 of the 21 at first, all 21 after
        // load_msg_btn.
        StandIn.await(() -> bubbles.getAdapter().getCount() == 1 + 20);
        // Opening the chat brings its unread count to 0.
        StandIn.await(() -> Cache.getChat(chatIdWithPeer()).getUnreadMessages() == 0);
        StandIn.await(() -> String.valueOf(main.getSupportActionBar().getSubtitle()).equals(app.getString(R.string.online)));
        chat.requireView().findViewById(R.id.load_msg_btn).performClick();
        StandIn.await(() -> bubbles.getAdapter().getCount() == 1 + 21);
    }

    @Test
    public void aBlockedContactsChatOffersUnblockInsteadOfSending() throws Exception {
        // Both callbacks ignore the answer; blocking is confirmed through Cache.
        service.getRegistrationService().blockContact(contact, new Callback<String>() {
            @Override
            public void success(String hash) {
            }

            @Override
            public void error(String hash) {
            }
        });
        StandIn.await(() -> Cache.getContact(contact.getId()).isBlocked());
        ChatFragment chat = openChat();
        ((EditText) chat.requireView().findViewById(R.id.editText1)).setText("blocked?");
        chat.requireView().findViewById(R.id.send_btn).performClick();
        // The send is answered with an appcompat dialog whose positive button unblocks the
        // contact; "blocked?" is never stored.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> !Cache.getContact(contact.getId()).isBlocked());
        assertFalse(bodies().contains("blocked?"));
    }

    @Test
    public void aMessageAndThenTheChatWithItsFilesAreDeleted() throws Exception {
        peer.send(fromPeer("p1", "first"));
        peer.send(fromPeer("p2", "second"));
        StandIn.await(() -> bodies().contains("second"));
        ChatFragment chat = openChat();
        MainActivity main = (MainActivity) chat.requireActivity();
        ListView bubbles = chat.requireView().findViewById(0);
        StandIn.await(() -> bubbles.getAdapter().getCount() == 1 + 2);
        // Row 1 is the first message, one row after index 0; its long press asks for confirmation
        // before deleting "first".
        bubbles.getOnItemLongClickListener().onItemLongClick(bubbles, bubbles.getAdapter().getView(1, null, bubbles), 1, 0);
        confirm();
        StandIn.await(() -> !bodies().contains("first"));
        assertTrue(bodies().contains("second"));

        File files = FileBackend.Companion.getInstance(app).getChatDir(String.valueOf(chatIdWithPeer()));
        // Both calls return true only when the directory and file are new, so the later check
        // proves the chat deletion removed them.
        assertTrue(files.mkdirs() && new File(files, "image.jpg").createNewFile());
        // Back to the list: two rows, and deleting the chat row empties the messages and removes
        // the directory.
        main.onBackPressed();
        ChatlistFragment chats = child(main, ChatlistFragment.class);
        ListView list = chats.requireView().findViewById(R.id.listview_of_numbers_and_chats);
        StandIn.await(() -> list.getAdapter().getCount() == 2);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(chatRow(list), null, list), chatRow(list), 0);
        confirm();
        StandIn.await(() -> bodies().isEmpty());
        assertFalse(files.exists());
    }

    @Test
    public void aChatPausesAgainAfterItsContactTurnedInactiveWhileItWasPaused() {
        // No assertion: pausing, resuming and pausing again after the contact became inactive in
        // Cache must not throw.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StartChatFragment.onChatButtonPressed(main.get(), contact.getId(), false);
        StandIn.await(() -> main.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatFragment);
        main.pause();
        Cache.getContact(contact.getId()).setIsActive(false);
        main.resume();
        main.pause();
    }

    @Test
    public void theFingerprintScreenRebuiltBeforeTheServiceIsBoundShowsTheFingerprintOnceItIs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putBoolean("own", true);
        args.putLong("lnum", own);
        args.putInt("lnum_id", contact.getAssociatedNumberId());
        String shown = fingerprintShown(main, args);
        // rebuilt from its saved state, as after a recreation: the service is bound only afterwards
        End2EndEncryptionIdentityFragment rebuilt = new End2EndEncryptionIdentityFragment();
        // The new fragment restores the shown fragment's saved state, as after a recreation.
        rebuilt.setInitialSavedState(main.getSupportFragmentManager().saveFragmentInstanceState(
                main.getSupportFragmentManager().findFragmentById(android.R.id.content)));
        // Unbound while the fragment is added, bound afterwards; onBackendConnected must then fill
        // in the same fingerprint.
        main.xmppConnectionServiceBound = false;
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rebuilt).commitNow();
        main.xmppConnectionServiceBound = true;
        rebuilt.onBackendConnected();
        TextView fingerprint = rebuilt.requireView().findViewById(R.id.fingerprint);
        assertEquals(View.VISIBLE, fingerprint.getVisibility());
        assertEquals(shown, fingerprint.getText().toString());
    }

    private void confirm() {
        // Waits for a framework AlertDialog, not the appcompat one, to be showing before pressing
        // its positive button.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String fromPeer(String id, String text) {
        // A plain chat text from the peer to the app's number, without markable, so the app sends
        // no receipt.
        return "<message type='chat' id='" + id + "' cfrom='" + peer.number + "' cto='" + own + "'>"
                + "<contenttype>0</contenttype><bubbletype>1</bubbletype><body>" + text + "</body></message>";
    }

    private ChatFragment openChat() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartChatFragment.onChatButtonPressed(main, contact.getId(), false);
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatFragment);
        return (ChatFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private int chatIdWithPeer() {
        // The same chat lookup textMessage uses, returning the chat's database id.
        return service.persistenceService.getChat(contact.getAssociatedNumberId(), contact.getId(), true).getId();
    }

    /**
     * Chat rows are those whose view has unread_messages; the index of the first one is returned.
     */
    private static int chatRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.unread_messages) != null) return i;
        }
        throw new AssertionError("no chat row");
    }

    /**
     * Searches one level down, in each top-level fragment's child fragments, and returns the first
     * match.
     */
    private static <T extends Fragment> T child(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Status 1 and type 4 as given, addressed from the app's number to the peer in the peer's
     * chat.
     */
    private Message textMessage(String text) {
        Message message = new Message();
        message.setUuid();
        message.setStatus(1);
        message.setBubbleType(1);
        message.setContentType(0);
        message.setTimeStamp(System.currentTimeMillis());
        message.setChatId(service.persistenceService.getChat(contact.getAssociatedNumberId(), contact.getId(), true).getId());
        message.setLNumOwn(own);
        message.setLNumThird(peer.number);
        message.setType(4);
        message.setIsOwnMessage(true);
        message.setBody(text);
        return message;
    }

    private String fingerprintShown(MainActivity main, Bundle args) {
        // The fragment list is captured first, so the wait ends only after the identity screen has
        // been added.
        main.show(new MainActivity.Transition.End2EndEncryptionIdentity(args));
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        StandIn.await(() -> main.getSupportFragmentManager().getFragments().size() > shown.size());
        Fragment top = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(top instanceof End2EndEncryptionIdentityFragment);
        return ((TextView) top.requireView().findViewById(R.id.fingerprint)).getText().toString();
    }

    private String normal(String inner) {
        // A type normal wrapper without id; receipts, markers and resend requests ride inside it.
        return "<message type='normal' cfrom='" + peer.number + "' cto='" + own + "'>" + inner + "</message>";
    }

    private static String attr(String xml, String name) {
        // The leading space keeps "id" from matching inside "uuid"; either quote style is accepted
        // and the first match wins.
        Matcher m = Pattern.compile(" " + name + "=[\"']([^\"']*)[\"']").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String child(String xml, String name) {
        // Matches only text content with no nested element, first occurrence.
        Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The message's body as an element, with its pko attribute or its e child. */
    private static Element body(String xml) {
        // Group 1 holds the body's attributes, group 2 its inner text; an inner e child becomes an
        // e element, otherwise the raw text becomes the content.
        Matcher m = Pattern.compile("<body([^>]*)>(.*?)</body>", Pattern.DOTALL).matcher(xml);
        assertTrue(m.find());
        Element body = new Element("body");
        String pko = attr(m.group(1), "pko");
        if (pko != null) body.setAttribute("pko", pko);
        String e = child(m.group(2), "e");
        if (e != null) body.addChild("e").setContent(e);
        else body.setContent(m.group(2));
        return body;
    }

    private Integer status(String uuid) {
        // Reads the stored status, given as an Integer that each await compares to a number.
        return service.persistenceService.getMessageStatus(uuid);
    }

    private List<Integer> systemMessages() {
        List<Integer> codes = new ArrayList<>();
        // Collects the content type of each system message.
        for (Message m : messages()) if (m.isSystemMessage()) codes.add(m.getContentType());
        return codes;
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (Message m : messages()) bodies.add(m.getBody());
        return bodies;
    }

    private List<Message> messages() {
        List<Message> messages = new ArrayList<>();
        // Reads every stored message through the content provider; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, null)) {
            while (c.moveToNext()) messages.add(Message.fromCursor(c));
        }
        return messages;
    }

    private void register(String email) {
        service = StandIn.startService(app);
        // Unlike JoinTest, the registration answers are not checked; a failure shows up in
        // register's own timeout.
        standIn.register(service, email);
    }
}
