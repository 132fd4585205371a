/*
 * Shows a dialog with one codeword field and, when its positive button is pressed, marks as
 * unhidden each cached number that is password-hidden and whose stored codeword equals the typed
 * text or is empty. Each change is written through the persistence service of the hosting
 * MainActivity. The chats, contacts and calls content URIs are then notified so their lists
 * reload. A toast reports the outcome: the category or hyphenated number for a single hit, a count
 * for several, and nothing when no number matched.
 */
package com.evbevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.UIUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

public class UnhideNumberDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = "UnhideNumberDialogFrgmt";

    EditText codewordField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Unhide password-hidden evbevik")
                .setMessage("Type codeword:")
                .setPositiveButton("unhide",this);
        // The field only exists once onCreateDialog has run, and onClick reads it from there.
        // Autofill is switched off for it on API 26 and up, so the codeword is kept out of
        // autofill.
        this.codewordField = new EditText(getActivity());
        this.codewordField.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.codewordField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        builder.setView(this.codewordField);
        return builder.create();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard through the activity's decor view token, so it does not stay
        // open after the dialog leaves the foreground.
        UIUtils.Companion.hideKeyboard(getActivity(),getActivity().getWindow().getDecorView().getWindowToken());
        super.onPause();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String codeword = this.codewordField.getText().toString();
        // An empty input changes nothing and shows no toast.
        if (!codeword.isEmpty()) {
            Enumeration<Number> numbers = Cache.getAllNumbers();
            ArrayList<Integer> unhidden = new ArrayList<>();
            while(numbers.hasMoreElements()) {
                Number num = numbers.nextElement();
                int modehide = num.getModeHide();
                if (modehide == Number.MODE_HIDABLE_PASSWORD_HIDDEN) {
                    // A hidden number with an empty stored codeword is unhidden by any non-empty
                    // input. Example: codewords "cat", "" and "dog" with input "cat" unhide the
                    // first two, so the toast reads "2 numbers unhidden".
                    if (num.getCodewordToUnhide().equals(codeword) || num.getCodewordToUnhide().equals("")) {
                        unhidden.add(num.getId());
                        final ContentValues values = new ContentValues();
                        values.put("modehide", Number.MODE_HIDABLE_PASSWORD_UNHIDDEN);
                        ((MainActivity) getActivity()).xmppConnectionService.persistenceService.updateNumber(num.getId(), values);
                        getActivity().getContentResolver().notifyChange(DataProvider.CONTENT_URI_CHATS, null);
                        getActivity().getContentResolver().notifyChange(DataProvider.CONTENT_URI_CONTACTS, null);
                        getActivity().getContentResolver().notifyChange(DataProvider.CONTENT_URI_CALLS, null);
                    }
                }
            }

            int count = unhidden.size();
            if (count == 1) {
                // The number is looked up again by id to build the label. An empty category falls
                // back to "Number " followed by the hyphen-styled short form.
                Number num = Cache.getNumber(unhidden.get(0));
                String category = num.getCategory().toUpperCase(Locale.US);
                if (category.equals("")) {
                    category = "Number " + Number.hyphenStyle(CoconutUtils.lnum_to_snum(num.getLNum()));
                }
                String toastText = category + " unhidden";
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
            } else if (count > 1) {
                String toastText = count + " numbers unhidden";
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
