package com.solvirio.wavetolockandunlock.ui.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Common superclass of the app's screens that have an action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
