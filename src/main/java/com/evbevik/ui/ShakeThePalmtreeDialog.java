/*
 * Shows a three-entry list and routes the choice by position: entry 0 asks the XMPP connection for
 * a random number, while entries 1 and 2 open other dialogs that receive the same handler. A
 * random request is sent only while the count of active cached numbers with source type 0 is below
 * a stored budget. A successful reply is persisted and reported to mHandler as a Bundle, so
 * setHandler has to run before a reply can arrive. The dialog dismisses itself after any click and
 * whenever it pauses.
 */
package com.evbevik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.persistence.Cache;
import com.evbevik.xmpp.OnIqPacketReceived;
import com.evbevik.xmpp.stanzas.IqPacket;

import java.util.ArrayList;

public class ShakeThePalmtreeDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = "ShakeThePalmTreeDialog";
    private Handler mHandler;
    private ArrayList<String> selection = new ArrayList<>();

    ShakeThePalmtreeDialog instance;

    public ShakeThePalmtreeDialog() {
        // Insertion order fixes the list positions, and onItemClick relies on it: index 0 is
        // random, 1 is custom and 2 is the activation code.
        selection.add("EVBEVIK");
        selection.add("CUSTOM EVBEVIK");
        selection.add("ENTER ACTIVATION CODE");
        instance = this;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog never survives the host going to the background, so
        // it is not restored with stale state.
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the view is returned, so the dialog window is built without a title bar.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(getActivity().getApplicationContext());

        layout.setOrientation(LinearLayout.VERTICAL);

        ListView listItemsCards = new ListView(getActivity());
        // The adapter is backed directly by selection, so a clicked position is the list index
        // checked in onItemClick.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.simple_list_item_3, selection);
        listItemsCards.setAdapter(adapter);
        listItemsCards.setOnItemClickListener(this);
        layout.addView(listItemsCards);

        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                maybeGetRandomEvbevik();
                break;

            case 1:
                CustomEvbevikDialog customEvbevikDialog = new CustomEvbevikDialog();
                customEvbevikDialog.setHandler(mHandler);
                customEvbevikDialog.show(getActivity().getSupportFragmentManager(), "Custom evbevik");
                break;
            case 2:
                ActivationCodeDialog activationCodeDialog = new ActivationCodeDialog();
                activationCodeDialog.setHandler(mHandler);
                activationCodeDialog.show(getActivity().getSupportFragmentManager(), "Activation code");
                break;
        }
        // Every click closes this dialog, including a random request whose IQ is still pending;
        // the callback holds the activity reference captured before sending.
        dismiss();
    }

    /**
     * Packs the outcome for the handler's thread; a random success, for example, arrives as result
     * "success", type "random" and the new number under lnum.
     */
    private void sendResult(String result, String how, long lnum) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("type", how);
        bundle.putLong("lnum", lnum);
        Message msg = mHandler.obtainMessage();
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void maybeGetRandomEvbevik() {
        if (this.isRandomNumberBudgetExceeded()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(getResources().getString(R.string.sorry)).setMessage(Html.fromHtml(getResources().getString(R.string.random_number_limit_reached))).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            final MainActivity activity = (MainActivity) this.getActivity();
            IqPacket regIq = CoconutStanzas.regRandomNumberIq();
            activity.xmppConnectionService.sendIqPacket(regIq, new OnIqPacketReceived() {
                @Override
                public void onIqPacketReceived(IqPacket packet) {
                    // Replies of any other type, such as errors, are dropped without notifying the
                    // handler.
                    if (packet.getType() == IqPacket.TYPE_RESULT) {
                        // A result without a evbevik child produces no message to the handler.
                        if (packet.query().hasChild("evbevik")) {
                            long lnum = Long.valueOf(packet.query().findChild("evbevik").getContent());
                            /* Source type 0 marks a random number. */
                            activity.xmppConnectionService.persistenceService.maybeInsertNumber(lnum, 0);
                            ShakeThePalmtreeDialog.this.sendResult("success", "random", lnum);
                        }
                    }
                }
            });
        }
    }

    private boolean isRandomNumberBudgetExceeded() {
        boolean exceeded = false;
        SharedPreferences prefs = this.getActivity().getSharedPreferences("com.evbevik", Context.MODE_PRIVATE);
        int totalRandomNumbers = 0;
        // Counts over every active cached number, whatever its origin, keeping only those with
        // source type 0.
        for (long id : Cache.getActiveNumbers()) {
            /* Source type 0 marks a random number. */
            if (Cache.getActiveNumber(id).getSourceType() == 0) {
                totalRandomNumbers++;
            }
        }

        // With no stored budget the limit is 10, and the comparison is inclusive: 10 active random
        // numbers block a new request, while 9 allow one.
        if (totalRandomNumbers >= prefs.getInt("randomNumberBudget", 10)) {
            exceeded = true;
        }

        return exceeded;
    }

    private boolean isCustomNumberBudgetExceeded() {
        boolean exceeded = false;
        SharedPreferences prefs = this.getActivity().getSharedPreferences("com.evbevik", Context.MODE_PRIVATE);

        // With no stored value the custom budget defaults to 0, which already counts as exceeded;
        // only a positive remainder passes.
        if (prefs.getInt("customNumberBudget", 0) <= 0) {
            exceeded = true;
        }
        return exceeded;
    }
}
