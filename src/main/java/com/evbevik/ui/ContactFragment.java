/*
 * Displays one contact from the cache and keeps the screen current: a content observer on the
 * contacts URI redraws it while the fragment is resumed, and each resume redraws it once so
 * changes made while paused show up. Button labels follow the contact's silent and blocked flags,
 * and clicks become transitions on the main activity, a block or unblock request through the
 * registration service, or a confirm dialog for deletion.
 */
package com.evbevik.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.MediaUtils;
import com.evbevik.utils.UIUtils;

/**
 * Shows one contact (args "lnum", "lnum_id") with message, call, edit or add, block or unblock,
 * fingerprint and delete. The screen follows every change to the contacts table.
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener {

    private MainActivity activity;
    private View rootView;
    /**
     * Phone number of the contact, used for the displayed number, calls and the screens opened
     * from here.
     */
    private long lnum;
    /**
     * Row id of the contact; the cache lookup and the avatar load are keyed by it.
     */
    private int lnumId;

    /**
     * Its handler runs on the main looper, so setupContact touches the views on the UI thread.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            setupContact();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        lnum = getArguments().getLong("lnum");
        lnumId = getArguments().getInt("lnum_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_fragment, container, false);
        int[] buttons = {R.id.contactfragment_message, R.id.contactfragment_call, R.id.contactfragment_edit,
                R.id.contactfragment_block, R.id.contactfragment_encryption, R.id.contactfragment_delete};
        for (int id : buttons) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered for the whole contacts URI tree; setupContact right after catches changes
        // made while the observer was off.
        activity.getContentResolver().registerContentObserver(DataProvider.CONTENT_URI_CONTACTS, true, contactsObserver);
        setupContact();
    }

    @Override
    public void onPause() {
        // Unregistered on pause so no redraw happens while the fragment is not shown.
        activity.getContentResolver().unregisterContentObserver(contactsObserver);
        super.onPause();
    }

    private void setupContact() {
        CocoContact contact = Cache.getContact(lnumId);
        // Nothing is drawn when the contact is not in the cache or the view has not been made yet.
        if (contact == null || rootView == null) return;
        ((TextView) rootView.findViewById(R.id.contactfragment_name)).setText(contact.getReadableName());
        ((TextView) rootView.findViewById(R.id.contactfragment_number)).setText(
                Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)));
        ImageView avatar = (ImageView) rootView.findViewById(R.id.contactfragment_avatar);
        // Without an avatar the default picture is set directly; with one it is loaded by the
        // contact's row id, with the same picture as placeholder.
        if (contact.hasAvatar()) {
            MediaUtils.loadBitmap(activity, String.valueOf(lnumId), avatar,
                    ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.profile_pic), 0);
        } else {
            avatar.setImageResource(R.drawable.profile_pic);
        }
        // A silent contact (known only from a chat or call) can be added; a real one edited.
        ((Button) rootView.findViewById(R.id.contactfragment_edit)).setText(
                contact.isSilent() ? R.string.add_to_contacts : R.string.edit_contact);
        ((Button) rootView.findViewById(R.id.contactfragment_block)).setText(
                contact.isBlocked() ? R.string.unblock : R.string.block);
        // Only a contact that is not silent can be deleted from here.
        rootView.findViewById(R.id.contactfragment_delete).setVisibility(contact.isSilent() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (isInBackground()) return;
        // Read fresh on each click, so edit and block act on the current silent and blocked flags;
        // only those two buttons use it.
        CocoContact contact = Cache.getContact(lnumId);
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.contactfragment_message:
                StartChatFragment.onChatButtonPressed(activity, lnumId, false);
                break;
            case R.id.contactfragment_call:
                StartCallFragment.onCallButtonPressed(activity, lnum);
                break;
            case R.id.contactfragment_edit:
                args.putLong("contact_lnum", lnum);
                args.putInt("contact_id", lnumId);
                // A silent contact opens the add-contact screen in silent mode to become a real
                // one; any other opens it in edit mode.
                if (contact.isSilent()) {
                    args.putInt("mode", AddContactFragment.MODE_SILENT_CONTACT);
                    // Opened from a chat, the contact belongs to the number of that chat.
                    if (getArguments().containsKey("supposed_associated_number_id")) {
                        args.putInt("associated_number_id", getArguments().getInt("supposed_associated_number_id"));
                    }
                } else {
                    args.putInt("mode", AddContactFragment.MODE_EDIT);
                }
                activity.show(new MainActivity.Transition.AddContact(args));
                break;
            case R.id.contactfragment_block:
                // Unblocking goes straight to the registration service; only blocking checks the
                // connection first.
                if (contact.isBlocked()) {
                    activity.xmppConnectionService.getRegistrationService().unblockAndNotify(activity, contact);
                } else {
                    block(contact);
                }
                break;
            case R.id.contactfragment_encryption:
                // The identity screen is opened for this contact, marked as not own.
                args.putBoolean("own", false);
                args.putLong("contact_lnum", lnum);
                args.putInt("contact_lnum_id", lnumId);
                activity.show(new MainActivity.Transition.End2EndEncryptionIdentity(args));
                break;
            case R.id.contactfragment_delete:
                // Deleting is left to the notice dialog, which gets the action code, the contact's
                // number and row id, and its title and button texts.
                args.putInt("action", MainActivity.DialogAction.DELETE_CONTACT);
                args.putLong("lnum", lnum);
                args.putInt("lnum_id", lnumId);
                args.putString("title", getString(R.string.dialog_delete_contact));
                args.putString("positiveButton", getString(R.string.dialog_delete));
                args.putString("negativeButton", getString(R.string.dialog_cancel));
                activity.showNoticeDialog("delete contact", args);
                break;
        }
    }

    private void block(CocoContact contact) {
        // Blocking needs Account.getStatus() to be 1; otherwise an error dialog asks to connect
        // and retry and nothing is sent.
        if (Account.getStatus() != 1) {
            new ErrorDialog().setTitle(getString(R.string.no_connection))
                    .setMessage(getString(R.string.connect_and_retry))
                    .show(activity.getSupportFragmentManager(), "No internet");
            return;
        }
        final Context context = activity.getApplicationContext();
        activity.xmppConnectionService.getRegistrationService().blockContact(contact, new Callback<String>() {
            @Override
            public void success(String hash) {
                // Both outcomes post their toast through runOnUiThread, so it works whatever
                // thread the callback uses; the returned hash is not shown.
                activity.runOnUiThread(() -> Toast.makeText(context, R.string.contact_is_blocked, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void error(String hash) {
                activity.runOnUiThread(() -> Toast.makeText(context, R.string.an_error_ocurred, Toast.LENGTH_SHORT).show());
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the topmost fragment restyles the action bar and clears the menu.
        if (!activity.isTopMostFragment(this)) return;
        UIUtils.Companion.hideMenuItems(menu);
        final ActionBar ab = activity.getSupportActionBar();
        ab.setElevation(12);
        ab.setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(activity.getApplicationContext(), R.color.actionbar_background)));
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.contact));
        ab.setSubtitle(null);
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
