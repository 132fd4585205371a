/*
 * Drives the contacts screens of MainActivity under Robolectric against a live service connection.
 * setUp resets the account status, starts the service, waits for status 11, registers, takes a
 * fresh own number, launches MainActivity and clicks the first tab. tearDown disconnects, closes
 * standIn and waits for status -1, so the next test starts from the same point. Each test works
 * through the add form, the contact screen or the list. It checks the result in Cache, in the list
 * rows, in toasts, or in the traffic a peer client reads with expect.
 */
package com.evbevik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.persistence.Cache;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.AddContactFragment;
import com.evbevik.ui.Callback;
import com.evbevik.ui.ContactFragment;
import com.evbevik.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.IntStream;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private XmppConnectionService service;
    private MainActivity main;
    /**
     * Stays -1 until setUp stores the number that StandIn.newNumber returns; tests derive unused
     * numbers from it as own + 1 and own + 2.
     */
    private long own = -1;

    @Before
    public void setUp() throws Exception {
        // Resetting to -1 makes the following loop wait for a status 11 reached by this run's
        // connection, not one left over from an earlier test.
        Account.setStatus(-1);
        standIn = new StandIn(app);
        service = StandIn.startService(app);
        // the first connection of a run also warms up TLS and the native crypto: it gets a minute
        for (int i = 0; Account.getStatus() != 11; i++) {
            try {
                StandIn.await(() -> Account.getStatus() == 11);
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
        // Registers with a null email, unlike MediaTest, which passes one.
        standIn.register(service, null);
        own = StandIn.newNumber(service);
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist before the tab click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab click and the later list lookups happen only once MainActivity holds its service
        // reference.
        StandIn.await(() -> main.xmppConnectionService != null);
        ((ViewGroup) main.findViewById(R.id.tabWidget)).getChildAt(0).performClick();
    }

    @After
    public void tearDown() throws Exception {
        // The order matters: tearDown ends on the status returning to -1, which the next setUp
        // also sets before it waits for 11.
        service.disconnect(true);
        standIn.close();
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void addAContactByNumberListsItAndSubscribes() throws Exception {
        try (StandIn.Client other = standIn.client()) {
            // The peer's number is turned into its string form by snum, as a user would type it.
            add(snum(other.number), "Bea");
            StandIn.await(() -> top() instanceof ContactFragment);
            // The peer's own connection must report a subscriber count of 1 once the contact is
            // added; expect returns the captured digits.
            assertEquals("1", other.expect("num_subscribers val=\"(\\d+)\""));
            StandIn.await(() -> Cache.getActiveContact(other.number).isSubscribed());
            ListView list = main.findViewById(R.id.listview_of_contacts);
            // With one contact the list holds two rows, and the new contact is at position 0.
            StandIn.await(() -> list.getCount() == 2);
            assertEquals("Bea", ((TextView) row(list, 0).findViewById(R.id.contact_name)).getText().toString());
        }
    }


    @Test
    public void addingRefusesAnInvalidNumberOnesOwnAndAnExistingContact() {
        // A number next to the own one, put straight into persistence without going through the
        // form, so that the form meets an existing contact.
        long known = own + 1;
        service.persistenceService.maybeAddContact(known, false, false);
        // The first attempt opens the form through the menu; a refused submit leaves the form
        // open, so the later attempts reuse it through submit.
        add("zz-1", "X");
        assertEquals(app.getString(R.string.please_enter_a_valid_evbevik), ShadowToast.getTextOfLatestToast());
        submit(snum(own), "X");
        assertEquals(app.getString(R.string.cannot_add_yourself), ShadowToast.getTextOfLatestToast());
        submit(snum(known), "X");
        assertEquals(app.getString(R.string.error_existing_contact), ShadowToast.getTextOfLatestToast());
        // None of the three refused inputs navigates away or adds a contact: only the contact made
        // directly is counted.
        assertTrue(top() instanceof AddContactFragment);
        assertEquals(1, Cache.contactCount());
    }

    @Test
    public void theContactScreenBlocksUnblocksEditsAndTheListDeletes() throws Exception {
        try (StandIn.Client other = standIn.client()) {
            // The peer is added without the form; the list then shows it at row 0 beside one other
            // row.
            service.persistenceService.maybeAddContact(other.number, false, true);
            ListView list = main.findViewById(R.id.listview_of_contacts);
            StandIn.await(() -> list.getCount() == 2);
            list.performItemClick(row(list, 0), 0, 0);
            StandIn.await(() -> top() instanceof ContactFragment);
            // The same view is kept and reused after the block button's label changes, so both
            // clicks go to one screen.
            View screen = top().getView();
            screen.findViewById(R.id.contactfragment_block).performClick();
            // A blocked contact leaves the list, so the count falls from 2 to 1; unblocking at the
            // next click brings it back to 2.
            StandIn.await(() -> Cache.getActiveContact(other.number).isBlocked() && list.getCount() == 1);
            StandIn.await(() -> app.getString(R.string.unblock).equals(
                    ((TextView) screen.findViewById(R.id.contactfragment_block)).getText().toString()));
            screen.findViewById(R.id.contactfragment_block).performClick();
            StandIn.await(() -> !Cache.getActiveContact(other.number).isBlocked() && list.getCount() == 2);

            // Edit opens the same add form; submit leaves the number untouched when that field
            // takes no key input, and only the first name changes to Cleo.
            screen.findViewById(R.id.contactfragment_edit).performClick();
            StandIn.await(() -> top() instanceof AddContactFragment);
            submit(snum(other.number), "Cleo");
            StandIn.await(() -> "Cleo".equals(Cache.getActiveContact(other.number).getFirstname()));
            main.onBackPressed();

            // The long-click listener is called directly with row 0, and its confirmation dialog
            // is accepted with the positive button.
            list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
            StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Deleting from the list marks the contact silent rather than removing it from Cache,
            // and the list drops back to one row.
            StandIn.await(() -> Cache.getActiveContact(other.number).isSilent() && list.getCount() == 1);
        }
    }

    @Test
    public void contactsTheServerDeactivatesShowAsDeactivated() throws Exception {
        // Added with the same flags as the peer contact, but no client holds this number; the test
        // waits until Cache no longer holds it as active.
        long nobodys = own + 1;
        service.persistenceService.maybeAddContact(nobodys, false, true);
        StandIn.await(() -> Cache.getActiveContact(nobodys) == null);

        long probed = own + 2;
        service.persistenceService.maybeAddContact(probed, false, false);
        List<String> answers = new CopyOnWriteArrayList<>();
        // success records "active" and error records the server's answer, so the wait below needs
        // the error path with the answer "normal".
        service.sendActivationProbe(probed, new Callback<String>() {
            @Override
            public void success(String answer) {
                answers.add("active");
            }

            @Override
            public void error(String answer) {
                answers.add(answer);
            }
        });
        StandIn.await(() -> answers.contains("normal") && Cache.getActiveContact(probed) == null);

        try (StandIn.Client other = standIn.client()) {
            service.persistenceService.maybeAddContact(other.number, false, true);
            // The unregister request is sent only after the peer has seen its subscriber count, so
            // the contact is fully set up first.
            other.expect("num_subscribers");
            other.send("<iq type='set' id='u'><query xmlns='coconut:iq:unregister_evbevik'><evbevik>"
                    + other.number + "</evbevik></query></iq>");
            StandIn.await(() -> Cache.getActiveContact(other.number) == null);
        }
        ListView list = main.findViewById(R.id.listview_of_contacts);
        // Three deactivated contacts and the one other row make four rows, and each of the first
        // three must show the deactivated label.
        StandIn.await(() -> list.getCount() == 4 && IntStream.range(0, 3).allMatch(i -> app.getString(R.string.deactivated)
                .equals(((TextView) row(list, i).findViewById(R.id.contact_status)).getText().toString())));
    }

    /**
     * Opens the add form from the options menu and waits for it to be the front fragment before
     * filling it.
     */
    private void add(String number, String firstname) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        StandIn.await(() -> top() instanceof AddContactFragment);
        submit(number, firstname);
    }

    private void submit(String number, String firstname) {
        View form = top().getView();
        EditText numberField = form.findViewById(R.id.addcontact_number);
        // The number field is skipped when it has no key listener, as on the edit form, so the
        // same helper serves both adding and editing.
        if (numberField.getKeyListener() != null) numberField.setText(number);
        ((EditText) form.findViewById(R.id.addcontact_firstname)).setText(firstname);
        form.findViewById(R.id.addcontact_addbutton).performClick();
    }

    /**
     * The front fragment is the last one the support fragment manager lists; an empty list would
     * throw IndexOutOfBoundsException.
     */
    private Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static View row(ListView list, int position) {
        // A ListView creates its child views only in layout. A measure spec of 0 is UNSPECIFIED
        // with size 0, and the 1000 by 2000 layout then builds the rows, so getChildAt(position)
        // matches the adapter position while the list is not scrolled.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /**
     * Converts the long number to the string the add form expects, through
     * CoconutUtils.lnum_to_snum.
     */
    private static String snum(long lnum) {
        return com.evbevik.utils.CoconutUtils.lnum_to_snum(lnum);
    }
}
