/*
 * Drives the log-in flow under Robolectric: each test starts the app's XmppConnectionService
 * against the shared StandIn, builds LogInActivity or MainActivity, taps views and then polls with
 * StandIn.await until the service, the static Account or the latest dialog reaches the expected
 * state. The StandIn is built on first use and kept in a static field across tests. setUp resets
 * the account status and points each test's new application at the StandIn. tearDown disconnects
 * the service's connection and waits for status -1, so the next test starts offline. Helpers at
 * the end wrap the common steps: reach a bound log-in screen, ask for a code, type it and wait for
 * the next screen or message.
 */
package com.evbevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.evbevik.Common;
import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.persistence.Cache;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.xmpp.XmppConnection;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** First start, registration, sign-in and the welcome pages, against one stand-in server for the class. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    /**
     * Static so one StandIn serves every test of the class; it is created lazily in setUp and
     * closed in stopStandIn.
     */
    private static StandIn standIn;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write flags into this store before starting screens, and the app reads them from
     * it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE);
    /**
     * Set by tests that start the service themselves or by logIn(); it stays null in tests that
     * never start it, which tearDown allows for.
     */
    private XmppConnectionService service;

    @Before
    public void setUp() throws Exception {
        // Account status is static and would outlive a test, so it is reset to -1, the offline
        // value tearDown waits for, before anything starts.
        Account.setStatus(-1);
        // Built only on the first setUp, while point runs every time because Robolectric gives
        // each test a new application.
        if (standIn == null) standIn = new StandIn(app);
        standIn.point(app);
    }

    @After
    public void tearDown() throws Exception {
        // whatever state it is in (11 included), this test's connection goes offline and stays so
        XmppConnection connection = service == null ? null : ReflectionHelpers.getField(service, "mXmppConnection");
        if (connection != null) connection.disconnect(true);
        // Waiting for -1 makes sure the disconnect has finished before the next test resets the
        // status and reuses the StandIn.
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
        // Cleared so that a later setUp in the same process builds a new StandIn rather than using
        // a closed one.
        standIn = null;
    }

    @Test
    public void withoutAccountTheMainScreenStopsAtLogInOrReinstall() {
        service = StandIn.startService(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account, MainActivity hands over to LogInActivity, finishes itself and never
        // adds its fragments.
        assertEquals(LogInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());

        // The flag is set while there is still no account, yet ReinstallAppActivity is started, so
        // the flag is checked before the account is.
        prefs.edit().putBoolean("reinstall_needed", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ReinstallAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerWithTheMailedCode() {
        LogInActivity logIn = logIn();
        AlertDialog dialog = askForCode(logIn, "r@example.com");
        // Masking with TYPE_MASK_CLASS keeps only the input class, so the check holds whatever
        // variation flags are set; the field takes text, not only digits.
        assertEquals(InputType.TYPE_CLASS_TEXT, code(dialog).getInputType() & InputType.TYPE_MASK_CLASS);
        // The StandIn returns the code it made for this email, standing in for reading the mail.
        enter(dialog, standIn.code("r@example.com"));
        awaitMainActivity(logIn);
        // Status 1 is what these tests wait for once an account is registered or signed in and
        // online.
        StandIn.await(() -> Account.getStatus() == 1);
        assertEquals("r@example.com", Account.email);
    }

    @Test
    public void skipRegistersWithoutEmail() {
        LogInActivity logIn = logIn();
        // Skip registers an account with no email, as the asserts after it show.
        logIn.findViewById(R.id.skip_btn).performClick();
        awaitMainActivity(logIn);
        StandIn.await(() -> Account.getStatus() == 1);
        assertTrue(Account.hasEnabledAccount());
        assertNull(Account.email);
    }

    @Test
    public void codesAreCheckedAtTheServerAndAnEmptyOneHere() {
        LogInActivity logIn = logIn();
        AlertDialog dialog = askForCode(logIn, "w@example.com");
        // By the dialog's layout, the wrong-code hint is the second child of the code field's
        // parent.
        View wrongCode = ((ViewGroup) code(dialog).getParent()).getChildAt(1);
        enter(dialog, "");
        // An empty code is refused by the dialog itself, so the hint is visible at once, with no
        // wait for the server.
        assertEquals(View.VISIBLE, wrongCode.getVisibility());
        for (int i = 0; i < 3; i++) {
            // Appending a digit gives a code the server rejects; three such rejections use up the
            // attempts.
            enter(dialog, standIn.code("w@example.com") + "0");
            StandIn.await(() -> wrongCode.getVisibility() == View.VISIBLE);
        }
        enter(dialog, standIn.code("w@example.com"));
        // After that even the right code is refused with the too-many-attempts message, and the
        // status stays at 11 with no account.
        awaitMessage(R.string.too_many_attempts);
        assertEquals(11, Account.getStatus());
    }

    @Test
    public void signInOnAFreshInstallRestoresTheNumbersAndKeepsTheEmailFromNewAccounts() {
        service = StandIn.startService(app);
        standIn.register(service, "s@example.com");
        // its first backup is up, so that the sign-in's reply carries the backup's key
        StandIn.await(() -> prefs.getLong("last_backup_time", 0) > 0);
        // The number made before the reinstall, which the sign-in below must bring back on its
        // own.
        long number = StandIn.newNumber(service);
        // a reinstall: the account and the local data gone, the server keeps the account
        Account.delete();
        service.persistenceService.clearDatabase();
        Cache.reinit(app);
        service.reconnectAccount(false);
        standIn.forget("s@example.com");

        LogInActivity logIn = logIn();
        AlertDialog dialog = askForCode(logIn, "s@example.com");
        enter(dialog, standIn.code("s@example.com"));
        // Registering again with an email the server already holds is refused, and the code dialog
        // is closed.
        awaitMessage(R.string.email_already_in_use);
        assertFalse(dialog.isShowing());

        // The mode button switches the screen from registering to signing in.
        logIn.findViewById(R.id.mode_btn).performClick();
        standIn.forget("s@example.com");
        dialog = askForCode(logIn, "s@example.com");
        enter(dialog, standIn.code("s@example.com"));
        // MainActivity is opened with the signed-in extra, the same extra the welcome-page test
        // relies on.
        assertTrue(awaitMainActivity(logIn).getBooleanExtra("signed-in", false));
        StandIn.await(() -> Account.getStatus() == 1);
        // The rebuilt cache holds exactly the one number from before the reinstall.
        assertEquals(Collections.singletonList(number), Cache.getActiveNumbers());
    }

    @Test
    public void signInOfAnUnknownAccountIsReported() {
        LogInActivity logIn = logIn();
        logIn.findViewById(R.id.mode_btn).performClick();
        // Any code does here, since the server has no account for this email and the screen shows
        // the general error message.
        enter(askForCode(logIn, "nobody@example.com"), "123456");
        awaitMessage(R.string.an_error_ocurred);
    }

    @Test
    public void withoutConnectionTheRequestIsTriedTwiceThenReported() {
        // Port 1 keeps the service from reaching the server, so every request fails for lack of a
        // connection.
        prefs.edit().putInt("xmpp_port", 1).commit();
        service = StandIn.startService(app);
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // Same wait as in logIn(), but without waiting for status 11, which cannot come without a
        // connection.
        StandIn.await(() -> logIn.xmppConnectionServiceBound);
        ((EditText) logIn.findViewById(R.id.email)).setText("c@example.com");
        logIn.findViewById(R.id.login_btn).performClick();
        awaitMessage(R.string.connection_lost);
        // a screen left while its retry waits tries no more
        ActivityController<LogInActivity> left = Robolectric.buildActivity(LogInActivity.class).setup();
        StandIn.await(() -> left.get().xmppConnectionServiceBound);
        ((EditText) left.get().findViewById(R.id.email)).setText("c@example.com");
        left.get().findViewById(R.id.login_btn).performClick();
        // A visible progress bar means the request is still under way, so the screen is left while
        // its retry is pending.
        StandIn.await(() -> left.get().findViewById(R.id.progressbar).getVisibility() == View.VISIBLE);
        left.pause().stop().destroy();
        // The last dialog before leaving; a report from the left screen would replace it within
        // the five seconds that follow.
        Dialog reported = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 5000;
        // Polls through five seconds of wall-clock time so that any pending retry gets its chance
        // to run.
        StandIn.await(() -> System.currentTimeMillis() > end);
        assertSame(reported, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aScreenLeftBeforeTheServiceAnswersLetsGoOfIt() {
        service = StandIn.startService(app);
        ActivityController<LogInActivity> logIn = Robolectric.buildActivity(LogInActivity.class).create().start();
        logIn.stop();
        // create() and start() bind to the service; stopping before it connects must unbind
        // mConnection, or Robolectric would still list it as bound.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(logIn.get().mConnection));
    }

    @Test
    public void welcomePagesShowOnceOnTheWayToTheMainScreen() {
        // Marks an account as enabled and removes the welcome flag, so the welcome pages are due.
        prefs.edit().putBoolean("has_enabled_account", true).remove("showWelcomeScreen").commit();
        Intent signedIn = new Intent(app, MainActivity.class).putExtra("signed-in", true);
        // Only create() runs, and that is enough for MainActivity to start the welcome screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).create().get();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeScreenActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeScreenActivity pages = Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup().get();
        ((ViewPager) pages.findViewById(R.id.viewpager)).setCurrentItem(4);
        Intent next = shadowOf(pages).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("signed-in", false));
        assertEquals(3, prefs.getInt("customNumberBudget", 0));

        main = Robolectric.buildActivity(MainActivity.class, next).create().get();
        // The second time no welcome screen starts, and the main screen shows the welcome-back
        // message instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        awaitMessage(R.string.welcome_back);
    }

    /** The log-in screen bound to the app's service, connected without an account. */
    private LogInActivity logIn() {
        // Starts the service only if the test has not already done so, so one service serves the
        // whole test.
        if (service == null) service = StandIn.startService(app);
        // Status 11 is the service connected with no account yet, the state the log-in screen
        // works in.
        StandIn.await(() -> Account.getStatus() == 11);
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();
        StandIn.await(() -> logIn.xmppConnectionServiceBound);
        return logIn;
    }

    /** Types the email, taps the log-in button and returns the code dialog once it shows. */
    private AlertDialog askForCode(LogInActivity logIn, String email) {
        ((EditText) logIn.findViewById(R.id.email)).setText(email);
        logIn.findViewById(R.id.login_btn).performClick();
        // Polls for a showing EnterChallengeDialog, since the dialog appears only after the server
        // answers the request.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof LogInActivity.EnterChallengeDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText code(AlertDialog dialog) {
        // The EditText sits two levels inside the dialog's custom frame, as the first child of the
        // frame's first child.
        return (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    private void enter(AlertDialog dialog, String code) {
        code(dialog).setText(code);
        // The positive button submits whatever text the field holds, an empty one included.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Intent awaitMainActivity(LogInActivity logIn) {
        // Peeking while polling leaves the intent queued; getNextStartedActivity then takes it off
        // the queue.
        StandIn.await(() -> shadowOf(logIn).peekNextStartedActivity() != null);
        Intent next = shadowOf(logIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void awaitMessage(int id) {
        String text = app.getString(id);
        StandIn.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            // Only a showing dialog counts, and contentEquals compares the message's characters
            // with the resource string whatever CharSequence type the message holds.
            return message != null && d.isShowing() && text.contentEquals(message.getText());
        });
    }
}
