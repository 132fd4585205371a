package com.evbevik.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the preference screens: an AppCompat activity, so they get the support action bar and
 * fragment manager they set up themselves.
 */
public class ActionBarPreferenceActivity extends AppCompatActivity {
}
