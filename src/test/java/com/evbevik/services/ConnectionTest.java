/*
 * Robolectric tests that drive XmppConnectionService against one StandIn shared by every test,
 * covering reconnection after a dropped socket or a lost pong, queuing and replay while offline,
 * presence, pushes and notifications. Most tests call register to start the service and register
 * an account, then watch the static Account status: setUp sets it to -1, and tearDown disconnects
 * and waits for -1 again. The StandIn is built once, repointed at each test's application in
 * setUp, and closed after the last test. Helpers read alarm delays from the shadow AlarmManager,
 * fire alarms, and pass recorded service starts to onStartCommand with rising start ids, so the
 * service's code actually runs on them.
 */
package com.evbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.evbevik.CoconutStanzas;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.fcm.MyFcmListenerService;
import com.evbevik.entities.Chat;
import com.evbevik.entities.Message;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.ui.ChatFragment;
import com.evbevik.ui.MainActivity;
import com.evbevik.ui.Callback;
import com.evbevik.xmpp.OnStatusChanged;
import com.evbevik.xmpp.XmppConnection;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Static because JUnit makes a new test instance per test; it is null before the first test
     * and after stopStandIn.
     */
    private static StandIn standIn;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never start the service, which is why tearDown checks it.
     */
    private XmppConnectionService service;
    /**
     * Pre-incremented before each onStartCommand, so the first id handed over is 2; it resets with
     * each test instance.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // The status is static and would otherwise carry over from the previous test; -1 is the
        // value a dropped or closed link is awaited at.
        Account.setStatus(-1);
        // The application object differs per test, so later tests only repoint the existing
        // StandIn at it.
        if (standIn == null) {
            standIn = new StandIn(app);
        } else {
            standIn.point(app);
        }
    }

    @After
    public void tearDown() throws Exception {
        // whatever state it is in, this test's connection goes offline and stays so
        XmppConnection connection = service == null ? null : ReflectionHelpers.getField(service, "mXmppConnection");
        if (connection != null) connection.disconnect(true);
        // Blocks until the link is down so the next test starts from the offline status.
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
        standIn = null;
    }

    @Test
    public void aDropIsRetriedAfterItsBackOffThroughTheAlarmAndTheJob() throws Exception {
        // Closing the connection's socket through reflection makes the link drop without the
        // service asking for it.
        register("drop@example.com");
        ((Socket) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mXmppConnection"), "mSocket")).close();
        // a retry 10 to 59 s later (the alarm fires a second after its delay), and a job for when a network is there
        JobScheduler jobs = (JobScheduler) service.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // alarmDelay gives Long.MAX_VALUE while no alarm exists, so this waits until both the
        // retry alarm and the reconnection job are scheduled.
        StandIn.await(() -> alarmDelay() <= 60000 && jobs.getPendingJob(ConnectionJobService.RECONNECTION_JOB_ID) != null);
        // Between the drop and the retry the account stays offline.
        assertEquals(-1, Account.getStatus());
        assertTrue(alarmDelay() >= 11000);
        // The job is started with null parameters; its effect is checked through the next service
        // start Robolectric recorded.
        Robolectric.buildService(ConnectionJobService.class).create().get().onStartJob(null);
        assertEquals(XmppConnectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Firing the retry alarm hands its intent to the service, and status 1 shows the
        // connection came back.
        fireAlarm();
        StandIn.await(() -> Account.getStatus() == 1);
    }

    @Test
    public void aLostPongReconnects() throws Exception {
        register("pong@example.com");
        // Resumed in finally so a failed assertion cannot leave the StandIn paused for later
        // tests.
        standIn.pause(true);
        try {
            // what the stand-in sent before it stopped is read first
            Thread.sleep(500);
            // 151 s matches the 151000 ms default ping alarm checked in the PingScheduler test, so
            // the ping is due.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(151));
            start("ping");
            // a ping went out; the next alarm checks its pong 10 s later
            assertEquals(11000, alarmDelay());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
            fireAlarm();
            // With no pong by the 11 s check, the service sets status 0.
            assertEquals(0, Account.getStatus());
        } finally {
            standIn.pause(false);
        }
        // Once the StandIn resumes, the service reconnects on its own.
        StandIn.await(() -> Account.getStatus() == 1);
    }

    @Test
    public void aPingSchedulerWithTheDefaultTimeoutsSetsItsAlarm() {
        // With the default timeouts, check() schedules its next alarm 151 s ahead.
        new PingScheduler(app, new PingScheduler.TimeoutInterface() {
            @Override
            public boolean onPingTimeout() {
                return false;
            }

            @Override
            public void onPongTimeout() {
            }
        }).check();
        assertEquals(151000, alarmDelay());
    }

    @Test
    public void theMainScreenComingAndGoingSetsThePresence() throws Exception {
        register("screen@example.com");
        // A number owned by the registered account, which the other client subscribes to below.
        long own = StandIn.newNumber(service);
        try (StandIn.Client other = standIn.client()) {
            other.send("<iq type='set' id='s'><query xmlns='coconut:iq:cocoroster'><type>subscribe</type><evbevik>"
                    + own + "</evbevik></query></iq>");
            // Waits for the reply to iq 's' so the subscription exists before the activity changes
            // the presence.
            other.expect("id=\"s\"");
            // setup() takes the activity to resumed, which sends online; stop() then sends
            // offline.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            other.expect("<presence val=\"online\"");
            main.stop();
            other.expect("<presence val=\"offline\"");
        }
    }

    @Test
    public void whatIsWrittenOfflineIsSentOnConnectAndQueuedIqsReplayedByTheirType() throws Exception {
        register("queue@example.com");
        // Three fresh numbers: one to unsubscribe, one to subscribe and probe, one to unregister
        // while offline.
        long kept = StandIn.newNumber(service), added = StandIn.newNumber(service), dropped = StandIn.newNumber(service);
        service.subToNumber(kept);
        // The subscription is made online first so the queued unsubscribe has something to undo.
        StandIn.await(() -> number(kept, "subscribers") == 1);
        try (StandIn.Client other = standIn.client()) {
            service.persistenceService.maybeAddContact(other.number, false, false);
            Chat chat = service.persistenceService.maybeInsertChat(kept, other.number);

            // The active network is saved so it can be restored after the offline phase.
            ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = net.getActiveNetworkInfo();
            shadowOf(net).setActiveNetworkInfo(null);
            // Announcing connectivity with no active network puts the account into status 2.
            start(ConnectivityManager.CONNECTIVITY_ACTION);
            assertEquals(2, Account.getStatus());
            Message message = textMessage(chat, "written offline");
            service.sendMessage(message);
            // A message sent with no network gets status 5 instead of going out.
            assertEquals(5, message.getStatus());
            service.sendIq(CoconutStanzas.unsubToNumber(kept), null);
            service.subToNumber(added);
            service.sendActivationProbe(added, new Callback<String>() {
                @Override
                public void success(String result) {
                }

                @Override
                public void error(String result) {
                }
            });
            service.sendIq(CoconutStanzas.unregNumberIq(dropped), null);
            // Five sends were made offline, and the deliver queue holds four rows.
            assertEquals(4, queued());

            shadowOf(net).setActiveNetworkInfo(network);
            start(ConnectivityManager.CONNECTIVITY_ACTION);
            other.expect(">written offline</body>");
            // Waits until the queue is empty and the added number shows one subscriber, proving
            // the replay ran.
            StandIn.await(() -> queued() == 0 && number(added, "subscribers") == 1);
            assertEquals(0, number(kept, "subscribers"));
            // Each replayed IQ took its own effect: kept lost its subscriber and dropped was
            // deactivated.
            assertEquals(0, number(dropped, "isactive"));
        }
    }

    @Test
    public void whatIsWrittenBeforeAnyConnectionIsKeptForResend() {
        // Created directly, without register, so no connection is ever made.
        service = Robolectric.buildService(XmppConnectionService.class).create().get();
        service.persistenceService.maybeInsertNumber(15000000000L, 0);
        service.persistenceService.maybeAddContact(200L, false, false);
        service.sendMessage(textMessage(service.persistenceService.maybeInsertChat(15000000000L, 200L), "early"));
        // The message is kept in storage as unsent rather than lost.
        assertEquals(1, service.persistenceService.getUnsendMessages().size());
    }

    @Test
    public void aMessageResentOnConnectIsSentOnlyOnceAcknowledged() throws Exception {
        register("resend@example.com");
        long own = StandIn.newNumber(service);
        try (StandIn.Client other = standIn.client()) {
            service.persistenceService.maybeAddContact(other.number, false, false);
            Message message = textMessage(service.persistenceService.maybeInsertChat(own, other.number), "resent");
            // Stored with status 5 as if written offline, so the next connect picks it up for
            // resend.
            message.setStatus(5);
            service.persistenceService.insertMessage(message);
            standIn.pause(true);
            try {
                // the service comes online again while the stand-in cannot acknowledge anything
                ((OnStatusChanged) ReflectionHelpers.getField(service, "statusListener")).onStatusChanged();
                // Resending moves the message back to 1; it only reaches 2 after the StandIn
                // acknowledges it below.
                assertEquals(1, (int) service.persistenceService.getMessageStatus(message.getUuid()));
            } finally {
                standIn.pause(false);
            }
            other.expect(">resent</body>");
            StandIn.await(() -> service.persistenceService.getMessageStatus(message.getUuid()) == 2);
        }
    }

    @Test
    public void thePresenceTimerAsksForTheNumberLastOpened() {
        register("timer@example.com");
        service.getPresence(1L);
        service.getPresence(2L);
        long asked = -1;
        // Keeps the extra of the last PRESENCE_TIMER alarm found, so the test passes only if that
        // alarm carries number 2.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (XmppConnectionService.PRESENCE_TIMER.equals(intent.getAction())) {
                asked = intent.getLongExtra(XmppConnectionService.EXTRA_LNUM, -1);
            }
        }
        assertEquals(2L, asked);
    }

    @Test
    public void pushesReachTheServiceAndANewTokenIsSentOnce() {
        register("push@example.com");
        SharedPreferences prefs = service.getPreferences();
        // Registration sends the first token; the flag turning true marks it sent.
        StandIn.await(() -> prefs.getBoolean("fcmTokenSend", false));

        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // A new token clears the flag, and the receiver start makes the service send it again.
        fcm.onNewToken("new");
        startFromReceiver();
        assertFalse(prefs.getBoolean("fcmTokenSend", true));
        StandIn.await(() -> prefs.getBoolean("fcmTokenSend", false));

        // a push wakes the service when the link is down
        service.disconnect(true);
        StandIn.await(() -> Account.getStatus() == -1);
        Map<String, String> data = new HashMap<>();
        data.put("message", "call");
        data.put("cfrom", "1234");
        data.put("session_id", "s1");
        // These keys form the push; the session id is checked below to be left out of the started
        // intent.
        fcm.onMessageReceived(new RemoteMessage(data));
        Intent push = startFromReceiver();
        assertEquals("gcm-message", push.getAction());
        assertEquals("call", push.getStringExtra("message"));
        // the callee's number comes under a key the source keeps hidden, so no call extras go along
        assertFalse(push.hasExtra("session_id"));
        StandIn.await(() -> Account.getStatus() == 1);
    }

    @Test
    public void aNewMessageNotifiesCountsAsUnreadAndItsNotificationOpensTheChat() throws Exception {
        register("note@example.com");
        long own = StandIn.newNumber(service);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service sets up four notification channels.
        assertEquals(4, shadowOf(notifications).getNotificationChannels().size());
        try (StandIn.Client other = standIn.client()) {
            other.send(chatMessage(other.number, own, "hello"));
            // A badge broadcast of 1 shows the message was counted as unread.
            StandIn.await(() -> lastBadge() == 1);
        }
        Notification notification = shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent of the notification's PendingIntent carries the chat id.
        int chatId = opens[opens.length - 1].getIntExtra("chat", -1);
        StandIn.await(() -> Cache.getChat(chatId).getUnreadMessages() == 1);

        // Opening MainActivity with that intent shows the chat, clears the notification and resets
        // the badge to 0.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opens[opens.length - 1]).setup();
        StandIn.await(() -> main.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatFragment);
        assertEquals(null, shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID));
        assertEquals(0, lastBadge());
    }

    @Test
    public void withNotificationsOffAMessageIsStoredWithoutNotice() throws Exception {
        register("quiet@example.com");
        long own = StandIn.newNumber(service);
        // commit writes synchronously, so the setting holds before the message arrives.
        service.getPreferences().edit().putBoolean("show_notification", false).commit();
        try (StandIn.Client other = standIn.client()) {
            other.send(chatMessage(other.number, own, "psst"));
            StandIn.await(() -> {
                PersistenceService.LazyList<Message> messages = service.persistenceService.messages();
                Message first = messages.first();
                // The lazy list is closed before returning so its cursor is not left open.
                messages.close();
                return first != null;
            });
        }
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message was stored but no notification was posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Builds an own outgoing text message with status 1; setUuid gives it the id that
     * getMessageStatus looks up.
     */
    private static Message textMessage(Chat chat, String body) {
        Message message = new Message(chat, body);
        message.setUuid();
        message.setStatus(1);
        message.setBubbleType(1);
        message.setContentType(0);
        message.setType(chat.getType());
        message.setIsOwnMessage(true);
        return message;
    }

    private static String chatMessage(long from, long to, String body) {
        // The body is reused as the stanza id.
        return "<message type='chat' id='" + body + "' cfrom='" + from + "' cto='" + to + "'><body>" + body
                + "</body><contenttype>0</contenttype><bubbletype>1</bubbletype></message>";
    }

    /**
     * Scans every broadcast so far and returns the last badge count, or -1 if none was sent.
     */
    private int lastBadge() {
        int badge = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                badge = intent.getIntExtra("badge_count", -1);
            }
        }
        return badge;
    }

    /** Delivers the broadcasts sent so far and hands the service the start EventReceiver asked for. */
    private Intent startFromReceiver() {
        // Idling the main looper delivers pending broadcasts, so the receiver records its service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        service.onStartCommand(intent, 0, ++startId);
        return intent;
    }

    private void start(String action) {
        service.onStartCommand(new Intent(app, XmppConnectionService.class).setAction(action), 0, ++startId);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Measured against Robolectric's clock, which ShadowSystemClock.advanceBy moves.
     */
    private long alarmDelay() {
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        return alarm == null ? Long.MAX_VALUE : alarm.triggerAtTime - SystemClock.elapsedRealtime();
    }

    private void fireAlarm() {
        // Fires the earliest scheduled alarm, then passes the start its receiver asked for to the
        // service.
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        startFromReceiver();
    }

    private int number(long lnum, String column) {
        try (Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_NUMBERS, new String[]{column},
                "lnum = ?", new String[]{String.valueOf(lnum)}, null)) {
            // -1 means no row exists for that number.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private int queued() {
        try (Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_PACKETS_TO_DELIVER, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void register(String email) {
        // Replaces any service this test held before, so tearDown disconnects only the latest one.
        service = StandIn.startService(app);
        standIn.register(service, email);
    }
}
