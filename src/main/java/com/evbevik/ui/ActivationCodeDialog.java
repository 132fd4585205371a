/*
 * Takes a typed code, sends it in an activation IQ over the XMPP service and, when the reply
 * carries a number, records that number as obtained by activation code before telling the handler.
 */
package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.entities.Number;
import com.evbevik.xmpp.stanzas.IqPacket;

/**
 * Asks for an activation code and redeems it for a number. The outcome goes to the handler as
 * "result" (success or failure), "type" (activationCode), "lnum" on success and the rejected
 * "activationCode" on failure.
 */
public class ActivationCodeDialog extends DialogFragment {

    /**
     * Must be set with setHandler before the user confirms, because the reply is posted to it.
     */
    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.activation_code_dialog, null);
        final EditText codeET = (EditText) view.findViewById(R.id.activation_code_value);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.activation_code))
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> activate(codeET.getText().toString().trim()))
                .setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                .create();
    }

    /**
     * The caller trims the input, so a blank or all-space entry ends here without any request.
     */
    private void activate(final String code) {
        if (code.equals("")) {
            return;
        }
        final MainActivity activity = (MainActivity) getActivity();
        activity.xmppConnectionService.sendIqPacket(CoconutStanzas.activateNumberIq(code), packet -> {
            Bundle bundle = new Bundle();
            bundle.putString("type", "activationCode");
            // Success needs both a result-type reply and an evbevik child in its query; any other
            // reply, an error included, counts as failure.
            if (packet.getType() == IqPacket.TYPE_RESULT && packet.query().hasChild("evbevik")) {
                long lnum = Long.valueOf(packet.query().findChild("evbevik").getContent());
                // The number is stored before the handler hears of it, so the receiver can already
                // find it.
                activity.xmppConnectionService.persistenceService.maybeInsertNumber(lnum, Number.SOURCE_TYPE_ACTIVATION_CODE);
                bundle.putString("result", "success");
                bundle.putLong("lnum", lnum);
            } else {
                bundle.putString("result", "failure");
                bundle.putString("activationCode", code);
            }
            // The reply arrives in the IQ callback; posting through the handler moves the outcome
            // onto the handler's own thread.
            Message msg = mHandler.obtainMessage();
            msg.setData(bundle);
            msg.sendToTarget();
        });
    }
}
