/*
 * Robolectric tests of the settings screens with no server. One checks that a switch on the
 * general settings screen writes to the app's preferences file. The other checks that, at status
 * -1, the blocked list, the account report and account deletion each answer with an offline
 * message and start nothing.
 */
package com.evbevik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.evbevik.Common;
import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.settings.BlockedContactsActivity;
import com.evbevik.ui.settings.MyPreferencesActivity;
import com.evbevik.ui.settings.PreferencesDeleteAccountActivity;
import com.evbevik.ui.settings.PreferencesOverviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens on their own, and the jobs that need the server while offline. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void generalSettingsAreStoredWhereTheAppReadsThem() {
        PreferencesOverviewActivity overview = Robolectric.buildActivity(PreferencesOverviewActivity.class).create().get();
        ListView list = overview.findViewById(R.id.preferences_overview_list);
        // Item 0 of the overview opens the general settings screen.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(overview).getNextStartedActivity();
        assertEquals(MyPreferencesActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the overview started.
        MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, next).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("vibrate_on_notification").performClick();
        // With true as the default, this holds only if false was written under that key in the
        // Common.APP_NAME file.
        assertFalse(app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE)
                .getBoolean("vibrate_on_notification", true));
    }

    @Test
    public void offlineTheServerJobsAskToConnect() {
        Account.setStatus(-1);
        Intent intent = new Intent(app, XmppConnectionService.class).setAction("ui");
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class, intent).create().get();
        // Binding with this intent now hands out the binder of the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, XmppConnectionService.class), service.onBind(intent));

        Robolectric.buildActivity(BlockedContactsActivity.class).setup();
        // Runs the queued main-thread tasks, which show the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connect_to_see_blocked), message(ShadowDialog.getLatestDialog()));

        PreferencesOverviewActivity overview = Robolectric.buildActivity(PreferencesOverviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) overview.findViewById(R.id.preferences_overview_list)).performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The offline error is found as a fragment by its tag.
        DialogFragment error = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("No internet");
        assertEquals(null, shadowOf(overview).getNextStartedActivity());
        assertEquals(true, error != null);

        PreferencesDeleteAccountActivity delete = Robolectric.buildActivity(PreferencesDeleteAccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first run of digits in the instructions, as typed by a user.
        String typed = ((TextView) delete.findViewById(R.id.textView)).getText().toString()
                .replaceAll("\\D+", " ").trim().split(" ")[0];
        ((EditText) delete.findViewById(R.id.editText)).setText(typed);
        delete.findViewById(R.id.button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deletion asks to connect and retry, and the next line shows it starts no activity.
        assertEquals(app.getString(R.string.connect_and_retry), message(ShadowDialog.getLatestDialog()));
        assertEquals(null, shadowOf(delete).getNextStartedActivity());
    }

    private static String message(android.app.Dialog dialog) {
        // Reads the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
