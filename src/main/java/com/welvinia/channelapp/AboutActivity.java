/*
 * Hosts one AboutFragment filling the window, built from the label and description extras of the
 * launching intent.
 */
package com.welvinia.channelapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Single pane: shows the AboutFragment for the extras label and description.
 */
public class AboutActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a restore the fragment manager already holds the fragment,
        // and adding again would stack a copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, AboutFragment.newInstance(extras.getString("label"),
                            extras.getString("description")))
                    .commit();
        }
    }
}
