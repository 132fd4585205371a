/*
 * Routes incoming XMPP message stanzas by their numeric type: error packets mark a sent message
 * failed, headlines carry pubsub events, body-less messages carry events, markers, receipts and
 * resend requests, and body-carrying messages become stored received messages. For a body message
 * the code checks the own and third numbers from cto/cfrom, makes sure the contact and chat exist,
 * and passes the body through the end-to-end service. It then builds a Message, notifies the user,
 * sends receipts and persists the message; images are handled only after their download succeeds.
 * Receipts and resend requests carry a crypto element produced by processOutgoing for the
 * number/contact session, and crypto elements arriving on receipts or resend requests go back to
 * processIncoming. State is read from the static Cache and written through the persistence service
 * of the connection service.
 */
package com.evbevik.parser

import android.util.Log
import com.evbevik.entities.Chat
import com.evbevik.entities.CocoCall
import com.evbevik.entities.CocoContact
import com.evbevik.entities.Message
import com.evbevik.entities.Number
import com.evbevik.persistence.Cache
import com.evbevik.services.End2EndEncryptionService
import com.evbevik.services.XmppConnectionService
import com.evbevik.ui.Callback
import com.evbevik.xml.Element
import com.evbevik.xmpp.OnMessagePacketReceived
import com.evbevik.xmpp.pep.Avatar
import com.evbevik.xmpp.stanzas.MessagePacket
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Packets arrive only through onMessagePacketReceived; every other method is a private helper
 * reached from there.
 */
class MessageParser(val service: XmppConnectionService): AbstractParser(service), OnMessagePacketReceived {
    private val TAG = MessageParser::class.java.simpleName

    //no resends of messages that are older than 30 days
    private val maximumResendAge = 1000L * 60 * 60 * 24 * 30

    /**
     * Dispatches on the packet's numeric type: 4 goes to parseError, 5 to parseHeadline, and 0 and
     * 2 are split by whether a body child exists; a packet of any other type is dropped without
     * any action.
     */
    override fun onMessagePacketReceived(packet: MessagePacket) {
        when (packet.type) {
            4 -> parseError(packet)
            5 -> parseHeadline(packet)
            0,
            2 -> {
                // Parse standard messages
                if (packet.hasChild("body")) {
                    parseMessage(packet)
                }
                // All other stuff
                else {
                    parseNonMessage(packet)
                }
            }
        }
    }

    /**
     * Each failed check drops the packet silently: missing cfrom or cto, an own number not active
     * in Cache, no contenttype child, no chat, or no contact in Cache. Long.valueOf throws
     * NumberFormatException on a non-numeric cfrom or cto, and this method does not catch it.
     */
    private fun parseMessage(packet: MessagePacket) {
        //check for errors
        if (packet.cFrom != null && packet.cTo != null) {
            //parse cfrom and cto
            val lNumThird = java.lang.Long.valueOf(packet.cFrom)
            val lNumOwn = java.lang.Long.valueOf(packet.cTo)

            // Check if number registered and fetch it, otherwise drop.
            val number = Cache.getActiveNumber(lNumOwn)
            // Only numbers active in Cache accept messages, so for any other number no contact,
            // chat or receipt is created.
            if (number != null) {
                //parse content type of message
                if (packet.hasChild("contenttype")) {
                    val contentType = packet.contentType
                    //check if contacts database has contact third id
                    mXmppConnectionService.persistenceService.maybeAddContact(lNumThird, true,true)
                    //check if chats database has the chat
                    val chat = mXmppConnectionService.persistenceService.maybeInsertChat(lNumOwn, lNumThird)
                    // The contact is looked up by the chat's third-party id, after maybeAddContact
                    // has run for lNumThird; a null chat or contact ends processing.
                    if (chat != null) {
                        val contact = Cache.getContact(chat.lNumThirdId)
                        if (contact != null) {
                            // Skip sending receipts?
                            var old = false

                            // Parse encryption.
                            var e2e = false
                            try {
                                // e2e is true only when processIncoming returns Result.Keyed, and
                                // it later decides whether receipts carry a crypto element.
                                val e2esession = mXmppConnectionService.end2EndEncryptionService.sessionId(number, contact)

                                // Framing as E2E message?
                                e2e = (mXmppConnectionService.end2EndEncryptionService.processIncoming(packet.findChild("body"), e2esession)
                                        is End2EndEncryptionService.Result.Keyed)
                            } catch (e: End2EndEncryptionService.E2EError.NeedResend) {
                                // A NeedResend error asks the sender to resend, and the message is
                                // not stored; sendResendRequest sends nothing if no crypto element
                                // can be built.
                                sendResendRequest(packet, number, contact)
                                return
                            } catch (e: Exception) {
                                // Any other failure from the encryption service drops the message
                                // without storing it or sending a receipt.
                                return
                            }

                            //parse message & add chat to contact & number
                            val message = parseToMessage(packet, chat)
                            // A null message means building it threw, so nothing is notified,
                            // stored or acknowledged.
                            if (message != null) {
                                //notify, send receipt and send db insertion
                                val showNotification = mXmppConnectionService.preferences.getBoolean("show_notification", true)
                                // show_notification defaults to true and hide to false when they
                                // are unset.
                                val hideConv = mXmppConnectionService.preferences.getBoolean("hide", false)
                                //text
                                if (contentType == Message.TYPE_TEXT) {
                                    //if number is notify
                                    val notify = showNotification && number.isNotify && (!hideConv || number.modeHide != Number.MODE_HIDABLE_NOPASSWORD) && number.modeHide != Number.MODE_HIDABLE_PASSWORD_HIDDEN
                                    //send receipt
                                    if (!old && number.confirmMessages() && packet.id != null){
                                        // Receipts need number.confirmMessages() and a non-null
                                        // packet id, and for text they are sent before the message
                                        // is stored.
                                        sendReceipt(packet, e2e, number, contact)
                                    }
                                    //add notification
                                    if (notify){
                                        // A notification needs show_notification on, a number with
                                        // isNotify, and a mode other than
                                        // MODE_HIDABLE_PASSWORD_HIDDEN; MODE_HIDABLE_NOPASSWORD
                                        // blocks it only while hide is true. Example: hide=true
                                        // with MODE_HIDABLE_NOPASSWORD gives no notification,
                                        // while hide=false with the same mode notifies.
                                        mXmppConnectionService.notificationService.push(message)
                                    }
                                    //add message
                                    if (message.contentType != Message.TYPE_IMAGE) {
                                        // Cache is updated first, then the number and chat data,
                                        // then the stored message row.
                                        Cache.onMessageReceived(message)
                                        mXmppConnectionService.persistenceService.updateNumberAndChat(message)
                                        mXmppConnectionService.persistenceService.insertMessage(message)
                                    }
                                }
                                //image
                                else if (contentType == Message.TYPE_IMAGE && number.acceptMedia()){
                                    //download image & add message
                                    mXmppConnectionService.downloadImage(message, object: Callback<Message> {
                                        // On download failure nothing is stored, notified or
                                        // acknowledged.
                                        override fun error(message: Message) {

                                        }

                                        // Images are stored first, then notified and acknowledged,
                                        // and only after the download succeeds; images for numbers
                                        // whose acceptMedia() is false are dropped before any
                                        // download.
                                        override fun success(message: Message) {
                                            Cache.onMessageReceived(message)
                                            mXmppConnectionService.persistenceService.updateNumberAndChat(message)
                                            mXmppConnectionService.persistenceService.insertMessage(message)

                                            // Same notification rule as for text messages.
                                            if (showNotification && number.isNotify && (!hideConv || number.modeHide != Number.MODE_HIDABLE_NOPASSWORD) && number.modeHide != Number.MODE_HIDABLE_PASSWORD_HIDDEN) {
                                                mXmppConnectionService.notificationService.push(message)
                                            }

                                            if (!old && number.confirmMessages() && packet.id != null) {
                                                sendReceipt(packet, e2e, number, contact)
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a received message from the packet, or null if that fails.
     */
    private fun parseToMessage (packet: MessagePacket, chat: Chat): Message? {
        // Any exception while building, such as a non-numeric cto or cfrom, gives null. The
        // timestamp comes from a delay stamp when one exists, and otherwise from the current time.
        try {
            val message = Message()
            message.remoteMsgId = packet.id
            message.setUuid()
            message.body = packet.body
            message.setIsOwnMessage(false)
            message.timeStamp = timestamp(packet)
            message.contentType = packet.contentType
            message.bubbleType = packet.bubbleType
            message.chatId = chat.id
            message.lNumOwn = java.lang.Long.valueOf(packet.cTo)
            message.lNumThird = java.lang.Long.valueOf(packet.cFrom)
            message.status = Message.STATUS_RECEIVED
            return message
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * get everything else then messages and parse it
     * @param packet
     */
    private fun parseNonMessage (packet: Element) {
        // cfrom is kept as a raw string. The marker and receipt branches need it non-null, while
        // the pubsub branch passes it on even when it is null.
        val lnumFrom = packet.getAttribute("cfrom")
        // The branches are tried in order and only the first match is handled, so a packet with
        // both a pubsub event and a receipt handles only the event.
        if (packet.hasChild("event", "http://jabber.org/protocol/pubsub#event")) {
            // Received pubsub event
            val event = packet.findChild("event", "http://jabber.org/protocol/pubsub#event")
            parseEvent(event!!, packet.getAttribute("cfrom"))
        } else if (lnumFrom != null && packet.hasChild("displayed", "urn:xmpp:chat-markers:0")) {
            val displayed = packet.findChild("displayed", "urn:xmpp:chat-markers:0")
            val id = displayed.getAttribute("id")
            // A displayed chat marker moves the sent message with this id to
            // STATUS_SEND_DISPLAYED.
            mXmppConnectionService.markMessage(lnumFrom,
                    id,
                    Message.STATUS_SEND_DISPLAYED)
        } else if (lnumFrom != null && packet.hasChild("received", "urn:xmpp:chat-markers:0")) {
            val received = packet.findChild("received", "urn:xmpp:chat-markers:0")
            val id = received.getAttribute("id")
            val crypto = received.findChild("crypto")
            // A crypto element in the marker is processed against the original message's session
            // before the status update.
            if (crypto != null) {
                processCrypto(id, crypto)
            }
            mXmppConnectionService.markMessage(lnumFrom,
                    id,
                    Message.STATUS_SEND_RECEIVED)
        } else if (lnumFrom != null && packet.hasChild("received", "urn:xmpp:receipts")) {
            // Plain delivery receipts follow the same steps as received chat markers: crypto
            // first, then STATUS_SEND_RECEIVED.
            val received: Element = packet.findChild("received", "urn:xmpp:receipts")
            val id = received.getAttribute("id")
            val crypto = received.findChild("crypto")
            if (crypto != null) {
                processCrypto(id, crypto)
            }
            mXmppConnectionService.markMessage(lnumFrom,
                    id,
                    Message.STATUS_SEND_RECEIVED)
        } else if (packet.hasChild("x", "http://jabber.org/protocol/muc#user")) {
            val x = packet.findChild("x", "http://jabber.org/protocol/muc#user")
            if (x.hasChild("invite")) {
                // Group invitations are not handled
            }
        } else if (!packet.hasChild("x", "jabber:x:conference")) {
            // Message resend request
            if (packet.hasChild("resend", "coconut:resend")) {
                // A resend request is acted on only when it has an id attribute and a crypto
                // child.
                val resend: Element? = packet.findChild("resend", "coconut:resend")
                if (resend != null) {
                    val id: String? = resend.getAttribute("id")
                    if (id != null) {
                        val r: Element? = packet.findChild("resend", "coconut:resend")
                        if (r != null) {
                            val crypto: Element? = r.findChild("crypto")
                            if (crypto != null) {
                                try {
                                    // lnumFrom may be null or non-numeric; valueOf then throws and
                                    // the request is ignored.
                                    val num = java.lang.Long.valueOf(lnumFrom)
                                    // The numeric sender is later compared with the stored
                                    // message's lNumThird, so only that message's recipient can
                                    // cause a resend.
                                    maybeResendMessage(id, num, crypto)
                                } catch (e: NumberFormatException) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * parse pubsub event: avatars, number registration and missed calls
     * @param event
     */
    private fun parseEvent (event: Element, from: String?) {
        // Only the first item under items is examined, and only when items has a node attribute;
        // the item's xmlns attribute selects avatar, core or missed-call handling.
        val items = event.findChild("items")
        if (items != null && items.getAttribute("node") != null) {
            val item = items.findChild("item")
            if (item != null) {
                val xmlns = item.getAttribute("xmlns")
                if (xmlns != null) {
                    //avatars
                    if (xmlns == "urn:xmpp:avatar") {
                        // Avatar.parseMetadata reads the whole items element. Changes apply only
                        // to owners that are active contacts in Cache, and actions other than
                        // delete and update are ignored.
                        val avatar = Avatar.parseMetadata(items)
                        if (avatar != null && Cache.hasActiveContact(avatar.owner)) {
                            if (avatar.action == "delete"){
                                //delete third avatar
                                mXmppConnectionService.deleteAvatarThird(avatar.owner)
                            }
                            else if (avatar.action == "update"){
                                //request avatar third
                                mXmppConnectionService.onAvatarThirdPublished(avatar.owner)
                            }
                        }
                    }

                    //buddy status updates and register
                    else if (xmlns == "coconut:core") {

                        val actionEl = item.findChild("action")
                        val action = actionEl.getAttribute("val")
                        val lnumEl = item.findChild("lnum")
                        val lnumVal = lnumEl.getAttribute("val")
                        // A non-numeric lnum makes Long.valueOf throw NumberFormatException, which
                        // this branch does not catch.
                        val lnum = java.lang.Long.valueOf(lnumVal)
                        
                        if (action == "register") {
                            //number registered

                            val modeEl = item.findChild("mode")
                            val mode = modeEl.getAttribute("val")
                            val sourceType = Number.parseSourceType(mode)
                            // The mode value becomes a source type through Number.parseSourceType
                            // before the number is inserted.
                            mXmppConnectionService.persistenceService.maybeInsertNumber(lnum!!, sourceType)
                        } else if (action == "unregister") {
                            //number unregistered or forwarding started
                            val modeEl = item.findChild("mode")
                            val mode = modeEl.getAttribute("val")
                            // The normal mode deactivates an own number only if it is active; the
                            // forward mode deactivates the contact; any other mode does nothing.
                            if (mode == "normal") {
                                //deactivate number
                                if (Cache.hasActiveNumber(lnum)) {
                                    // hasActiveNumber is checked first, and getActiveNumber then
                                    // supplies the id to deactivate.
                                    mXmppConnectionService.persistenceService.deactivateNumber(Cache.getActiveNumber(lnum)?.id!!)
                                }
                            } else if (mode == "forward") {
                                //deactivate contact
                                mXmppConnectionService.persistenceService.deactivateContact(lnum)
                            }
                        } else if (action == "subscriber_update") {
                            val subscribers = item.findChild("num_subscribers")
                            val subscribersValue = subscribers.getAttribute("val")
                            // The subscriber count is parsed as a Long and stored for this lnum.
                            val numSubscribers = java.lang.Long.valueOf(subscribersValue)
                            mXmppConnectionService.persistenceService.updateSubscribers(lnum, numSubscribers)
                        }

                    }
                    // Missed calls
                    else if (xmlns == "coconut:calls-missed" || xmlns == "coconut:video-calls-missed") {
                        val coconutTo: Element? = item.findChild("cto")
                        val coconutFrom: Element? = item.findChild("cfrom")
                        val time: Element? = item.findChild("timestamp")
                        // cto, cfrom and timestamp must all be present. Any parse or lookup
                        // failure inside the try is swallowed, so a malformed item records no
                        // call.
                        if (coconutTo != null && coconutFrom != null && time != null) {
                            val tsValue = time.getAttribute("val")
                            try {
                                val ctoValue = coconutTo.getAttribute("val")
                                val ctoVal = java.lang.Long.valueOf(ctoValue)
                                val cfromValue = coconutFrom.getAttribute("val")
                                val cfromVal = java.lang.Long.valueOf(cfromValue)
                                val timestampVal = tsValue.toLong()
                                // Calls are recorded only for an active own number.
                                // maybeAddContact runs before the CocoCall is built, which reads
                                // the caller's id from Cache.getActiveContact.
                                if (Cache.hasActiveNumber(ctoVal)) {
                                    mXmppConnectionService.persistenceService.maybeAddContact(cfromVal, true, true)
                                    // The namespace picks the media: the calls-missed namespace
                                    // gives AUDIO and the video variant gives VIDEO.
                                    val media = if (xmlns == "coconut:calls-missed") CocoCall.Media.AUDIO else CocoCall.Media.VIDEO
                                    val call = CocoCall(
                                            ctoVal,
                                            Cache.getActiveNumber(ctoVal)?.id!!,
                                            cfromVal,
                                            Cache.getActiveContact(cfromVal)?.id!!,
                                            CocoCall.Type.MISSED,
                                            media)
                                    // The stored time is the item's timestamp val, parsed as a
                                    // Long.
                                    call.timestamp = timestampVal
                                    mXmppConnectionService.persistenceService.insertCall(call)
                                    val number = Cache.getActiveNumber(ctoVal)
                                    // The call is stored either way, but the notification is
                                    // skipped when the number is hidden under the current
                                    // preferences.
                                    if (!number.isHidden(mXmppConnectionService.preferences))
                                        mXmppConnectionService.notificationService.push(call)
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }
    
    private fun parseError(packet: MessagePacket) {
        try {
            // The error packet's id is used to mark the matching sent message STATUS_SEND_FAILED,
            // and any exception is ignored.
            mXmppConnectionService.markMessage(packet.id, Message.STATUS_SEND_FAILED)
        } catch (e: Exception) {
        }
    }

    /**
     * Send message received receipt to origin
     * @param packet
     */
    private fun sendReceipt (packet: MessagePacket,
                             includeCrypto: Boolean, number: Number, contact: CocoContact) {
        // Each request style the packet carries gets its own reply, so a packet with both a
        // markable marker and a receipts request produces two packets. cryptoElement is called
        // separately for each reply.
        Log.d(TAG, "Sending receipt. With crypto?: " + includeCrypto)
        if (packet.hasChild("markable", "urn:xmpp:chat-markers:0")) {
            var crypto: Element? = null
            if (includeCrypto) {
                crypto = cryptoElement(number, contact)
            }
            val pack =
                    mXmppConnectionService.messageGenerator.received(packet, "urn:xmpp:chat-markers:0", crypto)
            mXmppConnectionService.sendMessagePacket(pack)
        }
        if (packet.hasChild("request", "urn:xmpp:receipts")) {
            var crypto: Element? = null
            if (includeCrypto) {
                crypto = cryptoElement(number, contact)
            }
            val pack =
                    mXmppConnectionService.messageGenerator.received(packet, "urn:xmpp:receipts", crypto)
            mXmppConnectionService.sendMessagePacket(pack)
        }
    }

    private fun sendResendRequest(packet: MessagePacket, number: Number, contact: CocoContact) {
        val crypto = cryptoElement(number, contact)
        // If the session leaves the crypto element unprocessed, no resend request is sent at all.
        if (crypto != null) {
            val pack = mXmppConnectionService.messageGenerator
                    .generateResendRequest(packet, crypto)
            mXmppConnectionService.sendMessagePacket(pack)
        }
    }

    /**
     * Builds a crypto element with fixed content and runs it through processOutgoing for this
     * number/contact session. An Unprocessed result gives null, so receipts go out without crypto
     * and resend requests are not sent.
     */
    private fun cryptoElement(number: Number, contact: CocoContact): Element? {
        val crypto = Element("crypto")
        crypto.setContent("123")
        val session = mXmppConnectionService.end2EndEncryptionService.sessionId(number, contact)
        val res = mXmppConnectionService.end2EndEncryptionService.processOutgoing(crypto, session)
        if (res is End2EndEncryptionService.Result.Unprocessed) return null
        return crypto
    }

    private fun processCrypto(messageId: String, crypto: Element) {
        // Follows the message id to its chat, own number and contact, and stops quietly at any
        // missing link. Errors from processIncoming are swallowed, so the caller still updates the
        // message status.
        val message = mXmppConnectionService.persistenceService.getMessage(messageId) ?: return
        val chatId = message.chatId
        val chat   = Cache.getChat(chatId) ?: return
        val number = Cache.getNumber(chat.lNumOwnId) ?: return
        val contact= Cache.getContact(chat.lNumThirdId) ?: return

        try {
            val session = mXmppConnectionService.end2EndEncryptionService.sessionId(number, contact)
            mXmppConnectionService.end2EndEncryptionService.processIncoming(crypto, session)
        } catch (e: Exception) { }
    }

    private fun maybeResendMessage(messageId: String, requestingLnum: Long, requestCrypto: Element) {
        val message = mXmppConnectionService.persistenceService.getMessage(messageId) ?: return
        val chat    = Cache.getChat(message.chatId) ?: return
        val number  = Cache.getNumber(chat.lNumOwnId) ?: return
        val contact = Cache.getContact(chat.lNumThirdId) ?: return

        // Example: a message sent 31 days ago is about 2,678,400,000 ms old, which is above
        // 2,592,000,000, so it is not resent.
        val messageAge = Date().time - message.timeStamp
        // Only a message still in STATUS_SEND, addressed to the requester, with both number and
        // contact active, qualifies for a resend.
        if (message.status != Message.STATUS_SEND || message.lNumThird != requestingLnum
                || !number.isActive || !contact.isActive || messageAge > maximumResendAge) {
            return
        }

        try {
            val session = mXmppConnectionService.end2EndEncryptionService.sessionId(number, contact)
            // The request's crypto is processed first; if that throws, the resend is skipped.
            mXmppConnectionService.end2EndEncryptionService.processIncoming(requestCrypto, session)

            mXmppConnectionService.resendStoredMessage(message)
        } catch (e: Exception) { }
    }

    /**
     * parse headline
     * @param packet
     */
    private fun parseHeadline (packet: MessagePacket){
        // Unlike parseNonMessage, this passes packet.from as the sender, not the cfrom attribute.
        if (packet.hasChild("event", "http://jabber.org/protocol/pubsub#event")) {
            // Received pubsub event
            val event = packet.findChild("event", "http://jabber.org/protocol/pubsub#event")
            parseEvent(event!!, packet.from)
        }
    }

    /**
     * The delay child's stamp gives the sent time; without a stamp, or when parsing fails, the
     * local clock is used.
     */
    private fun timestamp(packet: MessagePacket) : Long {
        val delayElement = packet.findChild("delay")
        val stamp = delayElement?.getAttribute("stamp")

        return if (stamp != null) timestampFromIso8601(stamp) ?: System.currentTimeMillis()
        else System.currentTimeMillis()
    }

    private fun timestampFromIso8601(stamp: String) : Long? {
        // Only the exact form with three millisecond digits and a trailing Z parses; a stamp
        // without the fraction raises ParseException and yields null. A new formatter per call
        // means no SimpleDateFormat instance is shared between threads.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // UTC is set because the trailing Z is matched as literal text, not read as a zone.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        return try {
            val timestamp = dateFormat.parse(stamp)
            timestamp.time
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }
}
