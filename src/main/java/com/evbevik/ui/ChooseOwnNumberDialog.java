package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evbevik.persistence.Cache;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick one of the own active numbers that are not hidden, shown by label or
 * number, and reports the chosen lnum to the callback.
 */
public class ChooseOwnNumberDialog extends DialogFragment {

    /**
     * header and callback are not in the arguments; after recreation they are null unless set
     * again.
     */
    private String header;
    private Callback<Long> callback;

    public void setHeader(String header) {
        this.header = header;
    }

    public void setCallback(Callback<Long> callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Long> numbers = Cache.getVisibleActiveNumbers(getActivity());
        // Sorted by lnum, and the labels are built in the same order, so which indexes numbers
        // directly.
        Collections.sort(numbers);
        String[] labels = new String[numbers.size()];
        for (int i = 0; i < labels.length; i++) {
            // Expects an active number in the cache for each visible lnum.
            labels[i] = Cache.getActiveNumber(numbers.get(i)).labelOrNumber();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(header)
                .setItems(labels, (dialog, which) -> callback.success(numbers.get(which)))
                .create();
    }
}
