/*
 * Robolectric tests that register an account on a StandIn server, then drive the settings screens
 * and the service's blocking, email, export and backup calls, checking both the app's state and
 * what the server answers. Six of the eight tests start with register(), which starts the service
 * into the service field. They end in tearDown, which disconnects that service and waits for
 * status -1. Progress from other threads is watched through StandIn.await conditions over
 * one-element arrays, the responses list, Account's static status or shared preferences. The last
 * two tests use Answering instead, whose IQs all get one canned reply at once.
 */
package com.evbevik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evbevik.CoconutStanzas;
import com.evbevik.Common;
import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.persistence.Cache;
import com.evbevik.services.RegistrationService.RegistrationResponse;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.Callback;
import com.evbevik.ui.LogInActivity;
import com.evbevik.ui.settings.BlockedContactsActivity;
import com.evbevik.ui.settings.PreferencesDeleteAccountActivity;
import com.evbevik.ui.settings.PreferencesOverviewActivity;
import com.evbevik.xmpp.OnIqPacketReceived;
import com.evbevik.xmpp.stanzas.IqPacket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings jobs of a registered account, against one stand-in server for the class. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Built from the application on the first setUp and then reused by every test; only
     * stopStandIn closes it.
     */
    private static StandIn standIn;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every registration response, success or error, in arrival order. JUnit makes a new instance
     * per test, so the list starts empty in each. Copy-on-write lets await conditions read it
     * while callbacks add to it.
     */
    private final List<RegistrationResponse> responses = new CopyOnWriteArrayList<>();
    /**
     * Set by register(); stays null in the Answering tests, which tearDown checks before
     * disconnecting.
     */
    private XmppConnectionService service;

    @Before
    public void setUp() throws Exception {
        // Account's status is static; each test starts from -1, the value tearDown also waits for.
        Account.setStatus(-1);
        if (standIn == null) standIn = new StandIn(app);
        // Runs before every test, the first one included, right after the lazy creation above.
        standIn.point(app);
    }

    @After
    public void tearDown() {
        if (service != null) service.disconnect(true);
        // The Answering tests set the status back to -1 themselves, so for them this returns at
        // once.
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    public void blockedContactIsListedAndUnblocked() throws Exception {
        register("block@example.com");
        // A second client with its own number; try-with-resources closes it even when an assertion
        // fails.
        try (StandIn.Client other = standIn.client()) {
            // A one-element array, because the lambda may only capture effectively final locals
            // but must flag the reply.
            boolean[] blocked = {false};
            // Any reply sets the flag, whatever its type, so the test goes on once the server has
            // answered.
            service.sendIqPacket(CoconutStanzas.blockContact(other.number), packet -> blocked[0] = true);
            StandIn.await(() -> blocked[0]);
            BlockedContactsActivity activity = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.blocked_contacts);
            // The adapter is set only after the fetch answers, so both a null adapter and a count
            // other than 1 keep the wait going.
            StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            // Row 0 opens the confirmation whose positive button is pressed next.
            list.performItemClick(null, 0, 0);
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandIn.await(() -> list.getAdapter().getCount() == 0);
            // the stand-in's list is empty too
            Object[] left = {null};
            // callback() ignores errors, so left[0] is only filled by a successful fetch.
            service.getRegistrationService().fetchBlockedContacts(callback(map -> left[0] = map));
            StandIn.await(() -> left[0] != null);
            assertTrue(((Map<?, ?>) left[0]).isEmpty());
        }
    }

    @Test
    public void theBlockedListChangesOnlyTogetherWithItsView() throws Exception {
        register("instep@example.com");
        try (StandIn.Client first = standIn.client(); StandIn.Client second = standIn.client()) {
            // first and second give two distinct numbers to block.
            block(first.number);
            ActivityController<BlockedContactsActivity> activity = Robolectric.buildActivity(BlockedContactsActivity.class).setup();
            ListView list = activity.get().findViewById(R.id.blocked_contacts);
            StandIn.await(() -> list.getAdapter() != null && list.getCount() == 1);
            // fetched again while shown
            block(second.number);
            // Holds the server's answers so that the refetch started by the lifecycle pass below
            // is still pending at the check.
            standIn.pause(true);
            // Stopping and restarting the shown activity makes it fetch again, as the later count
            // of 2 confirms.
            activity.pause().stop().start().resume();
            assertInStepUntilTheAnswerIsPosted(list);
            StandIn.await(() -> list.getCount() == 2);
            list.performItemClick(null, 0, 0);
            // Held again before the unblock, so its answer reaches the list only after the check.
            standIn.pause(true);
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertInStepUntilTheAnswerIsPosted(list);
            StandIn.await(() -> list.getCount() == 1);
        }
    }

    /**
     * Blocks number through the service and waits for the server's answer of any type.
     */
    private void block(long number) {
        boolean[] blocked = {false};
        service.sendIqPacket(CoconutStanzas.blockContact(number), packet -> blocked[0] = true);
        StandIn.await(() -> blocked[0]);
    }

    /** With the stand-in's answer held back until the main thread is idle: the list view and its adapter count the same rows until the answer is posted there. */
    private static void assertInStepUntilTheAnswerIsPosted(ListView list) throws Exception {
        // Runs every main-thread task already queued, so nothing of the app's own is pending when
        // the answer is released.
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held answer.
        standIn.pause(false);
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    @Test
    public void deletingTheAccountWipesItAndReturnsToLogIn() throws Exception {
        register("delete@example.com");
        // Kept so the server can be asked after the deletion whether the number is free.
        long number = StandIn.newNumber(service);
        PreferencesDeleteAccountActivity activity =
                Robolectric.buildActivity(PreferencesDeleteAccountActivity.class).setup().get();
        String instructions = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        // Takes the first run of digits in the instructions: "Type 4821 to confirm" becomes " 4821
        // ", then "4821", split to ["4821"]. Text without digits gives an empty string.
        String typed = instructions.replaceAll("\\D+", " ").trim().split(" ")[0];
        ((EditText) activity.findViewById(R.id.editText)).setText(typed);
        activity.findViewById(R.id.button).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek does not consume the intent, so the next line can still take it.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LogInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The account, its numbers and the backup time are gone, while xmpp_host still reads
        // 127.0.0.1.
        assertFalse(Account.hasEnabledAccount());
        assertTrue(service.persistenceService.getNumbers(false).isEmpty());
        assertFalse(prefs().contains("last_backup_time"));
        assertEquals("127.0.0.1", prefs().getString("xmpp_host", null));
        // the number is free again on the server
        try (StandIn.Client other = standIn.client()) {
            other.send("<iq type='get' id='free'><query xmlns='coconut:iq:evbevik-available'><evbevik>"
                    + number + "</evbevik></query></iq>");
            // expect picks the reply with id free by the regex; a result type means the number is
            // available again.
            assertTrue(other.expect("<iq[^>]*id=\"free\"[^>]*>").contains("type=\"result\""));
        }
    }

    @Test
    public void emailChangesWithTheMailedCodeAndNotWithAWrongOne() {
        register("old@example.com");
        PreferencesOverviewActivity activity = Robolectric.buildActivity(PreferencesOverviewActivity.class).setup().get();
        // Lets queued main-thread work finish before the overview list is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.preferences_overview_list);
        service.getRegistrationService().sendUpdateEmailChallenge("other@example.com", registrationCallback());
        StandIn.await(() -> responses.contains(RegistrationResponse.DID_SEND_UPDATE_EMAIL_CHALLENGE));

        // 000000x goes in place of the mailed code, so the change must be refused.
        enterAndConfirm(activity, list, "other@example.com", "000000x");
        StandIn.await(() -> activity.getString(R.string.wrong_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("old@example.com", Account.email);

        enterAndConfirm(activity, list, "new@example.com", null);
        StandIn.await(() -> activity.getString(R.string.email_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new@example.com", Account.email);
    }

    @Test
    public void accountReportAndPortabilityFileAreSharedThroughTheFileProvider() throws Exception {
        register("export@example.com");
        PreferencesOverviewActivity activity = Robolectric.buildActivity(PreferencesOverviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.preferences_overview_list);

        // an account without numbers still gets its file
        list.performItemClick(null, 4, 0);
        // Item 4 shares the portability JSON with ACTION_SEND; before newNumber the account has no
        // numbers, and the array is empty.
        JSONObject empty = new JSONObject(read(shared(activity, Intent.ACTION_SEND)));
        assertEquals(0, empty.getJSONArray("numbers").length());

        long number = StandIn.newNumber(service);
        // Removes the first share's file, so what read() returns next can only come from the
        // second click.
        new File(app.getCacheDir(), "shared/portability.json").delete();
        list.performItemClick(null, 4, 0);
        // shared() takes the next started activity each time, so this sees the second chooser.
        JSONObject portability = new JSONObject(read(shared(activity, Intent.ACTION_SEND)));
        assertEquals("export@example.com", portability.getString("email"));
        assertEquals(hyphenStyle(number),
                portability.getJSONArray("numbers").getJSONObject(0).getString("evbevik"));

        // Item 3 opens the account report as a VIEW intent on an HTML file.
        list.performItemClick(null, 3, 0);
        String report = read(shared(activity, Intent.ACTION_VIEW));
        assertTrue(report.contains(hyphenStyle(number)));
        assertTrue(report.contains("<meta name=\"viewport\""));
    }

    @Test
    public void backupIsPushedOnceOnlineAndRestoredAtSignIn() throws Exception {
        register("backup@example.com");
        // a new account's (empty) backup goes up as soon as it is online
        StandIn.await(() -> prefs().getLong("last_backup_time", 0) > 0);
        StandIn.newNumber(service);
        CocoContact contact = new CocoContact(123456789L);
        service.persistenceService.insertContact(contact, true);
        // a week later the next one goes up
        long weekAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        service.getBackupService().saveLastBackupTime(weekAgo);
        // With that old time saved, maybePush pushes and the stored time moves past weekAgo.
        service.getBackupService().maybePush();
        StandIn.await(() -> prefs().getLong("last_backup_time", 0) > weekAgo);

        // the same account signs in on a wiped device
        service.disconnect(true);
        StandIn.await(() -> Account.getStatus() == -1);
        // With the database, cache and Account wiped, the contact can only come back from the
        // server.
        service.persistenceService.clearDatabase();
        Cache.reinit(app);
        Account.delete();
        service.reconnectAccount(true);
        // 11 is the status register() also waits for before a challenge.
        StandIn.await(() -> Account.getStatus() == 11);
        standIn.forget("backup@example.com");
        service.getRegistrationService().sendSignInChallengeRequest("backup@example.com", registrationCallback());
        StandIn.await(() -> responses.contains(RegistrationResponse.DID_SEND_SIGN_IN_CHALLENGE));
        service.getRegistrationService().sendSignInRequest("backup@example.com",
                standIn.code("backup@example.com"), registrationCallback());
        StandIn.await(() -> responses.contains(RegistrationResponse.DID_SIGN_IN));
        // The contact inserted before the wipe is back.
        assertEquals(123456789L, service.persistenceService.getContacts(false, false).get(0).getLNum());
        StandIn.await(() -> Account.getStatus() == 1);
    }

    @Test
    public void aBackupWhoseKeyCannotBeFetchedOrThatCannotBeFormedReportsAnError() {
        // Built with create() only and never connected; each IQ gets answering.reply at once.
        Answering answering = Robolectric.buildService(Answering.class).create().get();
        Account.setUsername("u1");
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // Records each outcome in order; neither path uses its argument.
        Callback<Object> completion = new Callback<Object>() {
            @Override
            public void success(Object o) {
                outcomes.add("success");
            }

            @Override
            public void error(Object o) {
                outcomes.add("error");
            }
        };
        // offline: no key
        answering.getBackupService().push(completion);
        // online with a key, but the database was cleared under the cached number
        Account.setStatus(1);
        // Adds a key child to the shared reply's query, so each later IQ answer carries it.
        answering.reply.query().addChild("key").setContent("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        // A number is cached and the database then cleared under it, so this push cannot form a
        // backup.
        answering.persistenceService.maybeInsertNumber(15000000000L, 0);
        answering.persistenceService.clearDatabase();
        answering.getBackupService().push(completion);
        // Reset here because tearDown waits for -1 and no service disconnects in this test.
        Account.setStatus(-1);
        // Checked right after the calls without awaiting, which works because Answering answers
        // inline.
        assertEquals(Arrays.asList("error", "error"), outcomes);
    }

    @Test
    public void signInWithoutNumbersCompletesAndAReplyWithoutCredentialsFails() {
        Answering answering = Robolectric.buildService(Answering.class).create().get();
        Account.setStatus(11);
        // The shared reply now carries a username and password.
        answering.reply.query().addChild("username").setContent("u1");
        answering.reply.query().addChild("password").setContent("pw");
        // This one call gives two responses, DID_COMPLETE_CHALLENGE then DID_SIGN_IN.
        answering.getRegistrationService().sendSignInRequest("a@example.com", "123456", registrationCallback());
        // A fresh reply with no children, so the second sign-in finds no credentials.
        answering.reply = new IqPacket(IqPacket.TYPE.RESULT);
        answering.getRegistrationService().sendSignInRequest("a@example.com", "123456", registrationCallback());
        Account.setStatus(-1);
        assertEquals(Arrays.asList(RegistrationResponse.DID_COMPLETE_CHALLENGE, RegistrationResponse.DID_SIGN_IN,
                RegistrationResponse.ERROR_UNKNOWN), responses);
    }

    /** The app's service with every IQ answered at once by reply, and no connection of its own. */
    public static class Answering extends XmppConnectionService {
        /**
         * The one reply for every IQ; tests add children to its query or replace it, and each call
         * sees the current object.
         */
        IqPacket reply = new IqPacket(IqPacket.TYPE.RESULT);

        @Override
        public void sendIqPacket(IqPacket packet, OnIqPacketReceived callback) {
            // Answers on the caller's thread whatever the packet asked, so the callback has run
            // when sendIqPacket returns.
            callback.onIqPacketReceived(reply);
        }

        @Override
        public void reconnectAccount(boolean force) {
        }
    }

    private void enterAndConfirm(PreferencesOverviewActivity activity, ListView list, String email, String code) {
        // Item 2 opens the email entry dialog.
        list.performItemClick(null, 2, 0);
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.preferences_overview_entry)).setText(email);
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new latest dialog, the code entry, which appears only after the email was
        // sent.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != emailDialog);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codeDialog.findViewById(R.id.preferences_overview_entry))
                .setText(code != null ? code : standIn.code(email));
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The content URI the activity handed out through a chooser with the given action. */
    private Uri shared(PreferencesOverviewActivity activity, String action) {
        // Waits for the chooser; peek leaves it in place for the next line.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The chooser wraps the real intent in EXTRA_INTENT; getNextStartedActivity removes it
        // from the shadow's list.
        Intent chosen = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, chosen.getAction());
        assertTrue((chosen.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // SEND carries the file in EXTRA_STREAM, VIEW in its data.
        Uri uri = Intent.ACTION_SEND.equals(action) ? chosen.getParcelableExtra(Intent.EXTRA_STREAM) : chosen.getData();
        assertEquals("com.evbevik.fileprovider", uri.getAuthority());
        return uri;
    }

    /** The file behind a URI of the provider's "shared" cache path. */
    private String read(Uri uri) throws Exception {
        assertEquals("shared", uri.getPathSegments().get(0));
        File file = new File(app.getCacheDir(), "shared/" + uri.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String hyphenStyle(long number) {
        // lnum_to_snum then hyphenStyle: the form the exports are compared in.
        return com.evbevik.entities.Number.hyphenStyle(com.evbevik.utils.CoconutUtils.lnum_to_snum(number));
    }

    private SharedPreferences prefs() {
        // The file named Common.APP_NAME, where the tests look for last_backup_time and xmpp_host.
        return app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Passes successes to onSuccess and drops errors, so the consumer's effect appears only on
     * success.
     */
    private <T> Callback<T> callback(java.util.function.Consumer<T> onSuccess) {
        return new Callback<T>() {
            @Override
            public void success(T o) {
                onSuccess.accept(o);
            }

            @Override
            public void error(T o) {
            }
        };
    }

    /**
     * Adds successes and errors alike to responses, so tests check which response came and not
     * which path.
     */
    private Callback<RegistrationResponse> registrationCallback() {
        return new Callback<RegistrationResponse>() {
            @Override
            public void success(RegistrationResponse response) {
                responses.add(response);
            }

            @Override
            public void error(RegistrationResponse response) {
                responses.add(response);
            }
        };
    }

    private void register(String email) {
        service = StandIn.startService(app);
        // Status 11 must be reached before the register challenge is sent.
        StandIn.await(() -> Account.getStatus() == 11);
        service.getRegistrationService().sendRegisterChallengeRequest(email, registrationCallback());
        // contains and not the last element, since responses keeps this test's earlier entries.
        StandIn.await(() -> responses.contains(RegistrationResponse.DID_SEND_REGISTER_CHALLENGE));
        service.getRegistrationService().sendRegisterRequest(email, standIn.code(email), registrationCallback());
        // Status 1 ends the registration; callers use the service only after it.
        StandIn.await(() -> Account.getStatus() == 1);
    }
}
