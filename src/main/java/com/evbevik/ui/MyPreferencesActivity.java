/*
 * Settings screen that fills its content area with a preference fragment built from an XML
 * resource. Its action bar is styled with a title and an up arrow. The activity registers as a
 * preferences change listener only between onResume and onPause, and its handler is empty.
 */
package com.evbevik.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.evbevik.R;

/**
 * Settings screen. Every preferences lookup in this activity is routed to the single private
 * "com.evbevik" file.
 */
public class MyPreferencesActivity extends ActionBarPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MyPreferencesActivity";
    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means changes are heard only while
        // the screen is in front.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.evbevik",
                Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.evbevik",
                Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the whole content view with the fragment, so no layout file is used.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu and styles the action bar. Returning true makes the menu show.
        inflater.inflate(R.menu.menu_numberfragment,menu);

        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves the same as the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Ignores the requested name and mode, so the preference fragment reads and writes the same
     * "com.evbevik" file as the rest of this activity.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(12);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(
                getApplicationContext(), R.color.actionbar_background)));
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(getString(R.string.settings));
        actionBar.setSubtitle(null);

        // A transparent icon leaves no visible logo next to the title.
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null rootKey loads the whole preferences hierarchy from the resource.
            setPreferencesFromResource(R.xml.preferences,rootKey);
        }
    }
}
