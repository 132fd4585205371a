/*
 * Robolectric tests of voice and video calls, run through the service's CallAgent against a second
 * StandIn client. setUp grants audio and camera permissions, locks the keyguard and registers,
 * keeping the account's number in own. A Peer pairs a loopback UDP socket that answers
 * connectivity checks with builders of jingle stanzas sent from the client. expect reads the
 * client's side on another thread while the main looper keeps running. Outcomes are checked on the
 * call screens, in notifications and in the stored call log that lastCall reads.
 */
package com.evbevik.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.adapter.FilterCursorWrapper;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoCall;
import com.evbevik.entities.Number;
import com.evbevik.persistence.DataProvider;
import com.evbevik.persistence.Cache;
import com.evbevik.services.NotificationService;
import com.evbevik.services.PersistenceService;
import com.evbevik.services.RegistrationService.RegistrationResponse;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.InCallActivity;
import com.evbevik.ui.MainActivity;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.webrtc.VideoFrontEnd;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private XmppConnectionService service;
    /**
     * The account's own number, from the random-number request at the end of register.
     */
    private long own;

    @Before
    public void setUp() throws Exception {
        Account.setStatus(-1);
        standIn = new StandIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the call screen asks to dismiss a locked keyguard
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        own = register("a@example.com");
    }

    @After
    public void tearDown() throws Exception {
        // setUp can fail before register assigns service, hence the null check.
        if (service != null) service.disconnect(true);
        standIn.close();
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void dialedNumberIsProbedCalledFromTheChosenNumberAndHungUpByThePeer() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Bundle args = new Bundle();
            args.putLong("lnum", peer.number);
            // The StartCall transition gets the peer's lnum as its argument.
            main.show(new MainActivity.Transition.StartCall(args));
            StandIn.await(() -> main.findViewById(R.id.startcall_call_btn) != null);
            // the number given fills the letters, so the dial pad offers its digits
            assertEquals(ContextCompat.getColor(app, R.color.text_main),
                    ((TextView) main.findViewById(R.id.startcall_one_num)).getCurrentTextColor());
            main.findViewById(R.id.startcall_call_btn).performClick();
            StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Calling asks which number to call from, and the first item is taken.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

            // The sid captured by the regex is reused to answer this session and later to
            // terminate it.
            String sid = expect(peer, "action=\"session-initiate\" sid=\"([^\"]+)\"");
            // The answer names the Peer socket as its candidate, so the agent's checks get PONG
            // replies.
            media.answer(peer, own, sid, "audio+");
            StandIn.await(() -> agent().getRunningSession() != null
                    && agent().getRunningSession().state == Session.State.InCall);
            // The call screen is started through the application.
            Intent shown = shadowOf(app).getNextStartedActivity();
            assertEquals(InCallActivity.class.getName(), shown.getComponent().getClassName());

            media.terminate(peer, own, sid, "success");
            StandIn.await(() -> agent().getRunningSession() == null);
            // A call ended by the peer with reason success is logged as OUTGOING.
            assertEquals(CocoCall.Type.OUTGOING, lastCall().getType());
        }
    }

    @Test
    public void incomingCallRingsIsAnsweredOnTheCallScreenAndHungUp() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            media.initiate(peer, own, "in1", "audio+");
            StandIn.await(() -> agent().getRunningSession() != null);
            // The ringing call puts the service in the foreground, and the notification's
            // full-screen intent opens the call screen.
            Notification ringing = shadowOf(service).getLastForegroundNotification();
            InCallActivity screen = screen(shadowOf(ringing.fullScreenIntent).getSavedIntent());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_accept_call).getVisibility());
            screen.findViewById(R.id.incall_accept_call).performClick();
            expect(peer, "action=\"session-accept\"");
            // Accepting sends session-accept, and the wait covers the connectivity checks that
            // follow.
            StandIn.await(() -> agent().getRunningSession().iceNegSuccessfull);

            screen.findViewById(R.id.incall_mic_off).performClick();
            assertTrue(agent().isMuted());
            screen.findViewById(R.id.incall_speaker).performClick();
            assertTrue(agent().getPhone().isSpeakerOn());
            screen.findViewById(R.id.incall_hangup).performClick();
            expect(peer, "action=\"session-terminate\"[^>]*><reason><success");
            // Asserted without a wait: the session is already gone once the peer has read the
            // termination.
            assertNull(agent().getRunningSession());
            assertEquals(CocoCall.Type.INCOMING, lastCall().getType());
        }
    }

    @Test
    public void incomingCallDeclinedOnTheCallScreenTellsTheCaller() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            media.initiate(peer, own, "in2", "audio+");
            StandIn.await(() -> agent().getRunningSession() != null);
            ActivityController<InCallActivity> shown = Robolectric.buildActivity(InCallActivity.class,
                    shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent()).setup();
            // the user leaves the call screen and comes back to it
            shown.pause().stop().restart().resume();
            assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("action_call_event")).size());
            shown.get().findViewById(R.id.incall_hangup).performClick();
            expect(peer, "<decline");
            assertEquals(CocoCall.Type.INCOMING_DECLINED, lastCall().getType());
            shown.pause().stop().destroy();
            // destroy must shut down the screen's worker executor, read here by reflection.
            assertTrue(((ExecutorService) ReflectionHelpers.getField(shown.get(), "worker")).isShutdown());
        }
    }

    @Test
    public void busyUnknownAndUnansweredCallsFail() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            agent().makeAudioCall(own, peer.number);
            String sid = expect(peer, "action=\"session-initiate\" sid=\"([^\"]+)\"");
            // the ringback plays in the communication mode of the call itself
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
            InCallActivity screen = screen(shadowOf(app).getNextStartedActivity());
            media.terminate(peer, own, sid, "busy");
            StandIn.await(() -> agent().getRunningSession() == null);
            // The busy reason shows as participant_busy on the screen, and the call is logged as
            // OUTGOING_FAILED.
            assertEquals(app.getString(R.string.participant_busy),
                    ((TextView) screen.findViewById(R.id.incall_connection_status)).getText().toString());
            assertEquals(CocoCall.Type.OUTGOING_FAILED, lastCall().getType());

            // A call to peer.number + 1, a number other than the peer's, also ends as
            // OUTGOING_FAILED.
            agent().makeAudioCall(own, peer.number + 1);
            StandIn.await(() -> agent().getRunningSession() == null);
            assertEquals(CocoCall.Type.OUTGOING_FAILED, lastCall().getType());

            agent().makeAudioCall(own, peer.number);
            expect(peer, "action=\"session-initiate\"");
            // Moving the main looper's clock on by 61 seconds lets the unanswered call end, and
            // the peer then receives a timeout termination.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            expect(peer, "<timeout");
            assertNull(agent().getRunningSession());
        }
    }

    @Test
    public void unansweredIncomingCallIsStoredAsMissedNotifiedAndCalledBack() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            media.initiate(peer, own, "in3", "audio+");
            StandIn.await(() -> agent().getRunningSession() != null);
            // A call cancelled by the caller before it is answered is stored as MISSED.
            media.terminate(peer, own, "in3", "cancel");
            StandIn.await(() -> lastCall() != null);
            assertEquals(CocoCall.Type.MISSED, lastCall().getType());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            StandIn.await(() -> shadowOf(notifications).getNotification(NotificationService.CALL_NOTIFICATION_ID) != null);
            Notification missed = shadowOf(notifications).getNotification(NotificationService.CALL_NOTIFICATION_ID);
            // The first action of the missed-call notification opens MainActivity, which calls the
            // peer back.
            Robolectric.buildActivity(MainActivity.class, shadowOf(missed.actions[0].actionIntent).getSavedIntent()).setup();
            expect(peer, "action=\"session-initiate\"");
            assertEquals(peer.number, agent().getRunningSession().lnum_third);
        }
    }

    @Test
    public void videoCallShowsTheVideoScreenAndTurnsTheCameraOff() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            agent().makeVideoCall(own, peer.number);
            // The regex also requires media="audio+video" later in the stanza, with .*? spanning
            // the text in between.
            String sid = expect(peer, "action=\"session-initiate\" sid=\"([^\"]+)\"[^>]*>.*?media=\"audio\\+video\"");
            InCallActivity screen = screen(shadowOf(app).getNextStartedActivity());
            media.answer(peer, own, sid, "audio+video");
            StandIn.await(() -> agent().getRunningSession().iceNegSuccessfull);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_camera_off).getVisibility());
            // dragged away and back to within 20 px of its start, the small view is not tapped: no swap
            StandIn.await(() -> agent().getVideoFrontEnd().getLocalPresentation() instanceof VideoFrontEnd.Presentation.Reduced);
            // MotionEvent.obtain gets the same value for x and y, so the touch goes from (100,100)
            // to (300,300) and ends at (105,105), 5 px from where it started.
            for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 300},
                    {MotionEvent.ACTION_MOVE, 105}, {MotionEvent.ACTION_UP, 105}})
                agent().getVideoFrontEnd().getLocalRenderer().dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], touch[1], 0));
            assertTrue(agent().getVideoFrontEnd().getLocalPresentation() instanceof VideoFrontEnd.Presentation.Reduced);
            screen.findViewById(R.id.incall_camera_off).performClick();
            // The camera-off button pauses video while the call goes on.
            assertTrue(agent().isVideoPaused());
            agent().endCurrentCall();
            expect(peer, "<success");
            assertEquals(CocoCall.Media.VIDEO, lastCall().getMedia());
        }
    }

    @Test
    public void addVideoButtonInvitesThePeerToVideoDuringAnAudioCall() throws Exception {
        try (StandIn.Client peer = standIn.client(); Peer media = new Peer()) {
            agent().makeAudioCall(own, peer.number);
            String sid = expect(peer, "action=\"session-initiate\" sid=\"([^\"]+)\"");
            InCallActivity screen = screen(shadowOf(app).getNextStartedActivity());
            media.answer(peer, own, sid, "audio+");
            StandIn.await(() -> agent().getRunningSession().iceNegSuccessfull);
            screen.findViewById(R.id.incall_add_video).performClick();
            // Asking for video sends content-add and shows the cancel button while the peer has
            // not replied.
            expect(peer, "action=\"content-add\"");
            assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_cancel_video).getVisibility());
            // The peer's content-accept has no inner content, and the initiator is own because the
            // app started the session.
            Peer.jingle(peer, own, sid, "content-accept", "", String.valueOf(own));
            StandIn.await(() -> agent().getRunningSession().media == Session.Media.VIDEO);
            StandIn.await(() -> screen.findViewById(R.id.incall_switch_camera).getVisibility() == View.VISIBLE);
            agent().endCurrentCall();
        }
    }

    @Test
    public void backToCallBarReopensTheRunningCall() throws Exception {
        try (StandIn.Client peer = standIn.client()) {
            agent().makeAudioCall(own, peer.number);
            expect(peer, "action=\"session-initiate\"");
            // Earlier starts are cleared, so the activity read after the bar's click is the one
            // that click started.
            shadowOf(app).clearNextStartedActivities();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.await(() -> main.findViewById(R.id.goBackToCall).getVisibility() == View.VISIBLE);
            main.findViewById(R.id.goBackToCall).performClick();
            assertEquals(InCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            agent().endCurrentCall();
            StandIn.await(() -> main.findViewById(R.id.goBackToCall).getVisibility() == View.GONE);
            // a call that ends otherwise, the peer busy, takes the bar away too
            agent().makeAudioCall(own, peer.number);
            String sid = expect(peer, "action=\"session-initiate\" sid=\"([^\"]+)\"");
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.await(() -> again.findViewById(R.id.goBackToCall).getVisibility() == View.VISIBLE);
            // The peer ends the session with reason busy.
            Peer.jingle(peer, own, sid, "session-terminate", "<reason><busy/></reason>", String.valueOf(own));
            StandIn.await(() -> again.findViewById(R.id.goBackToCall).getVisibility() == View.GONE);
        }
    }

    @Test
    public void callsTabMergesRecentCallsShowsTheirInfoCallsBackAndDeletes() throws Exception {
        try (StandIn.Client peer = standIn.client()) {
            // Two stored calls with the same peer appear as one row whose name ends with " (2)".
            service.persistenceService.maybeAddContact(peer.number, true, true);
            int numberId = Cache.getActiveNumber(own).getId();
            int contactId = Cache.getActiveContact(peer.number).getId();
            service.persistenceService.insertCall(new CocoCall(own, numberId, peer.number, contactId, CocoCall.Type.MISSED, CocoCall.Media.AUDIO));
            service.persistenceService.insertCall(new CocoCall(own, numberId, peer.number, contactId, CocoCall.Type.OUTGOING, CocoCall.Media.AUDIO));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.await(() -> main.findViewById(R.id.listview_of_calls) != null);
            ListView list = main.findViewById(R.id.listview_of_calls);
            StandIn.await(() -> list.getAdapter().getCount() == 1);
            View row = list.getAdapter().getView(0, null, list);
            assertTrue(((TextView) row.findViewById(R.id.callitem_contact)).getText().toString().endsWith(" (2)"));
            // the US locale takes the 12-hour clock
            assertTrue(((TextView) row.findViewById(R.id.callitem_info)).getText().toString().matches(".* [AP]M"));

            shadowOf(list).performItemClick(0);
            StandIn.await(() -> main.findViewById(R.id.callinfo_list) != null);
            // The call info screen lists both merged calls.
            assertEquals(2, ((ListView) main.findViewById(R.id.callinfo_list)).getAdapter().getCount());
            main.findViewById(R.id.callinfo_call).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The number-choice dialog may or may not appear here; if it does, its first item is
            // taken.
            if (ShadowAlertDialog.getLatestAlertDialog() != null) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            expect(peer, "action=\"session-initiate\"");
            agent().endCurrentCall();
            // The callback is logged as a third call, so the row's count becomes " (3)".
            StandIn.await(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.callitem_contact))
                    .getText().toString().endsWith(" (3)"));

            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
            StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("Delete call") != null);
            ((android.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("Delete call")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Deleting the merged row removes all of its calls, so lastCall finds none.
            StandIn.await(() -> lastCall() == null);
        }
    }

    @Test
    public void aCallWhoseContactIsGoneIsListedByNumberAndAFreshListStartsBeforeItsFirstCall() throws Exception {
        try (StandIn.Client peer = standIn.client()) {
            service.persistenceService.maybeAddContact(peer.number, true, true);
            int contactId = Cache.getActiveContact(peer.number).getId();
            service.persistenceService.insertCall(new CocoCall(own, Cache.getActiveNumber(own).getId(), peer.number, contactId,
                    CocoCall.Type.MISSED, CocoCall.Media.AUDIO));
            // Deleting the contact after its call is stored leaves a call with no contact, listed
            // by the peer's hyphen-style number.
            service.persistenceService.deleteContact(contactId);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.await(() -> main.findViewById(R.id.listview_of_calls) != null);
            ListView list = main.findViewById(R.id.listview_of_calls);
            StandIn.await(() -> list.getAdapter().getCount() == 1);
            TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.callitem_contact);
            assertEquals(Number.hyphenStyle(CoconutUtils.lnum_to_snum(peer.number)), name.getText().toString());

            // A new FilterCursorWrapper starts before its first row, so walking it with moveToNext
            // from the start must visit the one call exactly once.
            Cursor calls = new FilterCursorWrapper(app.getContentResolver().query(DataProvider.CONTENT_URI_CALLS, null,
                    null, null, null), FilterCursorWrapper.FILTER_CALLS, FilterCursorWrapper.SHOW_ALL_EXCEPT_PWHIDDEN);
            int walked = 0;
            while (calls.moveToNext()) walked++;
            calls.close();
            assertEquals(1, walked);
        }
    }

    private CallAgent agent() {
        return service.getCallAgent();
    }

    /**
     * Builds and resumes the call screen for the intent, then runs its queued work.
     */
    private static InCallActivity screen(Intent intent) {
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Reads from the peer while the app's main looper runs. */
    static String expect(StandIn.Client peer, String regex) throws Exception {
        // peer.expect blocks, so it runs on its own thread while StandIn.await keeps the test
        // thread free for the looper; get rethrows a failed read wrapped in ExecutionException.
        FutureTask<String> read = new FutureTask<>(() -> peer.expect(regex));
        new Thread(read).start();
        StandIn.await(read::isDone);
        return read.get();
    }

    /**
     * Walks the LazyList from first to last and keeps the final call, which is null when no call
     * is stored; the list is closed afterwards.
     */
    private CocoCall lastCall() {
        PersistenceService.LazyList<CocoCall> calls = service.persistenceService.calls();
        CocoCall last = null;
        for (CocoCall c = calls.first(); c != null; c = calls.next()) last = c;
        calls.close();
        return last;
    }

    /** The far end of a call: a loopback UDP port answering the app's connectivity checks. */
    static final class Peer implements AutoCloseable {
        /**
         * Port 0 picks a free port on the loopback address, and content() advertises that port as
         * the candidate.
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        Peer() throws Exception {
            Thread t = new Thread(() -> {
                byte[] buffer = new byte[256];
                // The loop ends on the first exception, as when close() shuts the socket and
                // receive throws.
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                        socket.receive(p);
                        // A datagram "PING x y" is answered to its sender with "PONG y x"; other
                        // datagrams get no reply, and the 256-byte buffer bounds each one.
                        String[] w = new String(buffer, 0, p.getLength(), StandardCharsets.UTF_8).split(" ");
                        if (w[0].equals("PING")) {
                            byte[] pong = ("PONG " + w[2] + " " + w[1]).getBytes(StandardCharsets.UTF_8);
                            socket.send(new DatagramPacket(pong, pong.length, p.getSocketAddress()));
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            // As a daemon, the thread does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
        }

        void initiate(StandIn.Client peer, long callee, String sid, String description) throws Exception {
            // For an incoming call the peer is the initiator, while answer below names the caller
            // instead.
            jingle(peer, callee, sid, "session-initiate", content(description), String.valueOf(peer.number));
        }

        void answer(StandIn.Client peer, long caller, String sid, String description) throws Exception {
            jingle(peer, caller, sid, "session-accept", content(description), String.valueOf(caller));
        }

        String content(String description) {
            return "<content creator='initiator' name='av' senders='both'>"
                    + "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='" + description + "'/>"
                    + "<transport xmlns='urn:xmpp:jingle:transports:ice-udp:1' ufrag='peer' pwd='peerpwd'>"
                    + "<crypto>sha-256 AB:CD</crypto><candidate component='1' foundation='1' generation='0'"
                    + " ip='127.0.0.1' port='" + socket.getLocalPort() + "' priority='1' protocol='udp' type='host'"
                    + " id='1' stream='audio' mli='0'/></transport></content>";
        }

        void terminate(StandIn.Client peer, long other, String sid, String reason) throws Exception {
            jingle(peer, other, sid, "session-terminate", "<reason><" + reason + "/></reason>", String.valueOf(other));
        }

        static void jingle(StandIn.Client peer, long other, String sid, String action, String inner, String initiator)
                throws Exception {
            // The iq's id is the action, and cfrom and cto name the sending and receiving numbers.
            peer.send("<iq type='set' id='" + action + "' to='evbevik.com' cfrom='" + peer.number + "' cto='" + other
                    + "'><jingle xmlns='urn:xmpp:jingle:1' action='" + action + "' sid='" + sid + "' initiator='"
                    + initiator + "'>" + inner + "</jingle></iq>");
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** Runs the main looper until condition holds or millis pass. */
    private static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        // Idles and sleeps 20 ms between checks, and on timeout returns without failing, leaving
        // the caller to check.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private long register(String email) throws Exception {
        service = StandIn.startService(app);
        List<RegistrationResponse> responses = standIn.register(service, email);
        // Registration has up to 60 s to add DID_REGISTER to the responses.
        until(() -> responses.contains(RegistrationResponse.DID_REGISTER), 60000);
        long[] number = {-1};
        // the connection registration left may still close after status 1: ask again if unanswered
        for (int attempt = 0; attempt < 3 && number[0] < 0; attempt++) {
            // Each attempt first waits for status 1, then sends the request and gives the answer 8
            // s.
            until(() -> Account.getStatus() == 1, 60000);
            service.sendIqPacket(CoconutStanzas.regRandomNumberIq(), packet -> {
                // The number is stored before it is written to number[0], the value that ends the
                // loop.
                service.persistenceService.maybeInsertNumber(Long.parseLong(packet.query().findChild("evbevik").getContent()), 0);
                number[0] = Long.parseLong(packet.query().findChild("evbevik").getContent());
            });
            until(() -> number[0] >= 0, 8000);
        }
        // Cache is awaited too, so the number is active before tests use own.
        StandIn.await(() -> Cache.getActiveNumber(number[0]) != null);
        return number[0];
    }
}
