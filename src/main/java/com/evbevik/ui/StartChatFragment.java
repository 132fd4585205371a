/*
 * A contact picker. It lists contacts from a content query, filtered the same way as the contact
 * list. Taps toggle one selected position. The button passes that contact to openChat. openChat
 * either shows the chat at once, tells the user to get a first number, or asks for an own number.
 * The number dialog's callback then calls showChat. The static methods let other screens open a
 * chat by the same rules. Every argument (hide, button_text, message, image_uri) is optional, and
 * getArguments may return null.
 */
package com.evbevik.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.adapter.FilterCursorWrapper;
import com.evbevik.adapter.SmallContactsCursorAdapter;
import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.utils.UIUtils;

/**
 * Picks a contact to chat with. A tap selects one contact, the button opens the chat with it and
 * carries a shared text ("message") or image ("image_uri") along into the chat.
 */
public class StartChatFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private MainActivity activity;
    private SmallContactsCursorAdapter adapter;
    /**
     * List position of the selected contact, -1 when none is selected.
     */
    private int selected = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.start_chat_fragment, container, false);
        // A missing arguments bundle is treated as empty, so every key falls back to its default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A hide argument overrides the stored preference, which defaults to false.
        boolean hide = args.getBoolean("hide",
                activity.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE).getBoolean("hide", false));
        // Only contacts that are not silent, are active and have no block hash are listed, ordered
        // by last name and then first name.
        Cursor contacts = activity.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null,
                "issilent = ? AND isactive = ? AND block_hash IS NULL", new String[]{"0", "1"},
                "lastname ASC, firstname ASC");
        // As in the contact list: contacts of numbers hidden with a codeword never show, those of
        // plainly hidden numbers only while hiding is on.
        adapter = new SmallContactsCursorAdapter(activity, activity, new FilterCursorWrapper(contacts,
                FilterCursorWrapper.FILTER_CONTACTS, hide ? FilterCursorWrapper.SHOW_ALL_EXCEPT_HIDDEN
                : FilterCursorWrapper.SHOW_ALL_EXCEPT_PWHIDDEN), 0);
        ListView listView = (ListView) rootView.findViewById(R.id.startchat_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Button button = (Button) rootView.findViewById(R.id.startchat_button);
        button.setText(args.getString("button_text", getResources().getString(R.string.start_chat)));
        button.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Swapping in a null cursor releases the query's cursor when the view goes away.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * One contact is selected at a time: a new tap clears the mark of the previous one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while the fragment is in the background.
        if (isInBackground()) return;
        if (selected != -1 && selected != position) {
            // The old row is found among the visible children by subtracting the first visible
            // position. Example: selected 7 with row 5 first on screen gives child 2. Calling
            // onItemSelected on it again clears its mark.
            adapter.onItemSelected(parent, parent.getChildAt(selected - parent.getFirstVisiblePosition()), selected);
        }
        adapter.onItemSelected(parent, view, position);
        // Tapping the selected row again clears the selection. Example: selected 3, tap 3,
        // selected becomes -1.
        selected = selected == position ? -1 : position;
    }

    @Override
    public void onClick(View v) {
        // The button does nothing until a contact is selected.
        if (v.getId() != R.id.startchat_button || selected == -1) return;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Bundle extras = new Bundle();
        // Only keys that are present are copied, so the chat gets no empty extras.
        if (args.containsKey("message")) extras.putString("pre-typed-message", args.getString("message"));
        if (args.containsKey("image_uri")) extras.putString("pre-chosen-image", args.getString("image_uri"));
        // The list item carries the contact id under lnum_third_id. closeCurrent is true, so this
        // picker closes before the chat opens.
        openChat(activity, adapter.getListItemArgs(selected).getInt("lnum_third_id"), true, extras);
    }

    /**
     * Opens the chat with the contact from the own number it belongs to; without an active one
     * the user picks an own number. With closeCurrent the screen on top is closed first.
     */
    public static void onChatButtonPressed(final MainActivity activity, final int contactId, final boolean closeCurrent) {
        // Opens the chat without a pre-typed text or image.
        openChat(activity, contactId, closeCurrent, new Bundle());
    }

    private static void openChat(final MainActivity activity, final int contactId, final boolean closeCurrent,
                                 final Bundle extras) {
        CocoContact contact = Cache.getContact(contactId);
        // The contact's own number comes from the cache; null is handled like an inactive number.
        Number number = Cache.getNumber(contact.getAssociatedNumberId());
        if (number != null && number.isActive()) {
            showChat(activity, number.getId(), contactId, closeCurrent, extras);
        } else if (Cache.getActiveNumbers().isEmpty()) {
            new ErrorDialog()
                    .setTitle(activity.getResources().getString(R.string.welcome))
                    .setMessage(activity.getResources().getString(R.string.get_first_evbevik))
                    .show(activity.getSupportFragmentManager(), "Get number");
        } else {
            ChooseOwnNumberDialog dialog = new ChooseOwnNumberDialog();
            dialog.setHeader(activity.getResources().getString(R.string.choose_own_number_to_chat));
            // The dialog returns the chosen own number itself, which is mapped back to its id
            // through the active numbers.
            dialog.setCallback(new Callback<Long>() {
                @Override
                public void success(Long lnumOwn) {
                    showChat(activity, Cache.getActiveNumber(lnumOwn).getId(), contactId, closeCurrent, extras);
                }

                @Override
                public void error(Long lnumOwn) {
                }
            });
            dialog.show(activity.getSupportFragmentManager(), "Select evbevik");
        }
    }

    /**
     * Finds or creates the chat between the own number and the contact and shows it.
     */
    static void showChat(MainActivity activity, int numberId, int contactId, boolean closeCurrent, Bundle extras) {
        Chat chat = activity.xmppConnectionService.persistenceService.getChat(numberId, contactId, true);
        // No chat is made from an own number that is no longer active.
        if (chat == null || chat.getId() == null) return;
        // The extras are copied, so the caller's bundle is not changed by the keys added below.
        Bundle args = new Bundle(extras);
        args.putInt("chatId", chat.getId());
        args.putInt("type", chat.getType());
        args.putLong("lnum_own", chat.getLNumOwn());
        args.putInt("lnum_own_id", chat.getLNumOwnId());
        args.putLong("lnum_third", chat.getLNumThird());
        args.putInt("lnum_third_id", chat.getLNumThirdId());
        // The current screen is closed before the chat is pushed, so going back from the chat does
        // not return to it.
        if (closeCurrent) activity.onBackPressed();
        activity.show(new MainActivity.Transition.Chat(args));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the fragment on top sets up the menu and action bar.
        if (!activity.isTopMostFragment(this)) return;
        UIUtils.Companion.hideMenuItems(menu);
        final ActionBar ab = activity.getSupportActionBar();
        ab.setElevation(12);
        ab.setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(activity.getApplicationContext(), R.color.actionbar_background)));
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getResources().getString(R.string.start_chat));
        ab.setSubtitle(null);
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
