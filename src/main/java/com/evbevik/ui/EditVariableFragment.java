/*
 * A form for editing a single text value: the owner sets the callback and texts, then shows the
 * fragment. onCreateView copies the texts into the views once. The result is reported in one of
 * two places. The save button calls success and closes the screen. onDestroy reports error when
 * the fragment is removed by any other route. The saved flag links the two, so a save is not also
 * reported as an error.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.utils.UIUtils;

/**
 * Edits one text value. Save hands the trimmed text to callback.success and closes the screen;
 * leaving it any other way hands the current text to callback.error.
 */
public class EditVariableFragment extends BaseFragment implements View.OnClickListener {

    /**
     * May stay null; every call into it checks for null first.
     */
    private Callback<String> callback;
    private String title = "";
    private String label = "";
    private String hint = "";
    private String explaination = "";
    private String preenteredValue = "";
    /**
     * Set by the save button before the screen closes, so the onDestroy that follows the removal
     * skips the error call.
     */
    private boolean saved = false;

    private View rootView;
    private EditText valueET;

    /**
     * Returns this so the call can be chained right after construction.
     */
    public EditVariableFragment setCallback(Callback<String> callback) {
        this.callback = callback;
        return this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The label is shown above the field; the hint shows only while the field is empty.
     */
    public void setVariableName(String label, String hint) {
        this.label = label;
        this.hint = hint;
    }

    public void setExplaination(String explaination) {
        this.explaination = explaination;
    }

    public void setPreenteredValue(String preenteredValue) {
        this.preenteredValue = preenteredValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_variable_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.edit_variable_label)).setText(label);
        ((TextView) rootView.findViewById(R.id.edit_variable_explaination)).setText(explaination);
        valueET = (EditText) rootView.findViewById(R.id.edit_variable_value);
        valueET.setHint(hint);
        valueET.setText(preenteredValue);
        // Puts the cursor after the pre-entered text, so typing appends to it.
        valueET.setSelection(valueET.getText().length());
        valueET.requestFocus();
        rootView.findViewById(R.id.edit_variable_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPause() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the screen goes, so it does not stay open over the next one.
        // rootView is null if no view was ever created.
        if (rootView != null) inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        super.onPause();
    }

    /**
     * Runs when the screen is removed without saving, e.g. by back; not on recreation.
     */
    @Override
    public void onDestroy() {
        // isRemoving is false when the fragment is only being recreated, so a rotation reports
        // nothing. Without a view the error value is the empty string.
        if (isRemoving() && !saved && callback != null) {
            callback.error(valueET != null ? valueET.getText().toString() : "");
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_variable_save) {
            saved = true;
            // Only the saved value is trimmed; the value passed to error keeps its spaces.
            if (callback != null) callback.success(valueET.getText().toString().trim());
            // The back press removes this fragment, and its onDestroy then sees saved as true.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the fragment on top sets up the menu and action bar, so one lying underneath cannot
        // overwrite them.
        if (!((MainActivity) getActivity()).isTopMostFragment(this)) return;
        UIUtils.Companion.hideMenuItems(menu);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        final ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
        ab.setElevation(12);
        ab.setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.actionbar_background)));
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(title);
        ab.setSubtitle(null);
        // A transparent colour as the icon leaves the icon slot empty.
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }
}
