/*
 * Drives the app end to end under Robolectric against a StubServer child process run by StandIn.
 * Each test starts the app's XmppConnectionService, optionally registers an account through it,
 * then checks activity routing, a screen rebuild, or a text exchange with a second raw-XMPP
 * client. The static Account status and Cache are shared between the app code and these
 * assertions. setUp resets the status to -1 and tearDown waits for it to return to -1, so one
 * test's connection cannot satisfy the next test's waits.
 */
package com.evbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evbevik.entities.Account;
import com.evbevik.entities.Chat;
import com.evbevik.entities.Message;
import com.evbevik.persistence.Cache;
import com.evbevik.services.PersistenceService;
import com.evbevik.services.RegistrationService.RegistrationResponse;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.LogInActivity;
import com.evbevik.ui.MainActivity;
import com.evbevik.ui.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    /**
     * Robolectric's application; StandIn writes the server's address into its shared preferences
     * before any service starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    /**
     * Stays null in a test that never starts the service, which is why tearDown checks it before
     * disconnecting.
     */
    private XmppConnectionService service;

    @Before
    public void setUp() throws Exception {
        // Account status is static, so a value left by an earlier test could satisfy
        // StandIn.register's waits for 11 and then 1 before this test's service has reached them.
        Account.setStatus(-1);
        standIn = new StandIn(app);
    }

    @After
    public void tearDown() throws Exception {
        // The service drops its own connection first; only then is the server process told to stop
        // and waited for.
        if (service != null) service.disconnect(true);
        standIn.close();
        // the connection has ended before the next test starts
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void withoutAccountTheAppRoutesToLogIn() {
        // The service runs without registering, so no account exists when MainActivity starts.
        service = StandIn.startService(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pops the intent MainActivity launched during setup(); a null here would fail the next
        // line with a NullPointerException.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void registrationWithTheMailedCodeReachesTheMainScreenThatATurnRebuilds() {
        register("a@example.com");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With a registered account, MainActivity starts no other activity.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
        assertTrue(main.get().getSupportFragmentManager().getFragments().get(0) instanceof MainFragment);
        // a turn of the phone rebuilds the screen with its tabs' pages
        main.recreate();
        assertTrue(main.get().findViewById(R.id.listview_of_calls) != null);
    }

    @Test
    public void twoAccountsExchangeATextMessage() throws Exception {
        register("c@example.com");
        // Registration alone gives the account no number; newNumber requests one and waits until
        // Cache lists it as active, so that the incoming stanza's cto matches a number the app
        // owns.
        long own = StandIn.newNumber(service);
        try (StandIn.Client other = standIn.client()) {
            other.send("<message type='chat' id='m1' cfrom='" + other.number + "' cto='" + own
                    + "'><body>hello</body><contenttype>0</contenttype><bubbletype>1</bubbletype></message>");
            // await idles the main looper between checks so the service can store the stanza;
            // firstMessage opens a fresh list on each pass.
            StandIn.await(() -> firstMessage() != null);
            Message received = firstMessage();
            assertEquals("hello", received.getBody());
            assertEquals(other.number, received.getLNumThird());

            // The reply takes its chat id and type from the chat created for the received message,
            // so it lands in the same conversation.
            Chat chat = Cache.getChat(received.getChatId());
            Message reply = new Message();
            reply.setUuid();
            reply.setStatus(1);
            reply.setBubbleType(1);
            reply.setContentType(0);
            reply.setTimeStamp(System.currentTimeMillis());
            reply.setChatId(chat.getId());
            reply.setLNumOwn(own);
            reply.setLNumThird(other.number);
            reply.setType(chat.getType());
            reply.setIsOwnMessage(true);
            reply.setBody("hi back");
            service.sendMessage(reply);
            // Group 1 captures the cto of the message whose body is "hi back". The tempered
            // ((?!</message>).)* stops the match at the end of one message element, so an earlier
            // stanza's cto cannot pair with this body.
            assertEquals(String.valueOf(other.number), other.expect("cto=\"(\\d+)\"[^>]*>((?!</message>).)*>hi back</body>"));
        }
    }

    private Message firstMessage() {
        // The list is closed right after reading its first element; first() may return null while
        // nothing is stored yet.
        PersistenceService.LazyList<Message> messages = service.persistenceService.messages();
        Message first = messages.first();
        messages.close();
        return first;
    }

    private void register(String email) {
        service = StandIn.startService(app);
        // Every callback answer is collected; DID_REGISTER only needs to be among them.
        assertTrue(standIn.register(service, email).contains(RegistrationResponse.DID_REGISTER));
    }
}
