/*
 * Displays the call history with one contact from arguments set by the caller: the name from the
 * cache or, failing that, the hyphenated number, the number itself and a list of the passed calls.
 * The three buttons lead to calling the number, a chat and the contact screen, and the action bar
 * is styled only while this fragment is on top.
 */
package com.evbevik.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.adapter.CallInfoItemAdapter;
import com.evbevik.entities.CocoCall;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.UIUtils;

import java.util.ArrayList;

/**
 * Lists the calls between one own number and one contact (args "lnum_own(_id)",
 * "lnum_third(_id)", "calls") and offers calling back, a chat and the contact.
 */
public class CallInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach; every click and menu handler goes through it.
     */
    private MainActivity activity;
    private long lnumThird;
    private int lnumThirdId;
    private int lnumOwnId;
    /**
     * Taken as-is from the arguments' serializable list and handed to the adapter.
     */
    private ArrayList<CocoCall> calls;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        lnumThird = args.getLong("lnum_third");
        lnumThirdId = args.getInt("lnum_third_id");
        lnumOwnId = args.getInt("lnum_own_id");
        calls = (ArrayList<CocoCall>) args.getSerializable("calls");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.call_info_fragment, container, false);
        String number = Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnumThird));
        // Null when the number is not a contact in the cache, in which case the hyphenated number
        // doubles as the name.
        CocoContact contact = Cache.getContact(lnumThirdId);
        ((TextView) rootView.findViewById(R.id.callinfo_name)).setText(contact != null ? contact.getReadableName() : number);
        ((TextView) rootView.findViewById(R.id.callinfo_number)).setText(number);
        ((ListView) rootView.findViewById(R.id.callinfo_list)).setAdapter(
                new CallInfoItemAdapter(activity, R.layout.call_info_item, calls));
        rootView.findViewById(R.id.callinfo_call).setOnClickListener(this);
        rootView.findViewById(R.id.callinfo_message).setOnClickListener(this);
        rootView.findViewById(R.id.callinfo_contact).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is in the background are dropped.
        if (isInBackground()) return;
        switch (v.getId()) {
            case R.id.callinfo_call:
                StartCallFragment.onCallButtonPressed(activity, lnumThird);
                break;
            case R.id.callinfo_message:
                // The chat is held from the number the calls went over while it is active.
                Number own = Cache.getNumber(lnumOwnId);
                if (own != null && own.isActive()) {
                    StartChatFragment.showChat(activity, lnumOwnId, lnumThirdId, false, new Bundle());
                } else {
                    // Otherwise the chat goes through the contact's row id, the same call the
                    // contact screen makes.
                    StartChatFragment.onChatButtonPressed(activity, lnumThirdId, false);
                }
                break;
            case R.id.callinfo_contact:
                Bundle args = new Bundle();
                // Keys lnum and lnum_id are the ones ContactFragment reads in onCreate.
                args.putLong("lnum", lnumThird);
                args.putInt("lnum_id", lnumThirdId);
                activity.show(new MainActivity.Transition.Contact(args));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Fragments below the top one leave the menu and action bar as the top one set them.
        if (!activity.isTopMostFragment(this)) return;
        // Menu items are hidden before the action bar is restyled for this screen.
        UIUtils.Companion.hideMenuItems(menu);
        final ActionBar ab = activity.getSupportActionBar();
        ab.setElevation(12);
        ab.setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(activity.getApplicationContext(), R.color.actionbar_background)));
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.call_info));
        ab.setSubtitle(null);
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
