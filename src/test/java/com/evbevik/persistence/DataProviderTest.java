/*
 * Robolectric tests of DataProvider through the ContentResolver and of PersistenceService. They
 * check that each insert, update and delete is mirrored in the static Cache, and that message and
 * chat queries read back what was written. Cache is reinitialised before each test so that entries
 * from earlier tests do not count. Two tests build an XmppConnectionService only to reach its
 * persistenceService.
 */
package com.evbevik.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;
import com.evbevik.services.PersistenceService;
import com.evbevik.services.XmppConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        Cache.reinit(app);
    }

    @Test
    public void numbersAndContactsKeepTheCacheInStep() {
        Number number = new Number(15000000000L);
        Uri numberUri = resolver.insert(DataProvider.CONTENT_URI_NUMBERS, number.getContentValues());
        // The new row's id is parsed from the Uri that insert returns, and it keys the Cache
        // lookups.
        int id = (int) ContentUris.parseId(numberUri);
        // The cache entry exists right after the insert, with no query made, so the provider
        // updates Cache itself.
        assertEquals("wey000000", Cache.getNumber(id).getSNum());
        assertTrue(Cache.hasActiveNumber(15000000000L));

        ContentValues inactive = new ContentValues();
        inactive.put(Number.ISACTIVE, 0);
        // An update on the item Uri changes one row and takes the number out of the active set.
        assertEquals(1, resolver.update(numberUri, inactive, null, null));
        assertFalse(Cache.hasActiveNumber(15000000000L));

        resolver.insert(DataProvider.CONTENT_URI_CONTACTS, new CocoContact(200L).getContentValues());
        assertTrue(Cache.hasActiveContact(200L));

        assertEquals(1, resolver.delete(numberUri, null, null));
        assertFalse(Cache.hasNumber(id));
        // Contacts are deleted by a selection on lnum rather than by an item Uri.
        assertEquals(1, resolver.delete(DataProvider.CONTENT_URI_CONTACTS, "lnum = ?", new String[]{"200"}));
        assertFalse(Cache.hasActiveContact(200L));
    }

    @Test
    public void aContactNotStoredYetReadsBackFromItsJson() throws Exception {
        // A contact that was never inserted keeps a null id across a JSON round trip, while its
        // lnum survives.
        CocoContact contact = new CocoContact(new CocoContact(200L).toJSON());
        assertNull(contact.getId());
        assertEquals(200L, contact.getLNum());
    }

    @Test
    public void messagesOfAChatByUuidAndNewestInAscendingOrder() {
        Number own = new Number(15000000000L);
        own.setId(1);
        CocoContact third = new CocoContact(200L);
        third.setId(2);
        Chat chat = new Chat(own, third);
        chat.setTotalMessages(3);
        int chatId = (int) ContentUris.parseId(resolver.insert(DataProvider.CONTENT_URI_CHATS, chat.getContentValues()));
        assertTrue(Cache.hasChat(chatId));

        long now = System.currentTimeMillis();
        // Timestamps step back 1000 ms per message, so uuid-0 is the newest and uuid-2 the oldest.
        for (int i = 0; i < 3; i++) {
            Message message = new Message(Cache.getChat(chatId), "text " + i);
            message.setUuid("uuid-" + i);
            message.setTimeStamp(now - 1000 * i);
            resolver.insert(DataProvider.CONTENT_URI_MESSAGES, message.getContentValues());
        }
        ContentValues read = new ContentValues();
        read.put(Message.STATUS, Message.STATUS_SEND_DISPLAYED);
        // Messages are addressed by a uuid appended to the messages Uri, for update as for delete.
        Uri first = Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, "uuid-0");
        assertEquals(1, resolver.update(first, read, null, null));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, "uuid-1"), null, null));

        // The selection args carry the chat id and "20". With uuid-1 deleted, two rows come back
        // oldest first: uuid-2, then uuid-0 with its updated status.
        try (Cursor c = resolver.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_ASCENDING, "messages"), null, null,
                new String[]{String.valueOf(chatId), "20"}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("uuid-2", Message.fromCursor(c).getUuid());
            c.moveToNext();
            Message newest = Message.fromCursor(c);
            assertEquals("text 0", newest.getBody());
            assertEquals(Message.STATUS_SEND_DISPLAYED, newest.getStatus());
        }
    }

    @Test
    public void silentContactsAreFilteredOutAndASilentAddUpdatesTheStoredContact() {
        PersistenceService persistence = Robolectric.buildService(XmppConnectionService.class).create().get().persistenceService;
        // 300 is added with the first flag set, and it is the one that getContacts(true, false)
        // leaves out.
        persistence.maybeAddContact(200L, false, false);
        persistence.maybeAddContact(300L, true, false);
        assertEquals(1, persistence.getContacts(true, false).size());
        assertEquals(200L, persistence.getContacts(true, false).get(0).getLNum());

        CocoContact again = new CocoContact(200L);
        again.setIsSilent(true);
        again.setFirstname("Ann");
        // Adding an existing lnum again returns true and overwrites the stored first name.
        assertTrue(persistence.maybeAddContact(again, false));
        assertEquals("Ann", Cache.getActiveContact(200L).getFirstname());
    }

    @Test
    public void aChatsPreviewOfATextWithWindowsLineBreaksStaysOnOneLine() {
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class).create().get();
        PersistenceService persistence = service.persistenceService;
        persistence.maybeInsertNumber(15000000000L, 0);
        persistence.maybeAddContact(200L, false, false);
        Chat chat = persistence.maybeInsertChat(15000000000L, 200L);
        Message first = new Message(chat, "one\r\ntwo");
        first.setUuid();
        persistence.insertMessage(first);
        // updateNumberAndChat writes the chat's preview, where the CRLF in the body appears as one
        // space.
        persistence.updateNumberAndChat(first);
        assertEquals("one two", lastMessageOf(chat));

        // deleting the newer message makes the first one the preview again, by another path
        Message second = new Message(chat, "three");
        second.setUuid();
        second.setTimeStamp(first.getTimeStamp() + 1);
        persistence.insertMessage(second);
        persistence.updateNumberAndChat(second);
        // deleteMessage rebuilds the preview from the remaining message, and it has to flatten the
        // line break the same way.
        DataBaseUtils.deleteMessage(app, service.getFileBackend(), second.getUuid());
        assertEquals("one two", lastMessageOf(chat));
    }

    /**
     * Reads LAST_MESSAGE from the chat's own row, failing if the chat Uri returns no row.
     */
    private String lastMessageOf(Chat chat) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_CHATS, String.valueOf(chat.getId())),
                null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(Chat.LAST_MESSAGE));
        }
    }
}
