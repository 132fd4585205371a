/*
 * Shows a three-item menu for the number given by setDetails, titled with the hyphenated number,
 * and hands the choice to the main activity: the add-contact screen prefilled with the number and
 * names, a chat with the contact made for it, or a call.
 */
package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evbevik.R;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.utils.CoconutUtils;

/**
 * For a number that is neither own nor a contact: add it as a contact, message it or call it.
 * The details are kept in the arguments, so they survive recreation.
 */
public class ActionDialog extends DialogFragment {

    /**
     * An empty arguments bundle is set up front so setDetails can write into it before the dialog
     * is shown.
     */
    public ActionDialog() {
        setArguments(new Bundle());
    }

    public void setDetails(long lnum, String firstname, String lastname) {
        getArguments().putLong("lnum", lnum);
        getArguments().putString("firstname", firstname);
        getArguments().putString("lastname", lastname);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        final Bundle args = getArguments();
        final long lnum = args.getLong("lnum");
        // The order of this array fixes the item indexes the switch below handles: 0 adds, 1
        // messages, 2 calls.
        String[] actions = {getString(R.string.add_to_contacts), getString(R.string.message),
                getString(R.string.contact_call)};
        return new AlertDialog.Builder(activity)
                .setTitle(Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)))
                .setItems(actions, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            Bundle contactArgs = new Bundle();
                            contactArgs.putInt("mode", AddContactFragment.MODE_STANDARD);
                            // The first and last names pass through as given to setDetails, and
                            // are null if it was never called.
                            contactArgs.putLong("contact_lnum", lnum);
                            contactArgs.putString("contact_firstname", args.getString("firstname"));
                            contactArgs.putString("contact_lastname", args.getString("lastname"));
                            activity.show(new MainActivity.Transition.AddContact(contactArgs));
                            break;
                        case 1:
                            // As for a message link: the number becomes a silent contact first.
                            activity.xmppConnectionService.persistenceService.maybeAddContact(lnum, true, true);
                            // The contact's row id is read from the cache only after
                            // maybeAddContact, which this lookup relies on to find an entry.
                            StartChatFragment.onChatButtonPressed(activity, Cache.getActiveContact(lnum).getId(), false);
                            break;
                        case 2:
                            StartCallFragment.onCallButtonPressed(activity, lnum);
                            break;
                    }
                })
                .create();
    }
}
