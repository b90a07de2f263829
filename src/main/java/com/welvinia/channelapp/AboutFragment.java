/*
 * Builds a fragment that carries a title and description in its arguments and, when its view is
 * made, inflates the about layout and puts both strings into its two text views.
 */
package com.welvinia.channelapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the title and description of an about category.
 */
public class AboutFragment extends Fragment {
    static AboutFragment newInstance(String title, String description) {
        AboutFragment fragment = new AboutFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        // Arguments, unlike constructor fields, survive the system recreating the fragment.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.about_fragment, container, false);
        ((TextView) layout.findViewById(R.id.aboutTitle)).setText(getArguments().getString("title"));
        ((TextView) layout.findViewById(R.id.aboutDescription)).setText(getArguments().getString("description"));
        return layout;
    }
}
