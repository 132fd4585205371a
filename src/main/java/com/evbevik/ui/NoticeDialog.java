package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evbevik.R;

public class NoticeDialog extends DialogFragment {
    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;
    /**
     * Held so the anonymous button listeners can pass this fragment to the host; inside them
     * "this" is the listener object.
     */
    NoticeDialog instance = this;
    /**
     * The listener is not kept across recreation, so it must be set again after a configuration
     * change or the button callbacks fail on null.
     */
    public void setListener(NoticeDialogListener listener){
        mListener = listener;
    }
    /* Callbacks for the dialog's buttons, delivered to the listener set with setListener.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        Bundle args = getArguments();
        // Arguments must be set before showing; getArguments() returns null otherwise and the
        // builder fails. Missing keys fall back to a placeholder title, no message and default
        // button labels.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title", "empty"))
                .setMessage(args.getString("subTitle", null))
                .setPositiveButton(args.getString("positiveButton", getResources().getString(R.string.delete)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the listener
                        mListener.onDialogPositiveClick(instance);
                    }
                })
                .setNegativeButton(args.getString("negativeButton", getResources().getString(R.string.dialog_cancel)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the listener
                        mListener.onDialogNegativeClick(instance);
                    }
                }).create();
    }
}
