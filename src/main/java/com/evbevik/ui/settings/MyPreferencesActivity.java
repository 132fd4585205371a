/*
 * Settings screen that loads the preference layout from R.xml.preferences into a fragment and
 * listens for preference changes while the screen is in front. The getSharedPreferences override
 * sends every lookup through this activity to the same private file, so the listener registration
 * in onResume and its removal in onPause always act on that one file. The change callback is
 * empty, so changes are only observed.
 */
package com.evbevik.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.evbevik.R;
import com.evbevik.ui.ActionBarPreferenceActivity;

/**
 * Settings screen that hosts the preference fragment and keeps every preference read and write on
 * the single "com.evbevik" private file.
 */
public class MyPreferencesActivity
		extends ActionBarPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "MyPreferencesActivity";

	public static class MyPreferenceFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the listener attached only while the
		// activity is resumed, so it is never left registered after the screen leaves the
		// foreground.
		getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs on every creation, including after recreation, and replace swaps out whatever
		// fragment already sits in the root content view.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new MyPreferenceFragment())
				.commit();
	}

	// Set actionbar of this activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_numberfragment, menu);
		this.setupActionBar();
		return true;
	}

	// Set action listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	// Always return the app's own sharedpreferences
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Both arguments are ignored, e.g. getSharedPreferences("other", MODE_WORLD_READABLE)
		// still returns the private "com.evbevik" file.
		return super.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE);
	}

	private void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setElevation(12);
		ab.setBackgroundDrawable(
				new ColorDrawable(
						ContextCompat
								.getColor(getApplicationContext(), R.color.actionbar_background)));
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getResources().getString(R.string.settings));
		ab.setSubtitle(null);
		ab.setIcon(android.R.color.transparent);

		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	}

	/**
	 * Changes arrive here while resumed but nothing reacts to them.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}
}
