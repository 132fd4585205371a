package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a title and a message with a single OK button. Both are kept in the arguments, so the
 * dialog shows the same text after it is recreated.
 */
public class ErrorDialog extends DialogFragment {

    /**
     * The arguments exist from construction, so the chained setters work. They must run before
     * show, while arguments can still be set.
     */
    public ErrorDialog() {
        setArguments(new Bundle());
    }

    public ErrorDialog setTitle(String title) {
        getArguments().putString("title", title);
        return this;
    }

    public ErrorDialog setMessage(String message) {
        getArguments().putString("message", message);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key gives null, and that part is left out of the dialog.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
