package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.entities.Number;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.xmpp.stanzas.IqPacket;

/**
 * Asks for the number the user wants and registers it. The outcome goes to the handler as
 * "result" (success or failure), "type" (custom) and "lnum".
 */
public class CustomEvbevikDialog extends DialogFragment {

    /**
     * Must be set before a result is sent, because sendResult uses it unchecked. Results arrive
     * from server callbacks, possibly after the dialog has closed.
     */
    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_evbevik_dialog, null);
        final EditText numberET = (EditText) view.findViewById(R.id.custom_evbevik_number);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.custom_evbevik))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> register(numberET.getText().toString()))
                .setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                .create();
    }

    /**
     * Failure reports the number as typed. Success reports and stores the number the server names
     * in its answer.
     */
    private void register(String snum) {
        final MainActivity activity = (MainActivity) getActivity();
        // Spaces and hyphens are stripped as in the contact form; -1 means the input is no number.
        final long lnum = CoconutUtils.snum_to_lnum(snum.replaceAll("\\s+", "").replaceAll("-", ""));
        if (lnum == -1) {
            Toast.makeText(activity.getApplicationContext(),
                    getResources().getString(R.string.please_enter_a_valid_evbevik), Toast.LENGTH_LONG).show();
            return;
        }
        // The number is asked for only once the server says it is available.
        activity.xmppConnectionService.sendIqPacket(CoconutStanzas.numberAvailable(lnum), available -> {
            if (available.getType() != IqPacket.TYPE_RESULT) {
                // A refused availability check is reported like a refused registration, with the
                // typed number.
                sendResult("failure", lnum);
                return;
            }
            activity.xmppConnectionService.sendIqPacket(CoconutStanzas.regCustomNumberIq(lnum), packet -> {
                // The server answers a granted number with a result naming it; anything else means
                // the number is taken or not allowed.
                if (packet.getType() == IqPacket.TYPE_RESULT && packet.query().hasChild("evbevik")) {
                    // The stored number is the one from the server's answer, not lnum.
                    long number = Long.valueOf(packet.query().findChild("evbevik").getContent());
                    activity.xmppConnectionService.persistenceService.maybeInsertNumber(number, Number.SOURCE_TYPE_CUSTOM);
                    sendResult("success", number);
                } else {
                    sendResult("failure", lnum);
                }
            });
        });
    }

    private void sendResult(String result, long lnum) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("type", "custom");
        bundle.putLong("lnum", lnum);
        // obtainMessage binds the message to mHandler, and sendToTarget delivers it on that
        // handler's thread.
        Message msg = mHandler.obtainMessage();
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
