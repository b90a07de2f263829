/*
 * Hosts one VideoListFragment filling the window, passing the label, category id and search query
 * extras and a true flag.
 */
package com.welvinia.channelapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Single pane: shows the VideoListFragment for the extras label, categoryId and searchQuery.
 */
public class VideoListActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on restore, where the fragment manager has already recreated the fragment;
        // adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, VideoListFragment.newInstance(extras.getString("label"),
                            extras.getString("categoryId"), extras.getString("searchQuery"), true))
                    .commit();
        }
    }
}
