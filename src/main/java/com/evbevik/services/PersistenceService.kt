/*
 * Reads and writes numbers, contacts, chats, messages, calls and packets to deliver through the
 * content resolver of the XmppConnectionService it is given, so callers never build URIs or walk
 * cursors themselves. Single rows are addressed by appending an id or uuid to a DataProvider
 * content URI, while "maybe" variants first ask Cache (chats, numbers, contacts) or run a uuid
 * query (calls, messages) before inserting. Inserting a chat notifies the registered chat
 * listeners, and contact creation is serialized on one lock and can start subscription and avatar
 * download on the connection service. Bulk reads are returned either as filled ArrayLists or as
 * LazyList, which converts rows only when asked and by default closes its cursor once it is
 * exhausted.
 */
package com.evbevik.services

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import com.evbevik.R
import com.evbevik.entities.Chat
import com.evbevik.entities.CocoCall
import com.evbevik.entities.CocoContact
import com.evbevik.entities.Message
import com.evbevik.entities.Number
import com.evbevik.entities.PacketToDeliver
import com.evbevik.persistence.Cache
import com.evbevik.persistence.DataProvider

class PersistenceService(private val xmppConnectionService: XmppConnectionService) {
    val TAG = "PersistenceService"
    /**
     * The service doubles as the Context, used both for its content resolver and for string
     * resources in updateChat.
     */
    private val context: Context = xmppConnectionService
    /**
     * Held by both maybeAddContact overloads so that the Cache check and the insert or update that
     * follows run as one step with respect to each other.
     */
    private val ADD_CONTACT_LOCK = Any()

    /**
     * Invoked in registration order by insertChat after a chat row and its number's message total
     * have been written.
     */
    private val chatAddedListeners: ArrayList<(chat: Chat) -> Unit> = ArrayList()

    fun clearDatabase(): Boolean {
        // Any result other than -1 counts as success, including zero rows deleted.
        val rowsDeleted = context.contentResolver!!.delete(DataProvider.CONTENT_URI_CLEAR_DATABASE, null, null)
        return rowsDeleted != -1
    }

    /**
     * Listeners are notified whenever a chat is inserted.
     */
    fun addChatListener(listener: (chat: Chat) -> Unit) {
        chatAddedListeners.add(listener)
    }

    /**
     * ArrayList.remove matches by equals, so the same function instance that was passed to
     * addChatListener must be passed here.
     */
    fun removeChatListener(listener: (chat: Chat) -> Unit) {
        chatAddedListeners.remove(listener)
    }

    fun getNumbers(filterInactive: Boolean = false): ArrayList<Number> {
        val numbers = ArrayList<Number>()
        // A null projection returns every column, which Number.fromCursor reads from.
        val cursor = context.contentResolver!!.query(DataProvider.CONTENT_URI_NUMBERS, null, null, null, null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val number = Number.fromCursor(cursor)
                    // In a do-while, continue jumps to the loop condition, so moveToNext still
                    // runs and a skipped row does not stall the loop.
                    if (filterInactive && !number.isActive) continue
                    numbers.add(number)
                } while (cursor.moveToNext())
            }
        }
        return numbers
    }

    /**
     * The two filters are independent; a contact is dropped if either one applies, for example an
     * active but silent contact when filterSilent is true.
     */
    fun getContacts(filterSilent: Boolean = false, filterInactive: Boolean = false): ArrayList<CocoContact> {
        val contacts = ArrayList<CocoContact>()
        val cursor = context.contentResolver!!.query(DataProvider.CONTENT_URI_CONTACTS, null, null, null, null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val contact = CocoContact.fromCursor(cursor)
                    if (filterInactive && !contact.isActive) continue
                    if (filterSilent && contact.isSilent) continue
                    contacts.add(contact)
                } while (cursor.moveToNext())
            }
        }
        return contacts
    }

    fun insertCall(call: CocoCall) {
        val values = call.contentValues
        context.contentResolver.insert(DataProvider.CONTENT_URI_CALLS, values)
    }

    fun maybeInsertCall(call: CocoCall) {
        // Only the _id column is fetched, since all that matters is whether any row carries this
        // uuid.
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_CALLS, arrayOf(BaseColumns._ID), "uuid = ?", arrayOf(call.uuid), null)
        // When the resolver returns no cursor the call is treated as already existing, so no
        // insert is attempted.
        val callExists =  cursor?.use { if (cursor.moveToFirst()) true else false } ?: true
        if (!callExists) {
            insertCall(call)
        }
    }

    fun updateCall(uuid: String, values: ContentValues) {
        // The row is addressed by appending the uuid to the calls URI rather than by a selection.
        context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CALLS.toString() + "/" + uuid), values, null, null)
    }

    fun getMessage(uuid: String): Message? {
        var message: Message? = null
        // Only the first matching row is converted; null comes back when nothing matches or no
        // cursor is returned.
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_MESSAGES, null, "uuid = ? ", arrayOf(uuid), null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                message = Message.fromCursor(cursor)
            }
        }
        return message
    }

    fun insertMessage(message: Message) {
        val values = message.contentValues
        context.contentResolver.insert(DataProvider.CONTENT_URI_MESSAGES, values)
    }

    fun maybeInsertMessage(message: Message) {
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_MESSAGES, arrayOf(BaseColumns._ID), "uuid = ?", arrayOf(message.uuid), null)
        val messageExists =  cursor?.use { if (cursor.moveToFirst()) true else false } ?: true
        if (!messageExists) {
            insertMessage(message)
        }
    }

    fun updateMessage(message: Message) {
        val values = message.contentValues
        context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_MESSAGES.toString() + "/" + message.uuid), values, null, null)
    }

    fun getMessageStatus(uuid: String): Int? {
        var status: Int? = null
        // The projection holds only status, which the column lookup below then finds.
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_MESSAGES, arrayOf("status"), "uuid = ? ", arrayOf(uuid), null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex("status"))
            }
        }
        return status
    }

    fun setMessageStatus(uuid: String, status: Int) {
        val values = ContentValues()
        values.put("status", status)
        context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_MESSAGES.toString() + "/" + uuid), values, null, null)
    }

    /**
     * Selects text messages in STATUS_UNSEND, unlike getUnsendMessages, which selects any content
     * type in STATUS_WAITING.
     */
    fun getUnsendTextMessages(): ArrayList<Message> {
        val messages = ArrayList<Message>()
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_MESSAGES, null, "contenttype = ? AND status = ? ",
                arrayOf(Message.TYPE_TEXT.toString(), Message.STATUS_UNSEND.toString()), null)
        cursor?.use{ cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val message = Message.fromCursor(cursor)
                    messages.add(message)
                } while (cursor.moveToNext())
            }
        }
        return messages
    }

    fun getUnsendMessages(): ArrayList<Message> {
        val messages = ArrayList<Message>()
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_MESSAGES, null, "status = ? ",
                arrayOf(Message.STATUS_WAITING.toString()), null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val message = Message.fromCursor(cursor)
                    messages.add(message)
                } while (cursor.moveToNext())
            }
        }
        return messages
    }

    fun insertPacketToDeliver(packet: PacketToDeliver) {
        val values = packet.contentValues
        context.contentResolver.insert(DataProvider.CONTENT_URI_PACKETS_TO_DELIVER, values)
    }

    fun deletePacketToDeliver(uuid: String) {
        // Every row whose uuid matches is deleted.
        context.contentResolver.delete(DataProvider.CONTENT_URI_PACKETS_TO_DELIVER, "uuid =? ", arrayOf(uuid))
    }

    fun getUnsendPacketsToDeliver(): LazyList<PacketToDeliver> {
        // Rows are returned with status 5, oldest timestamp first; the cursor is owned by the
        // returned LazyList, so the caller must drain it or call close.
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_PACKETS_TO_DELIVER, null, "status = ? ",
                arrayOf(5.toString()), "timestamp ASC")
        return LazyList<PacketToDeliver>(cursor, {cursor -> PacketToDeliver.fromCursor(cursor)})
    }

    fun chats(): LazyList<Chat> {
        // The cursor is handed to LazyList unread; nothing is converted until first or next is
        // called.
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_CHATS, null, null, null, null)
        return LazyList(cursor, {cursor -> Chat.fromCursor(cursor) })
    }

    fun messages(): LazyList<Message> {
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, null)
        return LazyList(cursor, {cursor -> Message.fromCursor(cursor) })
    }

    fun calls(): LazyList<CocoCall> {
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_CALLS, null, null, null, null)
        return LazyList(cursor, {cursor -> CocoCall.fromCursor(cursor) })
    }

    /**
     * Writes nothing and notifies no one unless Cache has an active number for chat.lNumOwn; in
     * that case the chat comes back unchanged.
     */
    private fun insertChat(chat: Chat, updateId: Boolean = true): Chat {
        val number = Cache.getActiveNumber(chat.lNumOwn)
        if(number != null) {
            val values = chat.contentValues
            // The returned URI ends in the new row id, so a URI ending in /17 sets chat.id to 17;
            // a null URI throws here.
            val uri = context.contentResolver.insert(DataProvider.CONTENT_URI_CHATS, values)!!
            if (updateId) {
                chat.id = uri.lastPathSegment!!.toInt()
            }
            val cv = ContentValues()
            cv.remove("_id")
            cv.put("total_messages", number.totalMessages)
            // The owning number's row receives the total held by Cache, addressed by
            // chat.lNumOwnId.
            context.contentResolver!!.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + chat.lNumOwnId), cv, null, null)
            for (listener in chatAddedListeners) {
                listener.invoke(chat)
            }
        }
        return chat
    }

    /**
     * Keeps the chat's own id (updateId false) and only inserts when Cache does not know that id.
     */
    fun maybeInsertChat(chat: Chat) {
        if (!Cache.hasChat(chat.id)) {
            insertChat(chat, false)
        }
    }

    /**
     * Both sides must be active in Cache; an existing cached chat for the pair is returned before
     * any insert is considered.
     */
    fun maybeInsertChat(lnumOwn: Long, lnumThird: Long): Chat? {
        val contact = Cache.getActiveContact(lnumThird)
        val number = Cache.getActiveNumber(lnumOwn)

        return if (contact != null && number != null) {
            Cache.getChat(number.id, contact.id) ?: insertChat(Chat(number, contact))
        }
        else null
    }

    /**
     * No active check happens here, but insertChat still skips the write when the owning number is
     * not active in Cache.
     */
    fun maybeInsertChat(number: Number, contact: CocoContact): Chat {
        return Cache.getChat(number.id, contact.id) ?: insertChat(Chat(number, contact))
    }

    fun updateChat(chat: Chat) {
        val values = chat.contentValues
        values.remove("_id")
        context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CHATS.toString() + "/" + chat.id), values, null, null)
    }

    /**
     * With updateId true the _id is removed so the provider assigns one, which is then written
     * back; with false the number's own _id is inserted.
     */
    fun insertNumber(number: Number, updateId: Boolean = true) {
        val values = number.contentValues
        if (updateId) {
            values.remove("_id")
        }

        val uri = context.contentResolver.insert(DataProvider.CONTENT_URI_NUMBERS, values)
        if (updateId) {
            number.id = uri!!.lastPathSegment!!.toInt()
        }

        // A chat-table row for the number is always inserted, and its values are built only after
        // number.id has been set.
        context.contentResolver.insert(DataProvider.CONTENT_URI_CHATS, number.contentValuesForChatTable)
    }

    fun maybeInsertNumber(number: Number) {
        if (!Cache.hasNumber(number.id)) {
            insertNumber(number, false)
        }
    }

    fun maybeInsertNumber(lnum: Long, sourceType: Int) {
        // Checked by active lnum rather than by id, unlike the overload above.
        if (!Cache.hasActiveNumber(lnum)) {
            val number = Number(lnum)
            number.sourceType = sourceType
            var values = number.contentValues
            values.remove("_id")

            val uri = context.contentResolver.insert(DataProvider.CONTENT_URI_NUMBERS, values)
            number.id = uri!!.lastPathSegment!!.toInt()

            values = number.contentValuesForChatTable
            context.contentResolver.insert(DataProvider.CONTENT_URI_CHATS, values)
        }
    }

    /**
     * Same steps as the maybeInsertNumber overload taking an lnum, but without the Cache check.
     */
    fun insertNumber(lnum: Long, sourceType: Int) {
        val number = Number(lnum)
        number.sourceType = sourceType
        var values = number.contentValues
        values.remove("_id")

        val uri = context.contentResolver.insert(DataProvider.CONTENT_URI_NUMBERS, values)
        number.id = uri!!.lastPathSegment!!.toInt()

        values = number.getContentValuesForChatTable()
        context.contentResolver.insert(DataProvider.CONTENT_URI_CHATS, values)
    }

    fun insertNumbersToChatTable() {
        // Adds one chat-table row for each number returned by Cache.
        val numbers = Cache.getAllNumbers()
        for (number in numbers) {
            insertNumberToChatTable(number)
        }
    }

    fun insertNumberToChatTable(number: Number) {
        val values = number.getContentValuesForChatTable()
        context.contentResolver.insert(DataProvider.CONTENT_URI_CHATS, values)
    }

    fun updateNumber(number: Number) {
        val values = number.contentValues
        // _id is removed because the row is already addressed by the id in the URI.
        values.remove("_id")
        context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + number.id), values, null, null)
    }

    /**
     * Both steps resolve the chat from Cache by message.chatId; if it is not cached neither row is
     * written.
     */
    fun updateNumberAndChat(message: Message) {
        updateNumber(message)
        updateChat(message)
    }

    /**
     * Copies the number's totalMessages from Cache into its row, reached through the chat's
     * lNumOwnId.
     */
    private fun updateNumber(message: Message) {
        val chat = Cache.getChat(message.chatId)
        if (chat != null) {
            val number = Cache.getNumber(chat.lNumOwnId)
            if(number != null) {
                val values = ContentValues()
                values.remove("_id")
                values.put("total_messages", number.totalMessages)
                context.contentResolver!!.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + number.id), values, null, null)
            }
        }
    }

    fun updateNumber(numId: Int, cv: ContentValues) {
        context.contentResolver!!.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + numId), cv, null, null)
    }

    fun deleteNumber(numId: Int) {
        // Deletes the number row, then every chat row whose lnum_own_id points at it.
        context.contentResolver.delete(DataProvider.CONTENT_URI_NUMBERS, "_id =? ", arrayOf(numId.toString()))
        context.contentResolver.delete(DataProvider.CONTENT_URI_CHATS, "lnum_own_id =? ", arrayOf(numId.toString()))
    }

    fun deleteNumbersFromChatTable() {
        // Removes every chat row whose type is 6.
        context.contentResolver.delete(DataProvider.CONTENT_URI_CHATS, "type =? ", arrayOf("6"))
    }

    /**
     * Chat observers are notified only when Cache knows the number, unlike the lnum overload,
     * which notifies even when nothing was updated.
     */
    fun deactivateNumber(numId: Int) {
        val number = Cache.getNumber(numId)
        if (number != null) {
            val values = ContentValues(1)
            values.put("isactive", 0)
            context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + numId), values, null, null)
            context.contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
        }
    }

    fun deactivateNumber(lnum: Long) {
        val number = Cache.getActiveNumber(lnum)
        if (number != null) {
            val values = ContentValues(1)
            values.put("isactive", 0)

            context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + number.id), values, null, null)
        }
        context.contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
    }

    fun deactivateContact(lnum: Long) {
        val contact = Cache.getActiveContact(lnum)
        if (contact != null) {
            val values = ContentValues(1)
            values.put("isactive", 0)

            context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CONTACTS.toString() + "/" + contact.id), values, null, null)
        }
        context.contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
    }

    /**
     * The number and the contact are looked up separately by lnum, so neither, one or both may be
     * deactivated; a single chat notification follows in every case.
     */
    fun deactivateNumberOrContact(lnum: Long) {
        val number = Cache.getActiveNumber(lnum)
        val contact = Cache.getActiveContact(lnum)

        if (contact != null) {
            val cv = ContentValues(1)
            cv.put("isactive", 0)
            context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CONTACTS.toString() + "/" + contact.id), cv, null, null)
        }

        if (number != null) {
            val cv = ContentValues(1)
            cv.put("isactive", 0)
            context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + number.id), cv, null, null)
        }
        context.contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
    }

    fun getUnsynchronizedAvatarNumbers(): LazyList<Number> {
        // Selects active numbers whose avatar is not yet synchronized; the flags are passed as the
        // strings "1" and "0".
        val cursor: Cursor? =  context.contentResolver.query(DataProvider.CONTENT_URI_NUMBERS, null, "isactive = ?  AND avatar_syncd = ? ",
                arrayOf("1", "0"), null)
        return LazyList<Number>(cursor, {cursor -> Number.fromCursor(cursor)})
    }

    /**
     * Same as for numbers, but the contact must also be subscribed.
     */
    fun getUnsynchronizedAvatarContacts(): LazyList<CocoContact> {
        val cursor: Cursor? = context.contentResolver.query(DataProvider.CONTENT_URI_CONTACTS, null, "isactive = ?  AND avatar_syncd = ?  AND subscribed = ? ",
                arrayOf("1", "0", "1"), null)
        return LazyList<CocoContact>(cursor, {cursor -> CocoContact.fromCursor(cursor)})
    }

    /**
     * Both flags are stored as 1 or 0.
     */
    fun updateAvatarState(contact: CocoContact, hasAvatar: Boolean, avatarSynched: Boolean) {
        val uri = Uri.parse(DataProvider.CONTENT_URI_CONTACTS.toString() + "/" + contact.id)
        val cv = ContentValues()
        cv.put("hasavatar", if (hasAvatar) 1 else 0)
        cv.put("avatar_syncd", if (avatarSynched) 1 else 0)
        context.contentResolver.update(uri, cv, null, null)
    }

    fun updateAvatarState(number: Number, avatarSynched: Boolean) {
        val uri = Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + number.id)
        val cv = ContentValues(1)
        cv.put("avatar_syncd", if (avatarSynched) 1 else 0)
        context.contentResolver.update(uri, cv, null, null)
    }

    fun updateSubscribers(lnum: Long, subscribers: Long) {
        val number = Cache.getActiveNumber(lnum)

        // Writes and notifies only when the count differs from the one in Cache, so repeating the
        // same count causes no update and no notification.
        if (number != null && number.subscribers != subscribers) {
            val values = ContentValues(1)
            values.put("subscribers", subscribers)

            context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_NUMBERS.toString() + "/" + number.id), values, null, null)
            context.contentResolver.notifyChange(DataProvider.CONTENT_URI_CHATS, null)
        }
    }

    fun updateContact(contact: CocoContact) {
        val values = contact.contentValues
        values.remove("_id")
        context.contentResolver.update(Uri.parse(DataProvider.CONTENT_URI_CONTACTS.toString() + "/" + contact.id), values, null, null)
    }

    /**
     * The values keep whatever _id contentValues carries; with updateId true the id is then read
     * from the last segment of the returned URI.
     */
    fun insertContact(contact: CocoContact, updateId: Boolean = true) {
        val values = contact.contentValues
        val uri = context.contentResolver.insert(DataProvider.CONTENT_URI_CONTACTS, values)
        if (updateId) {
            contact.id = uri!!.lastPathSegment!!.toInt()
        }
    }

    fun maybeInsertContact(contact: CocoContact) {
        // Checked by id, not by lnum.
        if (!Cache.hasContact(contact.id)) {
            insertContact(contact, false)
        }
    }

    fun deleteContact(contactId: Int) {
        context.contentResolver.delete(DataProvider.CONTENT_URI_CONTACTS, "_id =? ", arrayOf(contactId.toString()))
    }

    fun getUnsubscribedContacts(): ArrayList<CocoContact> {
        val contacts = ArrayList<CocoContact>()
        // Active contacts that are not subscribed.
        val cursor = context.contentResolver?.query(DataProvider.CONTENT_URI_CONTACTS, null, "isactive = ?  AND subscribed = ? ",
                arrayOf("1", "0"), null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val contact = CocoContact.fromCursor(cursor)
                    contacts.add(contact)
                } while (cursor.moveToNext())
            }
        }
        return contacts
    }

    fun unsubscribeContacts() {
        val values = ContentValues(1)
        values.put("subscribed", 0)
        // No selection is given, so every contact row gets subscribed set to 0.
        context.contentResolver.update(DataProvider.CONTENT_URI_CONTACTS, values, null, null)
    }

    /**
     * Inserts the contact unless an active contact with the same lnum already exists. If one
     * exists and the given contact is silent, the stored entry is updated instead.
     * @return false if an active contact with this lnum already exists and the given contact is not silent
     */
    fun maybeAddContact(contact: CocoContact, subscribe: Boolean): Boolean {
        synchronized(ADD_CONTACT_LOCK) {
            if (Cache.hasActiveContact(contact.lNum)) {
                return if (Cache.hasActiveContact(contact.lNum) && !contact.isSilent) {
                    false
                } else if (Cache.hasActiveContact(contact.lNum) && contact.isSilent) {
                    // The cached row's id is copied into the given contact so that updateContact
                    // overwrites that existing row with the given contact's values.
                    contact.id = Cache.getActiveContact(contact.lNum).id
                    updateContact(contact)
                    true
                } else false
            } else {
                // A new contact gets its id from the insert; subscription and avatar download run
                // only for newly inserted contacts and only when subscribe is true.
                insertContact(contact)
                if (subscribe) {
                    xmppConnectionService.subToNumber(contact.lNum)
                    xmppConnectionService.downloadAvatar(contact.lNum)
                }
            }
        }
        return true
    }

    fun maybeAddContact(lnum: Long, silent: Boolean, subscribe: Boolean): Boolean {
        synchronized(ADD_CONTACT_LOCK) {
            // An existing non-silent contact yields false; an existing silent one yields true and
            // is switched to non-silent only when silent is false, for example a stored silent
            // contact with silent false is updated and true is returned.
            val contact = Cache.getActiveContact(lnum)
            if(contact != null) {
                return if (!contact.isSilent) {
                    false
                } else if (contact.isSilent) {
                    if (!silent) {
                        contact.setIsSilent(false)
                        updateContact(contact)
                    }
                    true
                } else false
            } else {
                // The new contact is stored active with the requested silent flag, and its id is
                // set from the insert.
                val newContact = CocoContact(lnum)
                newContact.setIsActive(true)
                newContact.setIsSilent(silent)
                insertContact(newContact)
                if (subscribe) {
                    xmppConnectionService.subToNumber(lnum)
                    xmppConnectionService.downloadAvatar(newContact.lNum)
                }
            }
        }
        return true
    }

    /**
     * The provider is queried first; if no chat is found, number and contact are looked up by id
     * in Cache without an active check, and null is returned if either is missing.
     */
    fun getChat(numberId: Int, contactId: Int, createIfNeeded: Boolean): Chat? {
        var chat = getChat(numberId, contactId)
        if (chat == null && createIfNeeded) {
            val number = Cache.getNumber(numberId)
            if (number == null) return null
            val contact = Cache.getContact(contactId)
            if (contact == null) return null
            // maybeInsertChat checks Cache again before inserting, so a chat known to Cache is
            // returned rather than duplicated.
            chat = maybeInsertChat(number, contact)
        }
        return chat
    }

    fun getChat(numberId: Int, contactId: Int): Chat? {
        var chat: Chat? = null
        // Only rows with type 4 for this number and contact match, and the first one is returned.
        val cursor = context.contentResolver!!.query(DataProvider.CONTENT_URI_CHATS, null, "type =? AND lnum_own_id =?  AND lnum_third_id =?",
                arrayOf("4", numberId.toString(), contactId.toString()), null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                chat = Chat.fromCursor(cursor)
            }
        }
        return chat
    }

    /**
     * Updates the chat summary row (last message text, unread count, timestamp and total) from the
     * cached chat, and does nothing if Cache has no chat for message.chatId.
     */
    private fun updateChat(message: Message) {
        val chat = Cache.getChat(message.chatId)
        if (chat != null) {
            val values = ContentValues(5)

            if (message.contentType == Message.TYPE_TEXT) {
                // A 100-character body is cut with substring(0, 81), keeping 81 characters, and
                // then gets "..." appended; bodies of 80 characters or fewer stay whole.
                val body = if (message.body.length > 80) message.body.substring(0, 81).replace("\r\n", " ").replace("\n", " ") + "..." else message.body
                // CRLF is replaced before LF, so a CRLF becomes one space rather than two.
                values.put("text_last_message", body.replace("\r\n", " ").replace("\n", " "))
            } else if (message.contentType == Message.TYPE_IMAGE) {
                values.put("text_last_message", context.getString(R.string.chat_picture))
            } else {
                if (message.isSystemMessage) {
                    // Only system messages of non-text, non-image types raise the cached total
                    // before it is written below.
                    chat.incrementTotalMessages()
                }
                values.put("text_last_message", "")
            }

            values.put("unread_messages", chat.unreadMessages)
            values.put("timestamp", message.timeStamp)
            values.put("total_messages", chat.totalMessages)
            context.contentResolver!!.update(Uri.parse(DataProvider.CONTENT_URI_CHATS.toString() + "/" + message.chatId), values, null, null)
        }
    }

    /**
     * Returns the autoincrement sequence value of the numbers table, or null if there is none.
     */
    fun lastNumberIdUsed(): Long? {
        return autoincrement("numbers")
    }
    /**
     * Returns the autoincrement sequence value of the contacts table, or null if there is none.
     */
    fun lastContactIdUsed(): Long? {
        return autoincrement("contacts")
    }

    private fun autoincrement(table: String): Long? {
        var id: Long? = null
        // The table name is appended as the last path segment, for example the autoincrement URI
        // followed by /numbers.
        val contentUri = Uri.parse(DataProvider.CONTENT_URI_AUTOINCREMENT.toString() + "/" + table)
        val c = context.contentResolver!!.query(contentUri, null, null, null, null)
        c?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Reads seq from the first row only; id stays null when there is no row or no
                // cursor.
                id = cursor.getLong(cursor.getColumnIndex("seq"))
            }
        }
        return id
    }

    /**
     * Converts cursor rows one at a time with transform, using movedToFirst to tell whether the
     * first row has been reached; with autoClose the cursor is closed as soon as it is found empty
     * or exhausted.
     */
    class LazyList<T>(private val cursor: Cursor?, private val transform: (Cursor) -> T, private val autoClose: Boolean = true) {
        private var movedToFirst = false

        /**
         * Calling first again repositions to row 0; an empty cursor is closed when autoClose is
         * set and yields null.
         */
        fun first(): T? {
            return if (cursor != null && !cursor.isClosed) {
                if(cursor.moveToFirst()) {
                    movedToFirst = true
                    transform(cursor)
                } else {
                    if (autoClose) cursor.close()
                    null
                }
            } else null
        }

        /**
         * The first call goes through first; after that the cursor advances, and reaching the last
         * row closes it right after that row is converted. For two rows, calls return row 0, then
         * row 1 (closing the cursor), then null.
         */
        fun next(): T? {
            val result = if (cursor != null && !cursor.isClosed) {
                if (!movedToFirst) {
                    first()
                } else {
                    if (cursor.moveToNext()) {
                        val item = transform(cursor)
                        if (autoClose && cursor.isLast) cursor.close()
                        item
                    } else {
                        if (autoClose) cursor.close()
                        null
                    }
                }
            } else null
            return result
        }

        fun close() {
            cursor?.close()
        }

        fun hasNext(): Boolean {
            return if (cursor != null && !cursor.isClosed) {
                // Before the first move this is true when there are rows, since position -1 is not
                // last; afterwards it is true unless the current row is the last one. For three
                // rows after two next calls, position 1 gives true.
                val result = (movedToFirst || cursor.count > 0) && !cursor.isLast
                // A false answer closes the cursor when autoClose is set, so later calls to next
                // return null.
                if (autoClose && result == false) {
                    cursor.close()
                }
                result
            } else false
        }

        fun count(): Int {
            // Gives 0 when no cursor was supplied.
            return cursor?.count ?: 0
        }
    }
}
