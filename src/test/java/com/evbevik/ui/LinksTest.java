/*
 * Robolectric tests that deliver links and shares as if from another app and check, through the
 * package manager, which activity the manifest picks. Each screen is then followed to the
 * MainActivity it starts. Each test gets its own StandIn, a registered account and one new number,
 * and tearDown disconnects the service and closes the StandIn. The helpers build view intents,
 * start the delivered activity, take the MainActivity intent it started, and read the top fragment
 * and text views.
 */
package com.evbevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.entities.Number;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.ShareUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new StandIn per test, closed in tearDown.
     */
    private StandIn standIn;
    private XmppConnectionService service;
    /**
     * The account's number after setUp; own + 1 and own + 2 serve as numbers that are not its own.
     */
    private long own = -1;

    @Before
    public void setUp() throws Exception {
        Account.setStatus(-1);
        standIn = new StandIn(app);
        service = StandIn.startService(app);
        standIn.register(service, null);
        own = StandIn.newNumber(service);
    }

    @After
    public void tearDown() throws Exception {
        service.disconnect(true);
        standIn.close();
        // Waits for status -1, the value the next setUp also sets.
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void aLinkToANumberOpensItsScreenInTheMainActivity() {
        long other = own + 1;
        // A call link resolves to RedirectActivity, which hands it on to MainActivity.
        MainActivity main = next(deliver(view("https://www.dial-app.example/call/" + snum(other)), RedirectActivity.class));
        StandIn.await(() -> top(main) instanceof StartCallFragment);
        // The dialed number is split across two views; joined they give the full hyphenStyle form.
        assertEquals(snum(other), text(main, R.id.startcall_dialednumber_letterpart) + text(main, R.id.startcall_dialednumber_numberpart));
    }

    @Test
    public void theCardOfAnOwnNumberViewsItInTheMainActivity() {
        // A do link goes to WindowActivity, the number's card.
        Activity card = deliver(view("https://numbershare.example/do/" + snum(own)), WindowActivity.class);
        assertEquals(snum(own), text(card, R.id.number));
        assertEquals(View.GONE, card.findViewById(R.id.buttons_wrapper).getVisibility());
        // The view button is pressed only once the card has its service.
        StandIn.await(() -> ((XmppActivity) card).xmppConnectionService != null);
        card.findViewById(R.id.view).performClick();
        MainActivity main = next(card);
        StandIn.await(() -> top(main) instanceof NumberFragment);
        assertEquals(snum(own), text(main, R.id.numberlayout_evbevik));
    }

    @Test
    public void aLinkThatReachesTheCardWhileItsStateIsSavedIsShownWhenItResumes() {
        long other = own + 1;
        ActivityController<WindowActivity> card = Robolectric.buildActivity(WindowActivity.class,
                view("https://numbershare.example/do/" + snum(own))).setup();
        StandIn.await(() -> card.get().xmppConnectionServiceBound);
        // The new link arrives after pause and saveInstanceState, while the state is saved.
        card.pause().saveInstanceState(new Bundle());
        card.newIntent(view("https://numbershare.example/do/" + snum(other)));
        card.resume();
        assertEquals(snum(other), text(card.get(), R.id.number));
        // the own number's card hid the buttons and the avatar that this number's card shows
        assertEquals(View.VISIBLE, card.get().findViewById(R.id.buttons_wrapper).getVisibility());
        assertEquals(View.VISIBLE, card.get().findViewById(R.id.imageView1).getVisibility());
    }

    @Test
    public void theLinkTheAppSharesOpensTheCardWhoseButtonsReachTheMainActivity() {
        long other = own + 1;
        MainActivity sharing = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts a chooser whose wrapped intent carries the text with the link.
        ShareUtils.Companion.startShareNumberIntent(sharing, other);
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Word characters and hyphens after /do/, which covers the hyphenStyle form.
        Matcher link = Pattern.compile("https://\\S+/do/[\\w-]+").matcher(text);
        // text is the failure message, so a miss shows the shared text.
        assertTrue(text, link.find());

        Activity card = deliver(view(link.group()), WindowActivity.class);
        assertEquals(snum(other), text(card, R.id.number));
        StandIn.await(() -> ((XmppActivity) card).xmppConnectionService != null);
        // a message link for a third number goes on to the main screen and leaves the card's number as it is
        ((WindowActivity) card).onNewIntent(view("https://numbershare.example/message/" + snum(other + 1)));
        // This takes the message link's intent off the list, so next() below gets the one the add
        // button starts.
        assertEquals(MainActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        card.findViewById(R.id.add_button).performClick();
        MainActivity main = next(card);
        StandIn.await(() -> top(main) instanceof AddContactFragment);
        assertEquals(snum(other), text(main, R.id.addcontact_number));
        // the text's last address is the download page: no number's card
        assertNull(app.getPackageManager().resolveActivity(view(text.substring(text.lastIndexOf(' ') + 1)), 0));
    }

    @Test
    public void textOrAnImageSharedIntoTheAppOpensTheStartChatScreenWithIt() {
        Uri image = Uri.parse("content://elsewhere/picture.png");
        Intent[] shares = {
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"),
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)};
        // Each share, text and image, goes through RedirectActivity to a new MainActivity.
        for (Intent share : shares) {
            MainActivity main = next(deliver(share, RedirectActivity.class));
            StandIn.await(() -> top(main) instanceof StartChatFragment);
            assertEquals("Select", text(main, R.id.startchat_button));
            // Text arrives as the message argument, an image as image_uri.
            if (share.hasExtra(Intent.EXTRA_TEXT)) assertEquals("Look at this", top(main).getArguments().getString("message"));
            else assertEquals(image.toString(), top(main).getArguments().getString("image_uri"));
        }
        // a share that reaches the main screen while it runs
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.await(() -> running.get().xmppConnectionServiceBound);
        // newIntent delivers the share to the running activity rather than a new one.
        running.newIntent(shares[0]);
        StandIn.await(() -> top(running.get()) instanceof StartChatFragment);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Starts what the manifest's filters pick for an intent from another app, checking that it is expected. */
    private Activity deliver(Intent intent, Class<? extends Activity> expected) {
        // Resolves with no flags against the manifest's filters and checks that the expected class
        // is picked.
        assertEquals(expected.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The main screen that from started. */
    private static MainActivity next(Activity from) {
        // Removes the started intent from the shadow's list.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    private static Fragment top(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // The last fragment the manager lists counts as the shown one; an empty list makes get(-1)
        // throw.
        return fragments.get(fragments.size() - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snum(long lnum) {
        // lnum_to_snum then hyphenStyle, the form the screens show numbers in.
        return Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum));
    }
}
