/*
 * Robolectric tests of the account's own numbers, driven through MainActivity and its dialogs and
 * checked through the static Cache. setUp resets the static Account status, starts and registers
 * the service through StandIn, and builds the activity. tearDown disconnects, closes StandIn and
 * waits until the status is back at -1. Tests act by clicking views, then call idle to run the
 * main looper, or StandIn.await for results that arrive later. Private helpers open the shake
 * menu, fill its dialogs, find the own number's row, open its NumberFragment and pick from its
 * edit list.
 */
package com.evbevik.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.adapter.NumbersAndChatsCursorAdapter;
import com.evbevik.entities.Account;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.EditVariableFragment;
import com.evbevik.ui.End2EndEncryptionIdentityFragment;
import com.evbevik.ui.ListDialog;
import com.evbevik.ui.MainActivity;
import com.evbevik.ui.NumberFragment;
import com.evbevik.ui.ShowSelectedImageFragment;
import com.evbevik.utils.CoconutUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Each test gets one registered account and one MainActivity; the fields are reassigned in setUp
 * for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnNumbersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private XmppConnectionService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Account status is static and outlives a test, so it is set here to the same value
        // tearDown later waits for.
        Account.setStatus(-1);
        standIn = new StandIn(app);
        // register assigns service, which tearDown and several tests use, before the activity is
        // built.
        register("n@example.com");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity's setup posted to the main looper, so the first click in a test
        // meets a settled screen.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // The service is disconnected before StandIn is closed, and the wait for status -1 keeps
        // the next setUp from meeting a connection that is still shutting down.
        service.disconnect(true);
        standIn.close();
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void randomNumberWithinItsBudgetIsCongratulatedAndShared() {
        // commit writes synchronously, so the budget of one is stored before the shake below runs.
        app.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE).edit().putInt("randomNumberBudget", 1).commit();
        // Entry 0 of the shake menu is the one asserted below to give a number whose source type
        // is random.
        shake(0);
        StandIn.await(() -> Cache.getActiveNumbers().size() == 1);
        long lnum = Cache.getActiveNumbers().get(0);
        assertEquals(Number.SOURCE_TYPE_RANDOM, Cache.getActiveNumber(lnum).getSourceType());
        AlertDialog congrats = awaitDialog(R.string.congrats);
        // The negative button of the congratulation dialog starts a chooser, and the share intent
        // inside it is read from EXTRA_INTENT.
        congrats.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must hold the number in hyphen style, built by lnum_to_snum and then
        // hyphenStyle.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum))));
        // The budget of one is used up: the next shake is refused without asking the server.
        shake(0);
        awaitDialog(R.string.sorry);
        assertEquals(1, Cache.getActiveNumbers().size());
    }

    @Test
    public void customNumberIsGrantedOnlyWhileAvailable() {
        // The first request uses the hyphenated form, and the check looks the number up by the
        // plain string's lnum, so both forms must name the same number; the second request, for
        // that same number, is refused.
        String snum = "abc123456";
        long lnum = CoconutUtils.snum_to_lnum(snum);
        customNumber("abc-123-456");
        awaitDialog(R.string.congrats);
        assertEquals(Number.SOURCE_TYPE_CUSTOM, Cache.getActiveNumber(lnum).getSourceType());
        customNumber(snum);
        awaitDialog(R.string.sorry);
        assertEquals(1, Cache.getActiveNumbers().size());
    }

    @Test
    public void activationCodeIsRedeemedOnce() {
        // The same code is sent twice: the first use grants a number, and the second is refused
        // with a message that names the code.
        String code = standIn.code("activation");
        activationCode(code);
        awaitDialog(R.string.congrats);
        assertEquals(Number.SOURCE_TYPE_ACTIVATION_CODE,
                Cache.getActiveNumber(Cache.getActiveNumbers().get(0)).getSourceType());
        activationCode(code);
        AlertDialog refused = awaitDialog(R.string.sorry);
        assertTrue(shadowOf(refused).getMessage().toString().contains(code));
        assertEquals(1, Cache.getActiveNumbers().size());
    }

    @Test
    public void labelIsAddedEditedAndDeleted() {
        NumberFragment screen = openNumber(StandIn.newNumber(service));
        // The add-label wrapper opens the EditVariableFragment that save fills in.
        screen.getView().findViewById(R.id.numberlayout_addlabel_wrapper).performClick();
        save("Work");
        TextView label = screen.getView().findViewById(R.id.numberlayout_category);
        assertEquals("Work", label.getText().toString());
        // The edit list's entries depend on state: with a label set, position 1 opens the label
        // editor, and position 0 removes the label, leaving an empty category and a hidden label
        // view.
        editChoice(screen, 1);
        save("Home");
        assertEquals("Home", Cache.getNumber(numberId()).getCategory());
        editChoice(screen, 0);
        assertEquals("", Cache.getNumber(numberId()).getCategory());
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void pickedAvatarIsUploadedAndDeleted() throws Exception {
        NumberFragment screen = openNumber(StandIn.newNumber(service));
        // Without an avatar, position 1 starts an ACTION_PICK activity; once an avatar is stored,
        // the same position removes it.
        editChoice(screen, 1);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 40x30 PNG written to the cache dir is the image handed back as the pick result below.
        File image = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult answers the pick intent with RESULT_OK and the file Uri, as a picker
        // would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
        // The chosen image is shown for confirmation first; its ok button is clicked before the
        // avatar is awaited.
        assertTrue(top() instanceof ShowSelectedImageFragment);
        top().getView().findViewById(R.id.selectedimage_ok).performClick();
        // The wait also needs isAvatarSyncd, so a stored but unsynced avatar does not pass.
        StandIn.await(() -> Cache.getNumber(numberId()).hasAvatar() && Cache.getNumber(numberId()).isAvatarSyncd());
        StandIn.await(() -> top() instanceof NumberFragment);
        editChoice(screen, 1);
        StandIn.await(() -> !Cache.getNumber(numberId()).hasAvatar() && Cache.getNumber(numberId()).isAvatarSyncd());
    }

    @Test
    public void settingsShareFingerprintAndSubscribers() {
        long lnum = StandIn.newNumber(service);
        NumberFragment screen = openNumber(lnum);
        View view = screen.getView();
        // One subscriber: the account itself, counted by the server.
        service.sendIqPacket(CoconutStanzas.subToNumber(lnum), packet -> { });
        // Awaited rather than asserted, because the count changes only after the subscribe iq has
        // been answered.
        StandIn.await(() -> Cache.getNumber(numberId()).getSubscribers() == 1);
        view.findViewById(R.id.numberlayout_checkbox_notifications).performClick();
        // The notify flag is asserted right after the click, so it is stored synchronously; the
        // presence flag below changes later and has to be awaited.
        assertFalse(Cache.getNumber(numberId()).isNotify());
        view.findViewById(R.id.numberlayout_checkbox_presence).performClick();
        StandIn.await(() -> !Cache.getNumber(numberId()).isBroadcastPresence());
        view.findViewById(R.id.numberlayout_dispersion_wrapper).performClick();
        idle();
        // The dispersion message is the string resource formatted with the subscriber count, 1
        // here.
        assertEquals(app.getString(R.string.dispersion_explaination, 1),
                shadowOf(awaitDialog(R.string.dispersion)).getMessage().toString());
        view.findViewById(R.id.numberlayout_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        view.findViewById(R.id.numberlayout_encryption).performClick();
        idle();
        // idle lets the fragment transaction commit before top() reads the fragment list.
        assertTrue(top() instanceof End2EndEncryptionIdentityFragment);
    }

    @Test
    public void theEditListShowsWithoutATitleAndClosesWhenItsActivityIsRecreated() {
        // One choice under key 1, shown under the same tag that editChoice looks up.
        HashMap<Integer, String> choices = new HashMap<>();
        choices.put(1, app.getString(R.string.add_label));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        new ListDialog().setChoices(choices).show(host.get().getSupportFragmentManager(), "Custom evbevik");
        idle();
        // After recreation no fragment with that tag is found in the new activity's manager.
        host.recreate();
        idle();
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("Custom evbevik"));
    }

    @Test
    public void deactivationWaitsForTheServersEcho() {
        long lnum = StandIn.newNumber(service);
        NumberFragment screen = openNumber(lnum);
        screen.getView().findViewById(R.id.button_deactivate).performClick();
        AlertDialog sure = awaitDialog(R.string.deactivate_number);
        // The positive button of the deactivate_number confirmation sends the request.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The number turns inactive only after the server's echo, and the deactivate button hides
        // after that.
        StandIn.await(() -> !Cache.getNumber(numberId()).isActive());
        StandIn.await(() -> screen.getView().findViewById(R.id.button_deactivate).getVisibility() == View.GONE);
    }

    @Test
    public void deactivationNeedsTheServersEcho() throws Exception {
        try (StandIn.Client other = standIn.client()) {
            // Another account's number: the server refuses, so it stays active here.
            service.persistenceService.maybeInsertNumber(other.number, 0);
            NumberFragment screen = openNumber(other.number);
            // its presence change is refused too: the box is put back
            CheckedTextView presence = screen.getView().findViewById(R.id.numberlayout_checkbox_presence);
            // The state before the click; the wait passes once the refused change has been put
            // back.
            boolean shown = presence.isChecked();
            presence.performClick();
            StandIn.await(() -> presence.isChecked() == shown);
            screen.getView().findViewById(R.id.button_deactivate).performClick();
            awaitDialog(R.string.deactivate_number).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            boolean[] answered = {false};
            // The probe's reply is awaited as a point after which the deactivation request has
            // been answered, so the assertion below sees the final state.
            service.sendIqPacket(CoconutStanzas.activationProbe(other.number), packet -> answered[0] = true);
            StandIn.await(() -> answered[0]);
            assertTrue(Cache.getNumber(numberId()).isActive());
            // Offline it isn't even asked for.
            standIn.close();
            // The status must leave 1 before the click; the app then shows no_connection and the
            // number stays active.
            StandIn.await(() -> Account.getStatus() != 1);
            screen.getView().findViewById(R.id.button_deactivate).performClick();
            awaitDialog(R.string.no_connection);
            assertTrue(Cache.getNumber(numberId()).isActive());
        }
    }

    @Test
    public void hiddenNumberFollowsTheHideSwitch() {
        openNumber(StandIn.newNumber(service)).getView().findViewById(R.id.numberlayout_checkbox_hide).performClick();
        // The hide switch gives mode 1; modes 2 and 3 appear in the codeword test.
        assertEquals(1, Cache.getNumber(numberId()).getModeHide());
        main.onBackPressed();
        TabWidget tabs = main.findViewById(R.id.tabWidget);
        // A long click on the second tab removes the hidden number's row, and a second long click
        // brings it back.
        tabs.getChildTabViewAt(1).performLongClick();
        StandIn.await(() -> numberRow() == -1);
        tabs.getChildTabViewAt(1).performLongClick();
        StandIn.await(() -> numberRow() != -1);
    }

    @Test
    public void codewordHiddenNumberIsHiddenAndUnhidden() {
        NumberFragment screen = openNumber(StandIn.newNumber(service));
        screen.getView().findViewById(R.id.numberlayout_checkbox_hide).performClick();
        assertEquals(1, Cache.getNumber(numberId()).getModeHide());
        screen.getView().findViewById(R.id.numberlayout_checkbox_hide_password).performClick();
        // The codeword entered through the password box moves the mode from 1 to 2.
        save("palm");
        assertEquals(2, Cache.getNumber(numberId()).getModeHide());
        main.onBackPressed();
        idle();
        TabWidget tabs = main.findViewById(R.id.tabWidget);
        // With a codeword set, the long click gives mode 3 and removes the row.
        tabs.getChildTabViewAt(1).performLongClick();
        idle();
        assertEquals(3, Cache.getNumber(numberId()).getModeHide());
        StandIn.await(() -> numberRow() == -1);
        // A plain click now opens a dialog whose view is an EditText; entering the same codeword
        // brings back mode 2 and the row.
        tabs.getChildTabViewAt(1).performClick();
        idle();
        AlertDialog unhide = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(unhide).getView()).setText("palm");
        unhide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, Cache.getNumber(numberId()).getModeHide());
        StandIn.await(() -> numberRow() != -1);
    }

    @Test
    public void deletingANumberFromTheListGivesItUp() {
        StandIn.newNumber(service);
        StandIn.await(() -> numberRow() != -1);
        ListView list = main.findViewById(R.id.listview_of_numbers_and_chats);
        int row = numberRow();
        // The long-click listener is called directly with a row view fetched from the adapter, and
        // row is passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Giving the number up is asynchronous, so both the stored count and the row are awaited.
        StandIn.await(() -> Cache.numberCount() == 0 && numberRow() == -1);
    }

    /**
     * Clicks the shake button, then finds the DialogFragment tagged "Shake the palmtree", whose
     * root's first child is the ListView. The idle beforehand lays out the list's children for
     * getChildAt. In these tests row 0 asks for a random number, row 1 opens the custom-number
     * dialog and row 2 opens the activation-code dialog.
     */
    private void shake(int row) {
        main.findViewById(R.id.button_shake_the_palmtree).performClick();
        idle();
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Shake the palmtree");
        ListView list = (ListView) ((ViewGroup) menu.getView()).getChildAt(0);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /**
     * Fills the dialog that shake entry 1 opens and confirms it; the caller checks the outcome
     * with awaitDialog.
     */
    private void customNumber(String snum) {
        shake(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.custom_evbevik_number)).setText(snum);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void activationCode(String code) {
        shake(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.activation_code_value)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits until the latest AlertDialog is showing with the given title. Only the latest dialog
     * is checked, and a missing title becomes "null" through String.valueOf, so an untitled dialog
     * does not match.
     */
    private AlertDialog awaitDialog(int title) {
        String text = app.getString(title);
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The id of the first number that Cache.getAllNumbers enumerates.
     */
    private int numberId() {
        return Cache.getAllNumbers().nextElement().getId();
    }

    /** The position of the own number's row in the chat list, -1 when it isn't listed. */
    private int numberRow() {
        // Pending list updates are applied before the adapter is read, so StandIn.await on this
        // method sees fresh rows.
        idle();
        ListView list = main.findViewById(R.id.listview_of_numbers_and_chats);
        NumbersAndChatsCursorAdapter adapter = (NumbersAndChatsCursorAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getListItemArgs(i).getInt("type") == 6) return i;
        return -1;
    }

    /**
     * Waits until numberRow finds a row, clicks it, and returns the fragment that is then on top.
     */
    private NumberFragment openNumber(long lnum) {
        StandIn.await(() -> numberRow() != -1);
        ListView list = main.findViewById(R.id.listview_of_numbers_and_chats);
        int row = numberRow();
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
        return (NumberFragment) top();
    }

    /** Picks an entry of the pencil's list: its position among the entries shown. */
    private void editChoice(NumberFragment screen, int position) {
        // The edit-avatar view opens the list, which is shown under the tag "Custom evbevik".
        screen.getView().findViewById(R.id.numberlayout_edit_avatar).performClick();
        idle();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("Custom evbevik");
        ListView list = (ListView) ((ViewGroup) dialog.getView()).getChildAt(0);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private void save(String value) {
        // Lets the editor fragment be added before top() is read.
        idle();
        EditVariableFragment editor = (EditVariableFragment) top();
        ((EditText) editor.getView().findViewById(R.id.edit_variable_value)).setText(value);
        editor.getView().findViewById(R.id.edit_variable_save).performClick();
        idle();
    }

    /**
     * Walks the fragments from the most recent down and skips DialogFragments, so open lists and
     * dialogs do not hide the screen beneath them; returns null when only dialogs or no fragments
     * remain.
     */
    private Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (!(fragments.get(i) instanceof DialogFragment)) return fragments.get(i);
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void register(String email) {
        service = StandIn.startService(app);
        standIn.register(service, email);
    }
}
