/*
 * Keeps pending unread messages, grouped by chat id, and missed calls, grouped by the remote
 * contact's id, and turns them into one summary notification for messages and one for missed
 * calls. push adds an entry and rebuilds the matching notification with sound and ticker. The
 * clear methods remove entries and rebuild silently, or cancel when nothing is left. Each rebuild
 * first drops entries whose own number is marked hidden in preferences, and the launcher badge
 * counts only the visible messages. saveState writes both maps as JSON into preferences, and
 * restoreState reads them back once, from the constructor.
 */
package com.evbevik.services

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.evbevik.R
import com.evbevik.RoundCornerDrawable
import com.evbevik.entities.Chat
import com.evbevik.entities.CocoCall
import com.evbevik.entities.CocoContact
import com.evbevik.entities.Message
import com.evbevik.persistence.Cache
import com.evbevik.ui.MainActivity
import com.evbevik.utils.BadgeUtils
import com.evbevik.utils.CoconutUtils
import com.evbevik.utils.TimeUtils.getExactReadableDate
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes everything it needs from the given XmppConnectionService: the system notification manager,
 * shared preferences, string resources and the file backend used for avatars.
 */
class NotificationService(private val mXmppConnectionService: XmppConnectionService) {
    /**
     * Assigned in init before any other use, which the later !! dereferences rely on.
     */
    private var mNotificationManager: NotificationManager? = null
    /**
     * Chat id to that chat's pending messages in arrival order. The insertion order of chats sets
     * the order of lines in the multi-chat notification and the order in saved state.
     */
    private val msgNotifications: LinkedHashMap<Int, ArrayList<Message>> = LinkedHashMap()
    /**
     * Keyed by lNumThirdId, which push and the rebuild look up with Cache.getContact, so there is
     * one list of missed calls per remote contact.
     */
    private val callNotifications: LinkedHashMap<Int, ArrayList<CocoCall>> = LinkedHashMap()
    private val TAG = "NotificationService"
    /**
     * Chat id currently on screen. push(message) suppresses a notification only when this matches
     * and mIsInForeground is also true.
     */
    var openChat: Int? = null
    private var mIsInForeground = false

    /**
     * restoreState runs before any push, so restored entries sit in the maps but nothing is posted
     * until the next update. Channels exist only from API 26; creating a channel id that already
     * exists keeps the user's settings for it.
     */
    init {
        mNotificationManager = mXmppConnectionService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        restoreState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createMessageNotificationChannel(mXmppConnectionService)
            createCallNotificationChannel(mXmppConnectionService)
            createLowPrioCallNotificationChannel(mXmppConnectionService)
            createForegroundNotificationChannel(mXmppConnectionService)
        }
    }

    /**
     * Each map entry becomes a one-key JSONObject inside an array, so iteration order survives.
     * For example, chat 7 holding messages m1 and m2 is written as {"7":[m1,m2]} under "messages".
     * restoreState expects exactly this layout.
     */
    @Synchronized
    fun saveState() {
        val notifications = JSONObject()
        val msg_notifications = msgNotifications.map { (key, value) ->
            val chat_msgs = value.map { msg -> msg.toJSON() }
            val notifications_entry = JSONObject()
            notifications_entry.put(key.toString(), JSONArray(chat_msgs))
            notifications_entry
        }
        val call_notifications = callNotifications.map { (key, value) ->
            val chat_calls = value.map { call -> call.toJSON() }
            val notifications_entry = JSONObject()
            notifications_entry.put(key.toString(), JSONArray(chat_calls))
            notifications_entry
        }
        notifications.put("messages", JSONArray(msg_notifications))
        notifications.put("calls", JSONArray(call_notifications))
        // apply writes asynchronously, and the new string replaces any earlier saved state under
        // the same key.
        mXmppConnectionService.preferences.edit().putString("notifications", notifications.toString(0)).apply()
    }

    /**
     * Reads the saved string and then deletes it, so each saved copy is restored at most once.
     */
    private fun restoreState() {
        try {
            val noti = mXmppConnectionService.preferences.getString("notifications", null)
            if (noti != null) {
                // The key is removed before parsing. If parsing then throws a JSONException, the
                // saved copy is already gone, and the maps keep only the entries read before the
                // failure.
                mXmppConnectionService.preferences.edit().remove("notifications")
                    .apply()
                val notifications = JSONObject(noti)

                val messages = notifications.getJSONArray("messages")
                for (i in 0 until messages.length()) {
                    val chat_msgs = messages.getJSONObject(i)
                    // Only the first key of each object is read, matching the one-key objects that
                    // saveState writes. For a non-numeric key, key.toInt() throws
                    // NumberFormatException, which the JSONException catch does not cover.
                    val key = chat_msgs.keys().next()
                    val msg_array = chat_msgs.getJSONArray(key)
                    val msgs = ArrayList<Message>()
                    for (j in 0 until msg_array.length()) {
                        val msg = msg_array.getJSONObject(j)
                        msgs.add(Message(msg))
                    }
                    msgNotifications[key.toInt()] = msgs
                }

                // getJSONArray throws when "calls" is absent, so such a string leaves the messages
                // restored and the calls empty.
                val calls = notifications.getJSONArray("calls")
                for (i in 0 until calls.length()) {
                    val chat_calls = calls.getJSONObject(i)
                    val key = chat_calls.keys().next()
                    val call_array = chat_calls.getJSONArray(key)
                    val calls = ArrayList<CocoCall>()
                    for (j in 0 until call_array.length()) {
                        val call = call_array.getJSONObject(j)
                        calls.add(CocoCall(call))
                    }
                    callNotifications[key.toInt()] = calls
                }
            }
        } catch (ignored: JSONException) {
        }
    }

    /**
     * High importance channel with lights off. Vibration is enabled, but the pattern {0} holds
     * only a zero delay and no vibrate segment.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createCallNotificationChannel(service: XmppConnectionService) {
        val notificationChannel =
            NotificationChannel(CALL_CHANNEL_ID, CALL_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = longArrayOf(0)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Same settings as the high priority call channel, except IMPORTANCE_LOW, which posts without
     * sound or heads-up display.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createLowPrioCallNotificationChannel(service: XmppConnectionService) {
        val notificationChannel =
            NotificationChannel(LOW_PRIO_CALL_CHANNEL_ID, LOW_PRIO_CALL_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = longArrayOf(0)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Default importance with lights and vibration on, and the light color taken from a fixed ARGB
     * value.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createMessageNotificationChannel(service: XmppConnectionService) {
        val notificationChannel =
            NotificationChannel(MESSAGE_CHANNEL_ID, MESSAGE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.lightColor = 0xff00ff00.toInt()
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Low importance with no lights or vibration; createForegroundNotification builds on this
     * channel from API 26.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createForegroundNotificationChannel(service: XmppConnectionService) {
        val notificationChannel =
            NotificationChannel(
                FOREGROUND_CHANNEL_ID,
                FOREGROUND_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Checks run in this order: open-chat suppression first, then a chat missing from Cache drops
     * the message. Only after both does the message get stored, so every key in msgNotifications
     * had a cached chat at push time.
     */
    @Synchronized
    fun push(message: Message) {
        // don't notify for messages of the chat that is currently open
        if (mIsInForeground && openChat != null && openChat == message.chatId)
            return

        val chatId = message.chatId
        // don't notify if chat doesn't exist
        if (Cache.getChat(chatId) == null)
            return

        // add message to notifications
        if (msgNotifications.containsKey(chatId)) {
            msgNotifications[chatId]?.add(message)
        } else {
            val arrayList = ArrayList<Message>()
            msgNotifications[chatId] = arrayList
            arrayList.add(message)
        }

        // notify=true makes the rebuild add ticker, high priority, vibration and sound. The badge
        // then shows visible messages, e.g. 3 in one chat plus 1 in another gives 4.
        updateNotification(true, message)
        BadgeUtils.setBadge(mXmppConnectionService, badgeCount())
    }

    /**
     * There is no foreground check here, so missed calls are recorded even while the app is open,
     * as long as the contact is cached. Repeated calls from one contact accumulate in one list.
     */
    @Synchronized
    fun push(call: CocoCall) {
        val lNumThirdId = call.lNumThirdId
        // don't notify if contact doesn't exist
        if (Cache.getContact(lNumThirdId) == null)
            return

        // add call to notifications
        if (callNotifications.containsKey(lNumThirdId)) {
            callNotifications[lNumThirdId]?.add(call)
        } else {
            val arrayList = ArrayList<CocoCall>()
            callNotifications[lNumThirdId] = arrayList
            arrayList.add(call)
        }

        // The badge is not refreshed here, since badgeCount counts only messages.
        updateCallNotification(true, call)
    }

    /**
     * Both rebuilds run with notify=false on empty maps, so both notifications are cancelled and
     * the badge drops to 0.
     */
    @Synchronized
    fun clear() {
        msgNotifications.clear()
        callNotifications.clear()
        updateNotification(false, null)
        updateCallNotification(false, null)
        BadgeUtils.setBadge(mXmppConnectionService, badgeCount())
    }

    /**
     * Only message state changes. Remaining chats are rebuilt with notify=false, so there is no
     * ticker or sound. An absent id still triggers a rebuild.
     */
    @Synchronized
    fun clear(chatId: Int) {
        msgNotifications.remove(chatId)
        updateNotification(false, null)
        BadgeUtils.setBadge(mXmppConnectionService, badgeCount())
    }

    /**
     * Removes one contact's missed calls and rebuilds silently. The badge refresh recomputes from
     * messages only, so this removal alone leaves the count unchanged.
     */
    @Synchronized
    fun clearCallNotification(lNumThirdId: Int) {
        callNotifications.remove(lNumThirdId)
        updateCallNotification(false, null)
        BadgeUtils.setBadge(mXmppConnectionService, badgeCount())
    }

    /**
     * Counts messages only in chats whose own number is not hidden. For example, chats with 2 and
     * 5 messages, where the second chat's number is hidden, give 2.
     */
    private fun badgeCount(): Int {
        val filteredMessageNotifications = filterHiddenMessages(msgNotifications)

        return unreadMessagesCount(filteredMessageNotifications)
    }

    private fun unreadMessagesCount(noti: LinkedHashMap<Int, ArrayList<Message>>): Int {
        var count = 0
        for (arr in noti.values) {
            count += arr.size
        }

        return count
    }

    /* MESSAGE NOTIFICATIONS */
    private fun updateNotification(notify: Boolean, msg: Message?) {
        // Rebuilds the single message notification from current state. msg is only used for the
        // ticker in the multi-chat case.
        val preferences = mXmppConnectionService.preferences
        val ringtone = preferences.getString("notification_ringtone", null)
        val vibrate = preferences.getBoolean("vibrate_on_notification", true)

        // Shadows the field with a filtered copy, so every read below sees only chats whose own
        // number is not hidden.
        val msgNotifications = filterHiddenMessages(msgNotifications)

        // With no visible chat left, the notification is cancelled instead of being posted empty.
        if (msgNotifications.size == 0) {
            mNotificationManager!!.cancel(NOTIFICATION_ID)
            return
        } else {
            val mBuilder =
                NotificationCompat.Builder(mXmppConnectionService, MESSAGE_CHANNEL_ID)
            mBuilder.setSmallIcon(R.drawable.ic_notification)
            mBuilder.color = ContextCompat.getColor(mXmppConnectionService, R.color.main_theme_dark)

            // One chat, so the title, text and tap target all refer to it. For example, messages
            // A, B, C give big text "A\nB\nC", collapsed text C and number 3.
            if (msgNotifications.size == 1) {
                val messages = msgNotifications.values.iterator().next()
                // A chat key with an empty list counts as nothing to show.
                if (messages.size < 1) {
                    mNotificationManager!!.cancel(NOTIFICATION_ID)
                    return
                }

                val message = messages[0]

                // !! requires both the chat and its remote contact to be in Cache; push checked
                // only the chat.
                val chat = Cache.getChat(message.chatId)!!
                val contact = Cache.getContact(chat.lNumThirdId)!!

                setAvatar(contact, mBuilder)

                // Only Chat.TYPE_CHAT uses the contact's readable name; every other type keeps the
                // fixed title.
                var title = "groupchat"
                // type 4: chat with a single contact
                if (chat.type == Chat.TYPE_CHAT) {
                    title = contact.readableName
                }
                mBuilder.setContentTitle(title)
                val body = StringBuilder()
                for (i in messages.indices) {
                    body.append(messages[i].getReadableBody(mXmppConnectionService))
                    if (i != messages.size - 1) {
                        body.append("\n")
                    }
                }
                mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body.toString()))
                mBuilder.setContentText(messages[messages.size - 1].getReadableBody(mXmppConnectionService))
                if (notify) {
                    mBuilder.setTicker("$title: " + messages[messages.size - 1].getReadableBody(mXmppConnectionService))
                }
                mBuilder.setContentIntent(createContentIntent(chat.id))
                // A single message sets no number, so the count appears only from two messages on.
                if (messages.size > 1) {
                    mBuilder.setNumber(messages.size)
                }
            } else {
                // Several chats: one inbox line per chat showing that chat's first stored message.
                // For chats named X and Y, the buffer becomes "X, Y, " and is trimmed to "X, Y"
                // for the collapsed text.
                val style = NotificationCompat.InboxStyle()
                style.setBigContentTitle(msgNotifications.size.toString() + " " + mXmppConnectionService.getString(R.string.unread_chats))

                val buffer = StringBuilder()
                for (messages in msgNotifications.values) {
                    if (messages.size > 0) {
                        val message = messages[0]
                        val chat = Cache.getChat(message.chatId)!!
                        val contact = Cache.getContact(chat.lNumThirdId)

                        var name = "error"
                        // type 4: chat with a single contact, type 5: group chat
                        if (chat.type == Chat.TYPE_CHAT) {
                            // A contact with empty first and last names falls back to the
                            // hyphenated short form of the chat's lNumThird. Otherwise the joined
                            // name is used, with spaces and control characters trimmed from both
                            // ends.
                            name = if (contact!!.firstname.isEmpty() && contact.lastname.isEmpty()) {
                                com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(chat.lNumThird))
                            } else {
                                (contact.firstname + " " + contact.lastname).trim { it <= ' ' }
                            }
                        } else if (chat.type == Chat.TYPE_GROUPCHAT) {
                            name = "groupchat"
                        }

                        // Html.fromHtml renders the chat name in bold ahead of the message body.
                        style.addLine(Html.fromHtml("<b>$name</b> ${messages[0].getReadableBody(mXmppConnectionService)}"))
                        buffer.append(name)
                        buffer.append(", ")
                    }
                }

                // Drops the trailing ", ". The guard covers the case where every list was empty
                // and nothing was appended.
                if (buffer.length >= 2)
                    buffer.delete(buffer.length - 2, buffer.length)
                mBuilder.setContentTitle(msgNotifications.size.toString() + " " + mXmppConnectionService.getString(R.string.unread_chats))
                mBuilder.setContentText(buffer.toString())
                mBuilder.setStyle(style)
                // The ticker names the sender of the message that triggered this update, looked up
                // again through Cache.
                if (notify && msg != null) {
                    val chat = Cache.getChat(msg.chatId)!!
                    val contact = Cache.getContact(chat.lNumThirdId)!!
                    mBuilder.setTicker(contact.readableName + ": " + msg.getReadableBody(mXmppConnectionService))
                }
                // null makes a tap open the chat list rather than one chat.
                mBuilder.setContentIntent(createContentIntent(null))
            }

            // Only a new arrival raises priority and adds vibration and sound; silent rebuilds
            // keep the defaults. The pattern 0, 210, 70, 70 means no delay, vibrate 210 ms, pause
            // 70 ms, vibrate 70 ms.
            if (notify) {
                mBuilder.priority = Notification.PRIORITY_HIGH
                if (vibrate) {
                    val pattern = 70L
                    mBuilder.setVibrate(longArrayOf(0, 3 * pattern, pattern, pattern))
                }
                // The preference holds a URI string. null leaves the builder without an explicit
                // sound.
                if (ringtone != null) {
                    mBuilder.setSound(Uri.parse(ringtone))
                }
            }

            // Before API 26 the light blinks 2000 ms on and 4000 ms off; from API 26 the channel's
            // light settings apply instead.
            mBuilder.setLights(-0x1, 2000, 4000)

            // Posting again under the same id replaces the earlier notification, so message
            // updates always overwrite one entry in the shade.
            val notification = mBuilder.build()
            mNotificationManager!!.notify(
                NOTIFICATION_ID,
                notification
            )
        }
    }

    /**
     * Same flow as updateNotification, for missed calls under CALL_NOTIFICATION_ID, showing call
     * dates instead of message bodies.
     */
    private fun updateCallNotification(notify: Boolean, call: CocoCall?) {
        val preferences = mXmppConnectionService.preferences
        val ringtone = preferences.getString("notification_ringtone", null)
        val vibrate = preferences.getBoolean("vibrate_on_notification", true)

        // The filtered copy drops individual hidden calls and any contact left with none.
        val callNotifications = filterHiddenCalls(callNotifications)

        if (callNotifications.size == 0) {
            mNotificationManager!!.cancel(CALL_NOTIFICATION_ID)
            return
        } else {
            val mBuilder =
                NotificationCompat.Builder(
                    mXmppConnectionService,
                    MESSAGE_CHANNEL_ID
                )
            mBuilder.setSmallIcon(R.drawable.ic_notification)
            mBuilder.color = ContextCompat.getColor(mXmppConnectionService, R.color.main_theme_dark)

            // One contact. For example, three calls give a title of the count, missed_calls and
            // from strings with the bold name, big text listing all three dates, collapsed text
            // with the first date and a ticker with the last.
            if (callNotifications.size == 1) {
                val calls = callNotifications.values.iterator().next()
                if (calls.size < 1) {
                    mNotificationManager!!.cancel(CALL_NOTIFICATION_ID)
                    return
                }

                val firstCall = calls[0]

                val contact = Cache.getContact(firstCall.lNumThirdId)!!

                setAvatar(contact, mBuilder)

                val title = contact.readableName
                // The singular string is used for exactly one call; otherwise the count precedes
                // the plural string.
                val pre = if (calls.size == 1)
                    mXmppConnectionService.getString(R.string.missed_call)
                else
                    calls.size.toString() + " " + mXmppConnectionService.getString(R.string.missed_calls)

                mBuilder.setContentTitle(Html.fromHtml("$pre ${mXmppConnectionService.getString(R.string.from)} <b>$title</b>"))
                val body = StringBuilder()
                for (i in calls.indices) {
                    body.append(getExactReadableDate(mXmppConnectionService, calls[i].timestamp))
                    if (i != calls.size - 1) {
                        body.append("\n")
                    }
                }
                mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body.toString()))
                mBuilder.setContentText(getExactReadableDate(mXmppConnectionService, calls[0].timestamp))
                if (notify) {
                    mBuilder.setTicker("$title: " + getExactReadableDate(mXmppConnectionService, calls[calls.size - 1].timestamp))
                }
                // The Call back action carries the numbers and ids of the last call in the list.
                mBuilder.addAction(
                    R.drawable.ic_call_white_24dp,
                    "Call back",
                    createCallIntent(calls[calls.size - 1])
                )
                // Tapping hands the whole list for this contact to MainActivity under the extra
                // "call".
                mBuilder.setContentIntent(showCallIntent(calls))
            } else {
                // Several contacts: each line shows the bold name, the last call's date, and the
                // count in parentheses when above one, e.g. "name date (3)".
                val style = NotificationCompat.InboxStyle()
                style.setBigContentTitle(callNotifications.size.toString() + " " + mXmppConnectionService.getString(R.string.missed_calls))

                val buffer = StringBuilder()
                for (calls in callNotifications.values) {
                    if (calls.size > 0) {
                        val call = calls[0]
                        val contact = Cache.getContact(call.lNumThirdId)!!

                        val name = contact.readableName

                        style.addLine(Html.fromHtml("<b>$name</b> ${getExactReadableDate(
                            mXmppConnectionService,
                            calls[calls.size - 1].timestamp
                        ) + if (calls.size > 1) " (" + calls.size + ")" else ""}"))
                        buffer.append(name)
                        buffer.append(", ")
                    }
                }

                if (buffer.length >= 2)
                    buffer.delete(buffer.length - 2, buffer.length)
                mBuilder.setContentTitle(callNotifications.size.toString() + " " + mXmppConnectionService.getString(R.string.missed_calls))
                mBuilder.setContentText(buffer.toString())
                mBuilder.setStyle(style)
                // The ticker names the contact of the call that triggered this update.
                if (notify && call != null) {
                    val contact = Cache.getContact(call.lNumThirdId)!!
                    mBuilder.setTicker(contact.readableName + ": " + getExactReadableDate(mXmppConnectionService, call.timestamp))
                }
                mBuilder.setContentIntent(createContentIntent(null))
            }

            // Same vibration pattern and sound as messages, but priority is not raised here.
            if (notify) {
                if (vibrate) {
                    val pattern = 70L
                    mBuilder.setVibrate(longArrayOf(0, 3 * pattern, pattern, pattern))
                }
                if (ringtone != null) {
                    mBuilder.setSound(Uri.parse(ringtone))
                }
            }

            mBuilder.setLights(-0x1, 2000, 4000)

            val notification = mBuilder.build()
            mNotificationManager!!.notify(
                CALL_NOTIFICATION_ID,
                notification
            )
        }
    }

    /**
     * Sets a large icon only when the contact reports an avatar and the file backend returns a
     * drawable for the requested width 48.
     */
    private fun setAvatar(contact: CocoContact, mBuilder: NotificationCompat.Builder) {
        if (contact.hasAvatar()) {
            try {
                val width = 48
                val drawable = mXmppConnectionService.fileBackend.getAvatar(
                    contact.id.toString(),
                    false,
                    false,
                    width
                )
                if (drawable != null) {
                    // Wrapped in RoundCornerDrawable and drawn into an ARGB_8888 bitmap the size
                    // of the returned drawable, not the requested width.
                    val rounded = RoundCornerDrawable(drawable, drawable.width, 0)
                    rounded.setBounds(0, 0, drawable.width, drawable.height)
                    val bitmap = Bitmap.createBitmap(drawable.width, drawable.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    rounded.draw(canvas)
                    mBuilder.setLargeIcon(bitmap)
                }
            } catch (e: FileNotFoundException) {
                // no icon
            }
        }
    }

    /**
     * Builds a back stack with MainActivity's declared parents. All three intent builders use
     * request code 0 with FLAG_UPDATE_CURRENT. Intents differing only in extras match, so a later
     * view_chat PendingIntent replaces the chat id of an earlier one, while the distinct MIME
     * types keep view_chat, view_chats, make_call and view_call apart.
     */
    private fun createContentIntent(chatId: Int?): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(
            mXmppConnectionService
        )
        stackBuilder.addParentStack(MainActivity::class.java)
        val viewConversationIntent = Intent(mXmppConnectionService, MainActivity::class.java)
        viewConversationIntent.action = Intent.ACTION_VIEW
        // A running MainActivity is brought to the top and receives the intent through onNewIntent
        // rather than a new instance being stacked.
        viewConversationIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (chatId != null) {
            viewConversationIntent.type = "evbevik.view_chat"
            viewConversationIntent.putExtra("chat", chatId)
        } else {
            viewConversationIntent.type = "evbevik.view_chats"
        }
        stackBuilder.addNextIntent(viewConversationIntent)
        return stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        )!!
    }

    /**
     * Only SINGLE_TOP is set, so activities above MainActivity are not cleared. The extras carry
     * both numbers and both ids of the call.
     */
    private fun createCallIntent(call: CocoCall): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(
            mXmppConnectionService
        )
        stackBuilder.addParentStack(MainActivity::class.java)
        val viewConversationIntent = Intent(mXmppConnectionService, MainActivity::class.java)
        viewConversationIntent.action = Intent.ACTION_VIEW
        viewConversationIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        viewConversationIntent.type = "evbevik.make_call"
        viewConversationIntent.putExtra("lnum_own", call.lNumOwn)
        viewConversationIntent.putExtra("lnum_third", call.lNumThird)
        viewConversationIntent.putExtra("lnum_third_id", call.lNumThirdId)
        viewConversationIntent.putExtra("lnum_own_id", call.lNumOwnId)
        stackBuilder.addNextIntent(viewConversationIntent)
        return stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        )!!
    }

    /**
     * Passes the contact's call list as a Serializable extra with type view_call.
     */
    private fun showCallIntent(calls: ArrayList<CocoCall>): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(
            mXmppConnectionService
        )
        stackBuilder.addParentStack(MainActivity::class.java)
        val viewConversationIntent = Intent(mXmppConnectionService, MainActivity::class.java)
        viewConversationIntent.action = Intent.ACTION_VIEW
        viewConversationIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        viewConversationIntent.type = "evbevik.view_call"
        viewConversationIntent.putExtra("call", calls)
        stackBuilder.addNextIntent(viewConversationIntent)
        return stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        )!!
    }

    /* END NOTIFICATIONS */

    fun createForegroundNotification(): Notification {
        // Built with the platform Notification.Builder; the channel id is given from API 26 on,
        // where the channel exists.
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(mXmppConnectionService, FOREGROUND_CHANNEL_ID)
            else
                Notification.Builder(mXmppConnectionService)
        builder.setContentTitle(mXmppConnectionService.getString(R.string.app_name))
        builder.setContentText("syncing")
        builder.setContentIntent(createContentIntent(null))
        // setWhen(0) and PRIORITY_MIN keep this entry low in the shade, and a tap opens the chat
        // list.
        builder.setWhen(0)
        builder.setPriority(Notification.PRIORITY_MIN)
        builder.setSmallIcon(R.drawable.ic_notification)
        return builder.build()
    }

    /**
     * A RuntimeException from the manager is logged and swallowed, so callers carry on either way.
     */
    fun dismissForcedForegroundNotification() {
        try {
            mNotificationManager!!.cancel(FOREGROUND_NOTIFICATION_ID)
        } catch (e: RuntimeException) {
            Log.d(TAG, "unable to cancel notification", e)
        }

    }

    /**
     * push(message) reads this flag together with openChat.
     */
    fun setIsInForeground(foreground: Boolean) {
        mIsInForeground = foreground
    }

    fun isInForeground(): Boolean {
        return mIsInForeground
    }

    /**
     * Returns the open chat's lNumThird, or null when no chat is open or the chat is missing from
     * Cache.
     */
    fun getOpenChatNumber(): Long? {
        return if (openChat != null)
            Cache.getChat(openChat!!)?.lNumThird
        else
            null
    }

    /**
     * Keeps chats whose own number, reached through the chat's lNumOwnId, is not hidden,
     * preserving order. Each key needs a cached chat and number, or !! throws. The lists in the
     * result are the same ArrayList objects as in the input.
     */
    @SuppressLint("UseSparseArrays")
    private fun filterHiddenMessages(notifications: LinkedHashMap<Int, ArrayList<Message>>): LinkedHashMap<Int, ArrayList<Message>> {

        val result = LinkedHashMap<Int, ArrayList<Message>>()

        for ((key, _) in notifications) {
            val chat = Cache.getChat(key)
            val number = Cache.getNumber(chat!!.lNumOwnId)

            val hidden = number!!.isHidden(mXmppConnectionService.preferences)

            if (!hidden) {
                result[key] = notifications[key]!!
            }
        }

        return LinkedHashMap(result)
    }

    /**
     * Filters call by call using each call's lNumOwnId, and drops contacts left with no visible
     * calls. An empty input is returned as the same instance.
     */
    private fun filterHiddenCalls(notifications: LinkedHashMap<Int, ArrayList<CocoCall>>): LinkedHashMap<Int, ArrayList<CocoCall>> {

        if (notifications.size == 0)
            return notifications

        val result = LinkedHashMap<Int, ArrayList<CocoCall>>()

        for (lNumThirdId in notifications.keys) {
            val calls = notifications[lNumThirdId]!!

            val result_calls = ArrayList<CocoCall>()

            for (call in calls) {
                val number = Cache.getNumber(call.lNumOwnId)

                val hidden = number!!.isHidden(mXmppConnectionService.preferences)

                if (!hidden) {
                    result_calls.add(call)
                }
            }

            if (result_calls.size > 0) {
                result[lNumThirdId] = result_calls
            }
        }

        return result
    }

    companion object {
        /**
         * Messages, calls and the foreground entry use separate ids, so each can be posted or
         * cancelled without touching the others.
         */
        const val NOTIFICATION_ID = 9026

        const val CALL_NOTIFICATION_ID = 9028

        const val ONGOING_CALL_NOTIFICATION_ID = 9030

        const val FOREGROUND_NOTIFICATION_ID = 9032

        /**
         * Once created on a device, a channel keeps this id. A different id creates a new channel
         * rather than altering the existing one.
         */
        private const val MESSAGE_CHANNEL_ID = "com.evbevik.coconut.message"
        private const val MESSAGE_CHANNEL_NAME = "Message Channel"

        const val CALL_CHANNEL_ID = "com.evbevik.coconut.high_prio_call"
        private const val CALL_CHANNEL_NAME = "High Priority Call Channel"

        const val LOW_PRIO_CALL_CHANNEL_ID = "com.evbevik.coconut.low_prio_call"
        private const val LOW_PRIO_CALL_CHANNEL_NAME = "Low Priority Call Channel"

        const val FOREGROUND_CHANNEL_ID = "com.evbevik.coconut.foreground"
        private const val FOREGROUND_CHANNEL_NAME = "Foreground Channel"
    }
}
