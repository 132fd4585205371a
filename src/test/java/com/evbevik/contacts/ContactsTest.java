package com.evbevik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.persistence.Cache;
import com.evbevik.services.RegistrationService.RegistrationResponse;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private XmppConnectionService service;
    private MainActivity main;
    private long own = -1;

    @Before
    public void setUp() throws Exception {
        Account.setStatus(-1);
        standIn = new StandIn(app);
        service = StandIn.startService(app);
        StandIn.await(() -> Account.getStatus() == 11);
        service.getRegistrationService().sendRegisterRequest(null, null, new Callback<RegistrationResponse>() {
            @Override
            public void success(RegistrationResponse response) {
            }

            @Override
            public void error(RegistrationResponse response) {
            }
        });
        StandIn.await(() -> Account.getStatus() == 1);
        service.sendIqPacket(CoconutStanzas.regRandomNumberIq(), packet -> {
            own = Long.parseLong(packet.query().findChild("evbevik").getContent());
            service.persistenceService.maybeInsertNumber(own, 0);
        });
        StandIn.await(() -> Cache.getActiveNumber(own) != null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.await(() -> main.xmppConnectionService != null);
        ((ViewGroup) main.findViewById(R.id.tabWidget)).getChildAt(0).performClick();
    }

    @After
    public void tearDown() throws Exception {
        service.disconnect(true);
        standIn.close();
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void addAContactByNumberListsItAndSubscribes() throws Exception {
        try (StandIn.Client other = standIn.client()) {
            add(snum(other.number), "Bea");
            StandIn.await(() -> top() instanceof ContactFragment);
            assertEquals("1", other.expect("num_subscribers val=\"(\\d+)\""));
            StandIn.await(() -> Cache.getActiveContact(other.number).isSubscribed());
            ListView list = main.findViewById(R.id.listview_of_contacts);
            StandIn.await(() -> list.getCount() == 2);
            assertEquals("Bea", ((TextView) row(list, 0).findViewById(R.id.contact_name)).getText().toString());
        }
    }

    private void add(String number, String firstname) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        StandIn.await(() -> top() instanceof AddContactFragment);
        View form = top().getView();
        ((EditText) form.findViewById(R.id.addcontact_number)).setText(number);
        ((EditText) form.findViewById(R.id.addcontact_firstname)).setText(firstname);
        form.findViewById(R.id.addcontact_addbutton).performClick();
    }

    private Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static View row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static String snum(long lnum) {
        return com.evbevik.utils.CoconutUtils.lnum_to_snum(lnum);
    }
}
